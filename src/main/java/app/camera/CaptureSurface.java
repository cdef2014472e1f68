/*
 * Pairs a name with an Android Surface as a value object. Two instances are equal when both names
 * and both surfaces are equal, and either field may be null. Lists of these make up
 * CameraOutputConfiguration.surfaces.
 */
package app.camera;

import android.view.Surface;

import kotlin.jvm.internal.Intrinsics;

/** A named capture surface. */
public final class CaptureSurface {
    public final String name;
    public final Surface surface;

    @Override
    public String toString() {
        return "CaptureSurface(name=" + this.name + ", surface=" + this.surface + ")";
    }

    /**
     * The hash is nameHash * 31 + surfaceHash, with 0 for a null field, which matches the two
     * fields that equals compares.
     */
    @Override
    public int hashCode() {
        String name = this.name;
        int result = (name != null ? name.hashCode() : 0) * 31;
        Surface surface = this.surface;
        int surfaceHash = surface != null ? surface.hashCode() : 0;

        return result + surfaceHash;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof CaptureSurface) {
                CaptureSurface captureSurface = (CaptureSurface)other;
                if (Intrinsics.areEqual(this.name, captureSurface.name) && Intrinsics.areEqual(this.surface, captureSurface.surface)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public CaptureSurface(String name, Surface surface) {
        this.name = name;
        this.surface = surface;
    }
}
