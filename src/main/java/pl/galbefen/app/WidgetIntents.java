package pl.galbefen.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

final class WidgetIntents {
    private WidgetIntents() {
    }

    /**
     * Opens MainActivity on the profile page; each widget passes its own request code so their
     * PendingIntents stay apart.
     */
    static PendingIntent openProfile(Context context, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MainActivity.EXTRA_INITIAL_URL, BuildConfig.START_URL + "profil");
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
