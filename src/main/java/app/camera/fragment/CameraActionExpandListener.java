/*
 * Menu action-view expand listener whose callbacks both return false, so the action view never
 * expands or collapses.
 */
package app.camera.fragment;

import android.view.MenuItem;

public final class CameraActionExpandListener implements MenuItem.OnActionExpandListener {
    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return false;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return false;
    }
}
