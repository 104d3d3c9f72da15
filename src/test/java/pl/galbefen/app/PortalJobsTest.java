/*
 * Runs the background jobs against a local portal server that serves and updates a JSON account
 * file. It covers BackgroundTrackingService notifications and sticky restarts,
 * PhoneCourseLocationService fix uploads and acks, and the widget refresh built from portal data.
 * Each test writes the account with writeAccount, which also sets the session cookie. It then
 * waits on results with await, since they arrive asynchronously. storedTrip reads back what the
 * server saved.
 */
package pl.galbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import portal.PortalStandIn;

@RunWith(RobolectricTestRunner.class)
public class PortalJobsTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private Path data;
    private PortalStandIn portal;

    @Before
    public void startPortal() throws Exception {
        data = folder.newFile("portal.json").toPath();
        portal = new PortalStandIn(data, Paths.get(System.getProperty("portal.keystore")), "changeit",
                new InetSocketAddress("127.0.0.1", 443));
        portal.start();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    private void writeAccount(String trips, String driver) throws Exception {
        // The TODAY and TOMORROW placeholders become Warsaw-zone dates, so entries marked TODAY
        // count as the current day.
        LocalDate day = LocalDate.now(ZoneId.of("Europe/Warsaw"));
        // The account is keyed by the token tok. driver is added only when given, so null leaves
        // an account with trips alone.
        String account = "{\"users\": {\"tok\": {\"user\": {\"id\": \"u1\"}, \"trips\": [" + trips + "]"
                + (driver == null ? "" : ", \"driver\": " + driver) + "}}}";
        Files.write(data, account.replace("TODAY", day.toString()).replace("TOMORROW", day.plusDays(1).toString())
                .getBytes(StandardCharsets.UTF_8));
        // The session cookie set for START_URL carries the token tok that keys the account above.
        CookieManager.getInstance().setCookie(BuildConfig.START_URL, "__Host-galbefen_session=tok");
    }

    private JSONObject storedTrip() throws Exception {
        // Reads the first trip of the tok account back from disk, which shows what the server
        // wrote.
        return new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8))
                .getJSONObject("users").getJSONObject("tok").getJSONArray("trips").getJSONObject(0);
    }

    /**
     * Polls up to 300 times, idling the main looper and sleeping 50 ms on each pass, about 15 s in
     * all. The final call repeats the check, so a timeout fails as an assertion.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int tries = 0; tries < 300 && !condition.call(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @Test
    public void trackingShowsTheActiveCourseThenStopsOnTheStopAction() throws Exception {
        long now = System.currentTimeMillis();
        // The expected 50% and 25,0 km both match 37 km driven minus the 12 km supplement, that
        // is, 25 of the planned 50.
        writeAccount("{\"id\": \"c1\", \"status\": \"in_progress\", \"line\": \"12\", \"service\": \"3\","
                + " \"endStop\": \"Dworzec\", \"distanceKm\": 37, \"plannedDistanceKm\": 50,"
                + " \"estimatedSupplementKm\": 12, \"createdAt\": " + (now - 60_000) + ", \"lastGpsAt\": " + now + "}",
                "{}");
        ServiceController<BackgroundTrackingService> service = Robolectric.buildService(BackgroundTrackingService.class,
                new Intent(BackgroundTrackingService.ACTION_START).putExtra(BackgroundTrackingService.EXTRA_LABEL, "Kurs"))
                .create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Before the portal answers, the notification shows a checking text.
        assertEquals("Sprawdzanie aktywnego przejazdu…",
                shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        // Once trip data arrives, notification 6316 is updated with the line and brigade from the
        // trip.
        await(() -> "Linia 12 · brygada 3".equals(
                shadowOf(notifications).getNotification(6316).extras.getString(Notification.EXTRA_TITLE)));
        assertEquals("Szacunkowy postęp: 50% · do: Dworzec\nPozostało ok. 25,0 km",
                shadowOf(notifications).getNotification(6316).extras.getString(Notification.EXTRA_TEXT));

        // ACTION_STOP cancels that notification, and the service stops itself.
        service.withIntent(new Intent(BackgroundTrackingService.ACTION_STOP)).startCommand(0, 2);
        assertNull(shadowOf(notifications).getNotification(6316));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void stickyRestartResumesTrackingUntilTheStopAction() {
        // A started and then destroyed instance leaves the padded label behind. The restart below
        // gets a null intent, as a sticky restart would.
        Robolectric.buildService(BackgroundTrackingService.class, new Intent(BackgroundTrackingService.ACTION_START)
                .putExtra(BackgroundTrackingService.EXTRA_LABEL, " Linia 7 ")).create().startCommand(0, 1).destroy();
        BackgroundTrackingService restarted = Robolectric.setupService(BackgroundTrackingService.class);
        // With tracking still on, a null start returns START_STICKY and shows the label trimmed.
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1));
        assertEquals("Linia 7",
                shadowOf(restarted).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // After ACTION_STOP, the next null start returns START_NOT_STICKY and stops at once, so
        // the stop is remembered across instances.
        restarted.onStartCommand(new Intent(BackgroundTrackingService.ACTION_STOP), 0, 2);
        restarted.onDestroy();
        BackgroundTrackingService again = Robolectric.setupService(BackgroundTrackingService.class);
        assertEquals(Service.START_NOT_STICKY, again.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(again).isStoppedBySelf());
        again.onDestroy();
    }

    @Test
    public void phoneCourseSendsFixesUntilThePortalEndsTheCourse() throws Exception {
        // The trip is in progress with tracking on and no distance yet; no driver section is
        // written.
        writeAccount("{\"id\": \"c1\", \"status\": \"in_progress\", \"tracking\": true, \"distanceKm\": 0}", null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        // GPS has to be enabled on the location shadow for simulated fixes to be delivered.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<Integer> acks = new CopyOnWriteArrayList<>();
        ServiceController<PhoneCourseLocationService> service = startPhoneCourse("c1", acks);
        // Ack 1 is the signal the page receives as active:true.
        await(() -> acks.equals(List.of(1)));

        Location fix = fix(52.2297, 21.0122);
        shadowOf(locations).simulateLocation(fix);
        // The fix's wall-clock time must come back as the trip's lastGpsAt, which shows the fix
        // reached the portal.
        await(() -> storedTrip().optLong("lastGpsAt") == fix.getTime());

        // Marking the trip completed on disk lets the next upload find that the course has ended.
        Files.write(data, new String(Files.readAllBytes(data), StandardCharsets.UTF_8)
                .replace("in_progress", "completed").getBytes(StandardCharsets.UTF_8));
        Location next = fix(52.2400, 21.0122);
        shadowOf(locations).simulateLocation(next);
        await(() -> acks.equals(List.of(1, 0)));
        // The two fixes differ by 0.0103° of latitude, about 1.145 km, which is within 0.01 of
        // 1.15.
        assertEquals(1.15, storedTrip().getDouble("distanceKm"), 0.01);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void phoneCourseStopsWhenThePortalReportsNoActivity() throws Exception {
        writeAccount("{\"id\": \"c1\", \"status\": \"in_progress\", \"tracking\": true}", null);
        List<Integer> acks = new CopyOnWriteArrayList<>();
        // The service is started for c2 while the portal holds only c1, so it acks 0 and stops
        // itself.
        ServiceController<PhoneCourseLocationService> service = startPhoneCourse("c2", acks);
        await(() -> acks.equals(List.of(0)));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    private static ServiceController<PhoneCourseLocationService> startPhoneCourse(String id, List<Integer> acks) {
        // With a null handler, onReceiveResult runs on the sender's thread, which is why the list
        // is a CopyOnWriteArrayList.
        ResultReceiver ack = new ResultReceiver(null) {
            @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
                acks.add(resultCode);
            }
        };
        return Robolectric.buildService(PhoneCourseLocationService.class,
                new Intent().putExtra(PhoneCourseLocationService.EXTRA_ID, id)
                        .putExtra(PhoneCourseLocationService.EXTRA_USER, "u1")
                        .putExtra(PhoneCourseLocationService.EXTRA_ACK, ack))
                .create().startCommand(0, 1);
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        // This wall-clock time is the value later compared with the stored lastGpsAt.
        location.setTime(System.currentTimeMillis());
        // The shadow drops a fix that comes sooner than the requested 4 s after the previous one.
        location.setElapsedRealtimeNanos(location.getTime() * 1_000_000L);
        return location;
    }

    @Test
    public void widgetRefreshBuildsThePayloadFromThePortal() throws Exception {
        // Among the today-dated entries, 10.5 + 2 + 3 + 1.5 gives the expected 17,0 km, leaving
        // out the rejected trip's 100. The 130,5 km total matches the stats' 100 plus the
        // completed 10.5 and the older approved 20.
        writeAccount("{\"status\": \"completed\", \"distanceKm\": 10.5, \"date\": \"TODAY\"},"
                        + "{\"status\": \"submitted\", \"distanceKm\": 2, \"date\": \"TODAY\"},"
                        + "{\"status\": \"rejected\", \"distanceKm\": 100, \"date\": \"TODAY\"},"
                        + "{\"status\": \"approved\", \"distanceKm\": 20, \"date\": \"2020-01-01\"}",
                "{\"stats\": {\"distanceKm\": 100}, \"dutyHistory\": [{\"date\": \"TODAY\", \"distanceKm\": 3}],"
                        + " \"dutyActivity\": {\"status\": \"in_progress\", \"date\": \"TODAY\", \"distanceKm\": 1.5},"
                        + " \"duties\": [{\"date\": \"TODAY\", \"line\": \"12\", \"brigade\": \"3\", \"startTime\": \"06:00\","
                        + " \"endTime\": \"14:00\", \"startPlace\": \"Zajezdnia\", \"endPlace\": \"Dworzec\"},"
                        + " {\"date\": \"TODAY\", \"line\": \"7\"}, {\"date\": \"TOMORROW\", \"dutyCode\": \"R-7\"}]}");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int mileage = widgets.createWidget(MileageWidgetProvider.class, R.layout.widget_mileage);
        int schedule = widgets.createWidget(ScheduleWidgetProvider.class, R.layout.widget_schedule);

        // The +1 counts the second duty dated today.
        await(() -> "130,5 km".equals(text(widgets, mileage, R.id.widget_total_km))
                && "Linia 12 · bryg. 3 +1".equals(text(widgets, schedule, R.id.widget_today_title)));
        assertEquals("Dzisiaj  17,0 km", text(widgets, mileage, R.id.widget_today_km));
        assertEquals("06:00–14:00", text(widgets, schedule, R.id.widget_today_time));
        assertEquals("Zajezdnia → Dworzec", text(widgets, schedule, R.id.widget_today_route));
        // Tomorrow's duty has only a code, so its time is empty and its route shows Początek →
        // Koniec.
        assertEquals("R-7", text(widgets, schedule, R.id.widget_tomorrow_title));
        assertEquals("", text(widgets, schedule, R.id.widget_tomorrow_time));
        assertEquals("Początek → Koniec", text(widgets, schedule, R.id.widget_tomorrow_route));
    }

    @Test
    public void widgetRefreshWithoutSessionKeepsTheStoredPayload() throws Exception {
        writeAccount("{\"status\": \"completed\", \"distanceKm\": 50}", null);
        // Without the session cookie the refresh cannot authenticate, so the saved payload of 12.5
        // must survive.
        CookieManager.getInstance().removeAllCookies(null);
        WidgetDataStore.savePayload(app, "{\"hasData\": true, \"totalKm\": 12.5}");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Recreating views on each update makes a redraw visible as a new View object. The wait
        // ends once a redraw happens after creation.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int mileage = widgets.createWidget(MileageWidgetProvider.class, R.layout.widget_mileage);
        View drawn = widgets.getViewFor(mileage);

        await(() -> widgets.getViewFor(mileage) != drawn);
        assertEquals("12,5 km", text(widgets, mileage, R.id.widget_total_km));
        assertEquals(12.5, WidgetDataStore.load(app).totalKm, 0);
    }

    /**
     * Returns the text of one TextView in the widget's current rendered view; BridgeTest uses it
     * too.
     */
    static String text(ShadowAppWidgetManager widgets, int widget, int view) {
        return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString();
    }
}
