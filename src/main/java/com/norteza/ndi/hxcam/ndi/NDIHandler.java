package com.norteza.ndi.hxcam.ndi;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.camera.fragment.PrefsStore;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.reflect.KProperty;
import kotlinx.coroutines.Job;

/** The app's side of NDI. */
public final class NDIHandler {
    public final PrefsStore.PrefDelegate<Boolean> initialiseFlagProp = new PrefsStore.PrefDelegate<>(Boolean.FALSE, false, null, 6);
    public final PrefsStore.PrefDelegate<Boolean> tcpProp = new PrefsStore.PrefDelegate<>(Boolean.TRUE, false, null, 6);
    public final PrefsStore.PrefDelegate<Boolean> muteProp = new PrefsStore.PrefDelegate<>(Boolean.FALSE, false, null, 6);
    public final PrefsStore.PrefDelegate<Boolean> broadcastProp = new PrefsStore.PrefDelegate<>(Boolean.TRUE, false, null, 6);
    public static final KProperty[] $$delegatedProperties = new KProperty[]{
            new MutablePropertyReference1Impl(NDIHandler.class, "initialiseFlag", "getInitialiseFlag()Z", 0),
            new MutablePropertyReference1Impl(NDIHandler.class, "tcp", "isTcp()Z", 0),
            new MutablePropertyReference1Impl(NDIHandler.class, "muted", "isMuted()Z", 0),
            new MutablePropertyReference1Impl(NDIHandler.class, "broadcasting", "isBroadcasting()Z", 0)};

    public final String initialiseOptions;
    public final List<Job> jobs = new ArrayList<>();
    public final MutableLiveData<Integer> status = new MutableLiveData<>(0);
    public int connectionCount;

    public NDIHandler(String initialiseOptions, int defaultsMask) {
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

    public void initialise(String name, String options, Boolean flag, boolean tcp) {
    }

    public void release() {
    }

    public int getConnectionCount(int timeout) {
        return 0;
    }

    public boolean needKeyFrame(int timeout, int profileId) {
        return false;
    }

    public int calculateBitrate(int profileId, int width, int height, int fpsNum, int fpsDen) {
        return 0;
    }

    public void setVideoConfig(int profileId, ByteBuffer buffer, int size, int width, int height, int fpsNum, int fpsDen) {
    }

    public void sendFrame(int profileId, ByteBuffer buffer, int size, boolean keyFrame, long timestamp) {
    }

    public boolean shouldSendEmptyFrame() {
        return !isBroadcasting();
    }

    public void processI420(ByteBuffer y, int yStride, ByteBuffer u, ByteBuffer v, int uvStride, int uvPixelStride,
                            int width, int height, ByteBuffer out, int outWidth, int outHeight, int colourFormat) {
    }

    /** Sends one AAC buffer of the microphone while broadcasting. */
    public void sendAudio(ByteBuffer buffer, int size, int sampleRate, int channelCount, long timestamp) {
    }
}
