/*
 * Reads and writes lock-pattern display settings and the saved pattern in one private
 * `SharedPreferences` file. Keys and defaults come from string, bool and integer resources, so
 * every getter falls back to the resource default when a key is unset. Each numeric setter passes
 * its value through the matching sanitize method, which replaces an out-of-range value with the
 * resource default, and then commits synchronously. The pattern and the encrypter class name are
 * stored as strings and returned as new `char` arrays.
 */
package bratania.android.lockpattern.prefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import bratania.android.lockpattern.R;

public class LockPatternPrefs {

  /**
   * The application context ties the preferences to the app rather than to a caller's component;
   * the annotation only affects lint.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static SharedPreferences getPrefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
  }//getPrefs()

  public static final String getPrefsName() {
    // The file name joins two fixed parts with an underscore; changing either part leaves earlier
    // stored values unreadable.
    return String.format("%s_%s", "android-lockpattern", "a6eedbe5-1cf9-4684-8134-ad4ec9f6a131");
  }//getPrefsName()

  public static class DisplayPrefs {

    public static void setStealthMode(Context context, boolean value) {
      // `commit()` writes to disk before returning, so a following read in another process sees
      // the value.
      getPrefs(context).edit().putBoolean(context.getString(R.string.alp_42447968_pkey_display_stealth_mode), value).commit();
    }//setStealthMode()

    public static boolean isStealthMode(Context context) {
      return getPrefs(context).getBoolean(context.getString(R.string.alp_42447968_pkey_display_stealth_mode), context.getResources().getBoolean(R.bool.alp_42447968_pkey_display_stealth_mode_default));
    }//isStealthMode()

    public static int getMinWiredDots(Context context) {
      return getPrefs(context).getInt(context.getString(R.string.alp_42447968_pkey_display_min_wired_dots), context.getResources().getInteger(R.integer.alp_42447968_pkey_display_min_wired_dots_default));
    }//getMinWiredDots()

    public static void setMinWiredDots(Context context, int value) {
      // Out-of-range input is stored as the default rather than rejected.
      value = sanitizeMinWiredDots(context, value);
      getPrefs(context).edit().putInt(context.getString(R.string.alp_42447968_pkey_display_min_wired_dots), value).commit();
    }//setMinWiredDots()

    public static int sanitizeMinWiredDots(Context context, int value) {
      // Only 1 to 9 is kept: 4 stays 4, while 0 or 10 becomes the resource default.
      if (value <= 0 || value > 9) value = context.getResources().getInteger(R.integer.alp_42447968_pkey_display_min_wired_dots_default);
      return value;
    }//sanitizeMinWiredDots()

    public static int getMaxRetries(Context context) {
      return getPrefs(context).getInt(context.getString(R.string.alp_42447968_pkey_display_max_retries), context.getResources().getInteger(R.integer.alp_42447968_pkey_display_max_retries_default));
    }//getMaxRetries()

    public static void setMaxRetries(Context context, int value) {
      value = sanitizeMaxRetries(context, value);
      getPrefs(context).edit().putInt(context.getString(R.string.alp_42447968_pkey_display_max_retries), value).commit();
    }//setMaxRetries()

    public static int sanitizeMaxRetries(Context context, int value) {
      // Only a lower bound applies, so any positive count is kept and 0 or a negative count
      // becomes the default.
      if (value <= 0) value = context.getResources().getInteger(R.integer.alp_42447968_pkey_display_max_retries_default);
      return value;
    }//sanitizeMaxRetries()

    public static int getCaptchaWiredDots(Context context) {
      return getPrefs(context).getInt(context.getString(R.string.alp_42447968_pkey_display_captcha_wired_dots), context.getResources().getInteger(R.integer.alp_42447968_pkey_display_captcha_wired_dots_default));
    }//getCaptchaWiredDots()

    public static void setCaptchaWiredDots(Context context, int value) {
      value = sanitizeCaptchaWiredDots(context, value);
      getPrefs(context).edit().putInt(context.getString(R.string.alp_42447968_pkey_display_captcha_wired_dots), value).commit();
    }//setCaptchaWiredDots()

    public static int sanitizeCaptchaWiredDots(Context context, int value) {
      // Uses the same 1 to 9 range as `sanitizeMinWiredDots`.
      if (value <= 0 || value > 9)
        value = context.getResources().getInteger(R.integer.alp_42447968_pkey_display_captcha_wired_dots_default);
      return value;
    }//sanitizeCaptchaWiredDots()

  }//DisplayPrefs

  public static class PatternPrefs {

    public static void savePattern(Context context, char[] value) {
      // A null pattern passes null to `putString`, which removes the key, so `loadPattern` then
      // returns null.
      getPrefs(context).edit().putString(context.getString(R.string.alp_42447968_pkey_sys_pattern), value != null ? new String(value) : null).commit();
    }//savePattern()

    public static boolean isAutoSavePattern(Context context) {
      return getPrefs(context).getBoolean(context.getString(R.string.alp_42447968_pkey_sys_auto_save_pattern), context.getResources().getBoolean(R.bool.alp_42447968_pkey_sys_auto_save_pattern_default));
    }//isAutoSavePattern()

    public static char[] loadPattern(Context context) {
      String ret = getPrefs(context).getString(context.getString(R.string.alp_42447968_pkey_sys_pattern), null);
      // Returns null when no pattern is stored; each call builds a new array.
      return ret != null ? ret.toCharArray() : null;
    }//loadPattern()

    public static char[] loadEncrypterClass(Context context) {
      // This class only reads this key; nothing here writes it.
      String ret = getPrefs(context).getString(context.getString(R.string.alp_42447968_pkey_sys_encrypter_class), null);
      return ret != null ? ret.toCharArray() : null;
    }//loadEncrypterClass()

  }//class PatternPrefs

}//LockPatternPrefs
