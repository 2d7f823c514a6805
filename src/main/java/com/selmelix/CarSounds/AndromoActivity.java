package com.selmelix.CarSounds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass supplies its layout through the setContentView() hook
 * and says whether it has a toolbar and a reachable parent. Once the subclass has built its views,
 * onToolbarSwatchReady gets the theme's toolbar colour, with -1 as the accent so the subclass takes
 * it from the toolbar theme.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int toolbarColor, int accentColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
        setTitle(titleId);
    }

    /**
     * Shows the menu the subclass inflated; this screen adds no base items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public static class NavigationHelper {
        /**
         * True when the screen's parent list names a screen other than this one.
         */
        public boolean canNavigateUp(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                String packageNameAndDot = activity.getPackageName() + ".";
                for (String parent : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (!activity.getClass().getName().equals(packageNameAndDot + parent)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
