/*
 * Resolves theme attributes to resource ids and reads colors, HTML strings and resource URIs,
 * picking the platform call that matches the running API level. getThemeColor chains
 * resolveThemeAttr into getColor, with a resource id of 0 serving as the "unresolved" marker
 * between them.
 */
package bratania.android.resources;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;

/**
 * Utility functions for resources.
 */
public final class ResourceHelper {

    public static int resolveThemeAttr(Context context, int attrResId) {
        return resolveThemeAttrOrDefault(context, attrResId, 0);
    }

    public static int resolveThemeAttrOrDefault(Context context, int attrResId, int defaultValue) {
        TypedValue typedValue = new TypedValue();
        // Passing true follows attribute references through to the final value; if resolution
        // fails, the caller's default is returned instead.
        return context.getTheme().resolveAttribute(attrResId, typedValue, true) ? typedValue.resourceId : defaultValue;
    }

    public static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    public static int getColor(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(resId);
        } else {
            return context.getResources().getColor(resId);
        }
    }

    public static int getThemeColor(Context context, int attr, int defaultColor) {
        int colorRes = resolveThemeAttr(context, attr);
        // A zero id from resolveThemeAttr means the attribute did not resolve to a resource, so
        // defaultColor is used.
        return colorRes != 0 ? getColor(context, colorRes) : defaultColor;
    }

    public static Uri getResourceUri(Context context, int resId) {
        // getResourceName returns "package:type/name"; replacing the colon gives, for example,
        // "com.app/drawable/icon", which becomes the path of an android.resource URI.
        String path = context.getResources().getResourceName(resId).replace(':', '/');
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + path);
    }

    public static Spanned getHtmlString(Context context, int resId) {
        return fromHtml(context.getString(resId));
    }
}
