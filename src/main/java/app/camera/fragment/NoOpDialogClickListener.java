package app.camera.fragment;

import android.content.DialogInterface;

/**
 * Option of a dialogue that does nothing. A single shared instance, it holds
 * no state.
 */
public final class NoOpDialogClickListener
        implements DialogInterface.OnClickListener {

    public static final NoOpDialogClickListener INSTANCE =
            new NoOpDialogClickListener();

    /**
     * Pressing this button still closes the dialog, since dialog buttons dismiss it themselves.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // No operation.
    }
}
