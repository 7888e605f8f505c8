/*
 * Reads one profile entry from a style resource through the ProfileTabItem styleable: an ID,
 * title, subtitle, license, optional icon and optional URI, all fixed when it is built.
 * HbpActivity's tab lists and PromotionService's app lookup both build items this way.
 */
package bratania.android.hbprofile;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.TextUtils;

public final class ProfileTabItem {

    public final int iconResId;
    public final String tabId;
    public final String title;
    public final String subtitle;
    public final String license;
    public final Uri uri;

    /**
     * @param context given context.
     * @param resId resource ID to the dedicated item.
     */
    public ProfileTabItem(Context context, int resId) {
        final TypedArray ta = context.obtainStyledAttributes(resId, R.styleable.Hbp_487c6ec2__ProfileTabItem);
        try {
            tabId = ta.getString(R.styleable.Hbp_487c6ec2__ProfileTabItem_hbp_487c6ec2__id);
            title = ta.getString(R.styleable.Hbp_487c6ec2__ProfileTabItem_android_title);
            subtitle = ta.getString(R.styleable.Hbp_487c6ec2__ProfileTabItem_hbp_487c6ec2__subtitle);
            license = ta.getString(R.styleable.Hbp_487c6ec2__ProfileTabItem_hbp_487c6ec2__license);
            // 0 means no drawable, and callers test for it.
            iconResId = ta.getResourceId(R.styleable.Hbp_487c6ec2__ProfileTabItem_android_drawable, 0);

            final String uriString = ta.getString(R.styleable.Hbp_487c6ec2__ProfileTabItem_hbp_487c6ec2__uri);
            // An absent or empty URI attribute gives null, so callers test uri for null before
            // showing or opening a link.
            uri = TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString);
        } finally {
            ta.recycle();
        }
    }

}
