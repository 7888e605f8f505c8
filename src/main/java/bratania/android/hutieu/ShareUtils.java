package bratania.android.hutieu;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.regex.Pattern;

import bratania.android.hutieu.utils.MimeTypes;

/**
 * Helpers for building share intents and reading URI query parameters.
 */
public class ShareUtils {

  /**
   * Creates an {@link Intent} to share a resource with id or name.
   *
   * @param context              Context.
   * @param contentProviderClass Your {@link ContentProvider}.
   * @param resId                Resource id.
   * @param shared               Indicates whether the returned {@link Uri} is shared.
   * @param resName              (optional) Resource name.
   * @return A {@link Intent}.
   */
  public static Intent createShareIntent(Context context,
                                         Class<? extends ContentProvider> contentProviderClass,
                                         int resId,
                                         boolean shared,
                                         String resName) {
    // With no mime type, the type is derived from resName when that is non-empty.
    return createShareIntent(context, contentProviderClass, resId, shared, resName, null);
  }//createShareIntent()

  /**
   * Creates an {@link Intent} to share a resource with id or name.
   *
   * @param context              Context.
   * @param contentProviderClass Your {@link ContentProvider}.
   * @param resId                Resource id.
   * @param shared               Indicates whether the returned {@link Uri} is shared.
   * @param resName              (optional) Resource name.
   * @param mimeType             (optional) Mime type.
   * @return A {@link Intent}.
   */
  public static Intent createShareIntent(Context context,
                                         Class<? extends ContentProvider> contentProviderClass,
                                         int resId,
                                         boolean shared,
                                         String resName,
                                         String mimeType) {
    // An empty resName selects the id-only URI; otherwise the name is carried in the URI too.
    Uri uri = TextUtils.isEmpty(resName) ? ProviderUris.getIdUriWithMime(context, contentProviderClass, resId, shared, mimeType) : ProviderUris.getNameUri(context, contentProviderClass, resId, shared, resName, mimeType);
    if (!TextUtils.isEmpty(resName) && TextUtils.isEmpty(mimeType)) mimeType = MimeTypes.getMimeTypeFromUrl(resName);
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    // setTypeAndNormalize exists from API 16; it also lowercases the type.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) intent.setType(mimeType);
    else intent.setTypeAndNormalize(mimeType);
    return intent;
  }//createShareIntent()

  /**
   * Gets query parameter. If the Android SDK is lower than 14, then the
   * characters "+" are replaced by space.
   *
   * @param uri Uri.
   * @param key parameter key.
   * @return value of parameter, sanitized if needed.
   */
  public static String getQueryParameter(Uri uri, String key) {
    String ret = uri.getQueryParameter(key);
    //we just fix for Android SDK lower than 14
    if (!TextUtils.isEmpty(ret) && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      // Pattern.quote is needed because '+' is a regex metacharacter.
      ret = ret.replaceAll(Pattern.quote("+"), Character.toString(' '));
    }
    return ret;
  }//getQueryParameter()

  public static boolean getBooleanQueryParameter(Uri uri, String key, boolean defValue) {
    String boolStr = uri.getQueryParameter(key);
    if (!TextUtils.isEmpty(boolStr)) {
      // Only the exact string "true" counts; "TRUE" or "1" give false. A missing or empty value
      // gives defValue.
      return TextUtils.equals(boolStr, Boolean.TRUE.toString());
    }
    return defValue;
  }//getBooleanQueryParameter()

  public static boolean getDefaultBooleanQueryParameter(Uri uri, String key) {
    return getBooleanQueryParameter(uri, key, false);
  }//getDefaultBooleanQueryParameter()

}//ShareUtils
