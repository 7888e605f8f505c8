/*
 * Shows a profile screen: a navigation drawer, a toolbar and a tab strip over a ViewPager whose
 * pages come from a resource array of tab definitions. ProfilePagerAdapter loads the ProfileTab
 * list once in onCreate, and each page is a ProfileTabFragment that gets its ProfileTab as a
 * parcelable argument, loads that tab's ProfileTabItem list (cached per ProfileTab object) and
 * shows it in a RecyclerView. Tapping a row whose item has a URI opens it with an ACTION_VIEW
 * intent. The drawer menu starts an email composer or opens a web page, and Back closes an open
 * drawer before leaving.
 */
package bratania.android.hbprofile;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bratania.android.intent.EmailIntentBuilder;
import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.fad7.utils.Toolbars;
import bratania.android.fad7.utils.Views;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class HbpActivity extends ActivityWithFragments {

    private static final String TAG = HbpActivity.class.getName();

    private DrawerLayout drawerLayout;
    private ViewPager viewPager;
    private NavigationView navigationView;
    private TabLayout tabLayout;

    private ProfilePagerAdapter pagerAdapter;

    /**
     * Handles the two drawer menu ids; a failure to start either intent is caught and logged so
     * the tap never crashes the activity. Any other id matches neither branch but still returns
     * true, which marks the item as handled.
     */
    private final NavigationView.OnNavigationItemSelectedListener navigationListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            final int itemId = item.getItemId();
            if (itemId == R.id.hbp_487c6ec2__action__contact_via_email) {
                try {
                    new EmailIntentBuilder(getContext())
                            .addRecipients("developer@mail.example")
                            .launch();
                } catch (Throwable e) {
                    Log.e("HBP_487C6EC2_15.0.0", e.getMessage(), e);
                }
            } else if (itemId == R.id.hbp_487c6ec2__action__view_upwork_profile) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("https://profiles.example/users/developer/")));
                } catch (Throwable e) {
                    Log.e("HBP_487C6EC2_15.0.0", e.getMessage(), e);
                }
            }

            return true;
        }
    };

    @Override
    public void onBackPressed() {
        // Back first closes the start-side drawer if it is open; only with the drawer closed does
        // the press reach the default handling.
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class is configured before super.onCreate is called; the view lookups that
        // follow expect this layout's views to be present once it returns.
        with().setUseWindowActionBar(false).setLayout(R.layout.hbp_487c6ec2__activity__hbp);

        super.onCreate(savedInstanceState);

        drawerLayout = Views.findById(this, R.id.hbp_487c6ec2__drawer);
        viewPager = Views.findById(this, R.id.hbp_487c6ec2__pager);
        navigationView = Views.findById(this, R.id.hbp_487c6ec2__navigation);
        tabLayout = Views.findById(this, R.id.hbp_487c6ec2__tab_layout);

        final Toolbar toolbar = Views.findById(this, R.id.hbp_487c6ec2__toolbar);
        Toolbars.setUp(this, toolbar);
        // The toolbar stands in for the window action bar, which is turned off above, and the
        // drawer toggle below draws its icon in it.
        setSupportActionBar(toolbar);

        navigationView.setNavigationItemSelectedListener(navigationListener);

        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, toolbar, R.string.hbp_487c6ec2__text__open_drawer, R.string.hbp_487c6ec2__text__close_drawer);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState makes the toggle's icon match the drawer's current open or closed state, which
        // matters after a restore where the drawer may start open.
        drawerToggle.syncState();

        // The adapter reads the tabs from resources only here, so the page count and titles stay
        // fixed for this activity instance; setupWithViewPager then builds one tab per page,
        // titled by getPageTitle.
        pagerAdapter = new ProfilePagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Maps page positions to ProfileTab entries in the order of the resource array.
     */
    private class ProfilePagerAdapter extends FragmentPagerAdapter {

        private final List<ProfileTab> tabs;

        /**
         * Loads tabs from the {@link Context context}.
         *
         * @param context  given context.
         * @param fm       the {@link android.support.v4.app.FragmentManager FragmentManager}.
         */
        public ProfilePagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.tabs = ProfileTab.loadTabs(context);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment
            // for that position, so a page that already exists keeps its fragment and arguments.
            return new ProfileTabFragment().withProfileTab(tabs.get(position));
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }
    }

    /**
     * Profile tab.
     */
    private static class ProfileTab implements Parcelable {

        /**
         * Null when the tab's style defines no android:title, because TypedArray.getString returns
         * null for an absent attribute.
         */
        public final String title;
        /**
         * Resource ID of the array of item styles; 0 when the tab's style has no android:content.
         */
        private final int itemsResId;
        /**
         * Holds the item list after the first loadItems call. It is not written to the Parcel, so
         * a ProfileTab rebuilt by CREATOR starts with an empty cache and reads its resources
         * again.
         */
        private final AtomicReference<List<ProfileTabItem>> cachedItems = new AtomicReference<>();

        /**
         * Loads tabs from given {@code context}.
         *
         * @param context  the context.
         * @return a list of tabs. A <strong>NON-NULL</strong> object is always returned.
         */
        public static List<ProfileTab> loadTabs(Context context) {
            final List<ProfileTab> result = new ArrayList<>();
            // Each entry of the outer array is a style resource read through the ProfileTab
            // styleable for a title and an items array ID; an array of three style references
            // gives three tabs in the same order, which becomes the page order. Both TypedArrays
            // are recycled in finally blocks, so an exception while reading an entry still
            // releases them.
            final TypedArray ta = context.getResources().obtainTypedArray(R.array.hbp_487c6ec2__hbp_activity__tabs);
            try {
                for (int ix = 0; ix < ta.length(); ++ix) {
                    final TypedArray tab_ta = context.obtainStyledAttributes(ta.getResourceId(ix, 0),
                            R.styleable.Hbp_487c6ec2__ProfileTab);
                    try {
                        result.add(new ProfileTab(tab_ta.getString(R.styleable.Hbp_487c6ec2__ProfileTab_android_title),
                                tab_ta.getResourceId(R.styleable.Hbp_487c6ec2__ProfileTab_android_content, 0)));
                    } finally {
                        tab_ta.recycle();
                    }
                }//END for
            } finally {
                ta.recycle();
            }

            return result;
        }

        /**
         * @param title     title of this tab.
         * @param itemsResId resource ID of an array of profile tab items (of type {@link ProfileTabItem}).
         */
        public ProfileTab(String title, int itemsResId) {
            this.title = title;
            this.itemsResId = itemsResId;
        }

        /**
         * Loads items from current resource (that was set to {@link #ProfileTab(String, int) itemsResId}).
         *
         * @param context  the context.
         * @return a list of loaded items. A <strong>NON-NULL</strong> object is always returned.
         */
        public List<ProfileTabItem> loadItems(Context context) {
            // Each entry of the items array is a style resource turned into a ProfileTabItem.
            // compareAndSet stores a new list only while the cache is still null, so when two
            // first calls race, the loser drops its own list and every caller on this ProfileTab
            // gets the same list.
            List<ProfileTabItem> result = cachedItems.get();
            if (result == null) {
                result = new ArrayList<>();

                final TypedArray ta = context.getResources().obtainTypedArray(itemsResId);
                try {
                    for (int ix = 0; ix < ta.length(); ++ix)
                        result.add(new ProfileTabItem(context, ta.getResourceId(ix, 0)));
                } finally {
                    ta.recycle();
                }

                if (!cachedItems.compareAndSet(null, result))
                    //Another thread has cached its list first, use that one.
                    result = cachedItems.get();
            }
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only title and itemsResId are written, and createFromParcel must read them back in
            // this same order.
            dest.writeString(title);
            dest.writeInt(itemsResId);
        }

        public static final Parcelable.Creator<ProfileTab> CREATOR = new Parcelable.Creator<ProfileTab>() {
            @Override
            public ProfileTab createFromParcel(Parcel source) {
                final String title = source.readString();
                final int itemsResId = source.readInt();
                return new ProfileTab(title, itemsResId);
            }

            @Override
            public ProfileTab[] newArray(int size) {
                return new ProfileTab[size];
            }
        };
    }//END static class ProfileTab

    /**
     * Declared public static so the framework can re-create it by reflection; its ProfileTab
     * travels in the arguments bundle, which survives that re-creation.
     */
    public static class ProfileTabFragment extends RecyclerViewFragment {

        private static final String TAG = ProfileTabFragment.class.getName();

        public static final String ARG_PROFILE_TAB = TAG + ".PROFILE_TAB";

        private ProfileTabAdapter adapter;

        @SuppressWarnings("unchecked")
        public <T extends ProfileTabFragment> T withProfileTab(ProfileTab profileTab) {
            // Expects getArguments() to be non-null when called; the generic return type lets a
            // subclass chain this call without a cast.
            getArguments().putParcelable(ARG_PROFILE_TAB, profileTab);
            return (T) this;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // After a restore this may be a fresh instance rebuilt from the Parcel, whose item
            // cache is empty, so loadItems reads the resources again.
            final ProfileTab profileTab = getArguments().getParcelable(ARG_PROFILE_TAB);

            adapter = new ProfileTabAdapter(profileTab.loadItems(getContext()));
            // Stable IDs are simply positions (see getItemId), which holds because the adapter
            // never adds, removes or reorders items in its list.
            adapter.setHasStableIds(true);
            setAdapter(adapter);
        }//onViewCreated(View,Bundle)

        /**
         * Extends the raw RecyclerView.Adapter; onCreateViewHolder and onBindViewHolder hand off
         * to the typed createProfileViewHolder and bindViewHolder.
         */
        private class ProfileTabAdapter extends RecyclerView.Adapter {

            private final List<ProfileTabItem> items;

            public ProfileTabAdapter(List<ProfileTabItem> items) {
                this.items = items;
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            public class ProfileViewHolder extends RecyclerView.ViewHolder {

                public final View contentView;
                public final ImageView iconView;
                public final TextView titleView;
                public final TextView subtitleView;
                public final TextView licenseView;
                public final TextView uriView;

                public ProfileViewHolder(View itemView) {
                    super(itemView);

                    // The whole content view is the click target set up in bindViewHolder.
                    contentView = itemView.findViewById(R.id.hbp_487c6ec2__content);
                    iconView = Views.findById(itemView, R.id.hbp_487c6ec2__image);
                    titleView = Views.findById(itemView, R.id.hbp_487c6ec2__text__title);
                    subtitleView = Views.findById(itemView, R.id.hbp_487c6ec2__text__subtitle);
                    licenseView = Views.findById(itemView, R.id.hbp_487c6ec2__text__license);
                    uriView = Views.findById(itemView, R.id.hbp_487c6ec2__text__uri);
                }

            }//END CLASS

            public ProfileViewHolder createProfileViewHolder(ViewGroup parent, int viewType) {
                // attachToRoot is false because RecyclerView adds the row to its parent itself.
                return new ProfileViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.hbp_487c6ec2__fragment__profile_tab__list_item, parent, false));
            }

            public void bindViewHolder(ProfileViewHolder holder, int position) {
                // Every optional view is set in both branches because holders are recycled: a row
                // last bound to an item with an icon, license or URI must hide those views for an
                // item without them. For example, an item with iconResId 0 clears the bitmap and
                // sets the icon view to GONE.
                final ProfileTabItem item = items.get(position);

                if (item.iconResId != 0) {
                    holder.iconView.setImageResource(item.iconResId);
                    holder.iconView.setVisibility(View.VISIBLE);
                } else {
                    holder.iconView.setImageBitmap(null);
                    holder.iconView.setVisibility(View.GONE);
                }

                holder.titleView.setText(item.title);
                holder.subtitleView.setText(item.subtitle);

                // A null or empty license hides the view; otherwise the text is formatted through
                // a string resource that takes the license as its argument.
                if (TextUtils.isEmpty(item.license)) {
                    holder.licenseView.setVisibility(View.GONE);
                } else {
                    holder.licenseView.setText(ProfileTabFragment.this.getString(R.string.hbp_487c6ec2__ptext__license_x,
                            item.license));
                    holder.licenseView.setVisibility(View.VISIBLE);
                }

                if (item.uri != null) {
                    holder.uriView.setText(item.uri.toString());
                    holder.uriView.setVisibility(View.VISIBLE);
                } else {
                    holder.uriView.setText(null);
                    holder.uriView.setVisibility(View.GONE);
                }

                // Each bind sets a new listener that captures this position's item and replaces
                // the one from the row's previous binding; a row whose item has no URI stays
                // clickable but does nothing.
                holder.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.uri != null) {
                            try {
                                ProfileTabFragment.this.startActivity(new Intent(Intent.ACTION_VIEW).setData(item.uri));
                            } catch (Throwable e) {
                                Log.e("HBP_487C6EC2_15.0.0", e.getMessage(), e);
                            }
                        }
                    }
                });
            }//bindViewHolder()

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createProfileViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The cast holds because onCreateViewHolder only ever creates ProfileViewHolder
                // instances.
                bindViewHolder((ProfileViewHolder) holder, position);
            }

        }//END CLASS

    }//END CLASS

}
