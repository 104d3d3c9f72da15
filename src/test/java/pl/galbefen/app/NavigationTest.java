/*
 * Checks MainActivity's navigation rules on a set-up activity. It covers which initial or
 * notification URLs may load, and how the WebViewClient splits links into in-app, external and
 * dropped. It also checks when load errors show the offline panel, how back steps through WebView
 * history before finishing, and that saved state brings the history back. request builds the
 * minimal WebResourceRequest these client callbacks need.
 */
package pl.galbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final WebView web = activity.findViewById(R.id.web_view);

    @Test
    public void phoneCourseNotificationOpensItsPageOnlyForTheAppOrigin() {
        // A PhoneCourseLocationService started with an id and a user posts a foreground
        // notification. Its tap PendingIntent's saved intent is taken out, and the service is
        // destroyed before that intent is replayed.
        Intent start = new Intent().putExtra(PhoneCourseLocationService.EXTRA_ID, "c1")
                .putExtra(PhoneCourseLocationService.EXTRA_USER, "u1");
        ServiceController<PhoneCourseLocationService> service =
                Robolectric.buildService(PhoneCourseLocationService.class, start).create().startCommand(0, 1);
        Intent tap = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        service.destroy();

        // Delivered through onNewIntent, the tap must load START_URL plus dodaj-kurs.
        controller.newIntent(tap);
        assertEquals(BuildConfig.START_URL + "dodaj-kurs", shadowOf(web).getLastLoadedUrl());
        // A foreign host and plain http are both refused, so the last loaded URL stays the
        // notification's page.
        for (String url : new String[]{"https://other.example/dodaj-kurs", "http://app.example/profil"}) {
            controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_INITIAL_URL, url));
            assertEquals(BuildConfig.START_URL + "dodaj-kurs", shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void trustedOriginIgnoresHostCaseAndNeedsPort443() {
        // Host case is ignored and an explicit 443 counts as the https default, so both URLs load
        // exactly as given.
        for (String url : new String[]{"https://APP.Example/a", "https://app.example:443/b"}) {
            controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_INITIAL_URL, url));
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
        }
        // Port 8443 is refused, so the :443 URL stays the last load.
        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_INITIAL_URL, "https://app.example:8443/c"));
        assertEquals("https://app.example:443/b", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linksStayOpenExternallyOrAreDropped() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning false for an in-app URL lets the WebView load it itself, and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(web, request(BuildConfig.START_URL + "kursy", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Another https host is handed to the system as ACTION_VIEW with that URI, and the WebView
        // load is cancelled.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://maps.example/trasa", true)));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(Uri.parse("https://maps.example/trasa"), external.getData());

        // A tel: link is consumed but nothing is started, so it is dropped rather than opened.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:112", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void onlyMainFrameErrorsShowTheOfflinePanel() {
        View panel = activity.findViewById(R.id.offline_panel);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A failed subresource (not main frame) must leave the panel hidden. The error argument is
        // null, so the handler is expected to decide from the request alone.
        client.onReceivedError(web, request(BuildConfig.START_URL + "logo.png", false), null);
        assertEquals(View.GONE, panel.getVisibility());
        // A main-frame failure shows the panel with connection_error, not the offline_description
        // text used at launch.
        client.onReceivedError(web, request(BuildConfig.START_URL, true), null);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(activity.getString(R.string.connection_error),
                ((TextView) activity.findViewById(R.id.offline_message)).getText().toString());
    }

    @Test
    public void backGoesBackInHistoryThenLeaves() {
        // With two history entries, the first back returns to START_URL and the activity stays.
        // The second back finds no history left and finishes the activity.
        shadowOf(web).pushEntryToHistory(BuildConfig.START_URL);
        shadowOf(web).pushEntryToHistory(BuildConfig.START_URL + "profil");
        activity.onBackPressed();
        assertEquals(BuildConfig.START_URL, web.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedHistoryIsRestoredWithoutANewLoad() {
        shadowOf(web).pushEntryToHistory(BuildConfig.START_URL + "profil");
        Bundle state = new Bundle();
        // The saved Bundle goes to setup of a new activity, whose WebView must report the saved
        // profil URL from the restored history.
        controller.saveInstanceState(state);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        WebView restoredWeb = restored.findViewById(R.id.web_view);
        assertEquals(BuildConfig.START_URL + "profil", restoredWeb.getUrl());
    }

    /**
     * Builds a GET request with a user gesture and no redirect; callers vary only the URL and the
     * main-frame flag.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
