/*
 * Base screen class. onCreate first lets the subclass set its layout through the abstract
 * setContentView. When isToolbarEnabled says so, it then installs that layout's toolbar as the
 * support action bar. Subclasses answer the abstract questions about analytics names, the toolbar,
 * detail screens and parents. The other hooks (options menu, delayed ad load, toolbar swatch) keep
 * the framework default or do nothing unless overridden.
 */
package com.cyrevik.almeaqli;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: applies the screen's layout and sets its Toolbar as the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before the toolbar lookup, because findViewById can only find views of a
        // layout that has already been set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without an R.id.toolbar view leaves the action bar as the theme gives it.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int primaryColor, int darkPrimaryColor) {
    }

    static class ThemeHelper {
        /**
         * A screen has a parent only when it is not the first entry of activity_000_classes.
         */
        boolean isParentReachable(Activity activity, String style) {
            // An empty array gives false. Otherwise the activity's simple class name is compared
            // with the first entry, so only the screen listed first counts as having no parent.
            String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
            return classes.length > 0 && !activity.getClass().getSimpleName().equals(classes[0]);
        }
    }
}
