/*
 * Checks TrackingNotificationState.course, which turns a course's status, type, destination and
 * kilometre readings into a percentage and a two-line notification text, or into null for a
 * completed course.
 */
package pl.galbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TrackingNotificationStateTest {
    private static final long NOW = 1_000_000_000L;

    /**
     * Wraps the factory with a fixed line name, start time NOW - 5 and current time NOW, so each
     * test varies only the course fields and the last fix time.
     */
    private static TrackingNotificationState course(String status, String type, String to, double current,
                                                    double total, double start, long lastFix) {
        return TrackingNotificationState.course("Linia 1", status, type, to, current, total, start, NOW - 5, lastFix, NOW);
    }

    @Test
    public void progressIsTheTravelledShareCappedBelowArrival() {
        // The travelled share is (current - start) / total: (37 - 12) / 50 gives 50%, and 50 - 25
        // leaves 25 km; the padded destination is trimmed.
        TrackingNotificationState half = course("in_progress", "gps", " Dworzec ", 37, 50, 12, NOW);
        assertEquals(50, half.progress);
        assertEquals("Szacunkowy postęp: 50% · do: Dworzec\nPozostało ok. 25,0 km", half.details);
        // 49.9 / 50 is 99.8%, still shown as 99 until the status is destination_reached, which
        // gives 100.
        assertEquals(99, course("in_progress", "gps", "Dworzec", 49.9, 50, 0, NOW).progress);
        assertEquals(100, course("destination_reached", "gps", "Dworzec", 10, 50, 0, NOW).progress);
        // Same 20% and 40 km as a fresh fix, but a last fix 90_001 before NOW switches the prefix
        // to the delayed-GPS wording; vehicle_lost gets the paused wording even with a fresh fix.
        assertEquals("GPS opóźniony · ostatni pomiar: 20% · do: Dworzec\nPozostało ok. 40,0 km",
                course("in_progress", "gps", "Dworzec", 10, 50, 0, NOW - 90_001).details);
        assertEquals("GPS wstrzymany · ostatni pomiar: 20% · do: Dworzec\nPozostało ok. 40,0 km",
                course("vehicle_lost", "gps", "Dworzec", 10, 50, 0, NOW).details);
    }

    @Test
    public void incompleteCoursesWaitOrSayWhy() {
        assertNull(course("completed", "gps", "Dworzec", 10, 50, 0, NOW));
        assertEquals("Impreza w toku · dystans po zakończeniu", course("in_progress", "meetup", "", 1, 1, 0, 0).details);
        assertEquals("Przejazd w toku · brak danych o celu", course("in_progress", "gps", " ", 10, 50, 0, NOW).details);
        // A NaN total, current behind start (10 < 12) and current equal to start all leave nothing
        // travelled, so the text waits for data and progress is -1.
        for (double[] km : new double[][]{{10, Double.NaN, 0}, {10, 50, 12}, {12, 50, 12}}) {
            TrackingNotificationState waiting = course("in_progress", "gps", "Dworzec", km[0], km[1], km[2], NOW);
            assertEquals("Przejazd w toku · oczekiwanie na dane GPS i trasy", waiting.details);
            assertEquals(-1, waiting.progress);
        }
        // A start time after NOW (NOW + 1) is stored as 0.
        assertEquals(0, TrackingNotificationState.course("", "in_progress", "gps", "A", 1, 2, 0, NOW + 1, 0, NOW).startedAt);
    }
}
