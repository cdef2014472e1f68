/*
 * Shows the given popup menu on long press and returns true, so the long press counts as handled.
 */
package app.camera.fragment;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

public final class MenuLongClickListener implements View.OnLongClickListener {

    public final PopupMenu popup;

    public MenuLongClickListener(PopupMenu popup) {
        this.popup = popup;
    }
    @Override
    public final boolean onLongClick(View view) {
        popup.show();
        return true;
    }
}
