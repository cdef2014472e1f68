/*
 * Keeps the NDI options as preference-backed properties and owns one Sender. It forwards encoded
 * video, codec configs, audio and tally queries to that sender, and each of those calls does
 * nothing or returns a neutral value while no sender exists. initialise must run first to create
 * the sender. release cancels the jobs collected in jobs and closes the sender. processI420 is a
 * separate pixel converter that fills a raw frame buffer at a profile's size from camera planes.
 */
package com.norteza.ndi.hxcam.ndi;

import android.media.MediaCodecInfo.CodecCapabilities;

import androidx.lifecycle.MutableLiveData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import app.camera.fragment.AppLogger;
import app.camera.fragment.PrefsStore;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.reflect.KProperty;
import kotlinx.coroutines.Job;

import ndi.Sender;

import org.json.JSONException;
import org.json.JSONObject;

/** The app's side of NDI: its settings, the tally state and what goes to the NDI sender. */
public final class NDIHandler {
    /**
     * Each delegate persists under the property name its getter passes from $$delegatedProperties,
     * and its first argument is the default when nothing is stored; mask 6 drops the key mapper.
     */
    public final PrefsStore.PrefDelegate<Boolean> initialiseFlagProp = new PrefsStore.PrefDelegate<>(Boolean.FALSE, false, null, 6);
    public final PrefsStore.PrefDelegate<Boolean> tcpProp = new PrefsStore.PrefDelegate<>(Boolean.TRUE, false, null, 6);
    public final PrefsStore.PrefDelegate<Boolean> muteProp = new PrefsStore.PrefDelegate<>(Boolean.FALSE, false, null, 6);
    public final PrefsStore.PrefDelegate<Boolean> broadcastProp = new PrefsStore.PrefDelegate<>(Boolean.TRUE, false, null, 6);
    /**
     * Each getter must pass the entry at its delegate's index: 1 for tcp, 2 for muted, 3 for
     * broadcasting.
     */
    public static final KProperty[] $$delegatedProperties = new KProperty[]{
            new MutablePropertyReference1Impl(NDIHandler.class, "initialiseFlag", "getInitialiseFlag()Z", 0),
            new MutablePropertyReference1Impl(NDIHandler.class, "tcp", "isTcp()Z", 0),
            new MutablePropertyReference1Impl(NDIHandler.class, "muted", "isMuted()Z", 0),
            new MutablePropertyReference1Impl(NDIHandler.class, "broadcasting", "isBroadcasting()Z", 0)};

    public final String initialiseOptions;
    public final List<Job> jobs = new ArrayList<>();
    public final MutableLiveData<Integer> status = new MutableLiveData<>(0);
    public int connectionCount;
    /** Kept after release, closed: its waits then last their timeouts, so the monitors never spin. */
    private volatile Sender sender;

    public NDIHandler(String initialiseOptions, int defaultsMask) {
        // Bit 1 of defaultsMask discards the argument and leaves initialiseOptions null.
        this.initialiseOptions = (defaultsMask & 1) != 0 ? null : initialiseOptions;
    }

    public boolean isTcp() {
        return (Boolean) tcpProp.getValue($$delegatedProperties[1]);
    }

    public void setSendingMethod(boolean tcp) {
        tcpProp.setValue($$delegatedProperties[1], tcp);
    }

    public boolean isMuted() {
        return (Boolean) muteProp.getValue($$delegatedProperties[2]);
    }

    public boolean isBroadcasting() {
        return (Boolean) broadcastProp.getValue($$delegatedProperties[3]);
    }

    /** Creates the sender; name comes JSON-quoted, ready for the JSON send configuration. */
    public void initialise(String name, String options, Boolean initialiseFlag, boolean tcp) {
        try {
            // name is spliced in raw, so an unquoted or malformed name makes the parse throw
            // JSONException. The name "Cam" with its quotes gives
            // {"name":"Cam","options":…,"transport":"TCP"}, and a null options or flag removes its
            // key.
            JSONObject config = new JSONObject("{\"name\":" + name + "}")
                    .put("options", options).put("initialiseFlag", initialiseFlag).put("transport", tcp ? "TCP" : "UDP");
            sender = new Sender(config.toString());
        } catch (JSONException | IllegalArgumentException e) {
            // On failure sender keeps its previous value, so with no earlier success the send
            // methods do nothing.
            AppLogger.INSTANCE.error("NDIHandler.initialise " + name, e);
        }
    }

    public void release() {
        for (Job job : jobs) {
            job.cancel((CancellationException) null);
        }
        jobs.clear();
        if (sender != null) {
            sender.close();
        }
    }

    public int getConnectionCount(int timeout) {
        // Zero before initialise or after a failed one.
        return sender == null ? 0 : sender.getConnections(timeout);
    }

    /** The tally light's state, waiting up to the timeout for a change: 1 while connected, 2 on program, 8 on preview. */
    public int getTally(int timeout) {
        // Reads the volatile field once, so the null check and both queries use the same sender.
        Sender current = sender;
        if (current == null) {
            return 0;
        }
        int tally = current.getTally(timeout);
        // Connected and on preview with program off gives 1 | 8 = 9; with no connections the low
        // bit stays 0 even when tally bits are set.
        return (current.getConnections(0) > 0 ? 1 : 0) | ((tally & Sender.ON_PROGRAM) != 0 ? 2 : 0)
                | ((tally & Sender.ON_PREVIEW) != 0 ? 8 : 0);
    }

    public boolean needKeyFrame(int timeout, int profileId) {
        return sender != null && sender.isKeyFrameRequired(profileId, timeout);
    }

    /** An eighth of a bit per pixel per second: 1080p at 30 fps gives 7776000 bit/s. */
    public int calculateBitrate(int profileId, int width, int height, int fpsNum, int fpsDen) {
        // The long product keeps large values from overflowing. 1280x720 at 30000/1001 gives
        // 27648000000 / 1001 = 27620379, then 3452547 bit/s after the truncating divisions. An
        // fpsDen of 0 throws ArithmeticException.
        return (int) ((long) width * height * fpsNum / fpsDen / 8);
    }

    public void setVideoConfig(int profileId, ByteBuffer buffer, int size, int width, int height, int fpsNum, int fpsDen) {
        if (sender != null) {
            sender.sendVideoConfig(profileId, bytes(buffer, size), width, height, fpsNum, fpsDen);
        }
    }

    public void sendFrame(int profileId, ByteBuffer buffer, int size, boolean keyFrame, long timestamp) {
        if (sender != null) {
            sender.sendVideo(profileId, bytes(buffer, size), keyFrame, timestamp);
        }
    }

    public boolean shouldSendEmptyFrame() {
        return !isBroadcasting();
    }

    /**
     * Converts a YUV_420_888 image into out at outWidth x outHeight, taking the nearest pixel when the sizes
     * differ: I420 (Y, U, V planes) for the planar colour formats, NV12 (Y plane, interleaved UV) for the
     * semi-planar ones.
     */
    public void processI420(ByteBuffer y, int yStride, ByteBuffer u, ByteBuffer v, int uvStride, int uvPixelStride,
                            int width, int height, ByteBuffer out, int outWidth, int outHeight, int colourFormat) {
        // These four codec formats get NV12 output; every other colour format gets I420.
        boolean semiPlanar = colourFormat == CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                || colourFormat == CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar
                || colourFormat == CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar
                || colourFormat == CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
        for (int row = 0; row < outHeight; row++) {
            // The integer maths run left to right. Scaling 1280x720 to 640x360, output row 1 reads
            // source row 1 * 720 / 360 = 2, and column c reads source column 2c.
            int sourceRow = row * height / outHeight * yStride;
            for (int column = 0; column < outWidth; column++) {
                out.put(row * outWidth + column, y.get(sourceRow + column * width / outWidth));
            }
        }
        // Odd output sizes round the chroma size down.
        int chromaWidth = outWidth / 2;
        int chromaHeight = outHeight / 2;
        // out needs room for ySize plus two chroma planes (ySize * 3 / 2 for even sizes). Absolute
        // get and put leave every buffer's position unchanged.
        int ySize = outWidth * outHeight;
        for (int row = 0; row < chromaHeight; row++) {
            // A chroma row scales by the same ratio as luma, so at equal sizes output chroma row r
            // reads source chroma row r; U and V are read at the same offset in their own buffers.
            int sourceRow = row * height / outHeight * uvStride;
            for (int column = 0; column < chromaWidth; column++) {
                int source = sourceRow + column * width / outWidth * uvPixelStride;
                int index = row * chromaWidth + column;
                // At 640x360, ySize is 230400 and each 320x180 chroma plane holds 57600 bytes.
                // I420 puts U from 230400 and V from 288000, while NV12 interleaves U and V from
                // 230400.
                out.put(semiPlanar ? ySize + 2 * index : ySize + index, u.get(source));
                out.put(semiPlanar ? ySize + 2 * index + 1 : ySize + chromaWidth * chromaHeight + index, v.get(source));
            }
        }
    }

    /**
     * duplicate shares the content but has its own position, so the caller's buffer does not move.
     * If fewer than size bytes remain, get throws BufferUnderflowException.
     */
    private static byte[] bytes(ByteBuffer buffer, int size) {
        byte[] bytes = new byte[size];
        buffer.duplicate().get(bytes);
        return bytes;
    }

    /** Sends one AAC frame of the microphone with its sample rate and channel count. */
    public void sendAudio(ByteBuffer buffer, int size, int sampleRate, int channelCount, long timestamp) {
        if (sender != null) {
            sender.sendAudio(bytes(buffer, size), sampleRate, channelCount, timestamp);
        }
    }
}
