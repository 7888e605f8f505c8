package bratania.android.uyenkha;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Process;
import android.util.Log;

import bratania.android.crypto.Crypto;
import bratania.android.intent.ServiceIntentBuilder;
import bratania.android.simpleprovider.ProviderUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * <p>
 * This {@link Service} receives an {@link Intent} with some pre-configured extras, including fingerprints and
 * components to be controlled. The {@link Service} verifies the signatures of this application against the
 * fingerprints. If they match, the components are reset to their default state. Otherwise the components are disabled
 * and this application enters "Pirate" mode, that means no more functionality will be offered.
 * </p>
 */
public class PirateService extends IntentService
{

    /**
     * Prefix of every action and extra key below and the worker thread name, so renaming the class
     * changes all of them.
     */
    private static final String className = PirateService.class.getName();

    /**
     * Action string in {@link Intent} of this {@link Service}.
     * <p>
     * Constant value: {@code "bratania.android.uyenkha.PirateService.SAY_HI_TO_PIRATE"}
     * </p>
     */
    public static final String ACTION_SAY_HI_TO_PIRATE = className + ".SAY_HI_TO_PIRATE";

    /**
     * Extra information: list of certificate fingerprints. It uses SHA-512 algorithm.
     * <p>
     * Constant value: {@code "bratania.android.uyenkha.PirateService.FINGERPRINTS"}
     * </p>
     */
    public static final String EXTRA_FINGERPRINTS = className + ".FINGERPRINTS";

    /**
     * Extra information: the number of iterations to generate the fingerprint.
     * <p>
     * Constant value: {@code "bratania.android.uyenkha.PirateService.FINGERPRINTS_ITERATION_COUNT"}
     * </p>
     */
    public static final String EXTRA_FINGERPRINTS_ITERATION_COUNT = className + ".FINGERPRINTS_ITERATION_COUNT";

    /**
     * Extra information: a {@link PendingIntent} that is sent when the verification fails.
     * <p>
     * Constant value: {@code "bratania.android.uyenkha.PirateService.EXECUTOR"}
     * </p>
     */
    public static final String EXTRA_EXECUTOR = className + ".EXECUTOR";

    /**
     * Extra information: ID of a process that is killed when the verification fails.
     * <p>
     * Constant value: {@code "bratania.android.uyenkha.PirateService.KILL_PROCESS"}
     * </p>
     */
    public static final String EXTRA_KILL_PROCESS = className + ".KILL_PROCESS";

    /**
     * Extra information: a {@link List} of components that <code>PirateService</code> will reset to their default state
     * if fingerprint matched, or disable otherwise.
     * <p>
     * Constant value: {@code "bratania.android.uyenkha.PirateService.MANAGED_COMPONENTS"}
     * </p>
     */
    public static final String EXTRA_MANAGED_COMPONENTS = className + ".MANAGED_COMPONENTS";

    /** Constructor. */
    public PirateService()
    {
        super(className);
    }

    /**
     * Constructs an {@link ArrayList} from the given objects.
     * 
     * @param elements
     *            the objects. Can be {@code null}.
     * @return an {@link ArrayList} whose contents is the same as those in {@code elements}.
     */
    public static final <T> ArrayList<T> asArrayList(T... elements)
    {
        // Null in gives null out, which setFingerprints treats as removing the extra. An empty
        // array gives an empty list.
        if (elements == null) {
            return null;
        }
        final ArrayList<T> list = new ArrayList<T>();
        Collections.addAll(list, elements);
        return list;
    }

    /**
     * Verifies the components that have permissions ({@link UkSettings} and {@link PirateService}) must be exists in
     * application, activated and not exported. Verifies the activities ({@link PirateActivity}) must be exists in
     * application, activated and not exported. If all of them pass, the managed components are reset to their default
     * state; otherwise they are disabled.
     * 
     * @param context
     *            the context.
     * @param intent
     *            the intent holding the extras.
     */
    public static final void verifyComponents(
            Context context,
            Intent intent)
    {
        /* Verify UkSettings */
        try {
            // Each check has its own try, so any exception from a lookup is handled the same way
            // as a failed check.
            final ProviderInfo pi = ProviderUtils.getProviderInfo(context, UkSettings.class, 0);
            if (pi == null) {
                // The component must be present, enabled and not exported, checked in that order.
                throw new Exception("Not found: " + UkSettings.class);
            } else if (!pi.enabled) {
                throw new Exception("Not enabled: " + UkSettings.class);
            } else if (pi.exported) {
                throw new Exception("Exported: " + UkSettings.class);
            }

        } catch (Throwable t) {
            Log.e("UK_633E9B67_21.0.0", t.getMessage(), t);
            setManagedComponentsEnabled(context,
                                        intent,
                                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

            // The process is killed before the executor is sent. If the ID is this process's own,
            // the PendingIntent is never sent.
            if (intent.hasExtra(EXTRA_KILL_PROCESS)) {
                Process.killProcess(intent.getIntExtra(EXTRA_KILL_PROCESS, 0));
            }

            if (intent.hasExtra(EXTRA_EXECUTOR)) {
                sendPendingIntent(context,
                                  (PendingIntent) intent.getParcelableExtra(EXTRA_EXECUTOR));
            }

            // Stops at the first failing check, so later checks and the reset to default state are
            // skipped.
            return;
        }

        /* Verify PirateService. */
        try {
            final ServiceInfo si =
                    context.getPackageManager().getServiceInfo(new ComponentName(context, PirateService.class), 0);
            if (si == null) {
                throw new Exception("Not found: " + PirateService.class);
            } else if (!si.enabled) {
                throw new Exception("Not enabled: " + PirateService.class);
            } else if (si.exported) {
                throw new Exception("Exported: " + PirateService.class);
            }

        } catch (Throwable t) {
            Log.e("UK_633E9B67_21.0.0", t.getMessage(), t);
            // setPirateMode already catches Throwable itself. This catch only keeps the disable
            // and kill steps running.
            try {
                UkSettings.setPirateMode(context, true);
            } catch (Throwable tt) {
                Log.e("UK_633E9B67_21.0.0", tt.getMessage(), tt);
            }
            setManagedComponentsEnabled(context,
                                        intent,
                                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

            if (intent.hasExtra(EXTRA_KILL_PROCESS)) {
                Process.killProcess(intent.getIntExtra(EXTRA_KILL_PROCESS, 0));
            }

            if (intent.hasExtra(EXTRA_EXECUTOR)) {
                sendPendingIntent(context,
                                  (PendingIntent) intent.getParcelableExtra(EXTRA_EXECUTOR));
            }

            return;
        }

        /* Verify PirateActivity. */
        try {
            final ActivityInfo ai =
                    context.getPackageManager().getActivityInfo(new ComponentName(context, PirateActivity.class), 0);
            if (ai == null) {
                throw new Exception("Not found: " + PirateActivity.class);
            } else if (!ai.enabled) {
                throw new Exception("Not enabled: " + PirateActivity.class);
            } else if (ai.exported) {
                throw new Exception("Exported: " + PirateActivity.class);
            }

        } catch (Throwable t) {
            Log.e("UK_633E9B67_21.0.0", t.getMessage(), t);
            try {
                UkSettings.setPirateMode(context, true);
            } catch (Throwable tt) {
                Log.e("UK_633E9B67_21.0.0", tt.getMessage(), tt);
            }
            setManagedComponentsEnabled(context,
                                        intent,
                                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

            if (intent.hasExtra(EXTRA_KILL_PROCESS)) {
                Process.killProcess(intent.getIntExtra(EXTRA_KILL_PROCESS, 0));
            }

            if (intent.hasExtra(EXTRA_EXECUTOR)) {
                sendPendingIntent(context,
                                  (PendingIntent) intent.getParcelableExtra(EXTRA_EXECUTOR));
            }

            return;
        }

        // Reached only when all three components pass.
        setManagedComponentsEnabled(context,
                                    intent,
                                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
    }

    /**
     * Verifies the list of signatures (coming from a third-party application). If it matches with this application, it
     * will return {@code true} and turns off "Pirate" mode. Otherwise, it turns on "Pirate" mode and return
     * {@code false}.
     * 
     * @param context
     *            the context.
     * @param fingerprints
     *            the list of fingerprints of signatures (coming from a third-party application). It uses {@code SHA-512}
     *            algorithm.
     * @param iterations
     *            number of digest iterations used to calculate the fingerprint.
     * @return {@code true} if equivalent signature(s) found. Returns {@code false} if {@code fingerprints} is
     *         {@code null} or empty, if this application has no signatures, or if no signature matches.
     */
    public static final boolean verifySignatures(
            Context context,
            Collection<byte[]> fingerprints,
            int iterations)
    {
        // No fingerprints is reported as no match, but pirate mode is left unchanged on this path.
        if (fingerprints == null || fingerprints.isEmpty()) {
            return false;
        }

        final PackageInfo pi;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("UK_633E9B67_21.0.0", e.getMessage(), e);
            return false;
        }

        // Without signatures nothing can match. This path also leaves pirate mode unchanged.
        if (pi.signatures == null || pi.signatures.length <= 0) {
            return false;
        }

        byte[] fingerprint;
        for (int i = 0; i < pi.signatures.length; i++) {
            try {
                // Each certificate is hashed with the caller's iteration count. It must equal the
                // count used to produce the expected fingerprints, or no entry can match.
                fingerprint = Crypto.digestIterations("SHA-512",
                                                      pi.signatures[i].toByteArray(),
                                                      iterations);
            } catch (NoSuchAlgorithmException e) {
                Log.e("UK_633E9B67_21.0.0", e.getMessage(), e);
                // A missing algorithm skips this signature instead of failing. If every signature
                // is skipped, the loop ends with no match and pirate mode turns on.
                continue;
            }

            for (byte[] fp : fingerprints) {
                // Arrays.equals compares contents. Any one signature matching any one fingerprint
                // is enough, and the first match returns at once.
                if (Arrays.equals(fingerprint, fp)) {
                    try {
                        UkSettings.setPirateMode(context, false);
                        return true;
                    } catch (Throwable ex) {
                        Log.e("UK_633E9B67_21.0.0", ex.getMessage(), ex);
                        return false;
                    }
                }
            }
        }// for

        // Reached only when no signature matched any fingerprint.
        try {
            UkSettings.setPirateMode(context, true);
        } catch (Throwable t) {
            Log.e("UK_633E9B67_21.0.0", t.getMessage(), t);
        }
        return false;
    }

    private static final void sendPendingIntent(
            Context context,
            PendingIntent pendingIntent)
    {
        // Null is ignored, so callers can pass getParcelableExtra output directly even when the
        // extra is absent.
        if (pendingIntent != null) {
            try {
                // Result code 0, plus a fill-in intent carrying ACTION_SAY_HI_TO_PIRATE that the
                // sender merges under PendingIntent fill-in rules.
                pendingIntent.send(context,
                                   0,
                                   new Intent(ACTION_SAY_HI_TO_PIRATE));
            } catch (PendingIntent.CanceledException e) {
                Log.e("UK_633E9B67_21.0.0", e.getMessage(), e);
            }
        }

    }

    private static void setManagedComponentsEnabled(
            Context context,
            Intent intent,
            int newState)
    {
        // The extra must be a serialized ArrayList of component classes; any other type throws
        // ClassCastException here. A missing or empty list changes nothing.
        @SuppressWarnings("unchecked")
        final ArrayList<Class<?>> managedComponents =
                (ArrayList<Class<?>>) intent.getSerializableExtra(EXTRA_MANAGED_COMPONENTS);
        if (managedComponents != null && !managedComponents.isEmpty()) {
            final PackageManager pm = context.getPackageManager();
            for (Class<?> cls : managedComponents) {
                // DONT_KILL_APP keeps the app running while its own components change state.
                pm.setComponentEnabledSetting(new ComponentName(context,
                                                                cls),
                                              newState,
                                              PackageManager.DONT_KILL_APP);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent does nothing.
        if (intent != null) {
            // The iteration count defaults to 1 when the extra is absent.
            if (verifySignatures(this,
                                 (ArrayList<byte[]>) intent.getSerializableExtra(EXTRA_FINGERPRINTS),
                                 intent.getIntExtra(EXTRA_FINGERPRINTS_ITERATION_COUNT, 1))) {
                setManagedComponentsEnabled(this,
                                            intent,
                                            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);

            } else {
                setManagedComponentsEnabled(this,
                                            intent,
                                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

                if (intent.hasExtra(EXTRA_KILL_PROCESS)) {
                    Process.killProcess(intent.getIntExtra(EXTRA_KILL_PROCESS, 0));
                }

                // No hasExtra check is needed here because sendPendingIntent ignores null.
                sendPendingIntent(this,
                                  (PendingIntent) intent.getParcelableExtra(EXTRA_EXECUTOR));
            }
        }
    }

    /**
     * Intent builder for {@link PirateService}.
     */
    public static class Builder extends ServiceIntentBuilder
    {

        /**
         * Public constructor.
         * 
         * @param context
         *            the context.
         */
        public Builder(Context context)
        {
            // Explicit intent, so only this service class in the caller's package receives it.
            super(context, new Intent(ACTION_SAY_HI_TO_PIRATE,
                                      null,
                                      context,
                                      PirateService.class));
        }

        @Override
        public ComponentName launchService()
        {
            try {
                // Any failure to start the service is handled as a failed verification.
                return super.launchService();
            } catch (Throwable t) {
                Log.e("UK_633E9B67_21.0.0", t.getMessage(), t);
                // Not wrapped in try because setPirateMode catches its own errors.
                UkSettings.setPirateMode(getContext(), true);
                setManagedComponentsEnabled(getContext(),
                                            getIntent(),
                                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

                if (getIntent().hasExtra(EXTRA_KILL_PROCESS)) {
                    Process.killProcess(getIntent().getIntExtra(EXTRA_KILL_PROCESS, 0));
                }

                if (getIntent().hasExtra(EXTRA_EXECUTOR)) {
                    sendPendingIntent(getContext(),
                                      (PendingIntent) getIntent().getParcelableExtra(EXTRA_EXECUTOR));
                }

                return null;
            }
        }

        /**
         * Sets the number of iterations to generate the fingerprint.
         * 
         * @param iterations
         *            the number of iterations.
         * @return the builder.
         */
        @SuppressWarnings("unchecked")
        public <T extends Builder> T setIterationCount(int iterations)
        {
            // Must match the count used to produce the fingerprints set on this builder.
            getIntent().putExtra(EXTRA_FINGERPRINTS_ITERATION_COUNT, iterations);
            return (T) this;
        }

        /**
         * Sets a {@link PendingIntent} that is sent when the verification fails.
         * 
         * @param executor
         *            the {@code PendingIntent}. Set it {@code null} to remove all relative settings in this builder.
         * @return the builder.
         */
        @SuppressWarnings("unchecked")
        public <T extends Builder> T setExecutor(PendingIntent executor)
        {
            if (executor != null) {
                getIntent().putExtra(EXTRA_EXECUTOR, executor);
            } else {
                getIntent().removeExtra(EXTRA_EXECUTOR);
            }
            return (T) this;
        }

        /**
         * Sets the ID of a {@link Process} that will be killed when the verification fails.
         * 
         * @param kill
         *            the process ID. Set it {@code null} to remove all relative settings in this builder.
         * @return the builder.
         */
        @SuppressWarnings("unchecked")
        public <T extends Builder> T setKillProcess(Integer kill)
        {
            // Integer rather than int so that null can mean "remove the extra".
            if (kill == null) {
                getIntent().removeExtra(EXTRA_KILL_PROCESS);

            } else {
                getIntent().putExtra(EXTRA_KILL_PROCESS, kill.intValue());
            }
            return (T) this;
        }

        /**
         * Sets list of certificate fingerprints. It uses SHA-512 algorithm.
         * 
         * @param fingerprints
         *            the list. Set it {@code null} to remove all relative settings in this builder.
         * @return the builder.
         */
        @SuppressWarnings("unchecked")
        public <T extends Builder> T setFingerprints(ArrayList<byte[]> fingerprints)
        {
            if (fingerprints != null) {
                getIntent().putExtra(EXTRA_FINGERPRINTS, fingerprints);
            } else {
                getIntent().removeExtra(EXTRA_FINGERPRINTS);
            }
            return (T) this;
        }

        /**
         * Shortcut for {@code setFingerprints(asArrayList(fingerprints))}.
         * 
         * @param fingerprints
         *            the array. Set it {@code null} to remove all relative settings in this builder.
         * @return the builder.
         */
        @SuppressWarnings("unchecked")
        public <T extends Builder> T setFingerprintsArray(byte[][] fingerprints)
        {
            return (T) setFingerprints(asArrayList(fingerprints));
        }

        /**
         * Only fingerprints are required. The iteration count, executor, kill target and managed
         * components are optional.
         */
        private static final String[] REQUIRED_EXTRAS = {
         EXTRA_FINGERPRINTS };

        @Override
        public Intent getLaunchIntent()
        {
            // Checked before verifyComponents, so a missing extra throws without touching any
            // component.
            for (String extra : REQUIRED_EXTRAS) {
                if (!getIntent().hasExtra(extra)) {
                    throw new IllegalArgumentException("Missing required extra: " + extra);
                }
            }
            // Runs in the launching process before the intent is returned. A failed check disables
            // the managed components and may kill a process, and the intent is still returned
            // afterwards.
            verifyComponents(getContext(), getIntent());
            return super.getLaunchIntent();
        }
    }// class Builder
}
