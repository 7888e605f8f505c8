package bratania.android.wls;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import bratania.android.intent.ServiceIntentBuilder;

/**
 * Handles notifications for pending intents, such as a notification's actions.
 */
public class NotifService extends IntentService {

    private static final String TAG = NotifService.class.getName();

    public static final String ACTION_CANCEL_NOTIFICATION = TAG + ".CANCEL_NOTIFICATION";

    public static final String EXTRA_NOTIFICATION_TAG = TAG + ".NOTIFICATION_TAG";
    public static final String EXTRA_NOTIFICATION_ID = TAG + ".NOTIFICATION_ID";

    public static class IntentBuilder extends ServiceIntentBuilder {

        private IntentBuilder(Context context, Intent intent) {
            super(context, intent);
        }

        /**
         * Cancels the notification of {@code tag} and {@code id}. The intent's data holds both, so
         * that pending intents for different notifications stay apart.
         */
        public static IntentBuilder newCancelNotification(Context context, String tag, int id) {
            return new IntentBuilder(context, new Intent(ACTION_CANCEL_NOTIFICATION,
                    Uri.fromParts("notification", tag, Integer.toString(id)), context, NotifService.class)
                    .putExtra(EXTRA_NOTIFICATION_TAG, tag)
                    .putExtra(EXTRA_NOTIFICATION_ID, id));
        }

    }//END IntentBuilder CLASS

    public NotifService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_CANCEL_NOTIFICATION.equals(intent.getAction())) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(
                    intent.getStringExtra(EXTRA_NOTIFICATION_TAG), intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0));
        }
    }

}
