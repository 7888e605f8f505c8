package bratania.android.intent;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The kind of {@link IntentBuilder} for services.
 */
public class ServiceIntentBuilder extends IntentBuilder {

    /**
     * Just calls {@link IntentBuilder#IntentBuilder(Context, Intent)}.
     *
     * @param context see {@link IntentBuilder#IntentBuilder(Context, Intent)}.
     * @param intent  see {@link IntentBuilder#IntentBuilder(Context, Intent)}.
     */
    public ServiceIntentBuilder(Context context, Intent intent) {
        super(context, intent);
    }

    public ServiceIntentBuilder(Context context, Class<? extends Service> serviceClass) {
        this(context, new Intent(context, serviceClass));
    }

    public ComponentName launchService() {
        return startService();
    }

    public PendingIntent getPendingIntent(int requestCode, int flags) {
        return createServicePendingIntent(requestCode, flags);
    }
}
