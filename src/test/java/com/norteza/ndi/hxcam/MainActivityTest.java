/*
 * Launches MainActivity on devices built with DeviceHost and checks what start-up produces. It
 * checks the camera list in the static MainActivity.cameraInfos, whether a CameraFragment is
 * attached and which dialog, if any, is showing. Each test prepares the device before launch.
 * Dialog text is read from the latest dialog through ShadowDialog.
 */
package com.norteza.ndi.hxcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.util.Size;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.camera.fragment.CameraFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static MainActivity launch() {
        // setup() drives the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs posted work, such as fragment transactions and dialogs,
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String dialogMessage() {
        // Fails here when no dialog was shown at all.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Reads the standard android.R.id.message view that holds the dialog's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void launchScansCamerasAndShowsTheCameraScreen() {
        DeviceHost.standardDevice();
        MainActivity activity = launch();
        // cameraInfos is static, so it is read straight from the class after launch; camera "0"
        // comes first.
        assertEquals(2, MainActivity.cameraInfos.size());
        assertEquals("0", MainActivity.cameraInfos.get(0).cameraId);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("CameraFragment") instanceof CameraFragment);
        // A full device reaches the camera screen with no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cameraWithoutViewfinderSizeIsReportedAndLeftOut() {
        DeviceHost.standardDevice();
        // Camera "2" offers only 640x360, so it is reported and left out of cameraInfos, which
        // keeps the count at 2.
        DeviceHost.addCamera("2", DeviceHost.camera(CameraCharacteristics.LENS_FACING_EXTERNAL, false, 1.0F,
                new Size(640, 360)));
        MainActivity activity = launch();
        assertEquals(2, MainActivity.cameraInfos.size());
        assertEquals("The external camera 2 has no viewfinder size.", dialogMessage());
        // While the dialog is up, no CameraFragment is attached.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CameraFragment"));
        // android.R.id.button3 is the neutral button; after it is clicked and the looper is idled,
        // the camera screen is attached.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CameraFragment"));
    }

    @Test
    public void noCameraShowsTheNoCameraDialog() {
        // No cameras are added, so the camera scan finds none.
        DeviceHost.deviceSettings();
        DeviceHost.grantAll();
        launch();
        assertTrue(MainActivity.cameraInfos.isEmpty());
        assertEquals(DeviceHost.app().getString(R.string.cameraerror_nocameras), dialogMessage());
    }

    @Test
    public void missingPermissionsAreRequestedWithTheRationaleFirst() {
        DeviceHost.deviceSettings();
        DeviceHost.addTwoCameras();
        // Marking CAMERA as needing a rationale makes the activity explain itself before it asks
        // for the permission.
        shadowOf(DeviceHost.app().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        MainActivity activity = launch();
        assertEquals(DeviceHost.app().getString(R.string.permission_required_message), dialogMessage());
        // No permission has been requested while the rationale dialog is up.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // android.R.id.button1 is the positive button; clicking it leads to the permission request
        // with request code 17.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(17, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Nothing is set up until the camera is granted; audio alone may stay missing.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CameraFragment"));
    }
}
