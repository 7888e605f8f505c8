/*
 * Tests two intent builders: IntentBuilder attaching pending intents to an intent and later
 * sending them, and EmailIntentBuilder collecting recipients. Sent pending intents are seen
 * through the shadow application as a started activity and a broadcast.
 */
package bratania.android.intent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentBuilderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void attachedPendingIntentsAreSent() {
        Intent intent = new Intent();
        // With no pending intents attached, nothing is sent and the call answers false.
        assertFalse(IntentBuilder.sendPendingIntentsSilently(intent));

        new IntentBuilder(app, intent).addPendingIntents(
                PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class), 0),
                PendingIntent.getBroadcast(app, 0, new Intent("b"), 0));
        // The call answers true once something was sent; both the activity and the broadcast
        // intent reach the application.
        assertTrue(IntentBuilder.sendPendingIntentsSilently(intent));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("b", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void emailRecipientsAreAdded() {
        EmailIntentBuilder builder = new EmailIntentBuilder(app).setRecipients("a@example.com");
        // An empty addRecipients call leaves the list as it was, and the next call appends after
        // the recipient set first.
        builder.addRecipients();
        builder.addRecipients("b@example.com");
        assertArrayEquals(new String[]{"a@example.com", "b@example.com"},
                builder.getIntent().getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("message/rfc822", builder.getIntent().getType());
    }
}
