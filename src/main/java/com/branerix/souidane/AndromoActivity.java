/*
 * Shared base for the app's screens. onCreate has the subclass set its content, then shows the
 * support action bar with an up arrow or hides it, and tints the status bar. It also posts
 * onDelayedAdLoad to the decor view so that call runs after onCreate returns. onPostCreate passes
 * the theme's two primary colours to onToolbarSwatchReady, and each onStart logs a View event. The
 * abstract methods answer the questions that steer these steps. The up button opens the first
 * listed parent that is not this class and then finishes the screen.
 */
package com.branerix.souidane;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content, runs the action bar and reports the screen to
 * analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    public static class ThemeHelper {
        /**
         * True when the name of the context's theme contains the given name, ignoring case.
         */
        public boolean isTheme(final Context context, final String name) {
            // Zero means the application declares no theme, and getResourceEntryName throws for an
            // id of zero, so the check short-circuits before the lookup; the match is a
            // case-insensitive substring test, so "LIGHT" matches an entry whose name contains
            // "light".
            final int themeResId = context.getApplicationInfo().theme;
            return themeResId != 0 && context.getResources().getResourceEntryName(themeResId).toLowerCase().contains(name.toLowerCase());
        }
    }

    /**
     * onCreate calls this before it reads the action bar, so whatever the layout installs is in
     * place first.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Simple class names; onOptionsItemSelected prefixes each one with the package name before
     * comparing it and starting it.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            if (this.isToolbarEnabled()) {
                // The up arrow shows for detail screens or when a parent is reachable; its clicks
                // arrive as android.R.id.home in onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(this.isDetailActivity() || this.isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // setStatusBarColor exists only from API 21, hence the version check; the colour is the
        // theme's colorPrimaryDark.
        if (this.getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        // Posting to the decor view's queue defers ad loading until after onCreate has returned
        // instead of running it inline.
        this.getWindow().getDecorView().post(new Runnable() {
            @Override
            public final void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and state restore, so a subclass receives both theme colours once
        // its views exist.
        this.onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the screen logs a further View event.
        Analytics.logEvent(this.getActivityTypeForAnalytics(), "View", this.getActivityTitleForAnalytics());
    }

    /**
     * Sets both the action bar title and the activity title so they agree; without an action bar
     * only the activity title changes.
     */
    protected void setToolbarTitle(final int titleResId) {
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleResId);
        this.setTitle(titleResId);
    }

    /**
     * The return value is just showMenu, so passing false hides the menu whatever super returned;
     * the inflater is not used here.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater menuInflater, final Menu menu, final boolean showMenu) {
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    /**
     * Called once the screen has been laid out, when an ad may be loaded without delaying it.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Empty hook that subclasses override to colour their views from the two theme colours.
     */
    protected void onToolbarSwatchReady(final int primaryColor, final int primaryDarkColor) {
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Walks the parents in order and starts only the first one whose full name differs
            // from this class.
            final String[] parents = this.getParentClassNamesArray();
            final String self = this.getClass().getName();
            for (final String parent : parents) {
                // With package com.branerix.souidane and parent "MainActivity", the target is
                // com.branerix.souidane.MainActivity; an entry naming this very class is skipped,
                // so up never reopens the same screen.
                final String className = this.getPackageName() + "." + parent;
                if (!className.equals(self)) {
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the parent forward
                    // and clears the activities above it instead of stacking a new copy.
                    this.startActivity(new Intent().setClassName(this, className).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    break;
                }
            }
            // Finishes even when no parent was started, so up always leaves this screen.
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
