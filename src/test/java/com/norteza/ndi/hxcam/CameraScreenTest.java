/*
 * Drives the camera fragment of MainActivity on a simulated device and checks the capture requests
 * it sends and what the screen shows. The Session shadow stores the latest repeating request,
 * single request and result callback in static fields, and the helpers read them. request() looks
 * up a key in the repeating request, and focus() feeds an autofocus state back as a completed
 * capture. start() prepares the cameras, settings, permissions and encoders, launches the activity
 * and gives the fragment a preview surface. It idles the main looper after each of these steps, so
 * the camera is open when a test begins. Each test clicks controls or calls the fragment's
 * handlers, then idles again before asserting.
 */
package com.norteza.ndi.hxcam;

import static android.hardware.camera2.CaptureRequest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.hardware.camera2.*;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.*;
import android.widget.*;

import androidx.appcompat.widget.PopupMenu;

import app.camera.CameraSession;
import app.camera.CaptureState;
import app.camera.binding.*;
import app.camera.fragment.*;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** The camera screen and its session, on the device's back camera "0" and front camera "1". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraScreenTest.Session.class, CameraScreenTest.Encoder.class})
public class CameraScreenTest {
    // Static so that the shadow instance and the tests share them; each new request overwrites the
    // field, so only the latest is kept.
    static CaptureRequest repeating;
    static CaptureRequest single;
    static CameraCaptureSession.CaptureCallback results;

    /** The device's capture session: it takes the requests; the tests give its capture results. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            repeating = request;
            results = callback;
            return 1;
        }

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            single = request;
            return 2;
        }
    }

    /** The device's encoder gives an input surface, which Robolectric's does not. */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        @Implementation
        protected Surface createInputSurface() {
            return new Surface(new SurfaceTexture(0));
        }
    }

    /** Starts the app on these cameras (none: the two standard ones); the device gives the preview surface. */
    static CameraFragment start(CameraCharacteristics... cameras) {
        // Cameras get the ids "0", "1" and so on, in argument order.
        for (int i = 0; i < cameras.length; i++) {
            DeviceHost.addCamera(String.valueOf(i), cameras[i]);
        }
        if (cameras.length == 0) {
            DeviceHost.addTwoCameras();
        }
        DeviceHost.deviceSettings();
        DeviceHost.grantAll();
        DeviceHost.addEncoders();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling for 0 ms runs the main-looper tasks already due without moving the clock forward.
        idleFor(0);
        CameraFragment fragment = (CameraFragment) activity.getSupportFragmentManager().findFragmentByTag("CameraFragment");
        fragment.onSurfaceChanged(new Surface(new SurfaceTexture(0)));
        idleFor(0);
        return fragment;
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static <T> T request(CaptureRequest.Key<T> key) {
        return repeating.get(key);
    }

    /** The camera reports a frame whose focus is in afState. */
    static void focus(int afState) {
        // The result answers the current repeating request and carries only CONTROL_AF_STATE, so
        // the fragment reacts to the focus state alone.
        results.onCaptureCompleted(null, repeating, TotalCaptureResultBuilder.newBuilder().set(CaptureResult.CONTROL_AF_STATE, afState).build());
        idleFor(0);
    }

    static String message(CameraFragment fragment) {
        // Idling first lets a posted snackbar appear before its text is read.
        idleFor(0);
        return ((TextView) fragment.requireActivity().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /** Long-presses the button; gives its popup's menu and the enable submenu. */
    static Menu[] longPress(View button) {
        button.performLongClick();
        CameraMenuLongClickListener listener = (CameraMenuLongClickListener) shadowOf(button).getOnLongClickListener();
        // The popup menu lists the choices plus one extra item, and the enable submenu has one
        // tick item per choice: 2 + 1 and 2 for two cameras, 4 + 1 for four qualities.
        return new Menu[]{((PopupMenu) listener.popup).getMenu(), (Menu) listener.enableMenu};
    }

    static void assertReticle(int colour, ImageView reticle) {
        assertEquals(View.VISIBLE, reticle.getVisibility());
        // The reticle is tinted through a PorterDuffColorFilter, whose colour must equal the
        // colour resource.
        assertEquals(reticle.getResources().getColor(colour, null), ((PorterDuffColorFilter) reticle.getColorFilter()).getColor());
    }

    static void assertCamera(String id, CameraFragment fragment) {
        idleFor(0);
        assertEquals(id, fragment.cameraSession.cameraInfo.cameraId);
    }

    @Test
    public void opensOnThePreviewSurfaceAndReleases() {
        CameraFragment fragment = start();
        assertEquals(new Range<>(15, 30), request(CONTROL_AE_TARGET_FPS_RANGE));
        // One available permit means no camera open is in progress.
        assertEquals(1, fragment.cameraLock.availablePermits());
        fragment.onPause();
        assertNull(fragment.cameraSession.device);
        assertEquals(1, fragment.cameraLock.availablePermits());
        // A new surface starts an open that holds the permit until the device callback runs on the
        // next idle.
        fragment.onSurfaceChanged(new Surface(new SurfaceTexture(0)));
        assertEquals(0, fragment.cameraLock.availablePermits()); // held until the camera has opened
        idleFor(0);
        assertNotNull(fragment.cameraSession.device);
        assertEquals(1, fragment.cameraLock.availablePermits());
        fragment.onSurfaceDestroyed();
        assertNull(fragment.cameraSession.device);
    }

    @Test
    public void switchesCamera() {
        CameraFragment fragment = start();
        View button = fragment.menuBinding.switchCameraButton;
        button.performClick();
        assertCamera("1", fragment);
        button.performClick();
        assertCamera("0", fragment);
        Menu[] menus = longPress(button);
        assertEquals(2 + 1, menus[0].size());
        assertEquals(2, menus[1].size());
        // Item id 1 in the chooser selects camera "1".
        menus[0].performIdentifierAction(1, 0);
        assertCamera("1", fragment);
        menus[1].performIdentifierAction(3, 0); // unticks camera 1
        assertNull(menus[0].findItem(1));
        // With camera "1" disabled, switching can only reach camera "0".
        button.performClick();
        assertCamera("0", fragment);
    }

    @Test
    public void switchesQuality() {
        CameraFragment fragment = start();
        MenuBinding menu = fragment.menuBinding;
        CameraSession session = fragment.cameraSession;
        menu.switchQualityLayout.performClick();
        assertEquals("1280x720 (16:9) @ 30.00fps", message(fragment));
        // A quality change keeps the same CameraSession object instead of building a new one.
        assertSame(session, fragment.cameraSession);
        // With four qualities, the slider positions are 0, 1/3, 2/3 and 1, so the first quality
        // after the start sits at 1/3.
        assertEquals(1 / 3F, menu.qualitySlider.getProgress(), 1e-6);
        assertEquals(2, menu.qualityIcon.getDrawable().getLevel());
        for (int i = 0; i < 3; i++) {
            menu.switchQualityLayout.performClick();
            idleFor(0); // the camera opens before the next click counts
        }
        assertEquals("1920x1080 (16:9) @ 30.00fps", message(fragment));
        Menu[] menus = longPress(menu.switchQualityLayout);
        assertEquals(4 + 1, menus[0].size());
        menus[0].performIdentifierAction(2, 0);
        assertEquals("640x480 (4:3) @ 30.00fps", message(fragment));
        // Submenu ids 4 to 7 untick all four qualities; with none enabled, the next click shows
        // the no-resolution error instead of a quality.
        for (int id = 4; id < 8; id++) {
            menus[1].performIdentifierAction(id, 0);
        }
        menu.switchQualityLayout.performClick();
        assertEquals(fragment.getString(R.string.cameraerror_noresolution), message(fragment));
    }

    @Test
    public void zooms() {
        CameraFragment fragment = start();
        ControlViews zoom = fragment.zoomBinding;
        zoom.zoomInButton.performClick();
        assertEquals(1.7F, request(CONTROL_ZOOM_RATIO), 1e-5);
        assertEquals(1.7F, zoom.slider.getProgress(), 1e-5);
        zoom.zoomOutButton.performLongClick();
        idleFor(100);
        zoom.zoomOutButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Each repeat of the held button lowers the zoom by 7/250 = 0.028, so steps counts the
        // repeats since 1.7.
        float steps = (1.7F - fragment.cameraSession.zoomLevel) * 250 / 7;
        idleFor(100);
        assertTrue(steps > 1);
        // The drop from 1.7 must still be a whole number of 0.028 steps, and more than one step
        // must have run during the 100 ms hold.
        assertEquals(Math.round(steps), (1.7F - fragment.cameraSession.zoomLevel) * 250 / 7, 1e-3);
        zoom.zoomInButton.performLongClick(); // a cancelled gesture stops the repeat too
        idleFor(100);
        zoom.zoomInButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        float level = fragment.cameraSession.zoomLevel;
        idleFor(100);
        // After ACTION_CANCEL, another 100 ms leaves the zoom exactly where it was.
        assertEquals(level, fragment.cameraSession.zoomLevel, 0);
        fragment.onProgressChanged(zoom.slider, 5F);
        fragment.onScale(1.2F);
        assertEquals(5.7F, request(CONTROL_ZOOM_RATIO), 1e-5);
        fragment.onDoubleTap();
        assertEquals(1F, zoom.slider.getProgress(), 0);
        assertTrue(zoom.slider.isEnabled());
        fragment.menuBinding.switchCameraButton.performClick();
        idleFor(0);
        // Switching to the other camera of the standard pair disables the zoom slider.
        assertFalse(zoom.slider.isEnabled());
    }

    @Test
    public void setsExposure() {
        CameraFragment fragment = start();
        MenuBinding menu = fragment.menuBinding;
        fragment.onProgressChanged(menu.exposureSlider, 13.7F);
        // 13.7 ends at 12 and -3.9 at -3 rather than -4, so fractions are cut toward zero and the
        // value is held within the camera's range.
        assertEquals((Integer) 12, request(CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals(12F, menu.exposureSlider.getProgress(), 0);
        fragment.onProgressChanged(menu.exposureSlider, -3.9F);
        assertEquals((Integer) (-3), request(CONTROL_AE_EXPOSURE_COMPENSATION));
        // The tick labels show the steps on each side of zero, with zero itself left out.
        assertEquals("-2 -1 1 2", menu.exposureLabelN2.getText() + " " + menu.exposureLabelN1.getText() + " "
                + menu.exposureLabelP1.getText() + " " + menu.exposureLabelP2.getText());
    }

    @Test
    public void focusesOnTheTappedRegion() throws InterruptedException {
        CameraFragment fragment = start();
        ImageView reticle = fragment.binding.overlayImage;
        View view = fragment.binding.cameraView;
        fragment.onTap(view.getWidth() / 2F, view.getHeight() / 2F, true);
        assertEquals((Integer) CONTROL_AF_MODE_CONTINUOUS_VIDEO, request(CONTROL_AF_MODE));
        Rect region = request(CONTROL_AE_REGIONS)[0].getRect(); // the view's centre is the sensor's
        assertEquals(2000, region.centerX(), 1);
        assertEquals(1500, region.centerY(), 1);
        assertEquals(region, request(CONTROL_AF_REGIONS)[0].getRect());
        // While the camera scans, the reticle shows the continuous-focus colour; once focused, it
        // hides after 3 s.
        focus(CONTROL_AF_STATE_PASSIVE_SCAN);
        assertReticle(R.color.focus_continuous, reticle);
        focus(CONTROL_AF_STATE_PASSIVE_FOCUSED);
        idleFor(3000);
        assertEquals(View.GONE, reticle.getVisibility());
        fragment.onTap(100, 200, false); // a locked focus stays shown once complete
        // The reticle is centred horizontally on the tapped x.
        assertEquals(100 - reticle.getWidth() / 2F, reticle.getX(), 0);
        assertEquals((Integer) CONTROL_AF_MODE_AUTO, request(CONTROL_AF_MODE));
        // A locked tap switches to AUTO mode and sends a single capture that starts the focus
        // trigger.
        assertEquals((Integer) CONTROL_AF_TRIGGER_START, single.get(CONTROL_AF_TRIGGER));
        focus(CONTROL_AF_STATE_FOCUSED_LOCKED);
        idleFor(3000);
        assertReticle(R.color.focus_locked, reticle);
        fragment.onTap(100, 200, false);
        focus(CONTROL_AF_STATE_NOT_FOCUSED_LOCKED);
        // A lock that failed shows the failure colour, and unlike a success it hides again after 3
        // s.
        assertReticle(R.color.focus_fail, reticle);
        idleFor(3000);
        assertEquals(View.GONE, reticle.getVisibility());
        // A focus state that the camera reports off the main thread while the view goes away.
        Thread camera = new Thread(() -> fragment.onSessionStateChanged(CaptureState.Active, true));
        camera.start();
        camera.join();
        // After that off-thread state change, detaching the fragment must not fail and must clear
        // its binding.
        fragment.getParentFragmentManager().beginTransaction().detach(fragment).commitNow();
        idleFor(0);
        assertNull(fragment.binding);
    }

    @Test
    public void togglesFlashGridAndSettings() {
        CameraFragment fragment = start();
        MenuBinding menu = fragment.menuBinding;
        menu.flashButton.performClick();
        // Each flash click alternates the repeating request between torch and off, and the
        // button's selected state follows it.
        assertEquals((Integer) FLASH_MODE_TORCH, request(FLASH_MODE));
        assertTrue(menu.flashButton.isSelected());
        menu.flashButton.performClick();
        assertEquals((Integer) FLASH_MODE_OFF, request(FLASH_MODE));
        menu.gridButton.performClick();
        assertEquals(View.VISIBLE, fragment.binding.ivGrid.getVisibility());
        assertTrue(menu.gridButton.isSelected());
        menu.settingsButton.performClick();
        // The settings button hides both the control group and the control bar; the activity built
        // later shows that the hidden state is kept.
        assertEquals(View.GONE, menu.controlGroup.getVisibility());
        assertEquals(View.GONE, fragment.binding.controlBar.getVisibility());
        assertFalse(menu.settingsButton.isSelected());
        menu.switchCameraButton.performClick();
        idleFor(0);
        // The camera reached by switching leaves the flash button disabled.
        assertFalse(menu.flashButton.isEnabled());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(0);
        assertEquals(View.GONE, restarted.findViewById(R.id.cgControls).getVisibility());
    }

    @Test
    public void cameraErrorShowsAndReleasesOnTheOnlyCamera() {
        CameraFragment fragment = start(DeviceHost.camera(CameraCharacteristics.LENS_FACING_BACK, true, 8F, new Size(1280, 720), new Size(640, 360)));
        // With one camera only, the switch button is disabled.
        assertFalse(fragment.menuBinding.switchCameraButton.isEnabled());
        CameraSession session = fragment.cameraSession;
        session.deviceCallback.onError(session.device, 4); // as the device reports an error
        // The error code from the device callback appears in parentheses in the message, and the
        // device is released.
        assertEquals("Can't open the back camera 0 (4).", message(fragment));
        assertNull(session.device);
    }

    @Test
    public void noCameraShowsTheNoCameraMessage() {
        // No camera is added here, so the activity shows a dialog with the no-camera message.
        DeviceHost.deviceSettings();
        DeviceHost.grantAll();
        Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(0);
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("No usable camera was found.", text.getText().toString());
    }
}
