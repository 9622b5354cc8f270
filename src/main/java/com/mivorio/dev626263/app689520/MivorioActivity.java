/*
 * Sets up the shared chrome of each page in a fixed order. The subclass's layout is inflated
 * first, then the toolbar becomes the action bar, and then either Up or a drawer toggle is wired,
 * depending on the subclass's answers. Pages with no toggle get their drawer locked shut. Two
 * hooks follow creation: onToolbarSwatchReady from onPostCreate with the theme's primary color,
 * and onDelayedAdLoad from a runnable posted to the window. onOptionsItemSelected gives the drawer
 * toggle the first look at a menu item, then handles Up on detail pages.
 */
package com.mivorio.dev626263.app689520;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every page. onCreate calls the setContentView() hook, makes the layout's toolbar the
 * action bar and, on top-level pages, fills the navigation drawer with the pages named by
 * getParentClassNamesArray(). Detail pages show Up instead, which closes them.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private ActionBarDrawerToggle drawerToggle;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    // Inflates the page's layout.
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before the findViewById calls below, because they look only in the
        // inflated layout.
        this.setContentView();
        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // A layout without a toolbar, or a page that turns it off, keeps whatever action bar the
        // theme gives. That action bar may be null, hence the check below.
        if (toolbar != null && this.isToolbarEnabled()) {
            this.setSupportActionBar(toolbar);
        }
        final DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        final ActionBar actionBar = this.getSupportActionBar();
        if (this.isDetailActivity()) {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        else if (drawer != null && this.isParentReachable()) {
            // The toggle is created only for top-level pages whose drawer exists and whose parents
            // are reachable. Its being non-null later marks the page as having a working drawer.
            this.drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
            drawer.addDrawerListener(this.drawerToggle);
            // syncState makes the toolbar icon match the drawer's current open or closed state.
            this.drawerToggle.syncState();
            this.fillDrawer(drawer);
        }
        // Detail pages and pages without a reachable parent get here with no toggle. Their drawer
        // is locked closed, so a swipe cannot open it.
        if (drawer != null && this.drawerToggle == null) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        // The runnable runs on the main thread after onCreate has returned. Skipping it while
        // finishing means a page that closes itself during creation never loads its ad.
        this.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!MivorioActivity.this.isFinishing()) {
                    MivorioActivity.this.onDelayedAdLoad();
                }
            }
        });
    }

    // The page's own onCreate has built its views by now.
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme has no colorPrimary. In that case -1 is
        // passed instead of a color.
        final boolean hasColor = this.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        // The text color is always -1 from here. Subclasses that need one must work it out in
        // their override.
        this.onToolbarSwatchReady(hasColor ? value.data : -1, -1);
    }

    // Lists the pages by their manifest labels; a tap opens the page.
    private void fillDrawer(final DrawerLayout drawer) {
        final ListView list = (ListView) this.findViewById(R.id.drawer_list);
        final List<String> titles = new ArrayList<String>();
        final List<String> classNames = new ArrayList<String>();
        final PackageManager packageManager = this.getPackageManager();
        // A title and its class name are added together or not at all, so a list position indexes
        // both lists alike. With three names where the second is missing from the manifest,
        // positions 0 and 1 map to the first and third.
        for (final String className : this.getParentClassNamesArray()) {
            try {
                titles.add(packageManager.getActivityInfo(new ComponentName(this, className), 0).loadLabel(packageManager).toString());
                classNames.add(className);
            }
            catch (PackageManager.NameNotFoundException ex) {
                // A page that is not in the manifest is left out.
            }
        }
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                drawer.closeDrawer(GravityCompat.START);
                // Tapping the page that is already showing only closes the drawer. No second copy
                // of it is started.
                if (!classNames.get(position).equals(MivorioActivity.this.getClass().getName())) {
                    MivorioActivity.this.startActivity(new Intent().setClassName(MivorioActivity.this, classNames.get(position)));
                }
            }
        });
    }

    protected void setToolbarTitle(final int resId) {
        this.setTitle(resId);
    }

    // Called with the toolbar color (-1 = none) once the toolbar is set up.
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
    }

    // Called once after onCreate, when the window is laid out.
    public void onDelayedAdLoad() {
    }

    // Pages call this after inflating their own menu; showMenu tells whether it is shown.
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean showMenu) {
        // The result of the framework call is ignored. The caller's showMenu alone decides what is
        // returned.
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toggle handles the home icon on top-level pages, so it must look first. Otherwise
        // the Up branch or super would see the tap.
        if (this.drawerToggle != null && this.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // The home item closes the page only on detail pages, matching the Up arrow enabled in
        // onCreate.
        if (item.getItemId() == android.R.id.home && this.isDetailActivity()) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a page's parents can be reached under a navigation style: in the "material"
     * style they are the drawer's pages, reachable when the app has more than one page.
     */
    public static class ParentChecker {
        public boolean isReachable(final Context context, final String style) {
            // A null or any other style gives false. A single entry in the class array also gives
            // false, since there would be nothing else to navigate to.
            return "material".equals(style) && context.getResources().getStringArray(R.array.activity_000_classes).length > 1;
        }
    }
}
