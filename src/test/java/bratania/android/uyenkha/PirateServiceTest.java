/*
 * Robolectric tests for PirateService. Before each test, the installed package is given the single
 * signature CERTIFICATE. Fingerprints of that certificate are made with Crypto.digestIterations
 * and handed to the service directly, through its Builder, or through the intent that MainActivity
 * starts. The tests read pirate mode back from UkSettings and check the enabled state of
 * DemoActivity as a managed component. They also change the package's signatures, providers and
 * services to make the checks fail.
 */
package bratania.android.uyenkha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;

import app.ActivityPirate;
import app.DemoActivity;
import app.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bratania.android.crypto.Crypto;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PirateServiceTest {

    /**
     * These bytes are the package's only signature and the input for every fingerprint in these
     * tests.
     */
    private static final byte[] CERTIFICATE = "a test certificate".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    private PackageInfo packageInfo;

    @Before
    public void install() {
        // The shadow's own PackageInfo is edited, so changes to its signatures and providers here
        // and in the tests are seen by the package manager.
        packageInfo = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        packageInfo.signatures = new Signature[]{new Signature(CERTIFICATE)};
    }

    /**
     * Setting up MainActivity starts an activity and a service. The activity is taken off the
     * queue and ignored, and the service intent is returned for PirateService to handle.
     */
    private Intent startedByMainActivity() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).getNextStartedActivity();
        return shadowOf(app).getNextStartedService();
    }

    private int stateOf(Class<?> cls) {
        // Returns one of the COMPONENT_ENABLED_STATE constants, DEFAULT unless something has
        // changed it.
        return pm.getComponentEnabledSetting(new ComponentName(app, cls));
    }

    @Test
    public void redactedKeyTurnsPirateModeOnAndOpensPirateScreen() {
        // handleIntent runs the service's work on the test thread, so its effects can be checked
        // right after.
        Robolectric.buildIntentService(PirateService.class, startedByMainActivity()).create().handleIntent();

        assertTrue(UkSettings.isPirateMode(app));
        Intent executor = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityPirate.class.getName(), executor.getComponent().getClassName());
    }

    @Test
    public void verifySignaturesMatchesOnlyTheInstalledCertificate() throws Exception {
        // The count of 9 must match the one given to verifySignatures. The call at 146 passes 1
        // and fails to match.
        byte[] fingerprint = Crypto.digestIterations("SHA-512", CERTIFICATE, 9);

        // An empty list gives false but does not set pirate mode, as the next line checks.
        assertFalse(PirateService.verifySignatures(app, Collections.<byte[]>emptyList(), 9));
        assertFalse("no fingerprints leave pirate mode as it is", UkSettings.isPirateMode(app));
        // A mismatch gives false and sets pirate mode.
        assertFalse(PirateService.verifySignatures(app, Collections.singletonList(fingerprint), 1));
        assertTrue(UkSettings.isPirateMode(app));
        // A match gives true and clears pirate mode again.
        assertTrue(PirateService.verifySignatures(app, Collections.singletonList(fingerprint), 9));
        assertFalse(UkSettings.isPirateMode(app));

        // With no signatures on the package, the fingerprint cannot match. The asserts expect
        // false with pirate mode still off.
        packageInfo.signatures = null;
        assertFalse(PirateService.verifySignatures(app, Collections.singletonList(fingerprint), 9));
        assertFalse(UkSettings.isPirateMode(app));
    }

    @Test
    public void matchingServiceResetsManagedComponents() throws Exception {
        Intent intent = new PirateService.Builder(app)
                .setFingerprintsArray(new byte[][]{Crypto.digestIterations("SHA-512", CERTIFICATE, 9)})
                .setIterationCount(9).getIntent()
                .putExtra(PirateService.EXTRA_MANAGED_COMPONENTS, PirateService.asArrayList(DemoActivity.class));
        // DemoActivity is disabled first so that the DEFAULT read at 167 shows the service reset
        // it.
        pm.setComponentEnabledSetting(new ComponentName(app, DemoActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        Robolectric.buildIntentService(PirateService.class, intent).create().handleIntent();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, stateOf(DemoActivity.class));
        // With a matching fingerprint, no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void verifyComponentsDisablesManagedComponentsWhenOneIsExposedOrMissing() {
        Intent intent = new Intent()
                .putExtra(PirateService.EXTRA_MANAGED_COMPONENTS, PirateService.asArrayList(DemoActivity.class));

        // As installed, the package passes, and DemoActivity stays at DEFAULT.
        PirateService.verifyComponents(app, intent);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, stateOf(DemoActivity.class));

        // Exporting the UkSettings provider makes the check fail. Managed components are disabled,
        // and pirate mode is not stored through that provider.
        for (ProviderInfo provider : packageInfo.providers)
            if (provider.name.equals(UkSettings.class.getName()))
                provider.exported = true;
        PirateService.verifyComponents(app, intent);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, stateOf(DemoActivity.class));
        assertFalse("a failing settings provider is not written to", UkSettings.isPirateMode(app));

        for (ProviderInfo provider : packageInfo.providers)
            provider.exported = false;
        // With providers private again but PirateService gone from the package, the check fails,
        // and this time pirate mode is stored.
        shadowOf(pm).removeService(new ComponentName(app, PirateService.class));
        PirateService.verifyComponents(app, intent);
        assertTrue(UkSettings.isPirateMode(app));
    }
}
