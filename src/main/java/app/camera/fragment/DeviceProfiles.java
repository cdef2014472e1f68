/*
 * Picks one device configuration when the class is first loaded and publishes it in
 * selectedDevice. The array is scanned in order and the first config whose selector returns true
 * wins, so earlier entries take priority and the catch-all entry goes last. The choice is logged
 * together with the device codename.
 */
package app.camera.fragment;

import android.graphics.ImageFormat;
import android.os.Build;
import android.util.Log;

/***
 * Handles device/model specific configurations, such as camera specific capture strategies.
 */
public final class DeviceProfiles {
    /** Set of device configurations. */
    public static final DeviceConfig[] profiles = {
            new DeviceConfig("nexus5",
                    false, false, ImageFormat.YUV_420_888, CaptureMethodSelector.NEXUS5_METHOD,
                    null, DeviceMatcher.NEXUS5_SELECTOR, 34),
            new DeviceConfig("android6", true,
                    false, ImageFormat.NV21, CaptureMethodSelector.ANDROID6_METHOD,
                    null, DeviceMatcher.ANDROID6_SELECTOR, 36),
            new DeviceConfig("pixel3",
                    false, false, ImageFormat.YUV_420_888, CaptureMethodSelector.PIXEL3_METHOD,
                    null, DeviceMatcher.PIXEL3_SELECTOR, 38),
            new DeviceConfig("catchall",
                    false, false, ImageFormat.YUV_420_888, CaptureMethodSelector.CATCHALL_METHOD,
                    null, DeviceMatcher.CATCHALL_SELECTOR, 38) };

    /**
     * Assigned once in the static initializer and read afterwards.
     */
    public static DeviceConfig selectedDevice;

    static {
        // Masks in the array: 34 (2|32) forces copying off and clears the base size selector; 36
        // (4|32) forces normalising on and clears that selector, keeping android6's copy flag
        // true.
        DeviceConfig config = null;
        for (DeviceConfig deviceConfig : profiles) {
            // Scanning stops at the first match, so a device that matches two selectors gets the
            // earlier entry.
            if (deviceConfig.deviceSelector.invoke()) {
                config = deviceConfig;
                break;
            }
        }
        // Mask 62 resets copyImageBuffer, normaliseTimestamps, surfaceFormat,
        // captureMethodSelector and baseSizePrioritySelector to their defaults.
        if (config == null) {
            config = new DeviceConfig("default", false, false, null,
                    null, null, DeviceMatcher.DEFAULT_SELECTOR, 62);
        }
        // Logs at debug level, using DeviceConfig.toString for the config details.
        AppLogger.INSTANCE.writeLog(Log.DEBUG,
                new StringBuilder("Device detected: ").append(Build.DEVICE)
                        .append(", device selected: ").append(config).toString(), null);
        selectedDevice = config;
    }
}
