/*
 * Immutable content for the tracking notification: a label, detail text, progress (-1 for none,
 * otherwise 0 to 100) and a start time (0 when unknown). The factories build the state for
 * waiting, for a course, or for duty. course returns null for an inactive status and falls back to
 * plain text when the distance data is unusable. signature joins every field so two states can be
 * compared by content.
 */
package pl.galbefen.app;

import java.util.Locale;

final class TrackingNotificationState {
    final String label;
    final String details;
    final int progress;
    final long startedAt;

    private TrackingNotificationState(String label, String details, int progress, long startedAt) {
        // A null label becomes "", so signature never contains "null" for it.
        this.label = label == null ? "" : label;
        this.details = details;
        this.progress = progress;
        this.startedAt = startedAt;
    }

    static boolean isActiveCourseStatus(String status) {
        // Only these three statuses count as an active course; any other status, or null, does
        // not.
        return "in_progress".equals(status) || "destination_reached".equals(status)
                || "vehicle_lost".equals(status);
    }

    static TrackingNotificationState waiting(String label) {
        return new TrackingNotificationState(label, "Sprawdzanie aktywnego przejazdu…", -1, 0);
    }

    static TrackingNotificationState course(String label, String status, String tripType, String to,
                                            double currentKm, double totalKm, double startKm,
                                            long startedAt, long lastFixAt, long now) {
        if (!isActiveCourseStatus(status)) return null;
        // A start time that is missing or in the future becomes 0.
        if (startedAt <= 0 || startedAt > now) startedAt = 0;
        if ("meetup".equals(tripType)) {
            return new TrackingNotificationState(label,
                    "Impreza w toku · dystans po zakończeniu", -1, startedAt);
        }
        String cleanTo = to == null ? "" : to.trim();
        if (cleanTo.isEmpty()) {
            return new TrackingNotificationState(label, "Przejazd w toku · brak danych o celu", -1, startedAt);
        }
        if ("destination_reached".equals(status)) {
            return new TrackingNotificationState(label, "Cel osiągnięty · " + cleanTo
                    + "\nDodaj zdjęcie końcowe, aby wysłać raport.", 100, startedAt);
        }
        // Non-finite or negative distances, a start past the current reading, or a start above 0
        // with no distance travelled all give the waiting text with no progress.
        if (!Double.isFinite(totalKm) || totalKm <= 0
                || !Double.isFinite(currentKm) || currentKm < 0
                || !Double.isFinite(startKm) || startKm < 0
                || startKm > currentKm || startKm > 0 && currentKm - startKm == 0) {
            return new TrackingNotificationState(label, "Przejazd w toku · oczekiwanie na dane GPS i trasy", -1, startedAt);
        }
        double traveledKm = Math.max(0, currentKm - startKm);
        // Rounded and capped at 99, because only destination_reached shows 100; with start 10,
        // current 35 and total 50 km, 25/50 gives 50%.
        int percent = (int) Math.min(99, Math.max(0, Math.round(traveledKm / totalKm * 100)));
        // A last fix more than 90 s old marks GPS as delayed, but a lost vehicle takes precedence
        // in the text.
        boolean delayed = lastFixAt > 0 && now - lastFixAt > 90_000;
        String source = "vehicle_lost".equals(status) ? "GPS wstrzymany · ostatni pomiar"
                : delayed ? "GPS opóźniony · ostatni pomiar" : "Szacunkowy postęp";
        String details = source + ": " + percent + "% · do: " + cleanTo
                + "\nPozostało ok. " + km(Math.max(0, totalKm - traveledKm)) + " km";
        return new TrackingNotificationState(label, details, percent, startedAt);
    }

    static TrackingNotificationState duty(String label, double currentKm) {
        String details = Double.isFinite(currentKm) && currentKm >= 0
                ? "Służba w toku · zapisany dystans " + km(currentKm) + " km"
                : "Służba w toku";
        return new TrackingNotificationState(label, details, -1, 0);
    }

    String signature() {
        // Equal signatures mean the notification content is unchanged.
        return label + "|" + details + "|" + progress + "|" + startedAt;
    }

    private static String km(double value) {
        // One decimal with Polish formatting, so 12.34 becomes "12,3".
        return String.format(Locale.forLanguageTag("pl-PL"), "%.1f", value);
    }
}
