/*
 * Tests the app's NDI path end to end against Receiver, which connects to a sender by name. start
 * builds the standard device, sets the bluetooth_name setting and launches MainActivity, after
 * which a Receiver can connect as MY-PHONE-2. The tests then drive the camera fragment's tally
 * view, PGM and PVW encoders, broadcast button and sending-method menu. They feed codec input by
 * hand through encode and poll with await, which idles the main looper so posted UI updates run.
 * processI420 is tested directly on a handler built outside any activity.
 */
package com.norteza.ndi.hxcam.ndi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaCodec;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import app.camera.CameraProfiles;
import app.camera.fragment.AppLogger;
import app.camera.fragment.CameraFragment;
import app.camera.fragment.MenuLongClickListener;
import app.camera.stream.VideoEncoder;

import com.norteza.ndi.hxcam.DeviceHost;
import com.norteza.ndi.hxcam.MainActivity;
import com.norteza.ndi.hxcam.R;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ndi.Receiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NDIHandlerTest {
    /**
     * This handler is used only by the processI420 test; the other tests use the one inside the
     * launched app.
     */
    private final NDIHandler handler = new NDIHandler(null, 1);
    /**
     * Set by start; fragment() and the lifecycle calls need start to have run first.
     */
    private ActivityController<MainActivity> controller;

    /** Starts the app on a device named "My phone (2)": its sender is MY-PHONE-2. */
    private CameraFragment start() {
        DeviceHost.standardDevice();
        // The name is written before setup, so it is already in place when the activity starts.
        Settings.Secure.putString(DeviceHost.app().getContentResolver(), "bluetooth_name", "My phone (2)");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return fragment();
    }

    private CameraFragment fragment() {
        // Returns null when the fragment is not attached.
        return (CameraFragment) controller.get().getSupportFragmentManager().findFragmentByTag("CameraFragment");
    }

    @Test
    public void startNamesTheSender() {
        start();
        // connect returns null when no sender is registered under the name, so a non-null result
        // shows the sender exists.
        assertNotNull(Receiver.connect("MY-PHONE-2"));
    }

    @Test
    public void tallyLightFollowsTheReceiver() throws Exception {
        ImageView tally = start().binding.ivTally;
        Receiver receiver = Receiver.connect("MY-PHONE-2");
        // Program only should show the tally in the program colour; await is needed because tally
        // changes reach the view asynchronously.
        receiver.setTally(true, false);
        await(() -> tally.getVisibility() == View.VISIBLE && filtered(tally, R.color.tally_pgm));
        receiver.setTally(false, true);
        await(() -> filtered(tally, R.color.tally_pvw));
        // Closing the only receiver leaves no tally, and the view goes GONE.
        receiver.close();
        await(() -> tally.getVisibility() == View.GONE);
    }

    private static boolean filtered(ImageView view, int colour) {
        int color = view.getResources().getColor(colour, null);
        // Builds the expected filter with the same colour and SRC_ATOP and compares it with the
        // view's filter by equality.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP).equals(view.getColorFilter());
    }

    @Test
    public void broadcastButtonTurnsFramesEmpty() throws Exception {
        CameraFragment fragment = start();
        VideoEncoder encoder = fragment.streamer.pgmOutput;
        encoder.startVideo(CameraProfiles.profile360p, null);
        // The list is live: the sender appends to it, so later size checks see new frames.
        List<Receiver.Frame> frames = Receiver.connect("MY-PHONE-2").framesOf(0);
        // After a one-byte codec config and a two-byte frame, only one frame arrives, so the
        // config is not counted as a frame.
        encode(encoder, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 1);
        encode(encoder, 0, 2, 3);
        await(() -> frames.size() == 1);
        fragment.menuBinding.broadcastButton.performClick();
        assertFalse(fragment.ndi.isBroadcasting());
        // Turning broadcast off makes both the PGM and PVW encoders log a key-frame request.
        assertTrue(log().contains("(PGM).yieldKeyFrame") && log().contains("(PVW).yieldKeyFrame"));
        encode(encoder, MediaCodec.BUFFER_FLAG_KEY_FRAME, 4, 5);
        await(() -> frames.size() == 2);
        assertEquals(2, frames.get(0).data.length);
        // The frame sent before the click kept its 2 bytes; the key frame sent after it arrives
        // with no data.
        assertEquals(0, frames.get(1).data.length);
        encoder.stopVideo();
    }

    @Test
    public void keyFrameRequestsReachTheEncoderUntilStopVideo() throws Exception {
        VideoEncoder encoder = start().streamer.pvwOutput;
        encoder.startVideo(CameraProfiles.profile360p, null);
        Receiver receiver = Receiver.connect("MY-PHONE-2");
        encode(encoder, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 1);
        // Asks for a key frame under profile 1, the PVW encoder here; the log shows the request
        // reached that encoder.
        receiver.requestKeyFrame(1);
        await(() -> log().contains("(PVW).yieldKeyFrame"));
        encoder.stopVideo();
        // stopVideo must leave the key-frame monitor job finished, not merely cancelled in flight.
        assertTrue(encoder.getKeyFrameMonitorJob().isCompleted());
    }

    @Test
    public void sendingMethodMenuTakesEffectAtTheNextStart() throws Exception {
        // Confirming UDP switches the sender to UDP while the app keeps running.
        pick(start(), R.id.miSendingMethodUDP).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> transport().equals("UDP"));
        AlertDialog dialog = pick(fragment(), R.id.miSendingMethodTCP);
        // The negative button leaves the sender on UDP until the activity is stopped and started
        // again, after which it is TCP.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> !dialog.isShowing());
        assertEquals("UDP", transport());
        controller.pause().stop().start();
        assertEquals("TCP", transport());
    }

    private static AlertDialog pick(CameraFragment fragment, int item) {
        View button = fragment.menuBinding.broadcastButton;
        ((MenuLongClickListener) shadowOf(button).getOnLongClickListener()).popup.getMenu().performIdentifierAction(item, 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String transport() {
        // Each call connects a new receiver to whichever sender is registered under the name now,
        // so it sees a sender created after a restart.
        return Receiver.connect("MY-PHONE-2").sender.transport;
    }

    @Test
    public void processI420WritesTheLayoutOfTheColourFormat() {
        // With chroma pixel stride 2, only bytes 10, 11 and 20, 21 are taken. Format 19 writes
        // them as separate U and V runs, and 21 interleaves them. At output width 2, every other
        // luma byte and a single chroma pair are kept.
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 20, 21}, convert(4, 19));
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 20, 11, 21}, convert(4, 21));
        assertArrayEquals(new byte[]{0, 2, 4, 6, 10, 20}, convert(2, 19));
    }

    /** A 4x2 image, chroma pixel stride 2, into outWidth x 2: 19 is planar, 21 semi-planar. */
    private byte[] convert(int outWidth, int colourFormat) {
        // Two rows of luma plus half as much chroma: for width 4, that is 8 + 4 = 12 bytes.
        ByteBuffer out = ByteBuffer.allocate(outWidth * 3);
        handler.processI420(ByteBuffer.wrap(new byte[]{0, 1, 2, 3, 4, 5, 6, 7}), 4,
                ByteBuffer.wrap(new byte[]{10, 0, 11}), ByteBuffer.wrap(new byte[]{20, 0, 21}), 4, 2, 4, 2, out, outWidth, 2, colourFormat);
        return out.array();
    }

    /** The codec's part: it outputs these bytes with these flags. */
    private static void encode(VideoEncoder encoder, int flags, int... bytes) throws InterruptedException {
        // Waits up to 5 s for a free input buffer; on a timeout poll returns null, and unboxing it
        // throws, which fails the test.
        int index = encoder.getFrameQueue().poll(5, TimeUnit.SECONDS);
        for (int value : bytes) {
            encoder.getVideoCodec().getInputBuffer(index).put((byte) value);
        }
        // Every buffer is queued with timestamp 1000; only the flags tell a config, a key frame
        // and a plain frame apart.
        encoder.getVideoCodec().queueInputBuffer(index, 0, bytes.length, 1000, flags);
    }

    private static String log() throws Exception {
        // Reads the whole log file on each call, so contains() sees every line written so far.
        return new String(Files.readAllBytes(AppLogger.logFile.toPath()));
    }

    /** Runs the main looper until the condition holds, for 5 seconds at most. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each idle, so one that already holds returns at once.
        // The last check turns a timeout into an assertion failure.
        for (long end = System.currentTimeMillis() + 5000; !condition.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }
}
