/*
 * Starts the intents carried in its own start intent as activities, one by one on the worker
 * thread, then sends the pending intents attached to that intent. The builder keeps two parallel
 * list extras, the intents and their type names, appended together so index i of one matches index
 * i of the other.
 */
package bratania.android.wls;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import bratania.android.intent.ServiceIntentBuilder;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Starts the intents that it is given, then sends the pending intents attached to its own intent.
 */
public class IntentExecutorService extends IntentService {

    private static final String TAG = IntentExecutorService.class.getName();

    public static final String EXTRA_INTENTS = TAG + ".INTENTS";
    public static final String EXTRA_INTENT_TYPES = TAG + ".INTENT_TYPES";

    /**
     * How an intent is started.
     */
    public enum IntentType {
        ACTIVITY
    }

    public static class IntentBuilder extends ServiceIntentBuilder {

        /**
         * @param id sets this intent apart from the others, so that their pending intents stay apart.
         */
        public IntentBuilder(Context context, UUID id) {
            // The UUID goes into the data URI because intent equality ignores extras, so each
            // builder's PendingIntents stay distinct.
            super(context, new Intent(context, IntentExecutorService.class)
                    .setData(Uri.fromParts("uuid", id.toString(), null)));
        }

        public IntentBuilder addIntent(Intent intent, IntentType type) {
            ArrayList<Intent> intents = getIntent().getParcelableArrayListExtra(EXTRA_INTENTS);
            ArrayList<String> types = getIntent().getStringArrayListExtra(EXTRA_INTENT_TYPES);
            // Both lists are created on the first add and always written together, so types is
            // present whenever intents is.
            if (intents == null) {
                intents = new ArrayList<>();
                types = new ArrayList<>();
            }
            intents.add(intent);
            types.add(type.name());
            getIntent().putParcelableArrayListExtra(EXTRA_INTENTS, intents);
            getIntent().putStringArrayListExtra(EXTRA_INTENT_TYPES, types);
            return this;
        }

    }//END IntentBuilder CLASS

    public IntentExecutorService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final ArrayList<Intent> intents = intent.getParcelableArrayListExtra(EXTRA_INTENTS);
        final ArrayList<String> types = intent.getStringArrayListExtra(EXTRA_INTENT_TYPES);
        if (intents != null) {
            for (int i = 0; i < intents.size(); i++) {
                // Each start is tried on its own and any throwable is logged, so one failure
                // doesn't stop the rest or the pending intents.
                try {
                    switch (IntentType.valueOf(types.get(i))) {
                        case ACTIVITY:
                            // Copies the intent and adds FLAG_ACTIVITY_NEW_TASK, which
                            // startActivity needs when called from a service rather than an
                            // activity.
                            startActivity(new Intent(intents.get(i)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            break;
                    }
                } catch (Throwable t) {
                    Log.e(TAG, t.getMessage(), t);
                }
            }
        }

        // Sent even if there were no intents or every start failed.
        ServiceIntentBuilder.sendPendingIntentsSilently(intent);
    }

}
