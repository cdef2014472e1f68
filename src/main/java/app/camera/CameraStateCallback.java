/*
 * Receives camera open, close and error events, zoom and preview-FPS changes, and capture session
 * state, and supplies each camera's CameraOutputConfiguration of surfaces and FPS range.
 */
package app.camera;

import android.hardware.camera2.CameraDevice;

/** Callbacks for camera, zoom, fps and capture session events. */
public interface CameraStateCallback {
    void onZoomChanged(float zoom);

    void onCameraOpened(CameraInfo cameraInfo, CameraDevice device);

    void onCameraClosed(CameraInfo cameraInfo, CameraDevice device);

    void onCameraError(CameraInfo cameraInfo, CameraDevice device, int error);

    void onPreviewFpsChanged(int fps);

    CameraOutputConfiguration createOutputConfiguration(CameraInfo cameraInfo);

    void onSessionStateChanged(CaptureState state, boolean continuous);
}
