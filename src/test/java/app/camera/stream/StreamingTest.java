package app.camera.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.media.MediaCodec;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.camera.CameraInfo;
import app.camera.CameraOutputConfiguration;
import app.camera.CaptureSurface;
import app.camera.fragment.CameraFragment;
import app.camera.fragment.DeviceConfig;
import app.camera.fragment.DeviceMatcher;
import app.camera.fragment.DeviceProfiles;

import com.norteza.ndi.hxcam.DeviceHost;
import com.norteza.ndi.hxcam.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The stream from camera and microphone to the NDI receivers. What Robolectric lacks of the device is
 * supplied here as the device would: encoder input surfaces and buffers (DeviceCodec), camera frames in the
 * ImageReader (CameraFrames), the display behind an ImageWriter (Display) and the audio properties
 * (DeviceAudio).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StreamingTest.DeviceCodec.class, StreamingTest.CameraFrames.class, StreamingTest.Display.class,
        StreamingTest.DeviceAudio.class})
public class StreamingTest {
    private ActivityController<MainActivity> controller;
    private CameraFragment fragment;
    private CameraInfo frontCamera;

    private void start(DeviceConfig device) {
        DeviceHost.standardDevice();
        // The AVC encoder's buffers hold a 1280x720 I420 frame; it passes its input on as output.
        ShadowMediaCodec.addEncoder(DeviceHost.AVC_ENCODER,
                new ShadowMediaCodec.CodecConfig(1382400, 1382400, (in, out) -> out.put(in)));
        DeviceProfiles.selectedDevice = device;
        Display.queued.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (CameraFragment) controller.get().getSupportFragmentManager().findFragmentByTag("CameraFragment");
        fragment.previewSurface = new Surface(new SurfaceTexture(0));
        frontCamera = MainActivity.cameraInfos.get(1);
    }

    /** Surface names, fps range, and each encoder's size and mode. */
    private String configure(DeviceConfig device) {
        DeviceProfiles.selectedDevice = device;
        CameraOutputConfiguration configuration = fragment.createOutputConfiguration(frontCamera);
        StringBuilder text = new StringBuilder();
        for (CaptureSurface surface : configuration.surfaces) {
            text.append(surface.name).append(surface.surface == fragment.previewSurface ? "=preview " : " ");
        }
        text.append(configuration.fpsRange);
        for (VideoEncoder encoder : new VideoEncoder[]{fragment.streamer.pgmOutput, fragment.streamer.imageReader}) {
            text.append(encoder.isRunning() ? " " : " stopped ").append(encoder.getProfile().size)
                    .append(encoder.getInputSurface() != null ? " surface" : " manual");
        }
        return text.toString();
    }

    @Test
    public void outputConfigurationPerCaptureMethod() {
        start(DeviceProfiles.profiles[3]);
        DeviceConfig noSelector = new DeviceConfig("default", false, false, null, null, null, DeviceMatcher.DEFAULT_SELECTOR, 62);
        assertEquals("View=preview PGM PVW [15, 30] 640x360 surface 1280x720 surface", configure(noSelector));
        fragment.releaseCamera();
        assertEquals("PVW PVW [15, 30] 640x360 manual 1280x720 surface", configure(DeviceProfiles.profiles[3]));
        ImageReader reader = fragment.streamer.session.getImageReader();
        assertEquals(1280, reader.getWidth());
        assertNotNull(fragment.streamer.session.getImageWriter());
        fragment.releaseCamera();
        assertEquals("View=preview PGM [15, 30] 640x360 manual 1280x720 manual", configure(DeviceProfiles.profiles[2]));
        assertEquals(35, fragment.streamer.session.getImageReader().getImageFormat());
        assertNull(fragment.streamer.session.getImageWriter());

        ShadowMediaCodecList.reset();
        int permits = fragment.cameraLock.availablePermits();
        assertNull(fragment.createOutputConfiguration(frontCamera));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(fragment.requireActivity().getWindow().getDecorView(), "No suitable encoder found"));
        assertEquals(permits + 1, fragment.cameraLock.availablePermits());
        assertFalse(fragment.streamer.pgmOutput.isRunning());
    }

    @Test
    public void muteButtonTogglesOrAsksForMicrophone() {
        start(DeviceProfiles.profiles[3]);
        View mute = fragment.menuBinding.muteButton;
        mute.performClick();
        assertTrue(fragment.ndi.isMuted());
        mute.performClick();
        assertFalse(fragment.ndi.isMuted());

        shadowOf(DeviceHost.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        controller.pause().resume();
        assertNull(fragment.streamer.audioEncoder);
        mute.performClick();
        assertFalse(fragment.ndi.isMuted());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        DeviceHost.grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller.pause().resume();
        assertNotNull(fragment.streamer.audioEncoder);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The encoder's input surface, which a device's codec makes. */
    @Implements(MediaCodec.class)
    public static class DeviceCodec extends ShadowMediaCodec {
        @Implementation
        protected Surface createInputSurface() {
            return new Surface(new SurfaceTexture(0));
        }
    }

    /** The camera's latest frame in the ImageReader. */
    @Implements(ImageReader.class)
    public static class CameraFrames extends ShadowImageReader {
        static Image next;

        @Implementation
        protected Image acquireLatestImage() {
            return next;
        }
    }

    /** The display behind the preview surface: what an ImageWriter queues to it. */
    @Implements(ImageWriter.class)
    public static class Display {
        static final List<Image> queued = new ArrayList<>();

        @Implementation
        protected void queueInputImage(Image image) {
            queued.add(image);
        }
    }

    /** The device's output sample rate and buffer size, as AudioManager reports them. */
    @Implements(AudioManager.class)
    public static class DeviceAudio extends ShadowAudioManager {
        @Implementation
        protected String getProperty(String key) {
            return key.endsWith("SAMPLE_RATE") ? "48000" : "256";
        }
    }
}
