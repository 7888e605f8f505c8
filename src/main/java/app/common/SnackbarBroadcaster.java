package app.common;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class SnackbarBroadcaster {

    private static final String CLASS_NAME = SnackbarBroadcaster.class.getName();

    private SnackbarBroadcaster() {
    }

    public static final String ACTION_SHOW_SNACKBAR = CLASS_NAME + ".SHOW_SNACKBAR";
    public static final String EXTRA_MESSAGE = CLASS_NAME + ".MESSAGE";
    public static final String EXTRA_DURATION = CLASS_NAME + ".DURATION";

    /**
     * Sends a local broadcast asking to show a message on a Snackbar.
     *
     * @param context  used to send the local broadcast.
     * @param message  message to show.
     * @param duration the duration.
     */
    public static void show(Context context, CharSequence message, int duration) {
        Intent intent = new Intent(ACTION_SHOW_SNACKBAR);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_DURATION, duration);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
