/*
 * Receives camera gesture events (taps, long presses, double taps, pinch scale) and the drawing
 * Surface's change and teardown.
 */
package app.camera.gesture;

import android.view.Surface;

public interface GestureCallback {
    void onDoubleTap();

    void onScale(float scaleFactor);

    void onSurfaceChanged(Surface surface);

    void onSurfaceDestroyed();

    void onTap(float x, float y, boolean singleTap);
}
