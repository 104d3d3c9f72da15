/*
 * Draws the schedule home-screen widget, today and tomorrow each with a title, time and route,
 * from the snapshot that WidgetDataStore.load returns. On a system update it redraws each listed
 * widget and then asks WidgetDataStore for an asynchronous refresh. updateAll redraws every placed
 * instance of this provider, and tapping the widget opens the profile.
 */
package pl.galbefen.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

public class ScheduleWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) update(context, appWidgetManager, appWidgetId);
        // The refresh is requested only after each widget has been drawn from the stored data.
        WidgetDataStore.refreshAsync(context);
    }

    static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, ScheduleWidgetProvider.class));
        for (int id : ids) update(context, manager, id);
    }

    /**
     * The snapshot is loaded again for each widget id, so several instances of this widget each
     * read the store separately.
     */
    private static void update(Context context, AppWidgetManager manager, int id) {
        WidgetDataStore.Snapshot data = WidgetDataStore.load(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_schedule);
        // Unlike the mileage widget, there is no hasData check; each field shows the stored text
        // as it is.
        views.setTextViewText(R.id.widget_today_title, data.todayTitle);
        views.setTextViewText(R.id.widget_today_time, data.todayTime);
        views.setTextViewText(R.id.widget_today_route, data.todayRoute);
        views.setTextViewText(R.id.widget_tomorrow_title, data.tomorrowTitle);
        views.setTextViewText(R.id.widget_tomorrow_time, data.tomorrowTime);
        views.setTextViewText(R.id.widget_tomorrow_route, data.tomorrowRoute);
        // 702 is the value passed to openProfile, while the mileage widget passes 701.
        views.setOnClickPendingIntent(R.id.widget_schedule_root, WidgetIntents.openProfile(context, 702));
        manager.updateAppWidget(id, views);
    }
}
