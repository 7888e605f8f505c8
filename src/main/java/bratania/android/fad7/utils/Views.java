package bratania.android.fad7.utils;

import android.app.Activity;
import android.view.View;

/**
 * Finds views by id, cast to the type that the caller expects.
 */
public final class Views {

    private Views() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findById(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findById(View view, int id) {
        return (T) view.findViewById(id);
    }
}
