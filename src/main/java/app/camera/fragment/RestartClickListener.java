package app.camera.fragment;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Type for confirm action of a restart dialogue.
 * @param activity whose restart is requested.
 */
public final class RestartClickListener
        implements DialogInterface.OnClickListener {

    public final Activity activity;

    public RestartClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Dialog and button index are ignored; recreating destroys and rebuilds the activity
        // together with its fragments.
        activity.recreate();
    }
}
