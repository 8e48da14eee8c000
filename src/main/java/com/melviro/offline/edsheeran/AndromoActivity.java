/*
 * Gives the app's screens one lifecycle. onCreate has the subclass set its layout, then makes its
 * toolbar the action bar and shows Up when a parent is reachable or the screen is a detail screen.
 * onPostCreate reads the theme's primary color, tints the status bar and passes the colors to the
 * subclass, and onResume posts a single delayed ad load. The abstract hooks are the subclass's
 * half of this contract, and findParentClass feeds both Up handling and ParentHelper.
 */
package com.melviro.offline.edsheeran;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's layout, makes its toolbar the action bar with Up
 * to a listed parent screen, and hands the subclass the theme's colors once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Cleared before the post in onResume, so only the first resume of this instance posts a load.
     */
    private boolean delayedAdPending = true;

    /**
     * Whether Up can lead from an activity to its parent. Only the "material" navigation style,
     * the toolbar's Up arrow, reaches a parent, and only when the activity has one listed.
     */
    static class ParentHelper {
        boolean isReachable(Activity activity, String navigationStyle) {
            return "material".equals(navigationStyle) && activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).findParentClass() != null;
        }
    }

    // Sets the layout; called from onCreate before the toolbar is looked up.
    protected abstract void setContentView();

    // Class names, relative to the package, of the screens that can be a parent.
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    // True when the screen colors the status bar itself; otherwise the swatch color is used.
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    // A detail screen's Up returns to the screen it was opened from rather than starting one.
    protected abstract boolean isDetailActivity();

    /**
     * Called after onCreate with the colors the theme gives: the primary color as the swatch and
     * -1 for the toolbar swatch, which tells the subclass to take its colors from the toolbar
     * theme. Either is -1 when there is none.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int toolbarSwatchColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup below, since findViewById finds nothing until the
        // layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a view of that id skips the action bar setup entirely.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's views, including stubs inflated in its onCreate, exist by now.
        int primary = ThemeUtils.themeColor(this, R.attr.colorPrimary);
        // A color of 0 is fully transparent, which is treated here as no color, so the subclass
        // gets -1 instead.
        int swatchColor = primary != 0 ? primary : -1;
        // setStatusBarColor exists only from Lollipop on, so older systems keep the theme's status
        // bar.
        if (!getHandleCustomWindowColor() && swatchColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(swatchColor);
        }
        onToolbarSwatchReady(swatchColor, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad loads once, after the screen is showing, so it doesn't hold up the first frame.
        if (delayedAdPending) {
            delayedAdPending = false;
            // Posting to the decor view runs the load on a later pass of the main thread, and the
            // isFinishing check drops it if the screen is closing by then.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    /**
     * The base does nothing but clear the flag; an override may load the ad.
     */
    public void onDelayedAdLoad() {
        delayedAdPending = false;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * The subclass has inflated its items into menu. With tintIcons the item icons take the
     * toolbar theme's text color.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons) {
            int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // Without a toolbar_theme attribute the icons are tinted white; otherwise they take
            // the color read from that style.
            int color = styleId != 0 ? ThemeUtils.readColor(ThemeUtils.loadThemeStyle(this, styleId)) : Color.WHITE;
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate gives the icon its own state, so the filter doesn't also tint other
                    // uses of the same drawable resource.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = findParentClass();
            // A detail screen, or one with no reachable parent, just closes and returns to
            // whatever is below it in the back stack.
            if (isDetailActivity() || parent == null || !isParentReachable()) {
                finish();
                return true;
            }
            Intent intent = new Intent();
            intent.setClassName(this, getPackageName() + "." + parent);
            // CLEAR_TOP with SINGLE_TOP brings an existing parent instance to the front and closes
            // the screens above it, instead of stacking a new copy; finishing this screen makes
            // sure it is gone even if it was not above the parent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first listed class other than this one, or null when this screen is the only one.
     */
    String findParentClass() {
        String[] classes = getParentClassNamesArray();
        String prefix = getPackageName() + ".";
        if (classes != null) {
            for (String name : classes) {
                // Example: with ["", "Home", "Detail"] on screen package.Home, the empty name and
                // its own name are skipped and "Detail" is returned.
                if (name != null && name.length() > 0 && !getClass().getName().equals(prefix + name)) {
                    return name;
                }
            }
        }
        return null;
    }
}
