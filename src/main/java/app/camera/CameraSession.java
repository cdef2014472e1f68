package app.camera;

import android.hardware.camera2.CameraManager;
import android.util.Rational;

/** One camera's capture session. */
public final class CameraSession {
    public final CameraManager cameraManager;
    public final CameraInfo cameraInfo;
    public final CameraStateCallback callback;
    public float zoomLevel;
    public boolean flashEnabled;
    public int exposureIndex;
    public MeteringState meteringState;
    public Rational aspectRatio;

    public CameraSession(CameraManager cameraManager, CameraInfo cameraInfo, CameraStateCallback callback) {
        this.cameraManager = cameraManager;
        this.cameraInfo = cameraInfo;
        this.callback = callback;
    }

    public void open() {
    }

    public void close() {
    }

    public void updateRequest(boolean repeat) {
    }

    public void setZoom(float level) {
    }

    public void resetZoom() {
    }
}
