/*
 * Runs a foreground service that keeps a notification about an active course or duty up to date by
 * polling two JSON endpoints on the app's server, with a 20-second delay between polls and the
 * WebView's session cookies attached. Start and stop arrive as intent actions. A start is also
 * saved in shared preferences, so a sticky restart with a null intent resumes tracking with the
 * stored label. onStartCommand posts the foreground notification, takes a partial wake lock and
 * schedules pollTracking on a single-thread executor. Each poll turns both responses into
 * SyncResult values and refreshes the notification when the state changes; tracking ends once
 * inactive answers reach three.
 */
package pl.galbefen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundTrackingService extends Service {
    public static final String ACTION_START = "pl.galbefen.app.action.START_BACKGROUND_TRACKING";
    public static final String ACTION_STOP = "pl.galbefen.app.action.STOP_BACKGROUND_TRACKING";
    public static final String EXTRA_LABEL = "tracking_label";
    private static final String CHANNEL_ID = "galbefen_active_tracking";
    private static final String PREFERENCES = "galbefen_background_tracking";
    private static final String PREF_REQUESTED = "requested";
    private static final String PREF_LABEL = "label";
    private static final int NOTIFICATION_ID = 6316;
    private static final long POLL_SECONDS = 20L;

    /**
     * Written on the main thread by start and stop and read on the executor thread, so it is
     * volatile; pollTracking checks it before and after its network calls.
     */
    private volatile boolean trackingRequested;
    private volatile String currentLabel = "";
    /**
     * Starts as a waiting state with an empty label. onStartCommand and pollTracking replace it,
     * and its signature decides whether a new notification is posted.
     */
    private volatile TrackingNotificationState currentState = TrackingNotificationState.waiting("");
    /**
     * Set once by startPolling so that repeated start commands do not schedule a second polling
     * task on the executor.
     */
    private volatile boolean pollingStarted;
    /**
     * Counts polls where both endpoints confirmed nothing is active. Only an active answer resets
     * it to zero.
     */
    private volatile int inactiveChecks;
    private ScheduledExecutorService executor;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop intent clears the saved request before the service stops, so the system will not
        // restart tracking from preferences.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopTracking();
            return START_NOT_STICKY;
        }

        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // A saved request lets a sticky restart, which delivers a null intent, resume tracking
        // without a start action.
        boolean restoredStart = preferences.getBoolean(PREF_REQUESTED, false);
        if (intent != null && ACTION_START.equals(intent.getAction()) || restoredStart) {
            // A blank or missing extra falls back to the saved label, so a restart keeps the last
            // label shown.
            String requestedLabel = intent == null ? "" : intent.getStringExtra(EXTRA_LABEL);
            currentLabel = requestedLabel == null || requestedLabel.trim().isEmpty()
                ? preferences.getString(PREF_LABEL, "")
                : requestedLabel.trim();
            preferences.edit()
                .putBoolean(PREF_REQUESTED, true)
                .putString(PREF_LABEL, currentLabel)
                .apply();
            trackingRequested = true;
            // If the label is unchanged, the current state is kept, so a repeated start does not
            // reset the shown progress to a waiting state.
            if (!currentLabel.equals(currentState.label)) {
                currentState = TrackingNotificationState.waiting(currentLabel);
            }
            // The notification is posted before the wake lock and polling because a service
            // started with startForegroundService must call startForeground promptly.
            startForeground(NOTIFICATION_ID, buildNotification(currentState));
            acquireWakeLock();
            startPolling();
            return START_STICKY;
        }

        // No start action and no saved request, so there is nothing to track.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startPolling() {
        if (pollingStarted) return;
        pollingStarted = true;
        // Initial delay 0 polls at once. Fixed delay means 20 seconds pass after each poll
        // finishes, however long its requests took.
        executor.scheduleWithFixedDelay(this::pollTracking, 0L, POLL_SECONDS, TimeUnit.SECONDS);
    }

    private void pollTracking() {
        if (!trackingRequested) return;
        SyncResult course = requestTrackingState("api/community?mode=me&scope=active-course", true);
        SyncResult duty = requestTrackingState("api/driver?mode=activity", false);
        // The requests can take up to 15 s to connect and 15 s to read each, so a stop may have
        // happened in the meantime; the result is then dropped.
        if (!trackingRequested) return;

        if (course.active || duty.active) {
            inactiveChecks = 0;
            // When both are active, the duty state wins over the course state.
            TrackingNotificationState nextState = duty.active ? duty.state : course.state;
            // Comparing signatures avoids writing preferences and re-posting an identical
            // notification on every poll.
            if (nextState != null && !nextState.signature().equals(currentState.signature())) {
                currentState = nextState;
                currentLabel = nextState.label;
                getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                    .edit()
                    .putString(PREF_LABEL, currentLabel)
                    .apply();
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null && trackingRequested) {
                    manager.notify(NOTIFICATION_ID, buildNotification(nextState));
                }
            }
        } else if (course.known && duty.known) {
            // Stop only after three consecutive confirmed inactive checks.
            inactiveChecks += 1;
            if (inactiveChecks >= 3) stopTracking();
        }
    }

    /**
     * Returns inactive for 401/403, so a lost session counts toward stopping. Any other non-2xx
     * status, a redirect (not followed) or any exception gives unknown. A 2xx body is parsed by
     * communityState or driverState depending on the flag.
     */
    private SyncResult requestTrackingState(String pathAndQuery, boolean community) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(BuildConfig.START_URL + pathAndQuery).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("User-Agent", "GALBEFEN-Android-Background/" + BuildConfig.VERSION_NAME);

            // Sends the WebView's cookies for the base URL so the request shares the signed-in web
            // session.
            String cookies = CookieManager.getInstance().getCookie(BuildConfig.START_URL);
            if (cookies != null && !cookies.isEmpty()) {
                connection.setRequestProperty("Cookie", cookies);
            }

            int status = connection.getResponseCode();
            // Cookies are stored before the status check, so Set-Cookie headers on 401/403
            // responses are kept too.
            storeResponseCookies(connection);
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                return SyncResult.inactive();
            }
            if (status < 200 || status >= 300) return SyncResult.unknown();
            JSONObject json = new JSONObject(readBody(connection.getInputStream()));
            return community ? communityState(json) : driverState(json);
        } catch (Exception ignored) {
            return SyncResult.unknown();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A missing trips array means inactive. The first trip whose status isActiveCourseStatus
     * accepts becomes the state, and later trips are ignored. Absent distances become NaN,
     * supplement 0 and timestamps 0.
     */
    private SyncResult communityState(JSONObject json) {
        JSONArray trips = json.optJSONArray("trips");
        if (trips == null) return SyncResult.inactive();
        for (int index = 0; index < trips.length(); index += 1) {
            JSONObject trip = trips.optJSONObject(index);
            if (trip == null || !TrackingNotificationState.isActiveCourseStatus(trip.optString("status"))) continue;
            return SyncResult.active(TrackingNotificationState.course(
                routeLabel(trip),
                trip.optString("status"),
                trip.optString("trackingMode"),
                trip.optString("endStop"),
                trip.optDouble("distanceKm", Double.NaN),
                trip.optDouble("plannedDistanceKm", Double.NaN),
                trip.optDouble("estimatedSupplementKm", 0D),
                trip.optLong("createdAt", 0L),
                trip.optLong("lastGpsAt", 0L),
                System.currentTimeMillis()));
        }
        return SyncResult.inactive();
    }

    private SyncResult driverState(JSONObject json) {
        JSONObject duty = json.optJSONObject("dutyActivity");
        // Only a dutyActivity whose status is exactly in_progress counts as active.
        if (duty == null || !"in_progress".equals(duty.optString("status"))) return SyncResult.inactive();
        return SyncResult.active(TrackingNotificationState.duty(
            routeLabel(duty),
            duty.optDouble("distanceKm", Double.NaN)));
    }

    private String routeLabel(JSONObject json) {
        String line = json.optString("line", "").trim();
        String service = json.optString("service", "").trim();
        if ("meetup".equals(json.optString("trackingMode"))) {
            return "Impreza" + (service.isEmpty() ? "" : " · " + service);
        }
        if (line.isEmpty()) return "Aktywny kurs";
        return "Linia " + line + (service.isEmpty() ? "" : " · brygada " + service);
    }

    private String readBody(InputStream input) throws Exception {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }

    private void storeResponseCookies(HttpURLConnection connection) {
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            // The status line appears in getHeaderFields under a null key, so it is skipped before
            // the case-insensitive match.
            if (entry.getKey() == null || !"set-cookie".equalsIgnoreCase(entry.getKey())) continue;
            for (String cookie : entry.getValue()) {
                CookieManager.getInstance().setCookie(BuildConfig.START_URL, cookie);
            }
        }
        // Flushing writes the new cookies to storage so they survive a process restart.
        CookieManager.getInstance().flush();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; older versions use the builder's priority
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Aktywny kurs i GPS",
            NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Stan i postęp aktywnego kursu lub służby.");
        channel.setShowBadge(false);

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    /**
     * A negative progress shows an indeterminate bar with "Przejazd w toku". Progress 42 shows the
     * bar at 42 with "Postęp trasy · 42%". A positive startedAt shows a chronometer counting from
     * that time; otherwise the time is hidden.
     */
    private Notification buildNotification(TrackingNotificationState state) {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. CLEAR_TOP with SINGLE_TOP
        // brings back an existing MainActivity instead of stacking a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = state.label.isEmpty()
            ? getString(R.string.tracking_notification_title)
            : state.label;
        String body = state.details;

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setProgress(100, Math.max(0, state.progress), state.progress < 0)
            .setSubText(state.progress >= 0 ? "Postęp trasy · " + state.progress + "%" : "Przejazd w toku")
            .setWhen(state.startedAt > 0 ? state.startedAt : System.currentTimeMillis())
            .setShowWhen(state.startedAt > 0)
            .setUsesChronometer(state.startedAt > 0)
            .setContentIntent(contentIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build();
    }

    private void acquireWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) return;
        PowerManager manager = getSystemService(PowerManager.class);
        if (manager == null) return;
        wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GALBEFEN:ActiveTracking");
        // Not reference-counted, so one release frees the lock however many times it was acquired.
        // It has no timeout and is held until released.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }

    private void stopTracking() {
        // Cleared first so a poll already in flight drops its result at the post-request check.
        trackingRequested = false;
        getSharedPreferences(PREFERENCES, MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_REQUESTED, false)
            .remove(PREF_LABEL)
            .apply();
        releaseWakeLock();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        trackingRequested = false;
        releaseWakeLock();
        // shutdownNow interrupts a poll in progress and cancels the scheduled repeats.
        if (executor != null) executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * known tells a confirmed answer from a failed request, and only confirmed inactive answers
     * count toward stopping. active(null) yields a known but inactive result.
     */
    private static final class SyncResult {
        final boolean known;
        final boolean active;
        final TrackingNotificationState state;

        private SyncResult(boolean known, boolean active, TrackingNotificationState state) {
            this.known = known;
            this.active = active;
            this.state = state;
        }

        static SyncResult active(TrackingNotificationState state) {
            return new SyncResult(true, state != null, state);
        }

        static SyncResult inactive() {
            return new SyncResult(true, false, null);
        }

        static SyncResult unknown() {
            return new SyncResult(false, false, null);
        }
    }
}
