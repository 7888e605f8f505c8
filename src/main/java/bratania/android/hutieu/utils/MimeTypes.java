package bratania.android.hutieu.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes {

  private static final String TAG = MimeTypes.class.getName();

  /**
   * Custom entries, consulted before MimeTypeMap.
   */
  private static final Map<String, String> mimeTypes
      = new HashMap<String, String>();

  private MimeTypes() {

  }

  /**
   * Gets {@link Uri}'s mime type. It simply call
   * {@link #getMimeTypeFromUrl(String)} using
   * {@link Uri#toString()}.
   *
   * @param uri {@link Uri}.
   * @return mime type, or {@code "*&#47;*"} if not found.
   */
  public static String getMimeType(Uri uri) {
    return getMimeTypeFromUrl(uri.toString());
  }//getMimeType()

  /**
   * Gets mime type of a file from {@link MimeTypes#mimeTypes} or
   * {@link MimeTypeMap#getSingleton()}.
   *
   * @param input could be either a filename or an extension.
   * @return mime type, or {@code "*&#47;*"} if cannot be determined.
   */
  public static String getMimeType(String input) {
    // Exact key match only. Input arriving from getMimeTypeFromUrl is a lowercased extension, so
    // custom keys must be lowercase to match there.
    String ret = mimeTypes.get(input);
    if (TextUtils.isEmpty(ret)) ret = MimeTypeMap.getSingleton().getMimeTypeFromExtension(input);
    if (TextUtils.isEmpty(ret)) ret = "*/*";//at last, we return default
    return ret;
  }//getMimeType()

  /**
   * Puts a custom mime type.
   *
   * @param filename full filename, or extension.
   * @param mimeType mime type.
   * @return previous value or {@code null}.
   */
  public static String putMimeType(String filename, String mimeType) {
    // A null or empty filename is ignored and returns null.
    return TextUtils.isEmpty(filename) ? null : mimeTypes.put(filename, mimeType);
  }//putMimeType()

  public static String getMimeTypeFromUrl(String url) {
    return getMimeType(MimeTypeMap.getFileExtensionFromUrl(url.toLowerCase()));
  }//getMimeTypeFromUrl()

}//MimeTypes
