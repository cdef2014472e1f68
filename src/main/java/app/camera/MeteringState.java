package app.camera;

import android.graphics.PointF;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Rational;

import kotlin.ranges.RangesKt;

/**
 * Width, height, the AF flag, aspect ratio and callback are fixed here. The focus point, the three
 * states, the regions and requestId change later.
 */
public final class MeteringState {
    // Upper-left corner of the metering region in normalized coordinates, where the
    // upper-left corner is (0,0) and the lower-right corner is (1,1).
    public PointF focusPoint;
    public final float width;
    public final float height;
    public CaptureState afState;
    public CaptureState aeState;
    public CaptureState awbState;

    public MeteringRectangle[] meteringRegions;
    public int requestId;
    public final boolean useAutoFocus;
    public final Rational aspectRatio;
    public final CameraStateCallback callback;

    public MeteringState(
            float x, float y, float width, float height,
            boolean useAF, Rational aspectRatio,
            CameraStateCallback callback) {
        this.width = width;
        this.height = height;
        this.useAutoFocus = useAF;
        this.aspectRatio = aspectRatio;
        this.callback = callback;
        // Clamp so the region stays inside the frame
        focusPoint = new PointF(RangesKt.coerceIn(x, 0.0F, 1.0F - width),
                RangesKt.coerceIn(y, 0.0F, 1.0F - height));
        // All three capture states start out as Idle, and requestId starts at -1.
        afState = CaptureState.Idle;
        aeState = CaptureState.Idle;
        awbState = CaptureState.Idle;
        requestId = -1;
    }
}
