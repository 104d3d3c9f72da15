/*
 * Hosts one WebView that is limited to a single HTTPS origin and links it to native Android
 * features. Startup asks for camera permission before the first load, then loadHome opens the
 * intent's URL only if it passes isTrustedOrigin. The WebViewClient and WebChromeClient subclasses
 * send navigation, geolocation, camera and file-chooser requests through permission checks, and
 * keep each unanswered callback in a field until onRequestPermissionsResult or onActivityResult
 * answers it. Screen capture is blocked on the event page and unblocked only after a later page
 * has been drawn, using a revision counter. A JavaScript bridge and a localStorage read start and
 * stop the tracking and phone-course services and update the home widget.
 */
package pl.galbefen.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity {
    /**
     * Request codes let onRequestPermissionsResult and onActivityResult tell results apart;
     * NOTIFICATION_REQUEST has no branch there, so its result falls through and is ignored.
     */
    private static final int LOCATION_REQUEST = 410;
    private static final int FILE_CHOOSER_REQUEST = 411;
    private static final int CAMERA_REQUEST = 412;
    private static final int NOTIFICATION_REQUEST = 413;
    /**
     * The URL in this extra is loaded only when isTrustedOrigin accepts it; otherwise the home URL
     * is loaded.
     */
    public static final String EXTRA_INITIAL_URL = "pl.galbefen.app.INITIAL_URL";

    private WebView webView;
    private ProgressBar progressBar;
    private View offlinePanel;
    private TextView offlineMessage;
    /**
     * The geolocation prompt waits here while the runtime permission dialog is open, and
     * onRequestPermissionsResult answers and clears it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;
    /**
     * The page's file-chooser callback waits here for onActivityResult; every path that drops it
     * first calls onReceiveValue, with a result or with null.
     */
    private ValueCallback<Uri[]> pendingFileCallback;
    /**
     * A web camera request waiting on the CAMERA dialog; a newer request denies this one before
     * replacing it.
     */
    private PermissionRequest pendingWebCameraRequest;
    /**
     * Set when startup held back loadHome until the camera dialog returns.
     */
    private boolean loadHomeAfterCameraPermission;
    /**
     * Makes sure POST_NOTIFICATIONS is requested at most once per activity instance.
     */
    private boolean notificationPermissionRequested;
    /**
     * Compared with the id passed to postVisualStateCallback; any later increment makes an older
     * callback's id differ, so that callback cannot clear FLAG_SECURE.
     */
    private long christmasCaptureRevision;
    /**
     * The FileProvider URI and the cache file that a camera capture writes into; both are cleared
     * together, and the file is deleted when nothing is delivered.
     */
    private Uri pendingCameraUri;
    private File pendingCameraFile;
    /**
     * Increased on page start, on pause and on every sync; each sync callback keeps its own value
     * and drops results once they no longer match.
     */
    private int phoneSyncRevision;
    /**
     * True only between onResume and onPause; phone-course sync runs only while it is set.
     */
    private boolean visibleForGps;

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.rgb(7, 18, 25));
        getWindow().setNavigationBarColor(Color.rgb(7, 18, 25));
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.progress_bar);
        offlinePanel = findViewById(R.id.offline_panel);
        offlineMessage = findViewById(R.id.offline_message);
        findViewById(R.id.retry_button).setOnClickListener(v -> loadHome());
        configureWebView();
        // restoreState returns null when nothing was restored; in that case the app starts fresh
        // through the camera request, and that request ends in loadHome. After a successful
        // restore the saved history is shown without a new load.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            requestCameraBeforeLoading();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Adds an app marker to the WebView's default user agent instead of replacing it.
        s.setUserAgentString(s.getUserAgentString() + " GALBEFEN-Android/1.0");
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);
        webView.setBackgroundColor(Color.rgb(7, 18, 25));
        // Bridge methods are called on a WebView background thread, which is why most of them post
        // their work with runOnUiThread.
        webView.addJavascriptInterface(new GalbefenNativeBridge(), "GalbefenNative");
        webView.setWebViewClient(new GalbefenWebViewClient());
        webView.setWebChromeClient(new GalbefenChromeClient());
    }

    private void loadHome() {
        // The panel is reset before the network check, so the retry button can call this method
        // again at any time.
        offlinePanel.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        if (!hasNetwork()) { showOffline(getString(R.string.offline_description)); return; }
        String initial = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_INITIAL_URL);
        Uri initialUri = initial == null ? null : Uri.parse(initial);
        // For example, an extra of https on the allowed host with port 443 is loaded, while an
        // http URL or a different host falls back to the home URL.
        webView.loadUrl(isTrustedOrigin(initialUri) ? initial : BuildConfig.START_URL);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one, so a later retry through loadHome reads the new
        // extra; a missing or untrusted URL leaves the current page as it is.
        setIntent(intent);
        final String url = intent.getStringExtra(EXTRA_INITIAL_URL);
        if (url != null && isTrustedOrigin(Uri.parse(url))) webView.loadUrl(url);
    }

    private boolean hasCameraPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks only when the device has some camera and the permission is missing.
     * onRequestPermissionsResult then calls loadHome whether the user grants or denies, so the app
     * always loads.
     */
    private void requestCameraBeforeLoading() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) && !hasCameraPermission()) {
            loadHomeAfterCameraPermission = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
            return;
        }
        loadHome();
    }

    /**
     * With no explicit port, https counts as 443 and anything else as 80; https on port 8443
     * therefore does not match the allowed origin.
     */
    private int effectivePort(Uri uri) {
        if (uri.getPort() != -1) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * Trusted means the scheme is https, the host matches ignoring case, and the effective ports
     * are equal. Path, query and fragment are not checked, so any page on that origin passes.
     */
    private boolean isTrustedOrigin(Uri uri) {
        if (uri == null) return false;
        Uri allowed = Uri.parse(BuildConfig.START_URL);
        return "https".equalsIgnoreCase(uri.getScheme()) &&
            allowed.getHost() != null && allowed.getHost().equalsIgnoreCase(uri.getHost()) &&
            effectivePort(allowed) == effectivePort(uri);
    }

    /**
     * The path must be exactly /christmas-event, with or without a single trailing slash;
     * /christmas-event/x does not match, and the query is ignored.
     */
    private boolean isChristmasEventPage(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return isTrustedOrigin(uri) && ("/christmas-event".equals(uri.getPath()) ||
            "/christmas-event/".equals(uri.getPath()));
    }

    private void protectChristmasCapture(String url) {
        if (!isChristmasEventPage(url)) return;
        // The revision is raised before the flag is set, so a pending unlock callback from an
        // earlier page becomes stale and cannot clear the flag.
        christmasCaptureRevision += 1L;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Runs when a page becomes visible and when history changes. The event page is protected
     * again, and any other page schedules the flag's removal only if the flag is currently set.
     */
    private void syncChristmasCapture(final WebView view, final String url) {
        if (isChristmasEventPage(url)) {
            protectChristmasCapture(url);
            return;
        }
        if (url == null || (getWindow().getAttributes().flags &
            WindowManager.LayoutParams.FLAG_SECURE) == 0) return;
        // Lift screenshot protection only once the non-event page has actually been drawn.
        final long revision = ++christmasCaptureRevision;
        // The callback fires once the content as it stood when it was posted has been drawn. It
        // clears the flag only if no newer protect or sync raised the revision, the URL is
        // unchanged and the activity is alive. For example, a callback posted as 5 is ignored
        // after navigating to the event page raises the revision to 6.
        view.postVisualStateCallback(revision, new WebView.VisualStateCallback() {
            @Override public void onComplete(long stable) {
                if (!isDestroyed() && stable == christmasCaptureRevision &&
                    url.equals(view.getUrl()) && !isChristmasEventPage(view.getUrl())) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        });
    }

    private boolean hasNetwork() {
        ConnectivityManager c = getSystemService(ConnectivityManager.class);
        // Only an active network with a Wi-Fi, cellular or Ethernet transport counts; other
        // transports show the offline panel.
        if (c == null || c.getActiveNetwork() == null) return false;
        NetworkCapabilities n = c.getNetworkCapabilities(c.getActiveNetwork());
        return n != null && (n.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            n.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            n.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    private void showOffline(String message) {
        progressBar.setVisibility(View.GONE);
        offlineMessage.setText(message);
        offlinePanel.setVisibility(View.VISIBLE);
    }

    /**
     * Either fine or coarse location is enough for the WebView prompt.
     */
    private boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocation(String origin, GeolocationPermissions.Callback callback) {
        // retain is false, so the WebView will ask again on the next geolocation request instead
        // of remembering the answer.
        if (hasLocationPermission()) { callback.invoke(origin, true, false); return; }
        pendingGeoOrigin = origin;
        pendingGeoCallback = callback;
        requestPermissions(new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        }, LOCATION_REQUEST);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_REQUEST) {
            // Both branches read the current permission state rather than grantResults, so a
            // dialog that was dismissed with empty results is still handled.
            boolean granted = hasCameraPermission();
            if (pendingWebCameraRequest != null) {
                if (granted) pendingWebCameraRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                else pendingWebCameraRequest.deny();
                pendingWebCameraRequest = null;
            }
            // The same CAMERA result serves both a waiting web camera request and the startup load
            // that was held back.
            if (loadHomeAfterCameraPermission) {
                loadHomeAfterCameraPermission = false;
                loadHome();
            }
            return;
        }
        if (requestCode != LOCATION_REQUEST || pendingGeoCallback == null) return;
        boolean granted = hasLocationPermission();
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != FILE_CHOOSER_REQUEST || pendingFileCallback == null) return;
        Uri[] result = null;
        if (resultCode == RESULT_OK) {
            result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            // When EXTRA_OUTPUT is set, the capture intent does not have to return data, so an
            // empty result falls back to the temp photo, but only if the file has bytes. If the
            // user cancels, the result stays null, the callback gets null and the temp file is
            // deleted.
            if ((result == null || result.length == 0) && pendingCameraUri != null && pendingCameraFile != null &&
                pendingCameraFile.length() > 0) result = new Uri[]{pendingCameraUri};
        }
        pendingFileCallback.onReceiveValue(result);
        pendingFileCallback = null;
        if (result == null && pendingCameraFile != null) pendingCameraFile.delete();
        pendingCameraUri = null;
        pendingCameraFile = null;
    }

    @Override public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack(); else super.onBackPressed();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // The WebView history saved here is what restoreState reads back in onCreate.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override protected void onResume() {
        super.onResume();
        visibleForGps = true;
        webView.onResume();
        // Protection is applied again in case the resumed page is the event page, then
        // phone-course state and widget data are refreshed.
        protectChristmasCapture(webView.getUrl());
        syncPhoneCourseFromMainFrame();
        WidgetDataStore.refreshAsync(this);
    }

    @Override protected void onPause() {
        // Clearing visibility and raising the revision before the pause makes any
        // evaluateJavascript result still in flight drop itself; cookies are flushed to persistent
        // storage.
        visibleForGps = false;
        phoneSyncRevision++;
        webView.onPause();
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Waiting callbacks are answered or denied, and the temp photo is deleted, before the
        // WebView is destroyed.
        if (pendingFileCallback != null) {
            pendingFileCallback.onReceiveValue(null);
            pendingFileCallback = null;
        }
        if (pendingWebCameraRequest != null) {
            pendingWebCameraRequest.deny();
            pendingWebCameraRequest = null;
        }
        if (pendingCameraFile != null) pendingCameraFile.delete();
        pendingCameraFile = null;
        pendingCameraUri = null;
        webView.stopLoading();
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Reads a JSON object with id and userId, stored as a string in localStorage, and starts or
     * stops the location service to match. evaluateJavascript returns its result JSON-encoded, so
     * a stored string arrives quoted and decodes to a String, while a missing key decodes to
     * JSONObject.NULL.
     */
    private void syncPhoneCourseFromMainFrame() {
        if (!visibleForGps || webView == null) return;
        String url = webView.getUrl();
        if (!isTrustedOrigin(Uri.parse(url == null ? "" : url))) return;
        // Each call gets a fresh revision, so only the newest evaluation can act.
        final int revision = ++phoneSyncRevision;
        webView.evaluateJavascript(
            "(()=>{try{return localStorage.getItem('galbefen-phone-course-enabled')}catch(_){return null}})()",
            result -> {
                // Ignore stale results from an earlier page or a paused activity.
                if (!visibleForGps || revision != phoneSyncRevision ||
                    webView.getUrl() == null ||
                    !isTrustedOrigin(Uri.parse(webView.getUrl()))) return;
                try {
                    Object value = new JSONTokener(result).nextValue();
                    Intent phone = new Intent(MainActivity.this,
                        PhoneCourseLocationService.class);
                    // A missing key, a null value or a script exception means the service is
                    // stopped.
                    if (!(value instanceof String)) {
                        stopService(phone);
                        return;
                    }
                    JSONObject course = new JSONObject((String) value);
                    final String id = course.optString("id");
                    final String userId = course.optString("userId");
                    if (!PhoneCourseLocationService.validKey(id) ||
                        !PhoneCourseLocationService.validKey(userId)) {
                        stopService(phone);
                        return;
                    }
                    // Without location permission the service is stopped and the page is told the
                    // course is inactive.
                    if (!hasLocationPermission()) {
                        stopService(phone);
                        announceNativePhoneCourse(id, userId, false);
                        return;
                    }
                    phone.putExtra(PhoneCourseLocationService.EXTRA_ID, id);
                    phone.putExtra(PhoneCourseLocationService.EXTRA_USER, userId);
                    // The service can report back through this receiver; result code 1 marks the
                    // course as active on the page.
                    phone.putExtra(PhoneCourseLocationService.EXTRA_ACK,
                        new PhoneCourseAck(MainActivity.this, id, userId));
                    try {
                        ContextCompat.startForegroundService(MainActivity.this, phone);
                    } catch (RuntimeException ignored) {
                        // If the start call throws, the page is told the course is inactive.
                        announceNativePhoneCourse(id, userId, false);
                    }
                } catch (Exception ignored) {
                    // Malformed JSON or any other failure while handling the value stops the
                    // service.
                    stopService(new Intent(MainActivity.this,
                        PhoneCourseLocationService.class));
                }
            });
    }

    private void announceNativePhoneCourse(String id, String userId, boolean active) {
        if (isDestroyed() || webView.getUrl() == null ||
            !isTrustedOrigin(Uri.parse(webView.getUrl()))) return;
        // JSONObject.quote turns id and userId into quoted JavaScript string literals, so quotes
        // inside them do not end the literal; nothing is sent unless the current page is trusted.
        webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('galbefen:native-phone-course'," +
            "{detail:{id:" + JSONObject.quote(id) + ",userId:" +
            JSONObject.quote(userId) + ",active:" + active + "}}))", null);
    }

    /**
     * Delivers results on the main looper. The WeakReference keeps this receiver, which travels in
     * the service intent, from holding the activity alive, and results that arrive after the
     * activity is gone are dropped.
     */
    private static final class PhoneCourseAck extends ResultReceiver {
        private final WeakReference<MainActivity> host;
        private final String id;
        private final String userId;

        PhoneCourseAck(MainActivity activity, String id, String userId) {
            super(new Handler(Looper.getMainLooper()));
            host = new WeakReference<>(activity);
            this.id = id;
            this.userId = userId;
        }

        @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
            MainActivity activity = host.get();
            if (activity != null) {
                activity.announceNativePhoneCourse(id, userId, resultCode == 1);
            }
        }
    }

    private final class GalbefenNativeBridge {
        @JavascriptInterface public void requestPhoneCourseSync() {
            // Lets the page ask for a new sync after changing localStorage; the work moves to the
            // UI thread because the WebView must be used from there.
            runOnUiThread(MainActivity.this::syncPhoneCourseFromMainFrame);
        }

        @JavascriptInterface public void setTrackingActive(boolean active, String label) {
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(MainActivity.this, BackgroundTrackingService.class);
                    intent.setAction(active
                        ? BackgroundTrackingService.ACTION_START
                        : BackgroundTrackingService.ACTION_STOP);
                    if (active) {
                        // On API 33 and above, the notification permission is requested at most
                        // once, but the service starts right away without waiting for the answer.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            !notificationPermissionRequested &&
                            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                                PackageManager.PERMISSION_GRANTED) {
                            notificationPermissionRequested = true;
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                NOTIFICATION_REQUEST);
                        }
                        // A null label is sent as an empty string.
                        intent.putExtra(BackgroundTrackingService.EXTRA_LABEL, label == null ? "" : label);
                        ContextCompat.startForegroundService(MainActivity.this, intent);
                    } else startService(intent);
                } catch (RuntimeException ignored) {
                }
            });
        }

        @JavascriptInterface public void updateHomeWidget(String rawPayload) {
            // This runs on the bridge thread; a null payload or one longer than 32,000 characters
            // is ignored, and anything else is saved before all widgets are updated.
            if (rawPayload == null || rawPayload.length() > 32_000) return;
            WidgetDataStore.savePayload(MainActivity.this, rawPayload);
            WidgetDataStore.updateAllWidgets(MainActivity.this);
        }
    }

    private final class GalbefenWebViewClient extends WebViewClient {
        @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
            protectChristmasCapture(url);
            // Every new page raises the revision, so sync results from the previous page are
            // thrown away.
            phoneSyncRevision++;
            progressBar.setVisibility(View.VISIBLE);
            offlinePanel.setVisibility(View.GONE);
        }

        @Override public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Handles full page loads once their content is visible.
         */
        @Override public void onPageCommitVisible(WebView view, String url) {
            syncChristmasCapture(view, url);
        }

        @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
            // Also handles history changes within the same page, such as pushState, for which no
            // new page load starts.
            syncChristmasCapture(view, url);
        }

        /**
         * Trusted URLs stay in the WebView, and a main-frame navigation to the event page is
         * protected before it loads. Other http or https links open in an external app, and other
         * schemes are dropped; returning true stops the WebView from loading them.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if (isTrustedOrigin(uri)) {
                if (request.isForMainFrame()) protectChristmasCapture(uri.toString());
                return false;
            }
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                catch (ActivityNotFoundException ignored) {}
            }
            return true;
        }

        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures replace the page with the offline panel; failed
            // subresources are ignored.
            if (request.isForMainFrame()) showOffline(getString(R.string.connection_error));
        }
    }

    private final class GalbefenChromeClient extends WebChromeClient {
        @Override public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }

        @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Untrusted origins are refused without showing the system dialog.
            if (!isTrustedOrigin(Uri.parse(origin))) { callback.invoke(origin, false, false); return; }
            requestLocation(origin, callback);
        }

        @Override public void onPermissionRequest(PermissionRequest request) {
            // Only RESOURCE_VIDEO_CAPTURE from the trusted origin can be granted; a request for
            // other resources only, or from another origin, reaches deny. A missing permission
            // parks the request and asks for CAMERA, first denying any request already parked.
            runOnUiThread(() -> {
                for (String resource : request.getResources()) {
                    if (!PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) continue;
                    if (!isTrustedOrigin(request.getOrigin())) break;
                    if (hasCameraPermission()) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                        return;
                    }
                    if (pendingWebCameraRequest != null) pendingWebCameraRequest.deny();
                    pendingWebCameraRequest = request;
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
                    return;
                }
                request.deny();
            });
        }

        @Override public void onPermissionRequestCanceled(PermissionRequest request) {
            runOnUiThread(() -> {
                // Drops the parked request once the page withdraws it, so a later CAMERA result
                // does not grant it.
                if (pendingWebCameraRequest == request) pendingWebCameraRequest = null;
            });
        }

        @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            String origin = view.getUrl();
            // Untrusted pages get null, and returning true tells the WebView the request was
            // handled.
            if (origin == null || !isTrustedOrigin(Uri.parse(origin))) {
                callback.onReceiveValue(null); return true;
            }
            if (pendingFileCallback != null) pendingFileCallback.onReceiveValue(null);
            if (pendingCameraFile != null) pendingCameraFile.delete();
            pendingFileCallback = callback;
            // The fields are cleared before createCameraIntent runs because that method fills them
            // with the new temp file.
            pendingCameraUri = null;
            pendingCameraFile = null;
            Intent cameraIntent = hasCameraPermission() ? createCameraIntent() : null;
            Intent fileIntent;
            // When the page asks for capture and a camera intent exists, the camera opens
            // directly; otherwise a chooser is shown, with the camera offered as an extra option
            // when it is available.
            if (params.isCaptureEnabled() && cameraIntent != null) {
                fileIntent = cameraIntent;
            } else {
                try { fileIntent = params.createIntent(); }
                catch (ActivityNotFoundException ignored) {
                    // If params.createIntent fails, a generic openable image picker is used
                    // instead.
                    fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    fileIntent.setType("image/*");
                }
                Intent chooser = Intent.createChooser(fileIntent, getString(R.string.photo_chooser_title));
                if (cameraIntent != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
                fileIntent = chooser;
            }
            try { startActivityForResult(fileIntent, FILE_CHOOSER_REQUEST); return true; }
            catch (ActivityNotFoundException | SecurityException ignored) {
                pendingFileCallback.onReceiveValue(null);
                pendingFileCallback = null;
                if (pendingCameraFile != null) pendingCameraFile.delete();
                pendingCameraFile = null;
                pendingCameraUri = null;
                return true;
            }
        }

        /**
         * Creates a temp JPEG under cache/camera and shares its FileProvider URI through
         * EXTRA_OUTPUT. The URI is also set as ClipData because grant flags apply to the intent's
         * data and ClipData, not to extras. Any failure returns null with the fields cleared.
         */
        private Intent createCameraIntent() {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File directory = new File(getCacheDir(), "camera");
            if (!directory.exists() && !directory.mkdirs()) return null;
            try {
                pendingCameraFile = File.createTempFile("galbefen-course-", ".jpg", directory);
                pendingCameraUri = FileProvider.getUriForFile(MainActivity.this,
                    "pl.galbefen.app.fileprovider", pendingCameraFile);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
                camera.setClipData(ClipData.newRawUri("MIKOŚNIK", pendingCameraUri));
                camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                return camera;
            } catch (IOException | IllegalArgumentException ignored) {
                if (pendingCameraFile != null) pendingCameraFile.delete();
                pendingCameraFile = null;
                pendingCameraUri = null;
                return null;
            }
        }
    }
}
