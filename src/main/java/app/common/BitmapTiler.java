/*
 * On Android versions before Ice Cream Sandwich, makes a bitmap drawable repeat its image in both
 * directions. On newer versions, or for any other drawable type, it does nothing.
 */
package app.common;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

public final class BitmapTiler {

    public static void applyRepeatTile(Drawable bitmapDrawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && bitmapDrawable instanceof BitmapDrawable)
            ((BitmapDrawable) bitmapDrawable).setTileModeXY(
                    Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }
}
