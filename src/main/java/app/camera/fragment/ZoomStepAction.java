/*
 * Moves the zoom of the fragment's camera session by a fixed step. The step is the current
 * camera's zoom span divided by 250, negated for kind 1.
 */
package app.camera.fragment;

import app.camera.CameraInfo;
import app.camera.CameraSession;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Steps the session's zoom level up (kind 0) or down (kind 1) by the
 * current camera's zoom span divided by 250.
 */
public final class ZoomStepAction extends Lambda<Unit> implements Function0<Unit> {

    public final int kind;
    public final Object fragment;

    public ZoomStepAction(int kind, Object fragment) {
        super(0);
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final Unit invoke() {
        if (kind != 0) {
            if (kind != 1) {
                // Any other kind throws a NullPointerException.
                throw null;
            }
            CameraFragment fragment = (CameraFragment) this.fragment;
            CameraInfo info = CameraFragment.getCurrentCamera(fragment);
            // A missing camera gives a step of 0, so setZoom still runs but with the zoom level
            // unchanged.
            float zoomChange = -(((info != null) ? info.zoomSpan :
                    0.0f) / 250);
            CameraSession cameraSession = fragment.cameraSession;
            // Without a session nothing happens; the new value is the current level plus the step.
            if (cameraSession != null) cameraSession.setZoom(cameraSession.zoomLevel + zoomChange);
            return Unit.INSTANCE;
        }
        CameraFragment fragment = (CameraFragment) this.fragment;
        CameraInfo info = CameraFragment.getCurrentCamera(fragment);
        // Example: a zoom span of 10 gives a step of 0.04 per call.
        float zoomChange = ((info != null) ? info.zoomSpan :
                0.0f) / 250;
        CameraSession cameraSession = fragment.cameraSession;
        if (cameraSession != null) cameraSession.setZoom(cameraSession.zoomLevel + zoomChange);
        return Unit.INSTANCE;
    }
}
