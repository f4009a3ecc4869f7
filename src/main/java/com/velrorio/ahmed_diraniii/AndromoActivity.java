package com.velrorio.ahmed_diraniii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the content view through {@link #setContentView()}, sets up the
 * toolbar (the theme's action bar) and takes the toolbar's Up action to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether the parent screen can be reached from the toolbar. */
    public static class ThemeHelper {

        /**
         * @param activity  The screen asking.
         * @param style     The menu style of the screen.
         * @return          True when the style shows the Up action: only the "material" one does.
         */
        public boolean isReachable(Activity activity, String style) {
            return "material".equals(style);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else {
                toolbar.hide();
            }
        }
    }

    /**
     * Once the screen has built its views, hands it the toolbar's colour. -1 as the text colour lets the
     * screen take it from its toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    /** Shows the given string as the toolbar title. */
    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called by the screens once they have inflated their options menu.
     * @return  True: the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return true;
    }

    /** Called when ads may be loaded later than onCreate; the screens load theirs here. */
    public void onDelayedAdLoad() {
    }

    /** The toolbar's Up action opens the parent screen named first in {@link #getParentClassNamesArray()}. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /** @return The class names of the parent screens, the nearest first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * @param swatchColor       Toolbar colour for the screen's own bars, -1 for none.
     * @param swatchTextColor   Text and icon colour on it, -1 to take it from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int swatchTextColor);
}
