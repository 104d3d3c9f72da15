/*
 * Exercises MainActivity's WebChromeClient and its screenshot blocking on a launched activity. It
 * covers geolocation and camera prompts from web origins, a camera capture through the file
 * chooser, and FLAG_SECURE for the event page. Two custom shadows make this work: one runs each
 * posted visual-state callback on the next main-looper idle, and the other supplies
 * FileChooserParams.parseResult. answer completes whatever runtime permission request the activity
 * made last, granting the permissions it is given.
 */
package pl.galbefen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageTest.ShadowDrawnWebView.class, PageTest.ShadowFileChooserParams.class})
public class PageTest {
    private final MainActivity activity = LaunchTest.launch();
    private final WebView web = activity.findViewById(R.id.web_view);
    private final WebChromeClient chrome = shadowOf(web).getWebChromeClient();

    /** Reports each posted visual state as drawn once the main looper runs. */
    @Implements(WebView.class)
    public static class ShadowDrawnWebView extends ShadowWebView {
        @Implementation
        protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
            // Posting instead of calling directly keeps the callback pending until the test idles
            // the main looper. That lets the screenshot tests decide when a page counts as drawn.
            new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
        }
    }

    /** Robolectric's WebView has no parseResult; this one reads the picked URI as the platform does. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only RESULT_OK with data yields a URI. Null data, as in the capture test, returns
            // null.
            Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
            return picked == null ? null : new Uri[]{picked};
        }
    }

    private void answer(String... permissions) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Permissions are granted in the shadow application as well as reported. new int[n] is all
        // zeros and PERMISSION_GRANTED is 0, so every requested permission is reported as granted.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
    }

    @Test
    public void geolocationIsAskedForTheAppOriginAndRefusedElsewhere() {
        List<Boolean> answers = new ArrayList<>();
        // A foreign origin is refused at once with allow false, and no runtime prompt is shown.
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", (origin, allow, retain) -> answers.add(allow));
        assertEquals(List.of(false), answers);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The app origin triggers a request for fine and coarse location. Afterwards the app holds
        // only coarse, and the callback still gets true.
        chrome.onGeolocationPermissionsShowPrompt(BuildConfig.START_URL, (origin, allow, retain) -> answers.add(allow));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(List.of(false, true), answers);
    }

    // Records whether the activity granted or denied its single video-capture resource. answer
    // stays empty while the request is pending.
    static final class CameraRequest extends PermissionRequest {
        private final String origin;
        String answer = "";

        CameraRequest(String origin) {
            this.origin = origin;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { answer = "grant"; }
        @Override public void deny() { answer = "deny"; }
    }

    @Test
    public void webCameraIsGrantedWithCameraPermissionOrAfterTheDialog() {
        CameraRequest parked = new CameraRequest(BuildConfig.START_URL);
        // Without CAMERA, the web request is parked unanswered until the runtime dialog returns
        // granted.
        chrome.onPermissionRequest(parked);
        assertEquals("", parked.answer);
        answer(Manifest.permission.CAMERA);
        assertEquals("grant", parked.answer);

        CameraRequest held = new CameraRequest(BuildConfig.START_URL);
        // With CAMERA held, the next same-origin request is granted at once. A foreign origin is
        // denied regardless.
        chrome.onPermissionRequest(held);
        assertEquals("grant", held.answer);
        CameraRequest foreign = new CameraRequest("https://other.example/");
        chrome.onPermissionRequest(foreign);
        assertEquals("deny", foreign.answer);
    }

    // Describes an image chooser with capture enabled, which the activity answers by launching the
    // camera rather than this ACTION_GET_CONTENT intent.
    static final class CaptureParams extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return true; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
    }

    @Test
    public void capturedPhotoReachesThePageAndACancelledOneIsDeleted() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<Uri[]> delivered = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(web, delivered::add, new CaptureParams()));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent's EXTRA_OUTPUT points at a FileProvider URI under
        // pl.galbefen.app.fileprovider.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("pl.galbefen.app.fileprovider", photo.getAuthority());
        // files[0] is the single file created for this capture in cache/camera. Writing three
        // bytes makes it non-empty before the result arrives.
        File[] files = new File(activity.getCacheDir(), "camera").listFiles();
        Files.write(files[0].toPath(), new byte[]{1, 2, 3});
        // RESULT_OK comes with null data, so parseResult gives nothing and the page must receive
        // the output URI instead.
        activity.onActivityResult(411, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, delivered.get(0));

        chrome.onShowFileChooser(web, delivered::add, new CaptureParams());
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        // A cancelled capture delivers null to the page. Only the first photo is left in the
        // directory, so the new file was removed.
        activity.onActivityResult(411, Activity.RESULT_CANCELED, null);
        assertNull(delivered.get(1));
        assertEquals(1, new File(activity.getCacheDir(), "camera").listFiles().length);
    }

    // True when the window has FLAG_SECURE, which blocks screenshots.
    private boolean secure() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void eventPageBlocksScreenshotsUntilAnotherPageIsDrawn() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The sub-path christmas-event/x does not count as the event page.
        client.onPageStarted(web, BuildConfig.START_URL + "christmas-event/x", null);
        assertFalse(secure());
        // The event page turns secure as soon as it starts loading. web.getUrl() is passed so the
        // callback sees the same URL the WebView holds.
        web.loadUrl(BuildConfig.START_URL + "christmas-event");
        client.onPageStarted(web, web.getUrl(), null);
        assertTrue(secure());

        // Committing another page does not clear the flag at once. The flag clears only after the
        // visual-state callback runs on the idle, that is, once the page is drawn.
        web.loadUrl(BuildConfig.START_URL + "kursy");
        client.onPageCommitVisible(web, web.getUrl());
        assertTrue(secure());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(secure());
    }

    @Test
    public void drawnCallbackOfAnEarlierPageLeavesTheEventPageBlocked() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Here the event page starts again, with a trailing slash, before the drawn callback for
        // kursy runs. That stale callback must leave FLAG_SECURE set.
        web.loadUrl(BuildConfig.START_URL + "christmas-event");
        client.onPageStarted(web, web.getUrl(), null);
        web.loadUrl(BuildConfig.START_URL + "kursy");
        client.onPageCommitVisible(web, web.getUrl());
        web.loadUrl(BuildConfig.START_URL + "christmas-event/");
        client.onPageStarted(web, web.getUrl(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(secure());
    }
}
