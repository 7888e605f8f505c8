package bratania.android.intent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Helps to launch email client with ease.
 * <p>
 * This is the kind of {@link ActivityIntent}.
 * </p>
 */
public class EmailIntentBuilder extends ActivityIntent {

    /**
     * Creates intent that invokes {@link Intent#ACTION_SEND} with
     * {@code "message/rfc822"} mime type.
     *
     * @param context see {@link IntentBuilder#IntentBuilder(Context, Intent)}.
     */
    public EmailIntentBuilder(Context context) {
        super(context, new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
    }

    /**
     * <p>
     * Calls {@link Intent#putExtra(String, String[])} with key
     * {@link Intent#EXTRA_EMAIL}.
     * </p>
     *
     * @param recipients list of recipients.
     * @param <T>        type of you.
     * @return you.
     */
    @SuppressWarnings("unchecked")
    public <T extends EmailIntentBuilder> T setRecipients(String... recipients) {
        getIntent().putExtra(Intent.EXTRA_EMAIL, recipients);
        return (T) this;
    }

    /**
     * Adds more recipients.
     *
     * @param emails the recipients to be added.
     * @param <T>    the type of you.
     * @return you.
     * @see #setRecipients(String...)
     */
    @SuppressWarnings("unchecked")
    public <T extends EmailIntentBuilder> T addRecipients(String... emails) {
        if (emails == null || emails.length == 0)
            return (T) this;

        String[] existing = getIntent().getStringArrayExtra(Intent.EXTRA_EMAIL);
        if (existing != null) {
            String[] allEmails = new String[existing.length + emails.length];
            System.arraycopy(existing, 0, allEmails, 0, existing.length);
            System.arraycopy(emails, 0, allEmails, existing.length, emails.length);
            emails = allEmails;
        }
        return (T) setRecipients(emails);
    }

    @Override
    public void launch() {
        try {
            super.launch();
        } catch (ActivityNotFoundException e) {
            /*
             * NOTE: we log this error, not throw it to user.
             */
            Log.e("RES_F869B0AB_9.0.0", e.getMessage(), e);
        }
    }

}
