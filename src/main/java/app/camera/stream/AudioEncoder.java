package app.camera.stream;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.HandlerThread;
import android.os.SystemClock;

import app.camera.fragment.AppLogger;

import com.norteza.ndi.hxcam.ndi.NDIHandler;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * The microphone's AAC encoder. CameraFragment.createOutputConfiguration configures codec with
 * this as its callback; updateState then starts the recording, whose PCM fills the codec's input
 * buffers, and every AAC frame goes to ndi unless it is muted.
 */
public final class AudioEncoder extends MediaCodec.Callback {
    public final NDIHandler ndi;
    public MediaCodec codec;
    public boolean running;
    public int channelCount;
    public int sampleRate = 48000;
    public int framesPerBuffer;
    public int bufferSize;
    public AudioManager audioManager;
    public HandlerThread handlerThread;
    public AudioRecord audioRecord;

    public AudioEncoder(Context context, NDIHandler ndi) {
        this.ndi = ndi;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Stops and frees the recording, the codec and its callback thread. Cleared running first, so
     * late callbacks return early.
     */
    public void stopAudio() {
        running = false;
        try {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
            }
            if (codec != null) {
                codec.stop();
                codec.release();
            }
        } catch (Exception e) {
            AppLogger.INSTANCE.error("NDIAudioEncoder.stopAudio", e);
        }
        audioRecord = null;
        codec = null;
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        handlerThread = null;
    }

    /**
     * State 1 is recording: with value true the microphone records at sampleRate and
     * channelCount, and the configured codec starts.
     */
    public void updateState(int state, boolean value, Object extra) {
        if (state == 1 && value) {
            int channelMask = channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
            running = true;
            codec.start();
        }
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        if (!running) {
            return;
        }
        try {
            ByteBuffer buffer = codec.getInputBuffer(index);
            // read blocks until the microphone has PCM, which paces the codec.
            int read = audioRecord.read(buffer, Math.min(buffer.remaining(), bufferSize));
            long timestampUs = TimeUnit.NANOSECONDS.toMicros(SystemClock.elapsedRealtimeNanos());
            codec.queueInputBuffer(index, 0, Math.max(read, 0), timestampUs, 0);
        } catch (Exception e) {
            AppLogger.INSTANCE.error("NDIAudioEncoder.onInputBufferAvailable", e);
        }
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        if (!running) {
            return;
        }
        try {
            ByteBuffer buffer = codec.getOutputBuffer(index);
            // The codec config is left out: the sample rate and channel count go with every frame.
            if (buffer != null && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && !ndi.isMuted()) {
                buffer.limit(info.offset + info.size);
                buffer.position(info.offset);
                ndi.sendAudio(buffer, info.size, sampleRate, channelCount, TimeUnit.MICROSECONDS.toNanos(info.presentationTimeUs));
            }
            codec.releaseOutputBuffer(index, false);
        } catch (Exception e) {
            AppLogger.INSTANCE.error("NDIAudioEncoder.onOutputBufferAvailable", e);
        }
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        AppLogger.INSTANCE.error("NDIAudioEncoder.onError", e);
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
    }
}
