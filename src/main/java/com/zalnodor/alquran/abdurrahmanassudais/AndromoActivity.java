package com.zalnodor.alquran.abdurrahmanassudais;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's layout and, where the screen wants one, its
 * toolbar as the action bar, with an up button when there is a screen to go back up to.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Sets the screen's layout; onCreate calls it.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Whether the screen colors the window itself.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /**
     * The screens this one may be reached from.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Told the toolbar's title color (-1 for none) and the accent color to use with it.
     */
    protected void onToolbarSwatchReady(int swatchTitleTextColor, int accentColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The screen's menu, inflated by the screen; the app has no items common to all screens for
     * withCommonItems to add.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static class ParentChecker {
        /**
         * True when one of the screens the activity names as its parents, other than itself, is
         * part of the app. Screens of every navigation style are checked alike.
         */
        boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) return false;
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (name.equals(activity.getClass().getName())) continue;
                try {
                    if (Activity.class.isAssignableFrom(Class.forName(name))) return true;
                } catch (ClassNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }
}
