/*
 * Checks the device table. It covers the catch-all profile chosen on an unlisted device, matchers
 * and a capture-method selector that read the device name at each call, and the defaults the
 * DeviceConfig constructor applies under a mask.
 */
package app.camera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Size;

import app.camera.CameraInfo;

import com.norteza.ndi.hxcam.DeviceHost;

import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceProfilesTest {
    @Test
    public void anUnlistedDeviceGetsTheCatchallProfile() {
        // Robolectric's default device matches no listed profile, so the catch-all is selected.
        DeviceConfig device = DeviceProfiles.selectedDevice;
        assertEquals("catchall", device.deviceId);
        assertFalse(device.copyImageBuffer);
        assertTrue(device.normaliseTimestamps);
        assertEquals(Integer.valueOf(35), device.surfaceFormat);
        // The catch-all selector returns 1 even with a null camera.
        assertEquals(Integer.valueOf(1), device.captureMethodSelector.invoke(null, null));
    }

    @Test
    public void matchersAndSelectorsFollowTheDevice() {
        // ShadowBuild.setDevice changes the device name that each later invoke reads.
        ShadowBuild.setDevice("Hammerhead");
        assertTrue(DeviceMatcher.NEXUS5_SELECTOR.invoke());
        assertFalse(DeviceMatcher.PIXEL3_SELECTOR.invoke());
        ShadowBuild.setDevice("BlueLine");
        assertTrue(DeviceMatcher.PIXEL3_SELECTOR.invoke());
        assertFalse(DeviceMatcher.ANDROID6_SELECTOR.invoke());

        CameraInfo front = new CameraInfo(DeviceHost.camera(0, false, 1.0F, new Size(1280, 720)), 0, "1");
        CameraInfo back = new CameraInfo(DeviceHost.camera(1, false, 1.0F, new Size(1280, 720)), 1, "0");
        // PIXEL3_METHOD returns 2 for the camera built as front and 1 for back.
        assertEquals(Integer.valueOf(2), CaptureMethodSelector.PIXEL3_METHOD.invoke(front, null));
        assertEquals(Integer.valueOf(1), CaptureMethodSelector.PIXEL3_METHOD.invoke(back, null));

        // Mask 62 makes the constructor replace the passed copyImageBuffer, normaliseTimestamps,
        // surfaceFormat and capture-method values with defaults. With mask 0 the passed base-size
        // selector is kept.
        DeviceConfig defaults = new DeviceConfig("x", true, false, 35, CaptureMethodSelector.CATCHALL_METHOD, null,
                DeviceMatcher.DEFAULT_SELECTOR, 62);
        assertFalse(defaults.copyImageBuffer);
        assertTrue(defaults.normaliseTimestamps);
        assertNull(defaults.surfaceFormat);
        assertNull(defaults.captureMethodSelector);
        assertNull(defaults.baseSizePrioritySelector);
        Function1<CameraInfo, Integer> baseSize = camera -> 0;
        assertEquals(baseSize, new DeviceConfig("x", false, false, 35, null, baseSize, DeviceMatcher.DEFAULT_SELECTOR, 0).baseSizePrioritySelector);
    }
}
