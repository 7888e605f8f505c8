/*
 * Checks the launcher activity. On start it asks PirateService to check the signature, passing
 * nine fingerprint iterations, the first key of AppSettings.SIGNATURE_KEY and an executor, then
 * opens the demo and finishes. In pirate mode it still starts the service but opens no screen, and
 * it still finishes.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import app.common.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bratania.android.uyenkha.PirateService;
import bratania.android.uyenkha.UkSettings;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @SuppressWarnings("unchecked")
    public void startChecksPiracyThenOpensDemoAndFinishes() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PirateService.class.getName(), service.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the assertion instead of passing.
        assertEquals(9, service.getIntExtra(PirateService.EXTRA_FINGERPRINTS_ITERATION_COUNT, 0));
        assertArrayEquals(AppSettings.SIGNATURE_KEY[0],
                ((List<byte[]>) service.getSerializableExtra(PirateService.EXTRA_FINGERPRINTS)).get(0));
        assertNotNull(service.getParcelableExtra(PirateService.EXTRA_EXECUTOR));
        assertEquals(DemoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pirateModeOpensNothing() {
        // Pirate mode is stored before the activity is built, so the start already sees it.
        UkSettings.setPirateMode(app, true);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
