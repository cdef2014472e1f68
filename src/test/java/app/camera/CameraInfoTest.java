/*
 * Checks CameraInfo built from Robolectric camera characteristics. It covers which target fps
 * range it picks, when a quality profile counts as supported, and how its ProfileSelector orders
 * profiles and picks the preview and viewfinder ones.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;
import android.util.Size;

import com.norteza.ndi.hxcam.DeviceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.camera.fragment.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class CameraInfoTest {
    @Before
    public void setUp() {
        // PrefsStore.prefs is static, so each test points it at the running test application's
        // preferences.
        PrefsStore.prefs = DeviceHost.app().getSharedPreferences("test", Context.MODE_PRIVATE);
    }

    private static CameraInfo withFpsRanges(Range<?>... ranges) {
        CameraCharacteristics characteristics = DeviceHost.camera(1, false, 1.0F, new Size(1280, 720));
        // Replaces the camera's fps ranges; an empty or null array exercises the no-range cases.
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, (Range<Integer>[]) ranges);
        return new CameraInfo(characteristics, 0, "0");
    }

    @Test
    public void findFpsRangePrefersAnExactUpperBoundThenContainingThenHighest() {
        // Of two ranges ending exactly at 30, the wider one is expected.
        assertEquals(new Range<>(15, 30), withFpsRanges(new Range<>(30, 30), new Range<>(15, 30)).findFpsRange(30));
        // Ranges reported in thousandths still match a request of 30.
        assertEquals(new Range<>(15000, 30000),
                withFpsRanges(new Range<>(30000, 30000), new Range<>(15000, 30000)).findFpsRange(30));
        // No range ends at 30, and of the two that contain it, (24, 40) is expected.
        assertEquals(new Range<>(24, 40), withFpsRanges(new Range<>(10, 60), new Range<>(24, 40)).findFpsRange(30));
        // Nothing contains 60, so the range with the highest upper bound wins.
        assertEquals(new Range<>(10, 25), withFpsRanges(new Range<>(15, 24), new Range<>(10, 25)).findFpsRange(60));
        assertNull(withFpsRanges().findFpsRange(30));
        assertNull(withFpsRanges((Range<?>[]) null).findFpsRange(30));
    }

    @Test
    public void withoutAnEncoderNoProfileIsSupported() {
        // Without DeviceHost.addEncoders no encoder is registered, so the camera's own 1280x720
        // size is not enough.
        CameraInfo camera = new CameraInfo(DeviceHost.camera(1, false, 1.0F, new Size(1280, 720)), 0, "0");
        assertFalse(camera.supportsProfile(CameraProfiles.profile720p));
    }

    @Test
    public void supportsProfileNeedsTheSizeAndAnFpsRange() {
        DeviceHost.addEncoders();
        CameraInfo camera = new CameraInfo(DeviceHost.camera(1, false, 1.0F, new Size(1280, 720)), 0, "0");
        assertTrue(camera.supportsProfile(CameraProfiles.profile720p));
        // 1080p fails because the camera offers only 1280x720. The last check fails on missing fps
        // ranges even though encoders exist.
        assertFalse(camera.supportsProfile(CameraProfiles.profile1080p));
        assertFalse(withFpsRanges((Range<?>[]) null).supportsProfile(CameraProfiles.profile720p));
    }

    @Test
    public void profileSelectorKeepsTheSupportedQualitiesAndFindsPreviewAndViewfinderSizes() {
        DeviceHost.addEncoders();
        CameraInfo camera = new CameraInfo(DeviceHost.camera(1, true, 8.0F, new Size(1920, 1080),
                new Size(1280, 720), new Size(640, 480), new Size(640, 360)), 0, "0");
        ProfileSelector selector = camera.profileFinder;
        // Profiles come largest first; the expected preview profile is the smallest and the
        // viewfinder profile is 720p.
        assertEquals(java.util.Arrays.asList(CameraProfiles.profile1080p, CameraProfiles.profile720p,
                CameraProfiles.profile480pVga, CameraProfiles.profile360p), selector.profiles);
        assertEquals(CameraProfiles.profile360p, selector.previewProfile);
        assertEquals(CameraProfiles.profile720p, selector.viewfinderProfile);
        // profileAt and isProfileSupported take indexes into profiles. Indexes 4 and -1 are out of
        // range, and index 1 is 720p, so disabling 720p makes index 1 unsupported.
        assertNull(selector.profileAt(4));
        assertNull(selector.profileAt(-1));
        assertTrue(selector.isProfileSupported(1));
        CameraProfiles.profile720p.setEnabled(camera, false);
        assertFalse(selector.isProfileSupported(1));
        assertFalse(selector.isProfileSupported(4));

        CameraInfo small = new CameraInfo(DeviceHost.camera(0, false, 1.0F, new Size(640, 360)), 1, "1");
        // With only 640x360 available there is no viewfinder profile.
        assertNull(small.profileFinder.viewfinderProfile);
    }
}
