/*
 * Keeps a JSON summary of driven kilometres and the driver's duty schedule for home-screen widgets
 * in private SharedPreferences, and refreshes it in the background. refreshAsync uses the WebView
 * session cookie to call two API endpoints, then buildPayload reduces their JSON to a flat
 * payload. savePayload stores that payload, and both widget providers are then asked to redraw.
 * Widgets read the stored JSON through load, which returns a Snapshot whose missing fields fall
 * back to Polish placeholder text. The "today" and "tomorrow" dates are computed in the
 * Europe/Warsaw zone, whatever the device's own zone is.
 */
package pl.galbefen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetDataStore {
    private static final String PREFERENCES = "galbefen_home_widgets";
    private static final String PAYLOAD_KEY = "payload";
    private static final ZoneId WARSAW = ZoneId.of("Europe/Warsaw");
    /**
     * With a single worker thread, queued refreshes run one after another and never in parallel.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * This flag is true while a refresh is queued or running. refreshAsync sets it and clears it
     * in its finally block.
     */
    private static final AtomicBoolean REFRESHING = new AtomicBoolean(false);

    private WidgetDataStore() {
    }

    /**
     * The payload is parsed first, so text that is not valid JSON is dropped silently and the
     * previously stored value stays. updatedAt is added only when it is absent, so the timestamp
     * from buildPayload is kept. apply() writes to storage asynchronously.
     */
    static void savePayload(Context context, String payload) {
        try {
            JSONObject json = new JSONObject(payload);

            if (!json.has("updatedAt")) {
                json.put("updatedAt", System.currentTimeMillis());
            }

            preferences(context).edit().putString(PAYLOAD_KEY, json.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * This method never throws. A missing or corrupt stored value becomes a Snapshot built from an
     * empty object, so every field takes its default.
     */
    static Snapshot load(Context context) {
        String raw = preferences(context).getString(PAYLOAD_KEY, "{}");

        try {
            return new Snapshot(new JSONObject(raw != null ? raw : "{}"));
        } catch (Exception error) {
            return new Snapshot(new JSONObject());
        }
    }

    static void updateAllWidgets(Context context) {
        MileageWidgetProvider.updateAll(context);
        ScheduleWidgetProvider.updateAll(context);
    }

    static void refreshAsync(Context context) {
        // The application context is captured because the queued task can outlive the caller's
        // context.
        Context applicationContext = context.getApplicationContext();

        // If a refresh is already in flight, a second call returns at once and queues nothing.
        if (!REFRESHING.compareAndSet(false, true)) {
            return;
        }

        EXECUTOR.execute(() -> {
            try {
                JSONObject payload = fetchPayload();

                if (payload != null) {
                    savePayload(applicationContext, payload.toString());
                }
            } catch (Exception ignored) {
            } finally {
                // The widgets redraw even when there was no cookie or the fetch failed, so they
                // show whatever is cached. The flag is cleared only after the redraw has been
                // requested.
                updateAllWidgets(applicationContext);
                REFRESHING.set(false);
            }
        });
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no session cookie exists for START_URL, and then nothing is saved. A
     * non-2xx response on either endpoint becomes an empty object, so its figures count as zero. A
     * 2xx body that is not valid JSON throws and aborts the whole refresh.
     */
    private static JSONObject fetchPayload() throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        String cookieHeader = cookies.getCookie(BuildConfig.START_URL);

        if (cookieHeader == null || cookieHeader.trim().isEmpty()) {
            return null;
        }

        NetworkResult communityResponse = request("api/community?mode=me&history=1", cookieHeader);
        NetworkResult driverResponse = request("api/driver", cookieHeader);
        JSONObject community = communityResponse.ok ? new JSONObject(communityResponse.body) : new JSONObject();
        JSONObject driver = driverResponse.ok ? new JSONObject(driverResponse.body) : new JSONObject();

        return buildPayload(community, driver);
    }

    /**
     * The path is appended to START_URL with no separator, so START_URL is expected to end with
     * "/". A non-2xx status reads the error stream, and the result is marked not ok.
     */
    private static NetworkResult request(String path, String cookieHeader) throws Exception {
        URL url = new URL(BuildConfig.START_URL + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Cookie", cookieHeader);

            int status = connection.getResponseCode();
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            StringBuilder builder = new StringBuilder();

            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;

                    // Lines are joined without newlines. The 1,000,000-character limit is checked
                    // before each append, so the final line read can push the text past the limit.
                    while ((line = reader.readLine()) != null && builder.length() < 1_000_000) {
                        builder.append(line);
                    }
                }
            }

            return new NetworkResult(status >= 200 && status < 300, builder.toString());
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject buildPayload(JSONObject community, JSONObject driver) throws Exception {
        LocalDate today = LocalDate.now(WARSAW);
        String todayKey = today.toString();
        String tomorrowKey = today.plusDays(1).toString();

        JSONArray trips = community.optJSONArray("trips");
        Set<String> confirmedStatuses = new HashSet<>();

        // Trip distances count toward the all-time total only for these statuses.
        confirmedStatuses.add("completed");
        confirmedStatuses.add("approved");
        confirmedStatuses.add("pending_review");
        confirmedStatuses.add("in_progress");
        confirmedStatuses.add("destination_reached");
        confirmedStatuses.add("vehicle_lost");

        double communityConfirmedTrips = 0;
        double communityTodayTrips = 0;

        if (trips != null) {
            for (int index = 0; index < trips.length(); index++) {
                JSONObject trip = trips.optJSONObject(index);

                if (trip == null) {
                    continue;
                }

                String status = trip.optString("status");
                double distance = trip.optDouble("distanceKm", 0);

                if (confirmedStatuses.contains(status)) {
                    communityConfirmedTrips += distance;
                }

                // Today's figure counts every trip dated today except rejected ones, including
                // trips whose status is not in the confirmed set.
                if (todayKey.equals(trip.optString("date")) && !"rejected".equals(status)) {
                    communityTodayTrips += distance;
                }
            }
        }

        JSONObject stats = community.optJSONObject("driverStats");
        // A missing driverStats object contributes 0 to the total.
        double confirmedDuties = stats == null ? 0 : stats.optDouble("distanceKm", 0);

        double confirmedDutyHistory = distanceForDate(community.optJSONArray("driverDutyHistory"), todayKey);

        double liveCurrentDuty = 0;
        JSONObject activity = driver.optJSONObject("dutyActivity");

        // The live duty distance is added only when the activity is dated today and still
        // in_progress.
        if (activity != null
                && todayKey.equals(activity.optString("date"))
                && "in_progress".equals(activity.optString("status"))) {
            liveCurrentDuty = activity.optDouble("distanceKm", 0);
        }

        JSONObject dashboard = driver.optJSONObject("dashboard");
        JSONArray duties = dashboard == null ? null : dashboard.optJSONArray("duties");
        // A schedule counts as connected only when the server reports the user as authenticated
        // and a dashboard object is present. hasData below is looser: it needs only a user object
        // or the authenticated flag.
        boolean authenticated = driver.optBoolean("authenticated", false) && dashboard != null;
        DutySummary todayDuty = dutySummary(duties, todayKey, authenticated);
        DutySummary tomorrowDuty = dutySummary(duties, tomorrowKey, authenticated);

        JSONObject result = new JSONObject();
        boolean hasData = community.optJSONObject("user") != null || driver.optBoolean("authenticated", false);

        result.put("hasData", hasData);
        // The total adds trip kilometres to duty kilometres before rounding. For example, 12.34 +
        // 5.0 = 17.34, which round1 turns into 17.3.
        result.put("totalKm", round1(communityConfirmedTrips + confirmedDuties));
        result.put("todayKm", round1(communityTodayTrips + confirmedDutyHistory + liveCurrentDuty));
        result.put("todayTitle", todayDuty.title);
        result.put("todayTime", todayDuty.time);
        result.put("todayRoute", todayDuty.route);
        result.put("tomorrowTitle", tomorrowDuty.title);
        result.put("tomorrowTime", tomorrowDuty.time);
        result.put("tomorrowRoute", tomorrowDuty.route);
        result.put("updatedAt", System.currentTimeMillis());

        return result;
    }

    private static double distanceForDate(JSONArray history, String date) {
        if (history == null) {
            return 0;
        }

        double total = 0;

        for (int index = 0; index < history.length(); index++) {
            JSONObject item = history.optJSONObject(index);

            if (item != null && date.equals(item.optString("date"))) {
                total += item.optDouble("distanceKm", 0);
            }
        }

        return total;
    }

    private static DutySummary dutySummary(JSONArray duties, String date, boolean authenticated) {
        if (!authenticated) {
            return new DutySummary("Połącz grafik", "", "Otwórz panel kierowcy");
        }

        if (duties == null) {
            return new DutySummary("Brak służby", "", "Dzień wolny");
        }

        JSONObject main = null;
        int count = 0;

        for (int index = 0; index < duties.length(); index++) {
            JSONObject duty = duties.optJSONObject(index);

            // Dates are compared as exact strings against LocalDate.toString(), which is the
            // yyyy-MM-dd form.
            if (duty == null || !date.equals(duty.optString("date"))) {
                continue;
            }

            if (main == null) {
                main = duty;
            }

            count += 1;
        }

        if (main == null) {
            return new DutySummary("Brak służby", "", "Dzień wolny");
        }

        String line = main.optString("line").trim();
        String brigade = main.optString("brigade").trim();
        String title;

        if (!line.isEmpty() && !brigade.isEmpty()) {
            title = "Linia " + line + " · bryg. " + brigade;
        } else {
            // When line or brigade is blank, the title falls back to dutyCode, then to notes, then
            // to the fixed label.
            title = clean(main.optString("dutyCode"), clean(main.optString("notes"), "Służba własna"));
        }

        if (count > 1) {
            title += " +" + (count - 1);
        }

        // If both times are blank the joined text is a lone dash, which is replaced with an empty
        // string below.
        String time = clean(main.optString("startTime"), "") + "–" + clean(main.optString("endTime"), "");
        String route = clean(main.optString("startPlace"), "Początek") + " → " + clean(main.optString("endPlace"), "Koniec");

        return new DutySummary(title, "–".equals(time) ? "" : time, route);
    }

    /**
     * Rounds to one decimal, with halves going up. For example, 17.34 × 10 = 173.4, which rounds
     * to 173 and gives 17.3.
     */
    private static double round1(double value) {
        return Math.round(value * 10) / 10.0;
    }

    /**
     * A null or whitespace-only value gives the fallback. Any other value comes back trimmed.
     */
    private static String clean(String value, String fallback) {
        String text = value == null ? "" : value.trim();
        return text.isEmpty() ? fallback : text;
    }

    static final class Snapshot {
        final boolean hasData;
        final double totalKm;
        final double todayKm;
        final String todayTitle;
        final String todayTime;
        final String todayRoute;
        final String tomorrowTitle;
        final String tomorrowTime;
        final String tomorrowRoute;
        final long updatedAt;

        /**
         * optString returns an empty string for a missing key, and clean then swaps in the
         * placeholder. When updatedAt is missing it becomes 0.
         */
        Snapshot(JSONObject json) {
            hasData = json.optBoolean("hasData", false);
            totalKm = json.optDouble("totalKm", 0);
            todayKm = json.optDouble("todayKm", 0);
            todayTitle = clean(json.optString("todayTitle"), "Otwórz aplikację");
            todayTime = clean(json.optString("todayTime"), "");
            todayRoute = clean(json.optString("todayRoute"), "Zaloguj się, aby pobrać grafik");
            tomorrowTitle = clean(json.optString("tomorrowTitle"), "Brak danych");
            tomorrowTime = clean(json.optString("tomorrowTime"), "");
            tomorrowRoute = clean(json.optString("tomorrowRoute"), "");
            updatedAt = json.optLong("updatedAt", 0);
        }

        String totalKmLabel() {
            // The Polish locale formats the decimal with a comma, so 17.3 becomes "17,3 km".
            return String.format(Locale.forLanguageTag("pl-PL"), "%.1f km", totalKm);
        }

        String todayKmLabel() {
            return String.format(Locale.forLanguageTag("pl-PL"), "Dzisiaj  %.1f km", todayKm);
        }
    }

    /**
     * ok is true only for 2xx statuses. Otherwise body holds whatever the error stream returned,
     * possibly an empty string.
     */
    private static final class NetworkResult {
        final boolean ok;
        final String body;

        NetworkResult(boolean ok, String body) {
            this.ok = ok;
            this.body = body;
        }
    }

    /**
     * The three strings of a duty summary map directly to the title, time and route fields of the
     * stored payload.
     */
    private static final class DutySummary {
        final String title;
        final String time;
        final String route;

        DutySummary(String title, String time, String route) {
            this.title = title;
            this.time = time;
            this.route = route;
        }
    }
}
