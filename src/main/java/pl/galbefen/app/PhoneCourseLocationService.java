/*
 * Foreground location service that tracks the phone's GPS for one course, identified by an id and
 * a user. onStartCommand validates the pair and publishes it as choice. A single worker thread
 * runs sync every 5 s: it checks the course with the server, which must report it in progress and
 * tracking, and posts the newest fix the listener stored in newest. After the first confirmation,
 * sync posts startLocation to the main looper, and the location listener also runs there. A failed
 * check or stopCourse clears choice, removes the listener, sends 0 to the ResultReceiver and stops
 * the service; sampling sends 1.
 */
package pl.galbefen.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class PhoneCourseLocationService extends Service {
    private static final String CHANNEL = "galbefen_phone_course_location";
    private static final int NOTIFICATION = 6317;
    private static final String COOKIE_NAME = "__Host-galbefen_session";
    static final String EXTRA_ID = "phone_course_id";
    static final String EXTRA_USER = "phone_course_user";
    static final String EXTRA_ACK = "phone_course_ack";

    /**
     * Accepts 1 to 128 letters, digits, colons, underscores or hyphens, so "log:42" passes and ""
     * or "a b" fail; id and user pass this check before they go into URLs and form bodies.
     */
    static boolean validKey(String value) {
        return value != null && value.matches("[A-Za-z0-9:_-]{1,128}");
    }

    private LocationManager manager;
    private LocationListener listener;
    private ScheduledExecutorService worker;
    /**
     * The listener writes this on the main thread and sync takes it on the worker thread, so the
     * atomic swap never loses or repeats a fix.
     */
    private final AtomicReference<Location> newest = new AtomicReference<>();
    private ResultReceiver ack;
    /**
     * Null means no course. Work started for a course compares it to this field by identity and
     * drops itself once a newer course or a stop has replaced it.
     */
    private volatile Choice choice;
    /**
     * The open connection is kept here so onDestroy, on another thread, can disconnect it and
     * unblock the worker.
     */
    private volatile HttpURLConnection inFlight;

    private static final class Choice {
        final String id;
        final String user;
        volatile boolean sampling;
        /**
         * Time of the last fix the server accepted; any later fix must be strictly newer.
         */
        long submittedFix;
        /**
         * Starts at 0, so the first sync for a new course always contacts the server.
         */
        long verifiedAt;

        Choice(String id, String user) {
            this.id = id;
            this.user = user;
        }

        boolean matches(String candidateId, String candidateUser) {
            return id.equals(candidateId) && user.equals(candidateUser);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        manager = getSystemService(LocationManager.class);
        worker = Executors.newSingleThreadScheduledExecutor();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, "GPS telefonu podczas kursu", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Prywatny pomiar aktywnego kursu również przy zgaszonym ekranie.");
            channel.setShowBadge(false);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) notificationManager.createNotificationChannel(channel);
        }
        // The first run is immediate, and each later run starts 5 s after the previous one ends.
        // Because there is one thread, runs never overlap, which is why submittedFix and
        // verifiedAt need no volatile.
        worker.scheduleWithFixedDelay(this::sync, 0, 5, TimeUnit.SECONDS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String id = intent.getStringExtra(EXTRA_ID);
        String user = intent.getStringExtra(EXTRA_USER);
        // Replaced on every start, even an invalid one, so the reply goes to the latest caller.
        ack = intent.getParcelableExtra(EXTRA_ACK);
        if (!validKey(id) || !validKey(user)) {
            notifyBridge(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // Every accepted start enters the foreground with the location type; if the platform
            // throws, the caller gets 0 and the service stops.
            ServiceCompat.startForeground(this, NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } catch (RuntimeException error) {
            notifyBridge(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        Choice current = choice;
        // A repeat start for the same course changes nothing; if sampling is already running it
        // re-acknowledges 1, otherwise startLocation sends the 1 later.
        if (current != null && current.matches(id, user)) {
            if (current.sampling) notifyBridge(true);
            return START_NOT_STICKY;
        }
        // The old listener and any pending fix are cleared before the new course is published, so
        // an old fix is never sent for the new course. Sampling waits for sync to confirm the new
        // course first.
        endLocation();
        choice = new Choice(id, user);
        return START_NOT_STICKY;
    }

    private Notification notification() {
        Intent activity = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MainActivity.EXTRA_INITIAL_URL, BuildConfig.START_URL + "dodaj-kurs");
        // FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent with the same
        // request code.
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION, activity,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("GPS telefonu · aktywny kurs")
                .setContentText("Dotknij, aby zobaczyć kurs lub wstrzymać pomiar.")
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build();
    }

    private void notifyBridge(boolean phoneGpsActive) {
        ResultReceiver sink = ack;
        // Result code 1 means phone GPS sampling is active, and 0 means it is not.
        if (sink != null) sink.send(phoneGpsActive ? 1 : 0, Bundle.EMPTY);
    }

    private void startLocation(Choice current) {
        // Runs on the main looper. It returns if the course has changed or sampling already
        // started, so repeated posts from sync do nothing.
        if (current != choice || current.sampling) return;
        boolean fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Without either location permission, or without a LocationManager, the course ends with
        // 0.
        if (!fine && !coarse || manager == null) {
            stopCourse(current);
            return;
        }
        listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                // Fixes are dropped after the course changes or stops, and also when the accuracy
                // is missing or outside (0, 1000] metres.
                if (choice != current || !current.sampling || !location.hasAccuracy()
                        || location.getAccuracy() <= 0 || location.getAccuracy() > 1000) return;
                // Stores a copy and keeps the later of the stored and new fix; with a stored time
                // of 1000 and a new one of 900, the stored fix stays, and a tie also keeps the
                // stored one.
                newest.accumulateAndGet(new Location(location), (previous, candidate) ->
                        previous == null || candidate.getTime() > previous.getTime() ? candidate : previous);
            }

            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        boolean active = false;
        // GPS is tried first but only with fine permission, then network; the first enabled
        // provider that accepts the request wins, asking for updates at most every 4000 ms or 3 m.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if ((provider.equals(LocationManager.GPS_PROVIDER) && !fine) || !manager.isProviderEnabled(provider)) continue;
                manager.requestLocationUpdates(provider, 4000, 3f, listener, Looper.getMainLooper());
                active = true;
                break;
            } catch (RuntimeException ignored) {
                // The next supported provider gives another attempt.
            }
        }
        // If no provider could be registered, the course is stopped.
        if (active) {
            current.sampling = true;
            notifyBridge(true);
        } else stopCourse(current);
    }

    private void endLocation() {
        if (manager != null && listener != null) {
            try { manager.removeUpdates(listener); } catch (RuntimeException ignored) {}
        }
        listener = null;
        // The pending fix is cleared as well, so nothing from the old listener is posted later.
        newest.set(null);
    }

    private void stopCourse(Choice expected) {
        // A stop posted late for a course that has already been replaced does nothing, so it
        // cannot end the newer course.
        if (choice != expected) return;
        choice = null;
        endLocation();
        notifyBridge(false);
        stopSelf();
    }

    private void sync() {
        Choice current = choice;
        if (current == null) return;
        long now = System.currentTimeMillis();
        // Taking the fix also empties the slot; before sampling starts, nothing is sent.
        Location candidate = current.sampling ? newest.getAndSet(null) : null;
        // Drops a fix that is not newer than the last one submitted, older than 30 s, or more than
        // 5 s ahead of the clock; with now=100000, a fix at 65000 is 35 s old and is dropped.
        if (candidate != null && (candidate.getTime() <= current.submittedFix
                || now - candidate.getTime() > 30_000
                || candidate.getTime() > now + 5_000)) {
            candidate = null;
        }
        // With nothing to send while sampling, the server is checked at most every 15 s: with
        // verifiedAt=100000 and now=110000 this cycle skips. Until sampling starts, every 5 s
        // cycle checks.
        if (candidate == null && current.sampling && now - current.verifiedAt < 15_000) return;
        // Any exception leaves the state as it is. The catch puts the point back only if newest is
        // still empty, so a newer fix from the listener wins.
        try {
            // With no point this is a GET that only checks the course; otherwise it POSTs the fix.
            JSONObject activity = request(current, candidate == null ? null : new JSONObject()
                    .put("lat", candidate.getLatitude())
                    .put("lon", candidate.getLongitude())
                    .put("accuracy", candidate.getAccuracy())
                    .put("timestamp", candidate.getTime()));
            // Null means the course changed or a POST got a 4xx other than 401, 403, 404 or 409;
            // that point is not retried.
            if (current != choice || activity == null) return;
            // An empty object (no session, 401/403/404/409, or no activity) has no id, so it fails
            // the match and ends the course.
            if (!current.matches(activity.optString("id"), activity.optString("userId"))
                    || !"in_progress".equals(activity.optString("status"))
                    || !activity.optBoolean("tracking")) {
                // Posted to the main looper so the stop runs on the same thread as startLocation
                // and the listener.
                new Handler(Looper.getMainLooper()).post(() -> stopCourse(current));
                return;
            }
            // Recorded only after the server confirmed the point, so the next fix must be newer
            // than this one.
            if (candidate != null) current.submittedFix = candidate.getTime();
            current.verifiedAt = now;
            // The first successful check starts sampling.
            if (!current.sampling) new Handler(Looper.getMainLooper()).post(() -> startLocation(current));
        } catch (Exception ignored) {
            // Put the unsent point back so the next cycle can retry it.
            if (candidate != null && current == choice) newest.compareAndSet(null, candidate);
        }
    }

    /**
     * Returns null to leave state unchanged, an empty object to end the course (also when the
     * reply has no "activity"), or else the "activity" object.
     */
    private JSONObject request(Choice current, JSONObject point) throws Exception {
        if (current != choice) return null;
        URL origin = new URL(BuildConfig.START_URL);
        // Only the named session pair is taken from the WebView cookies for START_URL and sent on;
        // other cookies are not sent.
        String cookies = CookieManager.getInstance().getCookie(origin.toString());
        String session = null;
        for (String part : (cookies == null ? "" : cookies).split(";")) {
            String trimmed = part.trim();
            if (trimmed.startsWith(COOKIE_NAME + "=")) {
                session = trimmed;
                break;
            }
        }
        // With no session cookie, an empty object is returned, which ends the course.
        if (session == null) return new JSONObject();
        URL source = point == null
                ? new URL(origin, "api/community?mode=phone-course&logId=" + Uri.encode(current.id))
                : new URL(origin, "api/community");
        HttpURLConnection connection = (HttpURLConnection) source.openConnection();
        // The connection is published before the check below, so a course replaced while it opened
        // is not requested and onDestroy can still disconnect it.
        inFlight = connection;
        try {
            if (current != choice) return null;
            connection.setConnectTimeout(7_000);
            connection.setReadTimeout(7_000);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx status is not 200 and throws; the next cycle
            // retries.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cookie", session);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (point != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Origin", origin.getProtocol() + "://" + origin.getAuthority());
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                connection.setDoOutput(true);
                byte[] body = ("action=phone_position&logId=" + Uri.encode(current.id)
                        + "&expectedUserId=" + Uri.encode(current.user)
                        + "&point=" + Uri.encode(point.toString())).getBytes(StandardCharsets.UTF_8);
                try (OutputStream stream = connection.getOutputStream()) { stream.write(body); }
            }
            int status = connection.getResponseCode();
            // Status 401, 403, 404 or 409 ends the course. Other 4xx on a POST leaves the state
            // unchanged. Everything else that is not 200, including a 4xx on a GET and every 5xx,
            // throws and is retried.
            if (status == 401 || status == 403 || status == 404 || status == 409) return new JSONObject();
            if (status >= 400 && status < 500 && point != null) return null;
            if (status != 200) throw new IOException("Tracking temporarily unavailable");
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The body is capped at 16,000 characters, not counting the line breaks that
                    // readLine strips.
                    if (response.length() + line.length() > 16_000) throw new IOException("Invalid tracking response");
                    response.append(line);
                }
            }
            JSONObject activity = new JSONObject(response.toString()).optJSONObject("activity");
            return activity == null ? new JSONObject() : activity;
        } finally {
            // Cleared before disconnecting, so onDestroy no longer sees a finished connection.
            inFlight = null;
            connection.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing choice first makes a running sync and any posted work see the course as gone.
        // Disconnecting unblocks the network read, shutdownNow interrupts the worker, and the
        // caller gets 0.
        choice = null;
        endLocation();
        HttpURLConnection connection = inFlight;
        if (connection != null) connection.disconnect();
        if (worker != null) worker.shutdownNow();
        notifyBridge(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs when started.
        return null;
    }
}
