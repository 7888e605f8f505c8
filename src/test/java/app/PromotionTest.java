/*
 * Checks that starting the main demo screen posts one "New app" notification for each of the
 * developer's two apps. Services the screen started are popped from the shadow application, and
 * only PromotionService ones are created and given a start command. Every looper is then idled so
 * the work they posted runs before the notification manager is read.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import bratania.android.hbprofile.PromotionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mainScreenPromotesEachOfMyApps() {
        Robolectric.buildActivity(DemoActivity.class).setup();
        // getNextStartedService pops one intent per call and gives null once none is left, which
        // ends the loop; services of other classes are popped and ignored.
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null)
            if (started.getComponent().getClassName().equals(PromotionService.class.getName()))
                Robolectric.buildService(PromotionService.class, started).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();

        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications())
            titles.add(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Sorting in natural order makes the check independent of the order in which the
        // notifications were posted.
        titles.sort(null);
        assertEquals("[New app: Example App One, New app: Example App Two]", titles.toString());
    }
}
