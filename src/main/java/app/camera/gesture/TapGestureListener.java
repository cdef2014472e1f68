/*
 * Turns GestureDetector callbacks into GestureCallback calls on whatever listener the camera view
 * holds at that moment. A confirmed single tap and a long press both become onTap with the touch
 * coordinates; the boolean tells them apart. A double tap becomes onDoubleTap. With no listener
 * set, each event is dropped.
 */
package app.camera.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.norteza.ndi.hxcam.view.CameraView;

import kotlin.jvm.internal.Intrinsics;

public final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final CameraView cameraView;

    public TapGestureListener(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener
    public boolean onDoubleTap(MotionEvent motionEvent) {
        // A null event fails this Kotlin runtime check before the listener is consulted.
        Intrinsics.checkNotNullParameter(motionEvent, "e");
        GestureCallback listener = this.cameraView.getListener();
        if (listener == null) {
            // The event is still reported as consumed even though nobody receives it.
            return true;
        }
        listener.onDoubleTap();
        return true;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener
    public void onLongPress(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "e");
        GestureCallback listener = this.cameraView.getListener();
        if (listener != null) {
            // A long press arrives as onTap with singleTap false, so the listener tells it apart
            // only by that flag.
            listener.onTap(motionEvent.getX(), motionEvent.getY(), false);
        }
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "e");
        GestureCallback listener = this.cameraView.getListener();
        if (listener == null) {
            return true;
        }
        listener.onTap(motionEvent.getX(), motionEvent.getY(), true);
        return true;
    }
}
