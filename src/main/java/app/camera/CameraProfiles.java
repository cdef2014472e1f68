/*
 * Defines the fixed set of H.264 profiles, from 3840x2160 down to 640x360, each with a priority
 * and an AVC level. It groups them into three lists: high quality, low quality, and a single 720p
 * fallback.
 */
package app.camera;

import android.media.MediaCodecInfo;
import android.util.Rational;
import android.util.Size;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class CameraProfiles {
    /**
     * 30000/1000 equals 30 fps. CameraProfile reads this constant in its constructor, so it must
     * stay above the profile constants.
     */
    public static final Rational frameRate30 = new Rational(30000, 1000);
    public static final CameraProfile profile2160p = new CameraProfile(0, new Size(3840, 2160), MediaCodecInfo.CodecProfileLevel.AVCLevel51);
    public static final CameraProfile profile1440p = new CameraProfile(0, new Size(2688, 1512), MediaCodecInfo.CodecProfileLevel.AVCLevel5);
    public static final CameraProfile profile1080p = new CameraProfile(1, new Size(1920, 1080), MediaCodecInfo.CodecProfileLevel.AVCLevel4);
    public static final CameraProfile profile720p = new CameraProfile(2, new Size(1280, 720), MediaCodecInfo.CodecProfileLevel.AVCLevel31);
    public static final CameraProfile profile800x600 = new CameraProfile(3, new Size(800, 600), MediaCodecInfo.CodecProfileLevel.AVCLevel31);
    public static final CameraProfile profile480p = new CameraProfile(4, new Size(720, 480), MediaCodecInfo.CodecProfileLevel.AVCLevel3);
    public static final CameraProfile profile360p = new CameraProfile(5, new Size(640, 360), MediaCodecInfo.CodecProfileLevel.AVCLevel3);
    public static final CameraProfile profile480pVga = new CameraProfile(6, new Size(640, 480), MediaCodecInfo.CodecProfileLevel.AVCLevel3);
    public static final List<CameraProfile> highQualityProfiles;
    public static final List<CameraProfile> lowQualityProfiles;
    public static final List<CameraProfile> fallbackProfiles;

    static {
        // Created but kept in no list.
        new CameraProfile(7, new Size(630, 255), MediaCodecInfo.CodecProfileLevel.AVCLevel3);
        // The list is ordered by pixel count, largest first, so 640x480 comes before 640x360 even
        // though its priority number, 6, is higher than 360p's 5; 2160p and 1440p share priority
        // 0.
        highQualityProfiles = CollectionsKt.listOf(new CameraProfile[]{profile2160p, profile1440p, profile1080p, profile720p, profile800x600, profile480p, profile480pVga, profile360p});
        lowQualityProfiles = CollectionsKt.listOf(new CameraProfile[]{profile360p, profile480pVga});
        fallbackProfiles = CollectionsKt.listOf(profile720p);
    }
}
