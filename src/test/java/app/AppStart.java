/*
 * Runs the app from its launch intent and plays the host for it, in rounds, until nothing new
 * starts or 20 rounds have passed. start() first signs the package with install(), then shows the
 * launcher screen. Each round idles every looper and drains the queues of started services and
 * activities. It runs the services with runService() and then shows the activities with show(),
 * which prints each screen's text with printText() and saves a screenshot numbered by screenCount.
 * Notification titles are printed after the last round.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Starts the app as the launcher does, and plays the host's part: runs each service that the app
 * starts and follows each activity that it starts, printing each screen's visible text and saving
 * a screenshot of it under target/screens/. Not a test: run it with
 * {@code mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** The certificate that an install gives the app; any bytes do, as long as they are the same. */
    static final byte[] CERTIFICATE = "group.pals.android.lib.ui.lockpattern.demo: debug certificate".getBytes();

    /**
     * Screenshots go to the directory named by the screens.dir system property, or to
     * target/screens when it is not set; start() creates the directory with mkdirs.
     */
    private final File screens = new File(System.getProperty("screens.dir", "target/screens"));
    /**
     * Count of saved screenshots. It is incremented before use, so the first file is numbered 01.
     */
    private int screenCount;

    /**
     * Gives the package exactly one signature, built from CERTIFICATE, so that signature lookups
     * through the package manager find one. It has to run before the launch so that the first
     * screen already sees it.
     */
    static void install(Application app) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(CERTIFICATE)};
    }

    @Test
    public void start() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        install(app);
        screens.mkdirs();

        // The package manager resolves the launcher activity from the manifest, and show() takes
        // this intent like any other started activity.
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        show(launch);

        // The host hands over the latest start first: each round takes all starts, in their order.
        final ShadowApplication host = shadowOf(app);
        // The cap of 20 ends the run even if every round keeps starting something new; otherwise
        // the loop breaks on the first round that finds nothing started.
        for (int rounds = 0; rounds < 20; rounds++) {
            // Idling before draining lets posted callbacks and worker-thread work finish, so the
            // starts they make are already queued.
            idle();
            final LinkedList<Intent> services = new LinkedList<>(), activities = new LinkedList<>();
            // addFirst undoes the newest-first order: starts A then B come out as B, A and are
            // stored as A, B.
            for (Intent intent; (intent = host.getNextStartedService()) != null; )
                services.addFirst(intent);
            for (Intent intent; (intent = host.getNextStartedActivity()) != null; )
                activities.addFirst(intent);
            if (services.isEmpty() && activities.isEmpty())
                break;
            // Services run before the activities of the same round, and anything they start is
            // picked up in the next round.
            for (Intent intent : services)
                runService(intent);
            for (Intent intent : activities)
                show(intent);
        }
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications())
            System.out.println("== notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * Idles every looper, not only the main one, so messages posted to worker HandlerThreads run
     * as well.
     */
    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) throws Exception {
        // Needs an explicit component; an intent with none would throw here.
        final Class<?> cls = Class.forName(intent.getComponent().getClassName());
        System.out.println("== service " + cls.getName() + " (" + intent.getAction() + ")");
        // An IntentService gets handleIntent, so its work runs at once on this thread, and is then
        // destroyed. Any other service gets one onStartCommand with flags 0 and start id 1 and
        // stays created.
        if (IntentService.class.isAssignableFrom(cls))
            Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent().destroy();
        else
            Robolectric.buildService((Class<Service>) cls, intent).create().startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    private void show(Intent intent) throws Exception {
        // An intent with no component, such as a chooser, or one the package manager cannot
        // resolve to an activity, is only printed and not built.
        if (intent.getComponent() == null
                || RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            System.out.println("== outside the app: " + intent);
            return;
        }
        final Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its decor view
        // is laid out before it is drawn.
        final Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        System.out.println("== activity " + cls.getName() + (activity.isFinishing() ? " (finished)" : ""));
        // A screen that finished during setup, such as one that only forwards to another, gets no
        // text dump and no screenshot.
        if (activity.isFinishing())
            return;

        final View decor = activity.getWindow().getDecorView();
        printText(decor);
        // Math.max(1, …) keeps createBitmap from throwing when the decor view has a width or
        // height of 0.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // %02d pads the counter, so the third screenshot of DemoActivity is 03-DemoActivity.png
        // and files sort in the order they were taken.
        final File file = new File(screens, String.format("%02d-%s.png", ++screenCount, cls.getSimpleName()));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file);
    }

    /**
     * Walks the tree depth first and skips views that are not shown, together with their children.
     * Newlines become spaces, so each text prints on one line.
     */
    private static void printText(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printText(((ViewGroup) view).getChildAt(i));
    }
}
