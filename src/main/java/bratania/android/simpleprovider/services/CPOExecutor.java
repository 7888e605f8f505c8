/*
 * Applies a batch of content provider operations carried in its start intent on the worker thread,
 * then fires the pending intents attached to that intent. The builder creates the intent with the
 * authority and an empty operation list; each addOperation rewrites that list extra.
 * onHandleIntent reads both back and applies them in one applyBatch call.
 */
package bratania.android.simpleprovider.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import bratania.android.intent.ServiceIntentBuilder;

import java.util.ArrayList;

/**
 * Applies a batch of {@link ContentProviderOperation}s to a provider, then sends the pending
 * intents attached to its own intent.
 */
public class CPOExecutor extends IntentService {

    private static final String TAG = CPOExecutor.class.getName();

    public static final String EXTRA_AUTHORITY = TAG + ".AUTHORITY";
    public static final String EXTRA_OPERATIONS = TAG + ".OPERATIONS";

    public static class IntentBuilder extends ServiceIntentBuilder {

        private IntentBuilder(Context context, Intent intent) {
            super(context, intent);
        }

        /**
         * @param id        sets this intent apart from the others, so that their pending intents
         *                  stay apart.
         * @param authority the provider's authority.
         */
        public static IntentBuilder create(Context context, String id, String authority) {
            // The id goes into the data URI because intent equality ignores extras, so builders
            // with different ids give distinct PendingIntents instead of one replacing another.
            return new IntentBuilder(context, new Intent(context, CPOExecutor.class)
                    .setData(Uri.fromParts("id", id, null))
                    .putExtra(EXTRA_AUTHORITY, authority)
                    .putParcelableArrayListExtra(EXTRA_OPERATIONS, new ArrayList<ContentProviderOperation>()));
        }

        public IntentBuilder addOperation(ContentProviderOperation operation) {
            // Read, append, write back; create always puts an empty list first, so the list isn't
            // null here.
            final ArrayList<ContentProviderOperation> operations = getIntent().getParcelableArrayListExtra(EXTRA_OPERATIONS);
            operations.add(operation);
            getIntent().putParcelableArrayListExtra(EXTRA_OPERATIONS, operations);
            return this;
        }

        public IntentBuilder addPendingIntent(PendingIntent pendingIntent) {
            return addPendingIntents(pendingIntent);
        }

    }//END IntentBuilder CLASS

    public CPOExecutor() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final ArrayList<ContentProviderOperation> operations = intent.getParcelableArrayListExtra(EXTRA_OPERATIONS);
        try {
            // Any failure is logged and swallowed, and the pending intents are sent afterwards
            // either way, so they carry no sign of whether the batch applied.
            getContentResolver().applyBatch(intent.getStringExtra(EXTRA_AUTHORITY), operations);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        ServiceIntentBuilder.sendPendingIntentsSilently(intent);
    }

}
