package bratania.android.simpleprovider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

/**
 * Reads a provider's declaration from the manifest.
 */
public final class ProviderUtils {

    private ProviderUtils() {
    }

    /**
     * @return the provider's info, or {@code null} if it is not declared.
     */
    public static ProviderInfo getProviderInfo(Context context, Class<? extends ContentProvider> providerClass,
                                               int flags) {
        try {
            return context.getPackageManager().getProviderInfo(new ComponentName(context, providerClass), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @return the provider's authority, as the manifest declares it.
     */
    public static String getAuthority(Context context, Class<? extends ContentProvider> providerClass) {
        final ProviderInfo info = getProviderInfo(context, providerClass, 0);
        if (info == null)
            throw new IllegalArgumentException("Not declared: " + providerClass);
        return info.authority;
    }
}
