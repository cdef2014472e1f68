package app.camera.fragment;

import app.camera.CameraInfo;
import app.camera.CameraProfile;

import java.util.Objects;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/***
 * Type bundling device specific configuration parameters.
 * @property id device identifier.
 * @property copyImageBuffer specifies if source image plane flat buffer
 * should be copied.
 * @property normaliseTimestamps specifies if image timestamps shall be
 * normalised to system time.
 * @property surfaceFormat image reader surface format.
 * @property captureMethodSelector function type for selecting the capture
 * strategy.
 * @property baseSizePrioritySelector.function type for prioritising base
 * capture size.
 * @property deviceSelector function type for selecting (matching or detecting)
 * this device.
 */
public final class DeviceConfig {
    public final String deviceId;
    public final boolean copyImageBuffer;
    public final boolean normaliseTimestamps;
    public final Integer surfaceFormat;
    public final Function2<CameraInfo, CameraProfile, Integer>
            captureMethodSelector;
    public final Function1<CameraInfo, Integer>
            baseSizePrioritySelector;
    public final Function0<Boolean> deviceSelector;

    // Each set bit of defaultsMask replaces the matching argument by its default value.
    public DeviceConfig(String id,
                        boolean copyImageBuffer, boolean normaliseTimestamps,
                        Integer surfaceFormat,
                        Function2<CameraInfo, CameraProfile, Integer>
                                captureMethodSelector,
                        Function1<CameraInfo, Integer>
                                baseSizePrioritySelector,
                        Function0<Boolean> deviceSelector,
                        int defaultsMask) {
        // Bit 1 resets id to "", 2 sets copyImageBuffer false, 4 sets normaliseTimestamps true, 8
        // clears surfaceFormat, 0x10 clears captureMethodSelector, 0x20 clears
        // baseSizePrioritySelector. deviceSelector has no bit and is always taken as passed.
        // Example: 38 is 2|4|32, so id, surfaceFormat and the capture selector are kept, copying
        // is forced off and normalising on, and the base size priority selector is cleared.
        if ((defaultsMask & 1) != 0) {
            id = "";
        }
        this.deviceId = id;
        this.copyImageBuffer = (defaultsMask & 2) != 0 ? false : copyImageBuffer;
        this.normaliseTimestamps = (defaultsMask & 4) != 0 ? true : normaliseTimestamps;
        this.surfaceFormat = (defaultsMask & 8) != 0 ? null : surfaceFormat;
        this.captureMethodSelector = (defaultsMask & 0x10) != 0 ? null : captureMethodSelector;
        this.baseSizePrioritySelector = (defaultsMask & 0x20) != 0 ? null : baseSizePrioritySelector;
        this.deviceSelector = deviceSelector;
    }

    @Override
    public boolean equals(Object o) {
        // Value equality over all seven fields; the selectors compare with their own equals.
        if (this != o) {
            if (o instanceof DeviceConfig) {
                DeviceConfig other = (DeviceConfig) o;
                if (Objects.equals(deviceId, other.deviceId) && copyImageBuffer == other.copyImageBuffer
                        && normaliseTimestamps == other.normaliseTimestamps
                        && Objects.equals(surfaceFormat, other.surfaceFormat)
                        && Objects.equals(captureMethodSelector, other.captureMethodSelector)
                        && Objects.equals(baseSizePrioritySelector, other.baseSizePrioritySelector)
                        && Objects.equals(deviceSelector, other.deviceSelector)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, in the same order, with multiplier 31, so equal
        // configs hash equally.
        int result = (deviceId != null ? deviceId.hashCode() : 0) * 31;
        result = (result + (copyImageBuffer ? 1 : 0)) * 31;
        result = (result + (normaliseTimestamps ? 1 : 0)) * 31;
        result = (result + (surfaceFormat != null ? surfaceFormat.hashCode() : 0)) * 31;
        result = (result + (captureMethodSelector != null ? captureMethodSelector.hashCode() : 0)) * 31;
        result = (result + (baseSizePrioritySelector != null ? baseSizePrioritySelector.hashCode() : 0)) * 31;
        return result + (deviceSelector != null ? deviceSelector.hashCode() : 0);
    }

    @Override
    public String toString() {
        // This text is what DeviceProfiles logs as the selected device.
        return new StringBuilder("DeviceConfig(id=").append(deviceId).append(", copyImageBuffer=").append(copyImageBuffer)
                .append(", normaliseTimestamps=").append(normaliseTimestamps).append(", surfaceFormat=").append(surfaceFormat)
                .append(", captureMethodSelector=").append(captureMethodSelector).append(", baseSizePrioritySelector=")
                .append(baseSizePrioritySelector).append(", deviceSelector=").append(deviceSelector).append(")")
                .toString();
    }
}
