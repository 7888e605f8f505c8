/*
 * Runs a one-off promotion of another app. An ACTION_PROMOTE_APP intent, built by
 * PromotionBuilder, carries the app ID and notification icon, with optional expiration and force
 * extras, and onStartCommand hands it to a PromotionTask. The task stops if a promotion is already
 * recorded after this package's last update, finds the matching item in the my-apps array and,
 * when the target package is not installed and the offer has not expired, posts a notification and
 * records the time through HbpSettings. The notification's later action runs a content-provider
 * batch that deletes a settings row keyed by the app's hash.
 */
package bratania.android.hbprofile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import bratania.android.crypto.Crypto;
import bratania.android.hbprofile.utils.HbpSettings;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.delete.DeleteOperations;
import bratania.android.simpleprovider.delete.TextJoiner;
import bratania.android.wls.IntentExecutorService;
import bratania.android.wls.IntentTask;
import bratania.android.wls.NotifService;
import bratania.android.wls.TaskService;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class PromotionService extends TaskService {

    private static final String TAG = PromotionService.class.getName();

    public static final String ACTION_PROMOTE_APP = TAG + ".PROMOTE_APP";

    public static final String EXTRA_APP_ID = TAG + ".APP_ID";
    /**
     * Milliseconds since the epoch; when absent, promote falls back to Long.MAX_VALUE, so the
     * offer never expires.
     */
    public static final String EXTRA_EXPIRATION_DATE = TAG + ".EXPIRATION_DATE";
    /**
     * Small-icon resource ID for the notification; 0 when absent.
     */
    public static final String EXTRA_NOTIFICATION_ICON = TAG + ".NOTIFICATION_ICON";

    /**
     * When true, alreadyPromoted returns false, so the recorded promotion time is ignored.
     */
    public static final String EXTRA_FORCE = TAG + ".FORCE";

    /**
     * One task per start request. appId comes from the start intent and may be null, in which case
     * findTabItem returns null and nothing is posted.
     */
    private class PromotionTask extends IntentTask {

        private final String appId;

        public PromotionTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
            appId = intent.getStringExtra(EXTRA_APP_ID);
        }

        @Override
        public void run() {
            // finish() is reached only when promote returns true; after any early return (already
            // promoted, no item, expired, installed, digest failure), this method does not call
            // it. The isFinished check keeps it from being called twice.
            if (alreadyPromoted()) {
                return;
            }

            final ProfileTabItem item = findTabItem();
            //Make sure the promotion is executed successfully before stopping.
            if ((item != null) && promote(item)) {
                if (!isFinished()) {
                    finish();
                }
            }

        }//run()

        /**
         * Promotes the app.
         *
         * @param item the promotion application item.
         * @return {@code true} if the job was completed successfully.
         */
        private boolean promote(ProfileTabItem item) {
            //First check expiration date.
            if (System.currentTimeMillis() > getStartIntent().getLongExtra(EXTRA_EXPIRATION_DATE, Long.MAX_VALUE)) {
                // Reached when the current time is past the expiration extra.
                return false;
            }

            try {
                // The exception is the expected way forward here, so it is logged and the method
                // carries on.
                getPackageManager().getPackageInfo(appId, 0);
                //If target app has installed, stop doing anything.
                return false;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("HBP_487C6EC2_15.0.0", e.getMessage(), e);
                //The target app is not installed.
            }

            final String key;//This key will be used to save last notification time.
            try {
                // Hashing the ID gives a fixed-length hex string used in both the notification tag
                // and the settings key below, so both point to the same app. getBytes uses the
                // platform default charset.
                key = Crypto.digestHex("SHA-1", appId.getBytes());
            } catch (NoSuchAlgorithmException e) {
                Log.e("HBP_487C6EC2_15.0.0", e.getMessage(), e);
                return false;
            }

            // A fixed prefix, the service class name and the hash make one tag per app; with id 0,
            // a repeat notify for the same app replaces the earlier notification instead of adding
            // a second one.
            final String notificationTag = TextJoiner.joinWithChar('.',
                    "3ec10b4d-0cac-4b5a-b824-01f9250f3f38", TAG, key);

            final String title = getString(R.string.hbp_487c6ec2__ptext__new_app_x, item.title);
            Bitmap largeIcon = null;
            // The item's own drawable is preferred; otherwise this app's icon is used only if it
            // is a BitmapDrawable, and in any other case the notification has no large icon.
            if (item.iconResId != 0) {
                largeIcon = BitmapFactory.decodeResource(getResources(), item.iconResId);
            } else {
                final Drawable icon = getApplicationInfo().loadIcon(getPackageManager());
                if (icon instanceof BitmapDrawable) {
                    largeIcon = ((BitmapDrawable) icon).getBitmap();
                }
            }

            // Built from NotifService with this notification's tag and id 0, and attached to both
            // the see action and the later action below.
            final PendingIntent deleteIntent = NotifService.IntentBuilder.newCancelNotification(getContext(), notificationTag, 0)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            /*
             * -----------------------------------------------------------------------------------
             * BUILDING ACTION INTENT
             * -----------------------------------------------------------------------------------
             */
            final PendingIntent actionIntent = new IntentExecutorService.IntentBuilder(getContext(),
                    UUID.randomUUID())
                    .addIntent(new Intent(Intent.ACTION_VIEW).setData(item.uri),
                            IntentExecutorService.IntentType.ACTIVITY)
                    .<IntentExecutorService.IntentBuilder>addPendingIntents(deleteIntent)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            /*
             * -----------------------------------------------------------------------------------
             * BUILDING LATER INTENT
             * -----------------------------------------------------------------------------------
             */
            final Uri settingsUri = SimpleContract.getContentUri(getContext(), HbpSettings.class,
                    SimpleSettingsProvider.Settings.class);
            // The selection matches the settings row by its key text, quoted and escaped by
            // sqlEscapeString so the key is a single SQL string literal. If that row is the one
            // setAppLastPromotion writes, deleting it means the next request passes
            // alreadyPromoted.
            final CPOExecutor.IntentBuilder laterIntentBuilder = CPOExecutor.IntentBuilder
                    .create(getContext(), UUID.randomUUID().toString(),
                            settingsUri.getAuthority())
                    .addOperation(DeleteOperations.newDeleteWithSelection(settingsUri,
                            TextJoiner.join("key", '=',
                                    DatabaseUtils.sqlEscapeString("3ec10b4d-0cac-4b5a-b824-01f9250f3f38.app_last_promotion." + key)))
                            .build())
                    .addPendingIntent(deleteIntent);

            // The same actionIntent is both the tap target and the see action, and setAutoCancel
            // dismisses the notification when it is tapped. The vibration pattern {0, 500} means
            // no delay, then 500 ms of vibration.
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext())
                    .setTicker(title)
                    .setContentTitle(title)
                    .setSmallIcon(getStartIntent().getIntExtra(EXTRA_NOTIFICATION_ICON, 0))
                    .setLargeIcon(largeIcon)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(new long[]{0, 500})
                    .setContentIntent(actionIntent)
                    .setAutoCancel(true)
                    .addAction(R.drawable.hbp_487c6ec2__ic__action__open_in_browser__light, getString(R.string.hbp_487c6ec2__see),
                            actionIntent)
                    .addAction(R.drawable.hbp_487c6ec2__ic__action__notification_paused__light, getString(R.string.hbp_487c6ec2__later),
                            laterIntentBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

            final Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // getDefaultUri can return null when no default notification sound is set, and the
            // notification is then silent.
            if (notificationSound != null) {
                notificationBuilder.setSound(notificationSound);
            }

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationTag, 0, notificationBuilder.build());
            // The time is recorded only after notify, so an early return above leaves the stored
            // time unchanged and the next request tries again.
            HbpSettings.setAppLastPromotion(getContext(), appId, System.currentTimeMillis());
            return true;
        }//promote(ProfileTabItem)

        /**
         * Checks whether the app has been promoted since this app was last updated (or first installed).
         *
         * @return {@code true} if the promotion should be skipped.
         */
        @SuppressWarnings("ConstantConditions")
        private boolean alreadyPromoted() {
            //When forced, never skip.
            if (getStartIntent().getBooleanExtra(EXTRA_FORCE, false)) {
                // A forced request ignores the stored time.
                return false;
            }

            //Retrieving package info just to check last update time and first install time.
            final PackageInfo packageInfo;
            try {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("HBP_487C6EC2_15.0.0", e.getMessage(), e);
                // If this package's own info can't be read, the promotion is not skipped.
                return false;
            }

            //Last promotion time.
            final long lastPromotion = HbpSettings.getAppLastPromotion(getContext(), appId);
            //If the last update time > 0 then compare to that.
            //Otherwise, if the first install time > 0, then compare to that.
            return (packageInfo.lastUpdateTime > 0)
                    ? (packageInfo.lastUpdateTime < lastPromotion)
                    : ((packageInfo.firstInstallTime > 0) && (packageInfo.firstInstallTime < lastPromotion));
        }//alreadyPromoted()

        /**
         * Finds the application item in {@link R.array#hbp_487c6ec2__hbp_activity__tab__my_apps my apps} tabs.
         *
         * @return the matching {@link ProfileTabItem}, or {@code null} if not found.
         */
        private ProfileTabItem findTabItem() {
            // Builds a ProfileTabItem for each entry in order and returns the first whose ID
            // equals appId, so with duplicate IDs the earlier entry wins. A null or empty appId
            // returns null without reading resources.
            if (!TextUtils.isEmpty(appId)) {
                final TypedArray ta = getResources().obtainTypedArray(R.array.hbp_487c6ec2__hbp_activity__tab__my_apps);

                try {
                    for (int ix = 0; ix < ta.length(); ++ix) {
                        final ProfileTabItem item = new ProfileTabItem(getContext(), ta.getResourceId(ix, 0));
                        if (item.tabId.equals(appId)) {
                            return item;
                        }
                    }//END for
                } finally {
                    ta.recycle();
                }
            }

            return null;
        }//findTabItem()

    }//END INNER CLASS

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts the service, goes straight to the base class.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        final String action = intent.getAction();
        if (ACTION_PROMOTE_APP.equals(action)) {
            executeTask(new PromotionTask(intent, flags, startId));
            // START_NOT_STICKY means the system won't restart the service to redeliver this
            // request if it is killed.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * create is the only way to get an instance; it fixes the action to ACTION_PROMOTE_APP with no
     * data URI. There are no setters for the expiration or force extras, so requests built only
     * with this class never expire and are never forced.
     */
    public static final class PromotionBuilder extends TaskService.IntentBuilder {

        private PromotionBuilder(Context context, String action, Uri data) {
            super(context, PromotionService.class, action, data);
        }

        public static PromotionBuilder create(Context context, String appId, int notifIcon) {
            return new PromotionBuilder(context, ACTION_PROMOTE_APP, null)
                    .setAppId(appId)
                    .setNotificationIcon(notifIcon);
        }

        @SuppressWarnings("unchecked")
        public <T extends PromotionBuilder> T setNotificationIcon(int notifIcon) {
            getIntent().putExtra(EXTRA_NOTIFICATION_ICON, notifIcon);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public <T extends PromotionBuilder> T setAppId(String appId) {
            getIntent().putExtra(EXTRA_APP_ID, appId);
            return (T) this;
        }

    }//END PromotionBuilder CLASS

}
