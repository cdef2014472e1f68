/*
 * Holds eight views as final fields, each set once by the constructor from its matching argument,
 * so one call fills the holder and its references never change afterwards.
 */
package app.camera.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norteza.ndi.hxcam.view.CameraView;

/** The views of fragment_camera that CameraFragment binds first. */
public final class CameraViews {
    public final ConstraintLayout topLayout;
    public final ConstraintLayout bottomLayout;
    public final CameraView cameraView;
    public final ImageView overlayImage;
    public final FrameLayout touchControl;
    public final ImageView ivGrid;
    public final ImageView ivTally;
    /** Shown and hidden with the controls. */
    public final View controlBar;

    /**
     * Arguments come in field order; controlBar is taken as a LinearLayout but stored as a plain
     * View, so callers must pass that layout type while readers see only View methods.
     */
    public CameraViews(ConstraintLayout topLayout, ConstraintLayout bottomLayout, CameraView cameraView,
                       ImageView overlayImage, FrameLayout touchControl, ImageView ivGrid, ImageView ivTally,
                       LinearLayout controlBar) {
        this.topLayout = topLayout;
        this.bottomLayout = bottomLayout;
        this.cameraView = cameraView;
        this.overlayImage = overlayImage;
        this.touchControl = touchControl;
        this.ivGrid = ivGrid;
        this.ivTally = ivTally;
        this.controlBar = controlBar;
    }
}
