package app.camera;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import app.camera.fragment.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * One camera's capture session. The camera's callbacks run on the main thread and reach
 * callback. Zoom, flash, exposure and metering go into the repeating request, and they outlive a
 * close, so a reopen of the same camera keeps them.
 */
public final class CameraSession extends CameraCaptureSession.CaptureCallback {
    public final CameraManager cameraManager;
    public final CameraInfo cameraInfo;
    public final CameraStateCallback callback;
    public float zoomLevel;
    public boolean flashEnabled;
    public int exposureIndex;
    public MeteringState meteringState;
    /** The viewfinder's aspect ratio, the part of the sensor that the preview shows. */
    public Rational aspectRatio;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public CameraDevice device;
    public CameraCaptureSession captureSession;
    public CameraOutputConfiguration configuration;
    /** Whether the camera has a zoom ratio range; without one the zoom crops the active array. */
    public boolean useZoomRatio;
    /** False after close, so a device that opens only then is closed again. */
    public boolean opening;

    public CameraSession(CameraManager cameraManager, CameraInfo cameraInfo, CameraStateCallback callback) {
        this.cameraManager = cameraManager;
        this.cameraInfo = cameraInfo;
        this.callback = callback;
        this.zoomLevel = cameraInfo.zoomRange.getLower();
        Size viewfinder = cameraInfo.profileFinder.viewfinderProfile.size;
        this.aspectRatio = new Rational(viewfinder.getWidth(), viewfinder.getHeight());
    }

    public final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            if (!opening) {
                camera.close();
                return;
            }
            device = camera;
            // Null means the fragment has already told the user and released the camera.
            CameraOutputConfiguration output = callback.createOutputConfiguration(cameraInfo);
            if (output == null) {
                return;
            }
            configuration = output;
            List<Surface> surfaces = new ArrayList<>();
            for (CaptureSurface captureSurface : output.surfaces) {
                surfaces.add(captureSurface.surface);
            }
            try {
                camera.createCaptureSession(surfaces, sessionCallback, handler);
            } catch (CameraAccessException e) {
                AppLogger.INSTANCE.error("CameraSession.createCaptureSession", e);
                callback.onCameraError(cameraInfo, camera, e.getReason());
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            callback.onCameraClosed(cameraInfo, camera);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            callback.onCameraError(cameraInfo, camera, error);
        }
    };

    public final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            if (session.getDevice() != device) {
                session.close();
                return;
            }
            captureSession = session;
            updateRequest(false);
            callback.onCameraOpened(cameraInfo, device);
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            callback.onCameraError(cameraInfo, device, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
        }
    };

    /** Opens the camera; onCameraOpened follows once the repeating request is set. */
    public void open() {
        opening = true;
        meteringState = null;
        try {
            useZoomRatio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && cameraManager.getCameraCharacteristics(cameraInfo.cameraId)
                    .get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) != null;
            cameraManager.openCamera(cameraInfo.cameraId, deviceCallback, handler);
        } catch (CameraAccessException e) {
            AppLogger.INSTANCE.error("CameraSession.open", e);
            callback.onCameraError(cameraInfo, null, e.getReason());
        }
    }

    public void close() {
        opening = false;
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
    }

    /**
     * Sets the repeating request from everything the session holds. With once, the request is
     * sent a single time with the autofocus trigger instead, as a locked focus starts; setting the
     * repeating request does that by itself for a locked metering state that has not started yet.
     */
    public void updateRequest(boolean once) {
        CameraCaptureSession session = captureSession;
        if (session == null || device == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            for (CaptureSurface captureSurface : configuration.surfaces) {
                builder.addTarget(captureSurface.surface);
            }
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, configuration.fpsRange);
            // The crop region is the centre of the active array, zoomLevel times smaller.
            Rect crop = new Rect(0, 0, cameraInfo.activeArray.width(), cameraInfo.activeArray.height());
            if (useZoomRatio) {
                builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoomLevel);
            } else {
                crop.inset((int) (crop.width() * (1 - 1 / zoomLevel) / 2), (int) (crop.height() * (1 - 1 / zoomLevel) / 2));
                builder.set(CaptureRequest.SCALER_CROP_REGION, crop);
            }
            builder.set(CaptureRequest.FLASH_MODE, flashEnabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureIndex);
            MeteringState metering = meteringState;
            // Results of this request move this metering state only.
            builder.setTag(metering);
            MeteringRectangle[] regions = metering != null ? meteringRegions(metering, crop) : null;
            if (regions != null && cameraInfo.supportsAfRegions) {
                builder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
                builder.set(CaptureRequest.CONTROL_AF_MODE, metering.useAutoFocus
                        ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CaptureRequest.CONTROL_AF_MODE_AUTO);
            } else if (cameraInfo.supportsContinuousAf) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            }
            if (regions != null && cameraInfo.supportsAeRegions) {
                builder.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
            }
            if (regions != null && cameraInfo.supportsAwbRegions) {
                builder.set(CaptureRequest.CONTROL_AWB_REGIONS, regions);
            }
            if (once) {
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                metering.requestId = session.capture(builder.build(), this, handler);
                metering.afState = CaptureState.Start;
                return;
            }
            session.setRepeatingRequest(builder.build(), this, handler);
            if (regions != null && cameraInfo.supportsAfRegions && !metering.useAutoFocus && metering.afState == CaptureState.Idle) {
                updateRequest(true);
            }
        } catch (CameraAccessException e) {
            AppLogger.INSTANCE.error("CameraSession.updateRequest", e);
        }
    }

    /**
     * The metering state's region in the sensor's coordinates: the part of the (cropped) active
     * array that the viewfinder's aspect ratio shows, scaled from the view's 0..1 coordinates.
     */
    public final MeteringRectangle[] meteringRegions(MeteringState metering, Rect crop) {
        Rect visible = new Rect(crop);
        float cropRatio = (float) crop.width() / crop.height();
        if (cropRatio > aspectRatio.floatValue()) {
            visible.inset((int) ((crop.width() - crop.height() * aspectRatio.floatValue()) / 2), 0);
        } else {
            visible.inset(0, (int) ((crop.height() - crop.width() / aspectRatio.floatValue()) / 2));
        }
        int left = visible.left + (int) (metering.focusPoint.x * visible.width());
        int top = visible.top + (int) (metering.focusPoint.y * visible.height());
        Rect region = new Rect(left, top, left + (int) (metering.width * visible.width()), top + (int) (metering.height * visible.height()));
        metering.meteringRegions = new MeteringRectangle[]{new MeteringRectangle(region, MeteringRectangle.METERING_WEIGHT_MAX)};
        return metering.meteringRegions;
    }

    /** Clamps level into the zoom range and puts it into the request. */
    public void setZoom(float level) {
        zoomLevel = cameraInfo.zoomRange.clamp(level);
        updateRequest(false);
        callback.onZoomChanged(zoomLevel);
    }

    public void resetZoom() {
        setZoom(cameraInfo.zoomRange.getLower());
    }

    /**
     * The focus state moves the metering state from Start to Active and on to Complete or Failed,
     * where it stays; each change reaches callback. Frames requested before the metering state
     * was set still report the focus before it, and leave it alone.
     */
    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        MeteringState metering = meteringState;
        Integer focus = result.get(CaptureResult.CONTROL_AF_STATE);
        if (metering == null || request.getTag() != metering || focus == null || metering.afState == CaptureState.Complete || metering.afState == CaptureState.Failed) {
            return;
        }
        CaptureState state;
        switch (focus) {
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
            case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                state = CaptureState.Active;
                break;
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
            case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                state = CaptureState.Complete;
                break;
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
            case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                state = CaptureState.Failed;
                break;
            default:
                state = CaptureState.Start;
        }
        if (state != metering.afState) {
            metering.afState = state;
            callback.onSessionStateChanged(state, metering.useAutoFocus);
        }
    }
}
