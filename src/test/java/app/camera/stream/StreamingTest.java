/*
 * Runs MainActivity on these shadows and checks what an ndi.Receiver connected to the sender
 * receives. start builds the activity for a chosen DeviceConfig and must run first. configure then
 * builds the output configuration for the second camera and describes it as text. start sets
 * DeviceProfiles.selectedDevice and clears the static Display.queued, and tests set the static
 * CameraFrames.next before each frame they push. codecConfig, frame and plane build the encoder's
 * first input and camera images, and await polls for results from background threads.
 */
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
import android.graphics.ImageFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import app.camera.CameraInfo;
import app.camera.CameraOutputConfiguration;
import app.camera.CaptureSurface;
import app.camera.fragment.CameraFragment;
import app.camera.fragment.DeviceConfig;
import app.camera.fragment.DeviceMatcher;
import app.camera.fragment.DeviceProfiles;

import com.norteza.ndi.hxcam.CameraScreenTest;
import com.norteza.ndi.hxcam.DeviceHost;
import com.norteza.ndi.hxcam.MainActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

import ndi.Receiver;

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
 * supplied here as the device would: encoder input surfaces (CameraScreenTest.Encoder), buffers and codec config,
 * camera frames in the ImageReader (CameraFrames), the display behind an ImageWriter (Display), the audio
 * properties (DeviceAudio) and the microphone's PCM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraScreenTest.Encoder.class, StreamingTest.CameraFrames.class, StreamingTest.Display.class,
        StreamingTest.DeviceAudio.class})
public class StreamingTest {
    private ActivityController<MainActivity> controller;
    private CameraFragment fragment;
    private CameraInfo frontCamera;

    // The device profile is set and the AVC encoder registered before the activity is built, so
    // setup already sees both. Display.queued is static and is cleared because a test compares it
    // whole.
    private void start(DeviceConfig device) {
        DeviceHost.standardDevice();
        Settings.Secure.putString(DeviceHost.app().getContentResolver(), "bluetooth_name", "Cam");
        // The AVC encoder's buffers hold a 1280x720 I420 frame; it passes its input on as output.
        ShadowMediaCodec.addEncoder(DeviceHost.AVC_ENCODER,
                new ShadowMediaCodec.CodecConfig(1382400, 1382400, (in, out) -> out.put(in)));
        DeviceProfiles.selectedDevice = device;
        Display.queued.clear();
        DeviceHost.pacedMicrophone();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work posted to the main looper during setup, so the fragment exists before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (CameraFragment) controller.get().getSupportFragmentManager().findFragmentByTag("CameraFragment");
        // configure recognises this surface by identity and marks it =preview.
        fragment.previewSurface = new Surface(new SurfaceTexture(0));
        // The second entry of MainActivity.cameraInfos, used by configure and the surface-mode
        // test.
        frontCamera = MainActivity.cameraInfos.get(1);
    }

    /** Surface names, fps range, and each encoder's size and mode. */
    private String configure(DeviceConfig device) {
        DeviceProfiles.selectedDevice = device;
        CameraOutputConfiguration configuration = fragment.createOutputConfiguration(frontCamera);
        // "View=preview PGM PVW [15, 30] 640x360 surface 1280x720 surface" lists the surfaces and
        // the fps range, then the PGM and PVW encoders. Each encoder shows "stopped" before its
        // size when it is not running, and "surface" or "manual" after it.
        StringBuilder text = new StringBuilder();
        for (CaptureSurface surface : configuration.surfaces) {
            text.append(surface.name).append(surface.surface == fragment.previewSurface ? "=preview " : " ");
        }
        text.append(configuration.fpsRange);
        for (VideoEncoder encoder : new VideoEncoder[]{fragment.streamer.pgmOutput, fragment.streamer.pvwOutput}) {
            text.append(encoder.isRunning() ? " " : " stopped ").append(encoder.getProfile().size)
                    .append(encoder.getInputSurface() != null ? " surface" : " manual");
        }
        return text.toString();
    }

    @Test
    public void outputConfigurationPerCaptureMethod() {
        start(DeviceProfiles.profiles[3]);
        // With no capture-method selector, the camera feeds the preview and both encoders through
        // their input surfaces.
        DeviceConfig noSelector = new DeviceConfig("default", false, false, null, null, null, DeviceMatcher.DEFAULT_SELECTOR, 62);
        assertEquals("View=preview PGM PVW [15, 30] 640x360 surface 1280x720 surface", configure(noSelector));
        fragment.releaseCamera();
        // profiles[3] captures PVW twice without using the preview surface and feeds the 640x360
        // encoder by hand, so an ImageWriter is set up for the preview hand-over.
        assertEquals("PVW PVW [15, 30] 640x360 manual 1280x720 surface", configure(DeviceProfiles.profiles[3]));
        assertNotNull(fragment.streamer.forwarder.getImageWriter());
        fragment.releaseCamera();
        // profiles[2] feeds both encoders by hand from an ImageReader and needs no ImageWriter.
        assertEquals("View=preview PGM [15, 30] 640x360 manual 1280x720 manual", configure(DeviceProfiles.profiles[2]));
        assertEquals(35, fragment.streamer.forwarder.getImageReader().getImageFormat());
        assertNull(fragment.streamer.forwarder.getImageWriter());

        // With the codec list emptied, no encoder fits.
        ShadowMediaCodecList.reset();
        // The failure path must give back the permit taken here, which an availablePermits of 1
        // confirms.
        assertTrue(fragment.cameraLock.tryAcquire()); // as openCamera holds it
        assertNull(fragment.createOutputConfiguration(frontCamera));
        // The snackbar is shown through posted work, so the looper is idled before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = fragment.requireActivity().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("No suitable encoder found", snackbar.getText().toString());
        assertEquals(1, fragment.cameraLock.availablePermits());
        assertFalse(fragment.streamer.pgmOutput.isRunning());
    }

    @Test
    public void muteButtonTogglesOrAsksForMicrophone() {
        start(DeviceProfiles.profiles[3]);
        View mute = fragment.menuBinding.muteButton;
        // While RECORD_AUDIO is granted, each click flips isMuted.
        mute.performClick();
        assertTrue(fragment.ndi.isMuted());
        mute.performClick();
        assertFalse(fragment.ndi.isMuted());

        shadowOf(DeviceHost.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // After a pause and resume without the permission, no audio encoder is created.
        controller.pause().resume();
        assertNull(fragment.streamer.audioEncoder);
        // Without the permission, the click requests it and leaves mute unchanged.
        mute.performClick();
        assertFalse(fragment.ndi.isMuted());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        DeviceHost.grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller.pause().resume();
        assertNotNull(fragment.streamer.audioEncoder);
    }

    @Test
    public void manualModeSendsCameraFramesUnderEachProfile() throws Exception {
        start(DeviceProfiles.profiles[2]);
        Receiver receiver = Receiver.connect("CAM");
        configure(DeviceProfiles.profiles[2]);
        SplitImageCapturer capturer = fragment.streamer;
        for (VideoEncoder encoder : new VideoEncoder[]{capturer.pgmOutput, capturer.pvwOutput}) {
            // Each encoder's first input is its codec config, which the pass-through encoder
            // returns as output and the receiver then gets as that profile's video config.
            codecConfig(encoder);
        }
        // videoConfig is looked up by profile id: 0 is the 640x360 encoder and 1 the 1280x720 one,
        // both at 30/1 fps.
        await(() -> receiver.videoConfig.size() == 2);
        assertArrayEquals(new int[]{640, 360, 30, 1}, receiver.videoConfig.get(0).format);
        assertArrayEquals(new int[]{1280, 720, 30, 1}, receiver.videoConfig.get(1).format);
        // A frame that cannot be converted leaves the input buffer it took to the next frame.
        await(() -> !capturer.pgmOutput.getFrameQueue().isEmpty());
        int free = capturer.pgmOutput.getFrameQueue().size();
        // frame(0, 2) lacks the V plane, so sendFrame returns false and the free-buffer count is
        // unchanged.
        assertFalse(capturer.pgmOutput.sendFrame(frame(0, 2)));
        assertEquals(free, capturer.pgmOutput.getFrameQueue().size());
        // The test calls the reader's listener itself; CameraFrames makes acquireLatestImage
        // return this image.
        CameraFrames.next = frame(5_000_000_000L, 3);
        capturer.forwarder.onImageAvailable(capturer.forwarder.getImageReader());
        await(() -> receiver.framesOf(0).size() == 1 && receiver.framesOf(1).size() == 1);
        int[][] sizes = {{640, 360}, {1280, 720}};
        for (int profileId = 0; profileId < 2; profileId++) {
            Receiver.Frame frame = receiver.framesOf(profileId).get(0);
            int luma = sizes[profileId][0] * sizes[profileId][1];
            // I420 at the profile's size: Y, then U and V at a quarter each.
            assertArrayEquals(new byte[]{0x50, 0x60, 0x70}, new byte[]{frame.data[luma - 1], frame.data[luma], frame.data[luma * 5 / 4]});
            // In this mode the camera timestamp reaches the receiver unchanged, and the frame is
            // not a key frame.
            assertEquals(5_000_000_000L, frame.timestamp);
            assertFalse(frame.keyFrame);
        }

        // With a preview surface the image is handed on to it, its timestamp made relative to now.
        fragment.releaseCamera();
        configure(DeviceProfiles.profiles[3]);
        // The same image object is kept so its rewritten timestamp can be read back.
        Image image = CameraFrames.next = frame(5_000_000_000L, 3);
        fragment.streamer.forwarder.onImageAvailable(fragment.streamer.forwarder.getImageReader());
        assertEquals(List.of(image), Display.queued);
        // elapsedRealtimeNanos is read again after the call, so this matches only while
        // Robolectric's clock stands still between the two reads.
        assertEquals(5_000_000_000L - SystemClock.elapsedRealtimeNanos(), image.getTimestamp());
    }

    @Test
    public void microphoneReachesReceiversUnlessMuted() throws Exception {
        start(DeviceProfiles.profiles[3]);
        Receiver receiver = Receiver.connect("CAM");
        configure(DeviceProfiles.profiles[3]);
        AudioEncoder audio = fragment.streamer.audioEncoder;
        assertTrue(audio.isRunning());
        // The microphone's PCM arrives over time, so the test waits for a few frames. The 48000 Hz
        // rate comes from DeviceAudio, with two channels.
        await(() -> receiver.audio.size() > 2);
        assertArrayEquals(new int[]{48000, 2}, receiver.audio.get(0).format);

        fragment.menuBinding.muteButton.performClick();
        // The first sleep lets frames already in flight arrive; after that the count must stay the
        // same for 200 ms.
        Thread.sleep(100);
        int sent = receiver.audio.size();
        Thread.sleep(200);
        assertEquals(sent, receiver.audio.size());
        // Pausing stops the audio encoder and drops its codec.
        controller.pause();
        assertFalse(audio.isRunning());
        assertNull(audio.codec);
    }

    @Test
    public void surfaceModeSendsTheCodecConfigThatFollowsTheHandOver() throws Exception {
        start(DeviceProfiles.profiles[3]);
        Receiver receiver = Receiver.connect("CAM");
        VideoEncoder encoder = fragment.streamer.pvwOutput;
        // The camera draws as soon as it has the surface, and the device's encoder answers with its codec config.
        assertTrue(encoder.startVideo(frontCamera.profileFinder.viewfinderProfile, surface -> {
            try {
                codecConfig(encoder);
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return Unit.INSTANCE;
        }));
        await(() -> receiver.videoConfig.size() == 1);
        // videoConfig holds a single entry, yet get(1) returns it, so entries are keyed by profile
        // id and pvwOutput's config sits under id 1.
        assertArrayEquals(new int[]{1280, 720, 30, 1}, receiver.videoConfig.get(1).format);
    }

    /** The encoder's first output, its codec config (SPS and PPS). */
    private static void codecConfig(VideoEncoder encoder) throws InterruptedException {
        // take waits for a free input buffer index and removes it from the queue.
        int index = encoder.getFrameQueue().take();
        encoder.getVideoCodec().getInputBuffer(index).put(new byte[]{0, 0, 0, 1, 0x67});
        // Five bytes flagged BUFFER_FLAG_CODEC_CONFIG, which the AVC shadow copies through to its
        // output.
        encoder.getVideoCodec().queueInputBuffer(index, 0, 5, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 5 s; the final assert fails the test if the condition never
        // held.
        for (long end = System.currentTimeMillis() + 5000; !condition.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** A 1280x720 camera frame: Y 0x50, U 0x60, V 0x70, the first planeCount of them. */
    public static Image frame(long timestamp, int planeCount) {
        // Arrays.copyOf truncates to planeCount, so 2 leaves out the V plane that sendFrame needs.
        Image.Plane[] planes = Arrays.copyOf(new Image.Plane[]{plane(1280, 0x50), plane(640, 0x60), plane(640, 0x70)}, planeCount);
        return new Image() {
            long time = timestamp;

            { mIsImageValid = true; }
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return 1280; }
            @Override public int getHeight() { return 720; }
            @Override public long getTimestamp() { return time; }
            // Settable, so the forwarder's timestamp rewrite is visible through getTimestamp.
            @Override public void setTimestamp(long timestamp) { time = timestamp; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }

    /** A plane of 16:9 rows, each rowStride bytes long. */
    private static Image.Plane plane(int rowStride, int value) {
        // Holds rowStride * 9 / 16 rows: 1280 gives 1280x720 = 921600 bytes, and 640 gives 640x360
        // = 230400.
        byte[] bytes = new byte[rowStride * rowStride * 9 / 16];
        Arrays.fill(bytes, (byte) value);
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            // A fresh wrapper per call, so every reader starts at position 0.
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
        };
    }

    /** The camera's latest frame in the ImageReader. */
    @Implements(ImageReader.class)
    public static class CameraFrames extends ShadowImageReader {
        /**
         * Static and never cleared by start, so each test sets it before driving the listener.
         */
        public static Image next;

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
            // Sample-rate keys get 48000, which the receiver's audio format reports; every other
            // key gets 256.
            return key.endsWith("SAMPLE_RATE") ? "48000" : "256";
        }
    }
}
