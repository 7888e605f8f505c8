/*
 * Base for the app's activities. It turns on the window action bar unless the launching intent
 * already chose, and can show snackbars sent by local broadcast. A subclass opts in by returning a
 * real view ID from getSnackbarAnchorId. The receiver is then registered in onCreate and
 * unregistered in onDestroy.
 */
package app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import app.common.SnackbarBroadcaster;

import group.pals.android.lib.ui.lockpattern.demo.R;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.utils.Views;

public class BaseActivity extends ActivityWithFragments {

    /**
     * Turns each ACTION_SHOW_SNACKBAR broadcast into a snackbar anchored on this activity's anchor
     * view, with the message text styled by a custom appearance.
     */
    protected class MessageReceiver extends BroadcastReceiver {

        private View anchorView;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (SnackbarBroadcaster.ACTION_SHOW_SNACKBAR.equals(intent.getAction())) {
                Object obj = intent.getExtras().get(SnackbarBroadcaster.EXTRA_MESSAGE);
                String message;
                // A CharSequence message is used as text, and an Integer is read as a string
                // resource ID. Anything else falls back to toString.
                if (obj instanceof CharSequence) {
                    message = obj.toString();
                } else if (obj instanceof Integer) {
                    message = getString((Integer) obj);
                } else message = obj.toString();
                int duration = intent.getIntExtra(SnackbarBroadcaster.EXTRA_DURATION, Snackbar.LENGTH_SHORT);

                // The anchor view is looked up on the first message and then reused for later
                // ones.
                if (anchorView == null)
                    anchorView = findViewById(getSnackbarAnchorId());
                Snackbar snackbar = Snackbar.make(anchorView, message, duration);
                ((TextView) Views.findById(snackbar.getView(), R.id.snackbar_text))
                        .setTextAppearance(context, R.style.Custom_TextAppearance_Snackbar_Message);
                snackbar.show();
            }
        }

    }

    private MessageReceiver messageReceiver;

    /**
     * -1 means no snackbar support: onCreate then registers no receiver. Subclasses override this
     * with a view ID to enable it.
     */
    protected int getSnackbarAnchorId() {
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window action bar is on by default, unless the intent carries
        // EXTRA_USE_WINDOW_ACTION_BAR to decide for itself.
        if (!getIntent().hasExtra(EXTRA_USE_WINDOW_ACTION_BAR))
            with()
                    .setUseWindowActionBar(true);

        super.onCreate(savedInstanceState);

        if (getSnackbarAnchorId() != -1)
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(messageReceiver = new MessageReceiver(),
                            new IntentFilter(SnackbarBroadcaster.ACTION_SHOW_SNACKBAR));
    }

    @Override
    protected void onDestroy() {
        // messageReceiver is non-null only when onCreate registered it, so only registered
        // receivers are unregistered.
        if (messageReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

}
