/*
 * Holds the surfaces and the FPS range that a camera output is configured with, in the form
 * CameraStateCallback.createOutputConfiguration returns. Two instances are equal when both their
 * lists and their ranges are equal, and either field may be null.
 */
package app.camera;

import android.util.Range;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class CameraOutputConfiguration {
    public final List<CaptureSurface> surfaces;
    public final Range<Integer> fpsRange;

    @Override
    public String toString() {
        return "CameraOutputConfiguration(surfaces=" + this.surfaces + ", fpsRange=" + this.fpsRange + ")";
    }

    /**
     * The hash is surfacesHash * 31 + fpsRangeHash, with 0 for a null field, which matches the two
     * fields that equals compares; the list hash in turn uses each CaptureSurface's hash.
     */
    @Override
    public int hashCode() {
        List<CaptureSurface> surfaces = this.surfaces;
        int result = (surfaces != null ? surfaces.hashCode() : 0) * 31;
        Range<Integer> fpsRange = this.fpsRange;
        int fpsHash = fpsRange != null ? fpsRange.hashCode() : 0;

        return result + fpsHash;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof CameraOutputConfiguration) {
                CameraOutputConfiguration configuration = (CameraOutputConfiguration)other;
                if (Intrinsics.areEqual(this.surfaces, configuration.surfaces) && Intrinsics.areEqual(this.fpsRange, configuration.fpsRange)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public CameraOutputConfiguration(List<CaptureSurface> surfaces, Range<Integer> fpsRange) {
        this.surfaces = surfaces;
        this.fpsRange = fpsRange;
    }
}
