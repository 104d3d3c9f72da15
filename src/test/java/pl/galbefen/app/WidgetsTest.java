/*
 * Robolectric tests that create the mileage and schedule widgets through the shadow
 * AppWidgetManager, read the text their providers render, and tap their roots to see which URL
 * MainActivity is started with. Whatever WidgetDataStore holds when a widget is created decides
 * what it shows.
 */
package pl.galbefen.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Both fields come from the Robolectric application, so widgets created here and the
     * activities they start are observed through the same shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Reuses the text lookup helper from PortalJobsTest on this test's widget manager.
     */
    private String text(int widget, int view) {
        return PortalJobsTest.text(widgets, widget, view);
    }

    /**
     * Clicks the widget's root view, asserts that the next started activity is MainActivity, and
     * returns the URL passed to it in EXTRA_INITIAL_URL.
     */
    private String tap(int widget, int root) {
        widgets.getViewFor(widget).findViewById(root).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        return opened.getStringExtra(MainActivity.EXTRA_INITIAL_URL);
    }

    @Test
    public void withoutDataBothWidgetsShowTheirPlaceholdersAndOpenTheProfile() {
        int mileage = widgets.createWidget(MileageWidgetProvider.class, R.layout.widget_mileage);
        int schedule = widgets.createWidget(ScheduleWidgetProvider.class, R.layout.widget_schedule);
        assertEquals("— km", text(mileage, R.id.widget_total_km));
        assertEquals("Otwórz aplikację i zaloguj się", text(mileage, R.id.widget_today_km));
        assertEquals("Otwórz aplikację", text(schedule, R.id.widget_today_title));
        assertEquals("Zaloguj się, aby pobrać grafik", text(schedule, R.id.widget_today_route));
        assertEquals("Brak danych", text(schedule, R.id.widget_tomorrow_title));
        // The tomorrow route is blank rather than missing when there is no data.
        assertEquals("", text(schedule, R.id.widget_tomorrow_route));

        // Without data, both roots open the profil page under BuildConfig.START_URL.
        assertEquals(BuildConfig.START_URL + "profil", tap(mileage, R.id.widget_mileage_root));
        assertEquals(BuildConfig.START_URL + "profil", tap(schedule, R.id.widget_schedule_root));
    }

    @Test
    public void withAPayloadBothWidgetsShowItsFields() {
        // The payload is saved before the widgets are created, so their first render already reads
        // it.
        WidgetDataStore.savePayload(app, "{\"hasData\": true, \"totalKm\": 1234.5, \"todayKm\": 7.25,"
                + " \"todayTitle\": \"Linia 12 · bryg. 3\", \"todayTime\": \"06:00–14:00\", \"todayRoute\": \"A → B\","
                + " \"tomorrowTitle\": \"Brak służby\", \"tomorrowTime\": \"\", \"tomorrowRoute\": \"Dzień wolny\"}");
        int mileage = widgets.createWidget(MileageWidgetProvider.class, R.layout.widget_mileage);
        int schedule = widgets.createWidget(ScheduleWidgetProvider.class, R.layout.widget_schedule);
        // Kilometres are shown with a comma as decimal separator and one decimal: 1234.5 shows as
        // 1234,5 and 7.25 as 7,3, after two spaces following Dzisiaj.
        assertEquals("1234,5 km", text(mileage, R.id.widget_total_km));
        assertEquals("Dzisiaj  7,3 km", text(mileage, R.id.widget_today_km));
        assertEquals("Linia 12 · bryg. 3", text(schedule, R.id.widget_today_title));
        assertEquals("06:00–14:00", text(schedule, R.id.widget_today_time));
        assertEquals("A → B", text(schedule, R.id.widget_today_route));
        // tomorrowTime is empty in the payload and is not checked; the other tomorrow fields pass
        // through unchanged.
        assertEquals("Brak służby", text(schedule, R.id.widget_tomorrow_title));
        assertEquals("Dzień wolny", text(schedule, R.id.widget_tomorrow_route));
    }
}
