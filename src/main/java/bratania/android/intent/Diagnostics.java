/*
 * Writes an intent to the debug log under the given tag: first the package name and the intent's
 * string form, then each extra as a key and value line.
 */
package bratania.android.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Logs what an intent holds.
 */
public final class Diagnostics {

    private Diagnostics() {
    }

    public static void logIntent(Context context, Intent intent, String tag) {
        Log.d(tag, context.getPackageName() + " >> " + intent);
        final Bundle extras = intent.getExtras();
        if (extras != null)
            for (String key : extras.keySet())
                Log.d(tag, "  " + key + " = " + extras.get(key));
    }
}
