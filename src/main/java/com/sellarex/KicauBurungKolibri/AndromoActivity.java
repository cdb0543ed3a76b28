/*
 * Base for the app's screens: onCreate installs the layout through the subclass's
 * setContentView(), then shows or hides the action bar and decides whether it shows an up arrow,
 * using overridable hooks that default to a visible toolbar with no up arrow. After the window's
 * first layout it posts one run that reports the toolbar colours and then calls onDelayedAdLoad,
 * in that order. ParentHelper checks whether any name from getParentClassNamesArray can be loaded
 * as a class.
 */
package com.sellarex.KicauBurungKolibri;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the screen's layout through the setContentView() hook, sets
 * up the action bar (the app's toolbar) and reports its colours once it is laid out.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen can navigate up to one of its parent screens. */
    public static class ParentHelper {
        public ParentHelper() {
        }

        /** True when one of the screen's parent class names (getParentClassNamesArray) is a class of the app. */
        boolean isReachable(Activity activity, String theme) {
            // A screen that does not extend AndromoActivity has no parent names, so it is never
            // reachable.
            if (activity instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        // Class.forName throws when the name cannot be loaded; the first name that
                        // loads ends the search with true, and an empty array gives false.
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not a screen of this app; try the next name.
                    }
                }
            }
            return false;
        }
    }

    /**
     * Each concrete screen must name its kind for analytics; there is no default.
     */
    protected abstract String getActivityTypeForAnalytics();

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(getTitle());
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Sets the screen's layout; onCreate calls it. */
    protected abstract void setContentView();

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Called once the screen is laid out; a screen loads its ad here. */
    public void onDelayedAdLoad() {
    }

    /** The toolbar's background and foreground colours, -1 for each that has no palette swatch. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set before the action bar is read; with no action bar, the
        // toolbar setup below is skipped.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // With the default isParentReachable() of false, no up arrow is shown.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Runs after the first layout of the window, the action bar included. The toolbar shows no
        // image to take a palette swatch from, so both colours are -1.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(-1, -1);
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** Lets the framework show the menu the screen has inflated; the app adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
