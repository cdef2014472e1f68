/*
 * Rebuilds a camera or quality popup on each long press and then shows it. The selectable group
 * and the enable submenu group are cleared first, so repeated presses do not pile up entries.
 * Every entry gets a checkable toggle in the submenu, and enabled entries also get a selectable
 * item; the click listener decodes these ids.
 */
package app.camera.fragment;

import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.PopupMenu;

import app.camera.CameraInfo;
import app.camera.CameraProfile;
import app.camera.ProfileSelector;

import com.norteza.ndi.hxcam.R;

import java.util.Iterator;
import java.util.List;

// On long-pressing a button to select camera (kind 0) or quality (kind 1), populate the menu.
public final class CameraMenuLongClickListener
        implements View.OnLongClickListener {
    /**
     * Kind 0 builds the camera menu and kind 1 the quality menu; enableMenu is the SubMenu that
     * holds the toggles.
     */
    public final int kind;
    public final Object popup;
    public final Object enableMenu;
    public final Object button;
    public final Object fragment;

    @Override
    public final boolean onLongClick(View view) {
        if (kind != 0) {
            if (kind != 1) {
                // Any other kind throws a NullPointerException.
                throw null;
            }
            PopupMenu popup = (PopupMenu) this.popup;
            CameraFragment fragment = (CameraFragment) this.fragment;
            Menu menu = popup.getMenu();
            menu.removeGroup(R.id.mgCurrentQuality);
            SubMenu enableQuality = (SubMenu) enableMenu;
            enableQuality.removeGroup(R.id.mgEnableQuality);
            ProfileSelector profileFinder = CameraFragment.getCurrentCamera(fragment).profileFinder;
            // The profile count offsets toggle ids so they never collide with the selectable ids 0
            // to count minus 1; for example, 3 profiles give toggles 3, 4 and 5.
            int profileCount = (profileFinder != null) ? profileFinder.profileCount() : 0;
            profileFinder = CameraFragment.getCurrentCamera(fragment).profileFinder;
            if (profileFinder != null && profileFinder.profiles != null) {
                Iterator<CameraProfile> profileIterator = profileFinder.profiles.iterator();
                // i is the position in iteration order, and the click listener maps a toggle back
                // through profileAt(id - count), which relies on the same order.
                for (int i = 0; profileIterator.hasNext(); i++) {
                    CameraProfile profile = profileIterator.next();
                    if (profile.isEnabled(CameraFragment.getCurrentCamera(fragment))) {
                        MenuItem item = menu.add(
                                R.id.mgCurrentQuality, i, i, profile.describe());
                        item.setCheckable(true);
                        // Only the item at the fragment's stored profile index is checked.
                        item.setChecked(i == fragment.getProfileIndex());
                    }
                    MenuItem item = enableQuality.add(
                            R.id.mgEnableQuality, profileCount + i, i, profile.describe());
                    item.setCheckable(true);
                    item.setChecked(profile.isEnabled(CameraFragment.getCurrentCamera(fragment)));
                }
            }
            popup.show();
            // Returning true consumes the long press.
            return true;
        }
        PopupMenu popup = (PopupMenu) this.popup;
        ImageButton button = (ImageButton) this.button;
        CameraFragment fragment = (CameraFragment) this.fragment;
        Menu menu = popup.getMenu();
        menu.removeGroup(R.id.mgCurrentCamera);
        SubMenu enableCamera = (SubMenu) enableMenu;
        enableCamera.removeGroup(R.id.mgEnableCameras);
        // The click listener resolves camera toggles through cameraList.get(id - size), which
        // relies on each cameraIndex matching the camera's list position.
        List<CameraInfo> cameraList = CameraFragment.getCameraList(fragment);
        for (CameraInfo camera : cameraList) {
            if (camera.getCameraEnable()) {
                MenuItem item = menu.add(
                        R.id.mgCurrentCamera, camera.cameraIndex, camera.cameraIndex,
                        camera.describe(button.getResources(), false));
                item.setCheckable(true);
                // Only the item at the fragment's current camera index is checked.
                item.setChecked(camera.cameraIndex == fragment.getCameraIndex());
            }
            // Example: two cameras with indices 0 and 1 give toggle ids 2 and 3.
            MenuItem item = enableCamera.add(
                    R.id.mgEnableCameras, camera.cameraIndex + cameraList.size(), camera.cameraIndex,
                    camera.describe(button.getResources(), false));
            item.setCheckable(true);
            item.setChecked(camera.getCameraEnable());
        }
        popup.show();
        // Returning true consumes the long press.
        return true;
    }

    public CameraMenuLongClickListener(int kind, Object popup, Object enableMenu, Object button,
                                       Object fragment) {
        this.kind = kind;
        this.popup = popup;
        this.enableMenu = enableMenu;
        this.button = button;
        this.fragment = fragment;
    }
}
