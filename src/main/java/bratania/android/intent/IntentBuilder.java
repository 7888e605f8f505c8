package bratania.android.intent;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

/**
 * An builder for intents.
 */
public class IntentBuilder {

    /**
     * Class tag.
     */
    private static final String TAG = IntentBuilder.class.getName();

    public static final String EXTRA_CALLER_ATTACHMENT = TAG + ".CALLER_ATTACHMENT";

    public static final String EXTRA_MESSENGERS = TAG + ".MESSENGERS";

    /**
     * Holds the attached pending intents.
     */
    public static final String EXTRA_PENDING_INTENTS = TAG + ".POST_PENDING_INTENTS";

    /**
     * Retrieves a list of {@link PendingIntent}'s, attached to the passed
     * {@code intent}.
     *
     * @param intent see {@link #putPendingIntents(Intent, PendingIntent...)}.
     * @return a list of attached pending intents.
     * @see #putPendingIntents(Intent, PendingIntent...)
     */
    public static ArrayList<PendingIntent> getPendingIntents(Intent intent) {
        return intent.getParcelableArrayListExtra(IntentBuilder.EXTRA_PENDING_INTENTS);
    }

    /**
     * Attaches some {@link PendingIntent}'s to this intent, so that later you
     * can retrieve them, invoke {@link PendingIntent#send()} and use them.
     *
     * @param intent see {@link #getPendingIntents(Intent)}.
     * @param pis    one or more pending intents to be attached.
     */
    public static void putPendingIntents(Intent intent, PendingIntent... pis) {
        ArrayList<PendingIntent> list = getPendingIntents(intent);
        if (list == null)
            list = new ArrayList<>();
        Collections.addAll(list, pis);
        intent.putParcelableArrayListExtra(IntentBuilder.EXTRA_PENDING_INTENTS, list);
    }

    /**
     * Retrieves list of attached pending intents and triggers them: just calls
     * {@link PendingIntent#send()} of each pending intent.
     *
     * @param silent true to prevent errors, false otherwise.
     * @return true if <b>ALL</b> {@code intent}'s pending intents were
     * successfully triggered, false if there is no pending intent or any failed.
     */
    public static boolean sendPendingIntents(Intent intent, boolean silent) {
        ArrayList<PendingIntent> list = getPendingIntents(intent);
        if (list == null || list.isEmpty()) {
            return false;
        }

        int errorCount = 0;
        for (PendingIntent pi : list)
            try {
                pi.send();
            } catch (Throwable t) {
                if (!silent) {
                    throw new RuntimeException(t);
                } else {
                    Log.e("RES_F869B0AB_9.0.0", t.getMessage(), t);
                    errorCount++;
                }
            }

        return errorCount == 0;
    }

    /**
     * Calls {@link #sendPendingIntents(Intent, boolean)} with
     * {@code silent = true}.
     *
     * @param intent see {@link #getPendingIntents(Intent)}.
     * @return see {@link #sendPendingIntents(Intent, boolean)}.
     */
    public static boolean sendPendingIntentsSilently(Intent intent) {
        return sendPendingIntents(intent, true);
    }

    /**
     * The {@link Context} to launch the {@link Intent}.
     */
    private final Context context;

    /**
     * The {@link Intent} to launch.
     */
    private final Intent intent;

    private boolean loggingEnabled = false;

    /**
     * Just sets fields.
     *
     * @param context the context to launch {@code intent}.
     * @param intent  the intent to be launched.
     */
    public IntentBuilder(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    /**
     * Supports you to add some {@link PendingIntent}'s for later triggering, at
     * the same time of starting the activity or service by subclasses.
     *
     * @param pis pending intents.
     * @param <T> the type of you.
     * @return you.
     * @see #sendPendingIntents(Intent, boolean)
     */
    @SuppressWarnings("unchecked")
    public <T extends IntentBuilder> T addPendingIntents(PendingIntent... pis) {
        putPendingIntents(intent, pis);
        return (T) this;
    }

    protected PendingIntent createServicePendingIntent(int requestCode, int flags) {
        if (isLoggingEnabled())
            Diagnostics.logIntent(context, intent, "res");
        return PendingIntent.getService(context, requestCode, getLaunchIntent(), flags);
    }

    /**
     * Just calls {@link Intent#setAction(String)} on the underlying intent.
     *
     * @param action the action to set.
     * @param <T>    type of you.
     * @return you.
     */
    @SuppressWarnings("unchecked")
    public <T extends IntentBuilder> T setAction(String action) {
        intent.setAction(action);
        return (T) this;
    }

    /**
     * Just calls {@link Intent#addFlags(int)} on the underlying intent.
     *
     * @param flags the flags to add.
     * @param <T>   type of you.
     * @return you.
     */
    @SuppressWarnings("unchecked")
    public <T extends IntentBuilder> T addFlags(int flags) {
        intent.addFlags(flags);
        return (T) this;
    }

    public final void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    /**
     * Getter.
     *
     * @return see {@link #IntentBuilder(Context, Intent)}.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Getter.
     *
     * @return see {@link #IntentBuilder(Context, Intent)}.
     */
    public Intent getIntent() {
        return intent;
    }

    /**
     * Getter.
     *
     * @return see {@link #setLoggingEnabled(boolean)}.
     */
    public final boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * This is the returned intent when launching the {@link #start()} method.
     * Derived classes can override this method if needed. By default, it
     * returns underlying {@link #intent}.
     *
     * @return the intent to be launched.
     */
    public Intent getLaunchIntent() {
        return intent;
    }

    /**
     * This is the method that launch the {@link #getLaunchIntent()}.
     */
    public void start() {
        context.startActivity(getLaunchIntent());
    }

    public ComponentName startService() {
        return context.startService(getLaunchIntent());
    }
}
