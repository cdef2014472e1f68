/*
 * Forwards every pinch step from a ScaleGestureDetector to the camera view's current
 * GestureCallback. The listener is looked up on each event, so it may be replaced or cleared at
 * any time.
 */
package app.camera.gesture;

import android.view.ScaleGestureDetector;

import com.norteza.ndi.hxcam.view.CameraView;

public final class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final CameraView cameraView;

    public PinchZoomListener(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    @Override // android.view.ScaleGestureDetector.SimpleOnScaleGestureListener
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        GestureCallback listener = this.cameraView.getListener();
        if (listener != null) {
            listener.onScale(scaleGestureDetector.getScaleFactor());
        }
        // Returning true marks the step as handled, so the detector reports the next scale factor
        // relative to this step.
        return true;
    }
}
