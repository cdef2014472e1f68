/*
 * Handles clicks in the camera and quality popup menus that the long-click listener builds. An
 * item id below the entry count selects that entry: the check mark moves, the fragment stores the
 * index and the camera is reopened. An id from the count up to twice the count toggles the enable
 * flag of entry id minus count, then removes its selectable item and re-adds it only when enabled.
 * The enable submenu's own item, negative ids and larger ids are ignored.
 */
package app.camera.fragment;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.PopupMenu;

import app.camera.CameraInfo;
import app.camera.CameraProfile;
import app.camera.ProfileSelector;

import com.norteza.ndi.hxcam.R;

import java.util.List;

// Camera (kind 0) and quality (kind 1) menu item click.
public final class CameraMenuItemClickListener
        implements PopupMenu.OnMenuItemClickListener {
    /**
     * Kind 0 handles the camera menu and kind 1 the quality menu; popup, button and fragment are
     * cast per kind, and button is read only by the camera branch.
     */
    public final int kind;
    public final Object popup;
    public final Object button;
    public final Object fragment;

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (kind != 0) {
            if (kind != 1) {
                // Any other kind throws a NullPointerException.
                throw null;
            }
            PopupMenu popup = (PopupMenu) this.popup;
            CameraFragment fragment = (CameraFragment) this.fragment;
            // Clicking the enable submenu itself does nothing.
            if (item.getItemId() != R.id.menuEnableQuality) {
                CameraInfo camera = CameraFragment.getCurrentCamera(fragment);
                ProfileSelector profileFinder = camera.profileFinder;
                // Without a profile finder the count is 0, so no id falls in either range and the
                // click does nothing.
                int profileCount = (profileFinder != null) ? profileFinder.profileCount() : 0;
                if (item.getItemId() < 0 || profileCount <= item.getItemId()) {
                    // If enable check boxes were clicked, toggle and make the menu long-lived.
                    if ((profileCount <= item.getItemId()) &&
                            ((profileCount + profileCount) > item.getItemId())) {
                        // Example: with 4 profiles, id 6 toggles profile 2, whose selectable item
                        // has id 2.
                        int profileIndex = item.getItemId() - profileCount;
                        profileFinder = CameraFragment.getCurrentCamera(fragment).profileFinder;
                        CameraProfile profile = (profileFinder != null) ?
                                profileFinder.profileAt(profileIndex) : null;
                        // A missing profile leaves enabled false, so the checkbox is cleared and
                        // no selectable item is re-added.
                        boolean enabled = (profile != null) ?
                                !profile.isEnabled(CameraFragment.getCurrentCamera(fragment)) : false;
                        if (profile != null) {
                            profile.setEnabled(CameraFragment.getCurrentCamera(fragment), enabled);
                        }
                        item.setChecked(enabled);
                        // The item is removed first so re-adding cannot duplicate it; using
                        // profileIndex as the order puts it back in its place.
                        popup.getMenu().removeItem(profileIndex);
                        if (enabled) {
                            MenuItem subItem = popup.getMenu().add(
                                    R.id.mgCurrentQuality, profileIndex, profileIndex,
                                    profile != null ? profile.describe() : null);
                            subItem.setCheckable(true);
                            // The re-added item is checked only if it is the current selection.
                            subItem.setChecked(profileIndex == fragment.getProfileIndex());
                        }
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                        item.setActionView(new View(fragment.requireContext()));
                        item.setOnActionExpandListener(new QualityActionExpandListener());
                    }
                } else {
                    // The previously selected item may be absent because its entry was disabled,
                    // so both lookups are null-checked.
                    MenuItem currentMenu = popup.getMenu().findItem(fragment.getProfileIndex());
                    if (currentMenu != null) {
                        currentMenu.setChecked(false);
                    }
                    fragment.setProfileIndex(item.getItemId());
                    currentMenu = popup.getMenu().findItem(fragment.getProfileIndex());
                    if (currentMenu != null) {
                        currentMenu.setChecked(true);
                    }
                    // This runs after setProfileIndex, so the stored index is already the new one.
                    fragment.openCamera();
                }
            }
            return false;
        }
        PopupMenu popup = (PopupMenu) this.popup;
        CameraFragment fragment = (CameraFragment) this.fragment;
        // Clicking the enable submenu itself does nothing.
        if (item.getItemId() != R.id.menuEnableCameras) {
            List<CameraInfo> cameraList = CameraFragment.getCameraList(fragment);
            // Same id scheme as the quality branch, with the camera list size as the count.
            if (item.getItemId() < 0 || cameraList.size() <= item.getItemId()) {
                // If enable check boxes were clicked, toggle and make the menu long-lived.
                if ((cameraList.size() <= item.getItemId()) &&
                        ((cameraList.size() + cameraList.size()) > item.getItemId())) {
                    // Example: with 3 cameras, id 4 toggles list element 1; its cameraIndex is the
                    // id of its selectable item.
                    CameraInfo camera = cameraList.get(item.getItemId() - cameraList.size());
                    boolean enabled = !camera.getCameraEnable();
                    camera.setCameraEnable(enabled);
                    // The checkbox mirrors the flag as read back from the camera.
                    item.setChecked(camera.getCameraEnable());
                    popup.getMenu().removeItem(camera.cameraIndex);
                    if (camera.getCameraEnable()) {
                        // The button supplies only the Resources used for the camera label.
                        ImageButton button = (ImageButton) this.button;
                        MenuItem subItem = popup.getMenu().add(
                                R.id.mgCurrentCamera, camera.cameraIndex, camera.cameraIndex,
                                camera.describe(button.getResources(), false));
                        subItem.setCheckable(true);
                        subItem.setChecked(camera.cameraIndex == fragment.getCameraIndex());
                    }
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                    item.setActionView(new View(fragment.requireContext()));
                    item.setOnActionExpandListener(new CameraActionExpandListener());
                }
            } else {
                // As in the quality branch, the old item may be missing from the menu.
                MenuItem currentMenu = popup.getMenu().findItem(fragment.getCameraIndex());
                if (currentMenu != null) {
                    currentMenu.setChecked(false);
                }
                // Ids in the selection range were created from cameraIndex, so the item id is
                // stored directly as the camera index.
                fragment.setCameraIndex(item.getItemId());
                currentMenu = popup.getMenu().findItem(fragment.getCameraIndex());
                if (currentMenu != null) {
                    currentMenu.setChecked(true);
                }
                fragment.openCamera();
            }
        }
        return false;
    }

    public CameraMenuItemClickListener(int kind, Object popup, Object button, Object fragment) {
        this.kind = kind;
        this.popup = popup;
        this.button = button;
        this.fragment = fragment;
    }
}
