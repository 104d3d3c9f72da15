/*
 * Checks how MainActivity starts: what the launcher intent loads and how the WebView is
 * configured, the offline panel and its retry, and the camera permission asked before the first
 * load. On that first load an untrusted initial URL is replaced by START_URL. A last test checks
 * that every generated R field resolves to the resource it names. launch() is shared with PageTest
 * to get a fully set-up activity started from the package's launcher intent.
 */
package pl.galbefen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest; assertNotNull fails the test if the package
        // declares no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(intent);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void launcherLoadsHomePageAndOfflineRetryLoadsAgain() {
        MainActivity activity = launch();
        WebView web = activity.findViewById(R.id.web_view);
        assertEquals(BuildConfig.START_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(Color.rgb(7, 18, 25), activity.getWindow().getStatusBarColor());
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" GALBEFEN-Android/1.0"));
        // This is the bridge name that BridgeTest calls into.
        assertNotNull(shadowOf(web).getJavascriptInterface("GalbefenNative"));

        // Network state is set on the shared ConnectivityManager shadow. A second launch with no
        // active default network therefore shows the offline panel and loads nothing.
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setDefaultNetworkActive(false);
        MainActivity offline = launch();
        WebView offlineWeb = offline.findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.offline_panel).getVisibility());
        assertEquals(offline.getString(R.string.offline_description),
                ((TextView) offline.findViewById(R.id.offline_message)).getText().toString());
        assertNull(shadowOf(offlineWeb).getLastLoadedUrl());

        // Retry checks connectivity again. Once the network is active, the panel hides and
        // START_URL loads in the same WebView.
        shadowOf(connectivity).setDefaultNetworkActive(true);
        offline.findViewById(R.id.retry_button).performClick();
        assertEquals(View.GONE, offline.findViewById(R.id.offline_panel).getVisibility());
        assertEquals(BuildConfig.START_URL, shadowOf(offlineWeb).getLastLoadedUrl());
    }

    @Test
    public void cameraIsAskedFirstThenOnlyATrustedInitialUrlLoads() {
        Context context = RuntimeEnvironment.getApplication();
        // With a camera feature present, each launch asks for CAMERA before loading anything. The
        // loop runs one initial URL under START_URL and one on another host.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        for (String initial : new String[]{BuildConfig.START_URL + "profil", "https://other.example/profil"}) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                    new Intent().putExtra(MainActivity.EXTRA_INITIAL_URL, initial)).setup().get();
            WebView web = activity.findViewById(R.id.web_view);
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked);
            assertNull(shadowOf(web).getLastLoadedUrl());
            // Even a denied answer lets loading go on. The in-app URL loads as given, and the
            // other host falls back to START_URL.
            activity.onRequestPermissionsResult(412, asked, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(initial.startsWith(BuildConfig.START_URL) ? initial : BuildConfig.START_URL,
                    shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void everyRFieldNamesItsResource() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // R field names turn dots into underscores, so both sides swap underscores for dots before
        // comparing. For example, a field widget_total_km in class id must resolve to type id and
        // an entry that also reads id/widget.total.km.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName() + "/" + field.getName().replace('_', '.'),
                        context.getResources().getResourceTypeName(id) + "/"
                                + context.getResources().getResourceEntryName(id).replace('_', '.'));
            }
        }
    }
}
