package bratania.android.hutieu.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

public class HutieuSettings extends SimpleSettingsProvider {

  public static int getMaxConcurrentThreads(Context context) {
    // Falls back to 10 when the setting is absent.
    return SimpleSettingsProvider.Settings.getInt(context, HutieuSettings.class, "server.security.max_concurrent_threads", 10);
  }//getMaxConcurrentThreads()

  public static boolean hasPermissions(Context context, String ... permissions) {
    boolean ret = true;
    // Checks the calling process during an IPC call, otherwise this process. Stops at the first
    // denial; an empty list returns true.
    for (String p : permissions) if (context.checkCallingOrSelfPermission(p) == PackageManager.PERMISSION_DENIED) {
      ret = false;
      break;
    }
    return ret;
  }//hasPermissions()

  /**
   * Gets max idle time, in milliseconds.
   *
   * @param context Context.
   * @return an int, in milliseconds.
   */
  public static int getMaxIdleTime(Context context) {
    /* Default is 10 minutes, in millis. */
    return SimpleSettingsProvider.Settings.getInt(context, HutieuSettings.class, "server.max_idle_time", 1000 * 60 * 10);
  }//getMaxIdleTime()

  @Override
  protected String getUniqueId() {
    return "hu-tieu.settings.2412b62e-466e-11e3-8154-001fd0ca4f8c";
  }//getUniqueId()

}//HutieuSettings
