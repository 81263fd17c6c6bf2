/*
 * Gives the app's screens a shared onCreate. The subclass first sets its content view. The
 * toolbar, when enabled and present, then takes its title colour from the toolbar theme, becomes
 * the action bar and shows an up arrow when the subclass says a parent is reachable. An up press
 * goes through ParentChecker.findParent, which completes the getParentClassNamesArray entries with
 * the package name and tests each against the activities registered for this app. Subclasses
 * supply their layout, flags and analytics names through the abstract methods, and can hook into
 * the toolbar colours and into tinting of the menu icons.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content, sets the toolbar up as the action bar and
 * offers up navigation to a parent screen listed by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done first, ahead of the subclass's setContentView and the toolbar set-up.
        NetworkUtil.init(this);

        // The toolbar is looked up only after this call, so the subclass layout must contain
        // R.id.toolbar; a layout without it skips the whole action bar set-up.
        setContentView();

        if (isToolbarEnabled()) {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
                // An id of 0 means no toolbar theme was resolved, and the toolbar keeps its own
                // title colour.
                if (themeResId != 0) {
                    toolbar.setTitleTextColor(ThemeUtils.getPrimaryColor(
                            ThemeUtils.getTextColors(this, themeResId)));
                }
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The subclass's isParentReachable decides only whether the arrow shows; the
                    // press itself is resolved separately in onOptionsItemSelected through
                    // ParentChecker.
                    final boolean up = isParentReachable();
                    actionBar.setDisplayHomeAsUpEnabled(up);
                    actionBar.setHomeButtonEnabled(up);
                }
            }
        }

        // -1 means no colour: without a custom window colour there is no swatch background, and
        // the text colour is left to the toolbar theme.
        final int background = getHandleCustomWindowColor()
                ? ThemeUtils.resolveColor(this, R.attr.colorPrimary)
                : -1;
        // The text colour passed here is always -1, so subclasses get at most a background colour
        // from this call.
        onToolbarSwatchReady(background, -1);
    }

    /**
     * Up goes to the parent screen that ParentChecker finds, reusing it if it is in the task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives its up button.
        if (item.getItemId() == android.R.id.home) {
            final String parent = ParentChecker.findParent(this);
            // With no registered parent the press falls through to the superclass handling.
            if (parent != null) {
                final Intent intent = new Intent().setClassName(this, parent);
                // CLEAR_TOP brings an existing parent instance forward and drops the screens above
                // it, instead of stacking a new copy; finish then removes this screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes building the options menu the subclass inflated.
     *
     * @param tintIcons true to tint the item icons with the toolbar theme's text colour
     * @return true so the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        // When tintIcons is false the icons keep their own colours.
        if (tintIcons) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            final int color = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColors(this, themeResId));
            for (int i = 0; i < menu.size(); ++i) {
                final Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate gives this icon its own drawable state, so the filter does not spread
                    // to other places that use the same drawable resource.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called when ad slots may be (re)loaded after the screen is up; subclasses load theirs.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called by onCreate once the toolbar is set up; -1 for either colour means none.
     */
    protected void onToolbarSwatchReady(int background, int text) {
    }

    /** Sets the content view; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Simple class names (relative to the package name) of the screens that may be parents. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Tells whether a screen has a parent to go up to: an entry of getParentClassNamesArray(),
     * other than the screen itself, that is registered as an activity of this app.
     */
    public static class ParentChecker {

        /**
         * @param style the navigation style of the caller; every style finds parents alike
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * @return the full class name of the first registered parent, or null
         */
        static String findParent(AndromoActivity activity) {
            final String[] names = activity.getParentClassNamesArray();
            // A null array means the screen has no parents at all.
            if (names == null) {
                return null;
            }
            // Names are completed the way Audio583242 finds its own index: package name + "." + entry.
            final String packageName = activity.getPackageName() + ".";
            final String clsName = activity.getClass().getName();
            final PackageManager packageManager = activity.getPackageManager();
            for (final String name : names) {
                final String parentClassName = packageName + name;
                // Skipping the screen's own class keeps a screen that lists itself from becoming
                // its own parent.
                if (clsName.equals(parentClassName)) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException for a class that is not
                    // declared as an activity of this app, so the first entry that passes is
                    // returned and later entries are never checked.
                    packageManager.getActivityInfo(new ComponentName(activity, parentClassName), 0);
                    return parentClassName;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return null;
        }
    }
}
