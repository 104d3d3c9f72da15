/*
 * Drives the GalbefenNative JavaScript bridge of a set-up MainActivity under Robolectric and
 * checks what each call causes: service intents for background tracking, stored widget payloads,
 * and the phone-course sync, which reads the page's stored course through evaluateJavascript.
 * Tests reach bridge methods by reflection through call. They answer page reads by invoking the
 * ValueCallback that Robolectric recorded for the last evaluated script. The fields build a fresh
 * activity for every test, so the callback recorded right after setup belongs to a script the
 * activity ran while starting.
 */
package pl.galbefen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.os.ResultReceiver;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * setup() takes the activity through create, start and resume, so the page load and any script
     * evaluated on resume are already recorded when a test begins.
     */
    private final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final Application app = activity.getApplication();
    private final WebView web = activity.findViewById(R.id.web_view);

    /** Calls a GalbefenNative method as the page's JavaScript does. */
    private void call(String name, Object... arguments) throws Exception {
        // Looks up the object the activity registered under the JavaScript name GalbefenNative.
        Object bridge = shadowOf(web).getJavascriptInterface("GalbefenNative");
        // Every declared method with a matching name is invoked with the same arguments, so an
        // overload with other parameters would throw IllegalArgumentException. setAccessible lets
        // this reach methods that are not public.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name)) continue;
            method.setAccessible(true);
            method.invoke(bridge, arguments);
        }
    }

    @Test
    public void setTrackingActiveStartsAndStopsBackgroundTracking() throws Exception {
        // Starting tracking with a label must yield one started-service intent carrying
        // ACTION_START and that label, and must also trigger a POST_NOTIFICATIONS request.
        call("setTrackingActive", true, "Linia 12");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundTrackingService.class.getName(), start.getComponent().getClassName());
        assertEquals(BackgroundTrackingService.ACTION_START, start.getAction());
        assertEquals("Linia 12", start.getStringExtra(BackgroundTrackingService.EXTRA_LABEL));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Stopping also goes through startService, with ACTION_STOP, so it is read from the same
        // started-service queue. The label may be null here.
        call("setTrackingActive", false, null);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundTrackingService.class.getName(), stop.getComponent().getClassName());
        assertEquals(BackgroundTrackingService.ACTION_STOP, stop.getAction());
    }

    @Test
    public void updateHomeWidgetStoresJsonPayloadsAndRedraws() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget has to exist before the update so the redraw has a target. The value 12.5 is
        // expected to render with a decimal comma, as 12,5 km.
        int mileage = widgets.createWidget(MileageWidgetProvider.class, R.layout.widget_mileage);
        call("updateHomeWidget", "{\"hasData\": true, \"totalKm\": 12.5, \"todayKm\": 3}");
        assertEquals("12,5 km", PortalJobsTest.text(widgets, mileage, R.id.widget_total_km));

        // A payload that is not JSON must leave the earlier stored totalKm of 12.5 in place.
        call("updateHomeWidget", "nie JSON");
        assertEquals(12.5, WidgetDataStore.load(app).totalKm, 0);
    }

    /** Answers the localStorage read that the newest phone-course sync asked for. */
    private void storedCourse(String value) throws Exception {
        // requestPhoneCourseSync makes the activity evaluate a script. The value passed to its
        // callback is delivered as that script's result, in evaluateJavascript's JSON-encoded
        // form.
        call("requestPhoneCourseSync");
        ValueCallback<String> result = shadowOf(web).getLastEvaluatedJavascriptCallback();
        result.onReceiveValue(value);
    }

    @Test
    public void courseStoredAtResumeStartsThePhoneCourseAndTheAckReachesThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No bridge call comes before this, so the recorded callback is the one from the script
        // run during setup. JSONObject.quote wraps the course JSON as a string literal, which is
        // how evaluateJavascript encodes a string result.
        ValueCallback<String> resumed = shadowOf(web).getLastEvaluatedJavascriptCallback();
        resumed.onReceiveValue(JSONObject.quote("{\"id\": \"c1\", \"userId\": \"u1\"}"));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PhoneCourseLocationService.class.getName(), start.getComponent().getClassName());
        assertEquals("c1", start.getStringExtra(PhoneCourseLocationService.EXTRA_ID));
        assertEquals("u1", start.getStringExtra(PhoneCourseLocationService.EXTRA_USER));

        // The service reports the course state back through this ResultReceiver. The loop sends 1
        // and then 0, idling the main looper each time so the posted result reaches the page.
        ResultReceiver ack = start.getParcelableExtra(PhoneCourseLocationService.EXTRA_ACK, ResultReceiver.class);
        for (int code = 1; code >= 0; code--) {
            ack.send(code, null);
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(web).getLastEvaluatedJavascript();
            // Code 1 must dispatch galbefen:native-phone-course with active:true, and code 0 with
            // active:false. Both keep the id and userId from the course.
            assertTrue(script, script.contains("'galbefen:native-phone-course'")
                    && script.contains("{id:\"c1\",userId:\"u1\",active:" + (code == 1) + "}"));
        }
    }

    @Test
    public void missingOrInvalidCourseStopsThePhoneCourse() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A null result (nothing stored) and an id containing a space must both stop the service
        // and start nothing. The getNext calls consume their queues, so each pass sees only its
        // own effects.
        for (String value : new String[]{"null", JSONObject.quote("{\"id\": \"c 1\", \"userId\": \"u1\"}")}) {
            storedCourse(value);
            assertEquals(PhoneCourseLocationService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertNull(shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void resultArrivingAfterPauseIsDropped() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        call("requestPhoneCourseSync");
        ValueCallback<String> result = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // Pausing before the read returns must turn the late result into a no-op, with no service
        // started or stopped.
        controller.pause();
        result.onReceiveValue(JSONObject.quote("{\"id\": \"c1\", \"userId\": \"u1\"}"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
