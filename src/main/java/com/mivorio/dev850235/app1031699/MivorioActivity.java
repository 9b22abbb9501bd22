/*
 * Gives every screen the same creation order. onCreate asks the subclass for its layout through
 * setContentView(), then either hides the action bar or shows the Up arrow according to
 * isToolbarEnabled and isParentReachable. onPostCreate reports the toolbar swatch once with -1
 * colours. onOptionsItemSelected handles the home button only when isParentReachable says Up is
 * allowed. The other methods are defaults that subclasses override.
 */
package com.mivorio.dev850235.app1031699;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the content view, shows the action bar with an Up arrow when
 * the parent screen can be reached, and offers the hooks the screens override.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Guards onPostCreate so onToolbarSwatchReady fires at most once per instance.
     */
    private boolean swatchReported = false;

    /**
     * Tells whether an activity's parent screen can be reached with Up.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        public boolean isReachable(Activity activity, String navStyle) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            // True only when the activity's own class name is in its parent-name list and the
            // manifest names a parent. The base list is empty, so the result is false unless
            // getParentClassNamesArray is overridden.
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            return parents != null
                    && Arrays.asList(parents).contains(activity.getClass().getName())
                    && NavUtils.getParentActivityName(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first so a subclass can find its views right after super.onCreate, as
        // HomeActivity does.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!swatchReported) {
            swatchReported = true;
            onToolbarSwatchReady(-1, -1);
        }
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called once the screen is created; -1 means no colour was found for the toolbar.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Checked again here so the home button is not taken over on screens without an Up arrow;
        // every other item goes to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
