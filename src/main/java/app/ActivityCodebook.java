/*
 * Shows the lock-pattern library's codebook: a tab pager of HTML pages, plus a navigation drawer
 * whose menu shares source files to other apps. onCreate looks up the drawer, navigation view,
 * tabs and pager, then builds one PageInfo per page and hands the array to TabPagerAdapter. The
 * tab bar takes its titles from that adapter. The action bar's home button and the back key both
 * open or close the drawer. The action bar icon is swapped whenever the drawer opens or closes.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import app.providers.CodebookProvider;

import group.pals.android.lib.ui.lockpattern.demo.R;

import bratania.android.fad7.fragments.WebViewFragment;
import bratania.android.fad7.utils.Views;
import bratania.android.hutieu.ProviderUris;
import bratania.android.hutieu.ShareUtils;
import bratania.android.resources.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

public class ActivityCodebook extends BaseActivity {

    /**
     * Builds an explicit intent for this activity; start() launches it from any context.
     */
    public static final Intent newIntent(Context context) {
        return new Intent(context, ActivityCodebook.class);
    }

    public static final void start(Context context) {
        context.startActivity(newIntent(context));
    }

    /**
     * These are filled in onCreate once the layout exists. Only drawerLayout is checked for null
     * at each use (back key, home button, drawer listener); the other three are used without
     * checks.
     */
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Each handled menu item shares a raw resource through a system chooser and returns true. Any
     * other item ID returns false, so the selection counts as not handled.
     */
    private final NavigationView.OnNavigationItemSelectedListener navigationListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            boolean ret = true;
            switch (menuItem.getItemId()) {
                case R.id.action_extract_custom_lock_pattern_activity_java: {
                    String filename = getString(R.string.filename_CustomLockPatternActivity_java);
                    // Uses the catch-all MIME type and a URI for the raw Java source from
                    // ResourceHelper. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open
                    // that URI.
                    Intent intent = new Intent(Intent.ACTION_SEND)
                            .setType("*/*")
                            .putExtra(Intent.EXTRA_SUBJECT, filename)
                            .putExtra(Intent.EXTRA_STREAM, ResourceHelper.getResourceUri(getContext(), R.raw.custom_lock_pattern_activity_java))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, getString(R.string.text_share_to)));
                    break;
                }
                case R.id.action_extract_custom_themes_xml: {
                    String filename = getString(R.string.filename_themes_xml);
                    // The themes XML goes through ShareUtils with CodebookProvider instead of a
                    // hand-built intent. The subject is added to the returned intent on the next
                    // line.
                    Intent intent = ShareUtils.createShareIntent(
                            getContext(),
                            CodebookProvider.class,
                            R.raw.jrae_themes_for_custom_lock_pattern_activity_xml,
                            false,
                            filename);
                    intent.putExtra(Intent.EXTRA_SUBJECT, filename);
                    startActivity(Intent.createChooser(intent, getString(R.string.text_share_to)));
                    break;
                }
                default:
                    ret = false;
            }

            return ret;
        }
    };

    @Override
    public void onBackPressed() {
        // While the drawer is open, back only closes it; the default back handling runs only when
        // it is already closed or there is no drawer.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is registered through the with() builder before super.onCreate, the same
        // order every activity here follows.
        with(this, getIntent())
                .setLayout(R.layout.activity_codebook);

        super.onCreate(savedInstanceState);

        drawerLayout = Views.findById(this, R.id.drawer);
        navigationView = Views.findById(this, R.id.navigation);
        tabLayout = Views.findById(this, R.id.tab);
        viewPager = Views.findById(this, R.id.pager);

        // The home button shows the codebook icon at rest. The drawer listener below swaps it for
        // a back arrow while the drawer is open, and restores it on close.
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_code_book_light);
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (drawerLayout != null)
            drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    ActivityCodebook.this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic__action__arrow_back__light);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    ActivityCodebook.this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_code_book_light);
                }
            });

        navigationView.setNavigationItemSelectedListener(navigationListener);

        {
            // Each page pairs a provider URI for a raw HTML file with a title resource. Pages are
            // added in tab order: custom activity first, then custom themes.
            List<PageInfo> pages = new ArrayList<>();

            pages.add(new PageInfo(ProviderUris.getIdUri(this,
                    CodebookProvider.class,
                    R.raw.jrae_codebook_page_custom_lock_pattern_activity_html, false),
                    R.string.text_custom_lock_pattern_activity));

            pages.add(new PageInfo(ProviderUris.getIdUri(this,
                    CodebookProvider.class,
                    R.raw.jrae_codebook_page_custom_themes_html, false),
                    R.string.text_custom_themes));

            viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), pages.toArray(new PageInfo[pages.size()])));
        }
        // Builds one tab per adapter page, titled by getPageTitle; scrollable mode lets the tabs
        // scroll sideways instead of squeezing to fit.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // Home toggles the drawer. It returns true even when there is no drawer, so the event
            // is consumed either way.
            case android.R.id.home:
                if (drawerLayout != null) {
                    if (drawerLayout.isDrawerOpen(Gravity.LEFT))
                        drawerLayout.closeDrawer(Gravity.LEFT);
                    else drawerLayout.openDrawer(Gravity.LEFT);
                }
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Holds one pager page: the content URI its WebViewFragment loads, and the string resource for
     * its tab title.
     */
    private static class PageInfo {
        public final Uri uri;
        public final int titleRes;

        public PageInfo(Uri uri, int titleRes) {
            this.uri = uri;
            this.titleRes = titleRes;
        }
    }

    /**
     * Serves the fixed PageInfo array. FragmentPagerAdapter calls getItem only when no fragment
     * exists yet for a position, so each call builds a fresh WebViewFragment for that page's URI.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        private final PageInfo[] pages;

        public TabPagerAdapter(FragmentManager fm, PageInfo... pages) {
            super(fm);

            this.pages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            return new WebViewFragment().setUri(pages[position].uri);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is looked up from resources on each call, using the activity's getString.
            return getString(pages[position].titleRes);
        }
    }

}
