/*
 * Chooses a capture method number from the camera and profile, with one shared instance per device
 * profile. The profile argument is never read, and only the pixel3 instance looks at the camera.
 */
package app.camera.fragment;

import android.hardware.camera2.CameraMetadata;

import app.camera.CameraInfo;
import app.camera.CameraProfile;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/**
 * Selects the capture method; the pixel3 selector picks 2 for cameras with
 * lens facing 0 and every other case picks 1.
 */
public final class CaptureMethodSelector extends Lambda<Integer> implements
        Function2<CameraInfo, CameraProfile, Integer> {
    public static final CaptureMethodSelector NEXUS5_METHOD = new CaptureMethodSelector(0);
    public static final CaptureMethodSelector ANDROID6_METHOD = new CaptureMethodSelector(1);
    public static final CaptureMethodSelector PIXEL3_METHOD = new CaptureMethodSelector(2);
    public static final CaptureMethodSelector CATCHALL_METHOD = new CaptureMethodSelector(3);
    public final int kind;

    public CaptureMethodSelector(int kind) {
        // 2 is the function arity, matching the two invoke parameters.
        super(2);
        this.kind = kind;
    }

    @Override
    public final Integer invoke(CameraInfo cameraInfo, CameraProfile cameraProfile) {
        if (kind != 0) {
            if (kind != 1) {
                if (kind != 2) {
                    if (kind != 3) {
                        // Any other kind throws a NullPointerException.
                        throw null;
                    }
                    return 1;
                }
                // The comparison is against CameraMetadata.LENS_FACING_FRONT, which is the 0 named
                // above.
                return cameraInfo.lensFacing == CameraMetadata.LENS_FACING_FRONT ? 2 : 1;
            }
            return 1;
        }
        return 1;
    }
}
