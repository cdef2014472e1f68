/*
 * Stand-in for an NDI receiver on the network, the other end of the NDI library's sender (see Sender): it
 * finds a sender by name, connects, sets its tally, asks for key frames and keeps what it is sent.
 */
package ndi;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Receiver {
    public final Sender sender;
    int tally;
    /** The last video config per profile id. */
    public final Map<Integer, Frame> videoConfig = new ConcurrentHashMap<>();
    final Map<Integer, List<Frame>> frames = new ConcurrentHashMap<>();
    public final List<Frame> audio = new CopyOnWriteArrayList<>();

    private Receiver(Sender sender) {
        this.sender = sender;
    }

    /** Connects to the sender of that name, or returns null when there is none. */
    public static Receiver connect(String name) {
        Sender sender = Sender.network.get(name);
        if (sender == null) {
            return null;
        }
        Receiver receiver = new Receiver(sender);
        synchronized (sender) {
            sender.receivers.add(receiver);
            sender.changed();
        }
        return receiver;
    }

    public void setTally(boolean onProgram, boolean onPreview) {
        synchronized (sender) {
            tally = (onProgram ? Sender.ON_PROGRAM : 0) | (onPreview ? Sender.ON_PREVIEW : 0);
            sender.changed();
        }
    }

    public void requestKeyFrame(int profileId) {
        synchronized (sender) {
            sender.keyFrameRequests.add(profileId);
            sender.notifyAll();
        }
    }

    public void close() {
        synchronized (sender) {
            sender.receivers.remove(this);
            sender.changed();
        }
    }

    /** The frames received under a profile id, oldest first. */
    public List<Frame> framesOf(int profileId) {
        return frames.computeIfAbsent(profileId, id -> new CopyOnWriteArrayList<>());
    }

    /**
     * A video config, video frame or audio frame. format: width, height, fps numerator and denominator for a
     * video config; sample rate and channels for audio; empty for a video frame.
     */
    public static final class Frame {
        public final byte[] data;
        public final boolean keyFrame;
        public final long timestamp;
        public final int[] format;

        Frame(byte[] data, boolean keyFrame, long timestamp, int... format) {
            this.data = data;
            this.keyFrame = keyFrame;
            this.timestamp = timestamp;
            this.format = format;
        }
    }
}
