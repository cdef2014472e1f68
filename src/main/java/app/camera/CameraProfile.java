/*
 * Describes an H.264 encoding target: a frame size and an AVC level, plus a frame rate of 30 fps
 * and an I-frame interval of 6, both fixed at construction. createMediaFormat builds the format
 * that CameraInfo.supportsProfile passes to the codec list to look for an encoder. Whether a
 * profile is turned on is stored per camera in PrefsStore, under a key built from the camera index
 * and the frame size.
 */
package app.camera;

import android.media.MediaFormat;
import android.os.Build;
import android.util.Rational;
import android.util.Size;

import app.camera.fragment.PrefsStore;

import kotlin.jvm.internal.Intrinsics;

public final class CameraProfile {
    public final int priority;
    public final Size size;
    public final int avcLevelId;
    public final Rational frameRate;
    public final int iFrameInterval;

    public final MediaFormat createMediaFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.size.getWidth(), this.size.getHeight());
        // From API 24 on, the frame rate is set as a float; older levels get the integer part,
        // which is 30 for the 30 fps default.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            format.setFloat(MediaFormat.KEY_FRAME_RATE, this.frameRate.floatValue());
        } else {
            format.setInteger(MediaFormat.KEY_FRAME_RATE, this.frameRate.intValue());
        }

        format.setFloat(MediaFormat.KEY_CAPTURE_RATE, this.frameRate.floatValue());
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, this.iFrameInterval);
        return format;
    }

    /**
     * For camera index 0 and 1920x1080 the key is profileEnabled_0_1920x1080, and the value
     * defaults to true when nothing is stored; setEnabled writes the same key.
     */
    public final boolean isEnabled(CameraInfo cameraInfo) {
        String key = "profileEnabled_" + cameraInfo.cameraIndex + '_' + this.size.getWidth() + 'x' + this.size.getHeight();
        return PrefsStore.INSTANCE.get(key, Boolean.TRUE, false).booleanValue();
    }

    public final void setEnabled(CameraInfo cameraInfo, boolean enabled) {
        String key = "profileEnabled_" + cameraInfo.cameraIndex + '_' + this.size.getWidth() + 'x' + this.size.getHeight();
        PrefsStore.INSTANCE.put(key, enabled);
    }

    public final String describe() {
        String dimensions = this.size.getWidth() + "x" + this.size.getHeight();
        // Rational reduces the fraction, so 1920x1080 gives 16:9 and 800x600 gives 4:3, and the
        // whole line reads 1920x1080 (16:9) @ 30.00fps.
        Rational aspect = new Rational(this.size.getWidth(), this.size.getHeight());
        String aspectText = aspect.getNumerator() + ":" + aspect.getDenominator();
        String fpsText = String.format("%.2f", this.frameRate.floatValue());
        return dimensions + " (" + aspectText + ") @ " + fpsText + "fps";
    }

    @Override
    public String toString() {
        return "CameraProfile(priority=" + this.priority + ", size=" + this.size + ", avcLevelId=" + this.avcLevelId + ")";
    }

    @Override
    public int hashCode() {
        int result = this.priority;
        int result1 = result * 31;
        Size size = this.size;
        result1 = (result1 + (size != null ? size.hashCode() : 0)) * 31;
        result = this.avcLevelId;
        return result1 + result;
    }

    /**
     * Equality and hashCode use only priority, size and AVC level; frame rate and I-frame interval
     * are not compared.
     */
    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof CameraProfile) {
                CameraProfile profile = (CameraProfile)other;
                return this.priority == profile.priority && Intrinsics.areEqual(this.size, profile.size) && this.avcLevelId == profile.avcLevelId;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public CameraProfile(int priority, Size size, int avcLevelId) {
        this.priority = priority;
        this.size = size;
        this.avcLevelId = avcLevelId;
        // frameRate30 is declared before the profile constants in CameraProfiles, so it is already
        // set when those constants are built.
        this.frameRate = CameraProfiles.frameRate30;
        this.iFrameInterval = 6;
    }
}
