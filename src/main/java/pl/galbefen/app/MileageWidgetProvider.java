/*
 * Draws the mileage home-screen widget from the snapshot that WidgetDataStore.load returns. On a
 * system update it redraws each listed widget and then asks WidgetDataStore for an asynchronous
 * refresh. updateAll redraws every placed instance of this provider.
 */
package pl.galbefen.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

public class MileageWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget is drawn from the stored data right away, before the refresh is requested.
        for (int appWidgetId : appWidgetIds) update(context, appWidgetManager, appWidgetId);
        WidgetDataStore.refreshAsync(context);
    }

    static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, MileageWidgetProvider.class));
        for (int id : ids) update(context, manager, id);
    }

    private static void update(Context context, AppWidgetManager manager, int id) {
        WidgetDataStore.Snapshot data = WidgetDataStore.load(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mileage);
        // When the snapshot has no data, both fields show placeholder text instead of the km
        // labels.
        views.setTextViewText(R.id.widget_total_km, data.hasData ? data.totalKmLabel() : "— km");
        views.setTextViewText(R.id.widget_today_km,
                data.hasData ? data.todayKmLabel() : "Otwórz aplikację i zaloguj się");
        // The whole widget opens the profile when tapped; 701 is the value passed to openProfile,
        // and the schedule widget passes 702.
        views.setOnClickPendingIntent(R.id.widget_mileage_root, WidgetIntents.openProfile(context, 701));
        manager.updateAppWidget(id, views);
    }
}
