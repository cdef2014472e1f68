package app.camera.stream;

import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.HandlerThread;

/** The microphone's AAC encoder. */
public final class AudioEncoder extends MediaCodec.Callback {
    public MediaCodec codec;
    public boolean running;
    public int channelCount;
    public int sampleRate = 48000;
    public int framesPerBuffer;
    public int bufferSize;
    public AudioManager audioManager;
    public HandlerThread handlerThread;

    public boolean isRunning() {
        return running;
    }

    public void stopAudio() {
    }

    public void updateState(int state, boolean value, Object extra) {
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
    }
}
