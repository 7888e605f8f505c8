/*
 * Tests when PromotionService posts a notification for another app's package, and what that
 * notification's two actions do. promote() clears all notifications, runs one start command, idles
 * every looper and returns the count, so each call measures a single run. The app's own
 * lastUpdateTime is set through the shadow package manager, and the last promotion time is read
 * back from HbpSettings; together they decide whether a promotion repeats. Action intents, and the
 * services those start, are run on the test thread through runIntentService.
 */
package bratania.android.hbprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import bratania.android.hbprofile.utils.HbpSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PromotionServiceTest {

    private static final String APP = "com.example.appone";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(nm);

    private Intent promotion() {
        return PromotionService.PromotionBuilder.create(app, APP, R.drawable.hbp_487c6ec2__ic__notification).getIntent();
    }

    /** Runs the promotion and tells how many notifications it posted. */
    private int promote(Intent intent) {
        // Cleared first, so the count returned is only what this run posted.
        nm.cancelAll();
        Robolectric.buildService(PromotionService.class, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
        return notifications.size();
    }

    @SuppressWarnings("unchecked")
    private void runIntentService(Intent intent) throws Exception {
        // Loads the service class the intent names and runs its handler on this thread; the
        // unchecked cast assumes that class is an IntentService.
        Robolectric.buildIntentService((Class<IntentService>) Class.forName(intent.getComponent().getClassName()),
                intent).create().handleIntent();
    }

    @Test
    public void promotesOnceSinceUpdateUnlessForcedExpiredOrInstalled() {
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // An update time of 1000 ms makes any real clock time recorded later count as after the
        // update.
        self.lastUpdateTime = 1000;
        assertEquals(1, promote(promotion()));
        // The stored time is the promotion's own time, which is later than the update.
        assertTrue(HbpSettings.getAppLastPromotion(app, APP) > 1000);
        assertEquals("already promoted", 0, promote(promotion()));
        // EXTRA_FORCE posts again even though a promotion already happened since the update.
        assertEquals("forced", 1, promote(promotion().putExtra(PromotionService.EXTRA_FORCE, true)));
        // An update a minute in the future is later than the last promotion, so an unforced
        // promotion is allowed again.
        self.lastUpdateTime = System.currentTimeMillis() + 60000;
        assertEquals("updated since", 1, promote(promotion()));

        // An expiration of 1 ms after the epoch has long passed, and it wins over EXTRA_FORCE.
        assertEquals("expired", 0, promote(promotion().putExtra(PromotionService.EXTRA_FORCE, true)
                .putExtra(PromotionService.EXTRA_EXPIRATION_DATE, 1L)));
        PackageInfo installed = new PackageInfo();
        installed.packageName = APP;
        // Once the promoted package is installed nothing is posted, even when forced.
        shadowOf(app.getPackageManager()).installPackage(installed);
        assertEquals("installed", 0, promote(promotion().putExtra(PromotionService.EXTRA_FORCE, true)));
    }

    @Test
    public void seeOpensTheLinkAndLaterDropsTheLastPromotion() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 1000;
        promote(promotion());
        Notification.Action[] actions = notifications.getAllNotifications().get(0).actions;
        assertEquals("See", actions[0].title.toString());

        // The action's saved intent names an IntentService. Running it opens the app's link and
        // starts a second service, which removes the notification.
        runIntentService(shadowOf(actions[0].actionIntent).getSavedIntent());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/apps/appone", view.getDataString());
        runIntentService(shadowOf(app).getNextStartedService());
        assertEquals(0, notifications.size());

        promote(promotion().putExtra(PromotionService.EXTRA_FORCE, true));
        actions = notifications.getAllNotifications().get(0).actions;
        assertEquals("Later", actions[1].title.toString());
        runIntentService(shadowOf(actions[1].actionIntent).getSavedIntent());
        // Later stores -1, which is earlier than the update time of 1000, so the next unforced
        // promotion posts again.
        assertEquals(-1, HbpSettings.getAppLastPromotion(app, APP));
        runIntentService(shadowOf(app).getNextStartedService());
        assertEquals(0, notifications.size());
        assertEquals("promoted again after later", 1, promote(promotion()));
    }
}
