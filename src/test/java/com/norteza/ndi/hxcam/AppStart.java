/*
 * Runs the whole app once under Robolectric in a landscape 800x400 dp window with native graphics,
 * then reports what came of it. The order matters. The device, the codec and the microphone are
 * prepared before the activity is built. The receiver connects only after the first idle. The
 * camera fragment then gets a surface, codec config and one frame. Only after the waits does the
 * run read the screen, draw the window into a bitmap and print the receiver's counts. The output
 * goes to standard output and to a PNG file, and nothing is asserted.
 */
package com.norteza.ndi.hxcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import app.camera.fragment.CameraFragment;
import app.camera.stream.StreamingTest;
import app.camera.stream.VideoEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import ndi.Receiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The program's start on the host (see README): the device's part (settings, permissions, two cameras,
 * encoders, the preview surface, the encoders' input surfaces and codec config, a camera frame and the
 * microphone, with the shadows of the tests that supply them), then MainActivity as the device launches it.
 * An NDI receiver on the "network" connects to the app. Prints what the screen shows and what the receiver
 * got, and writes a PNG of the window to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land", shadows = {CameraScreenTest.Encoder.class,
        StreamingTest.CameraFrames.class, StreamingTest.Display.class, StreamingTest.DeviceAudio.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    // These are the controls whose state is printed; an id not found in the window is skipped
    // rather than failing the run.
    private static final int[] BUTTONS = {R.id.ibBroadcast, R.id.ibFlash, R.id.ibGrid, R.id.ibMute, R.id.ibSettings,
            R.id.ibSwitchCamera, R.id.ibSwitchQuality, R.id.ibZoomIn, R.id.ibZoomOut, R.id.sbZoom, R.id.sbExposure,
            R.id.sbQuality};

    @Test
    public void start() throws IOException, InterruptedException {
        DeviceHost.standardDevice();
        Settings.Secure.putString(DeviceHost.app().getContentResolver(), "bluetooth_name", "Host camera");
        // The encoder's buffers hold a 1920x1080 I420 frame; the microphone gives its PCM every 10 ms.
        ShadowMediaCodec.addEncoder(DeviceHost.AVC_ENCODER,
                new ShadowMediaCodec.CodecConfig(3110400, 3110400, (in, out) -> out.put(in)));
        DeviceHost.pacedMicrophone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the startup work the activity posted, such as adding the camera fragment,
        // before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Receiver receiver = Receiver.connect("HOST-CAMERA");
        CameraFragment fragment = (CameraFragment) activity.getSupportFragmentManager().findFragmentByTag("CameraFragment");
        // When no fragment was added under that tag, the camera steps are skipped and only the
        // screen and the receiver are reported.
        if (fragment != null) {
            // The preview surface comes, the camera opens, and the encoders give their codec config.
            fragment.onSurfaceChanged(new Surface(new SurfaceTexture(0)));
            shadowOf(Looper.getMainLooper()).idle();
            for (VideoEncoder encoder : new VideoEncoder[]{fragment.streamer.pgmOutput, fragment.streamer.pvwOutput}) {
                // Only running encoders take the config; take() gives the index of an input buffer
                // the encoder has made available.
                if (encoder.isRunning()) {
                    int index = encoder.getFrameQueue().take();
                    // The five bytes written here match the length 5 queued next, and the flag
                    // marks them as codec config rather than as a frame.
                    encoder.getVideoCodec().getInputBuffer(index).put(new byte[]{0, 0, 0, 1, 0x67});
                    encoder.getVideoCodec().queueInputBuffer(index, 0, 5, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                }
            }
            // A real sleep gives work on other threads time to run, which idling the main looper
            // alone does not advance.
            Thread.sleep(200);
            // A camera frame reaches the capture surface.
            if (fragment.streamer.forwarder != null) {
                // The CameraFrames shadow hands out the frame stored in next when the forwarder
                // reads from its image reader.
                StreamingTest.CameraFrames.next = StreamingTest.frame(5_000_000_000L, 3);
                fragment.streamer.forwarder.onImageAvailable(fragment.streamer.forwarder.getImageReader());
            }
            Thread.sleep(500);
            // After the sleep, idling for 100 ms lets the UI updates posted meanwhile, such as a
            // snackbar, reach the window.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View window = activity.getWindow().getDecorView();

        System.out.println("== Screen ==");
        System.out.println("Cameras found: " + MainActivity.cameraInfos.size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing is printed, so one that was already dismissed does
        // not appear.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + text(dialog.findViewById(androidx.appcompat.R.id.alertTitle)) + " / "
                    + text(dialog.findViewById(android.R.id.message)));
        }
        System.out.println("Snackbar: " + text(window.findViewById(com.google.android.material.R.id.snackbar_text)));
        for (int id : BUTTONS) {
            View button = window.findViewById(id);
            if (button != null) {
                System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                        + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                        + (button.isEnabled() ? ", enabled" : ", disabled")
                        + (button.isSelected() ? ", selected" : ""));
            }
        }

        // The bitmap takes the decor view's size after layout; with native graphics mode, draw
        // produces real pixels for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + png.getAbsolutePath());

        // connect can give null when no sender was found; then only the heading is printed.
        System.out.println("== NDI receiver of " + (receiver == null ? "(no sender)" : receiver.sender.name) + " ==");
        if (receiver != null) {
            receiver.videoConfig.forEach((profileId, config) -> System.out.println("Video config, profile " + profileId
                    + ": " + Arrays.toString(config.format) + " (width, height, fps)"));
            // Frame counts are printed for profile ids 0 and 1 only, while the config lines cover
            // every profile the receiver recorded.
            for (int profileId = 0; profileId < 2; profileId++) {
                System.out.println("Frames, profile " + profileId + ": " + receiver.framesOf(profileId).size());
            }
            System.out.println("Audio frames: " + receiver.audio.size()
                    + (receiver.audio.isEmpty() ? "" : " at " + Arrays.toString(receiver.audio.get(0).format)));
        }
    }

    private static String text(View view) {
        // Anything that is not a TextView, including null from a failed findViewById, prints as
        // "(none)".
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "(none)";
    }
}
