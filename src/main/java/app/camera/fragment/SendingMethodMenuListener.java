/*
 * Handles the sending method popup: the TCP and UDP items store the choice on the fragment's NDI
 * object and then show a dialog asking for a restart. The dialog's positive button recreates the
 * activity, and its negative button does nothing.
 */
package app.camera.fragment;

import android.view.MenuItem;
import android.widget.ImageButton;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.norteza.ndi.hxcam.R;

/**
 * Type for the sending method popup menu.
 * @param button button that needs the menu.
 * @param fragment fragment owning the dialog.
 */
public final class SendingMethodMenuListener
        implements PopupMenu.OnMenuItemClickListener {

    public final CameraFragment fragment;

    public SendingMethodMenuListener(ImageButton button, CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // This stays false unless the clicked item is the TCP entry.
        boolean useTCP = false;
        // Handle sending method menu selection.
        switch (item.getItemId()) {
            case R.id.miSendingMethodTCP:
            case R.id.miSendingMethodUDP: {
                useTCP = ((item.getItemId() == R.id.miSendingMethodTCP) ? true : false);
                // The choice is stored before the dialog appears, whatever the user picks in it.
                fragment.ndi.setSendingMethod(useTCP);
                // Show alert that a restart is required
                FragmentActivity activity = fragment.requireActivity();
                new MaterialAlertDialogBuilder(activity)
                        .setTitle(R.string.configalert_title)
                        .setMessage(R.string.configalert_message)
                        .setPositiveButton(R.string.configalert_restart, new RestartClickListener(activity))
                        .setNegativeButton(R.string.configalert_ignore, NoOpDialogClickListener.INSTANCE)
                        .show();
                // Returning true marks the click as handled.
                return true;
            }
            default: {}
        }
        // Returning false leaves other items unhandled here.
        return false;
    }
}
