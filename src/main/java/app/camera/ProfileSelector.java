package app.camera;

import java.util.ArrayList;
import java.util.List;

/**
 * The profiles one camera supports: its qualities from {@link CameraProfiles#highQualityProfiles},
 * the preview size (first supported of the low-quality profiles) and the viewfinder size (first
 * supported of the fallback profiles).
 */
public final class ProfileSelector {
    public final CameraInfo cameraInfo;
    public final List<CameraProfile> profiles = new ArrayList<>();
    public final CameraProfile previewProfile;
    public final CameraProfile viewfinderProfile;

    public ProfileSelector(CameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
        for (CameraProfile profile : CameraProfiles.highQualityProfiles) {
            if (cameraInfo.supportsProfile(profile)) {
                profiles.add(profile);
            }
        }
        this.previewProfile = firstSupported(CameraProfiles.lowQualityProfiles);
        this.viewfinderProfile = firstSupported(CameraProfiles.fallbackProfiles);
    }

    private CameraProfile firstSupported(List<CameraProfile> candidates) {
        for (CameraProfile profile : candidates) {
            if (cameraInfo.supportsProfile(profile)) {
                return profile;
            }
        }
        return null;
    }

    public int profileCount() {
        return profiles.size();
    }

    /** The profile at index, or null out of range. */
    public CameraProfile profileAt(int index) {
        return index >= 0 && index < profiles.size() ? profiles.get(index) : null;
    }

    /** Whether a profile stands at index and is enabled for this camera. */
    public boolean isProfileSupported(int index) {
        CameraProfile profile = profileAt(index);
        return profile != null && profile.isEnabled(cameraInfo);
    }
}
