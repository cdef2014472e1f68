/*
 * Stand-in for the NDI library's sender (the NDI SDK itself cannot be had here). It does the work in this
 * process: the network is the map of senders by name, and the receivers on it are Receiver objects that
 * find a sender by name and connect to it.
 */
package ndi;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** An NDI source: its name and transport come from a JSON send configuration. */
public final class Sender {
    public static final int ON_PROGRAM = 1;
    public static final int ON_PREVIEW = 2;
    static final Map<String, Sender> network = new ConcurrentHashMap<>();

    public final String name;
    /** "TCP" or "UDP". */
    public final String transport;
    final List<Receiver> receivers = new ArrayList<>();
    final Set<Integer> keyFrameRequests = new HashSet<>();
    boolean tallyChanged;

    /** Creates the sender from its send configuration, e.g. {"name":"CAM-1","transport":"TCP"}. */
    public Sender(String configuration) {
        try {
            JSONObject config = new JSONObject(configuration);
            name = config.getString("name");
            transport = config.getString("transport");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        network.put(name, this);
    }

    /** The number of connected receivers, waiting up to the timeout for there to be one. */
    public synchronized int getConnections(int timeoutMs) {
        await(() -> !receivers.isEmpty(), timeoutMs);
        return receivers.size();
    }

    /** ON_PROGRAM and ON_PREVIEW as the receivers set them, waiting up to the timeout for a change. */
    public synchronized int getTally(int timeoutMs) {
        await(() -> tallyChanged, timeoutMs);
        tallyChanged = false;
        int tally = 0;
        for (Receiver receiver : receivers) {
            tally |= receiver.tally;
        }
        return tally;
    }

    /** True once a receiver asked for a key frame of this profile, waiting up to the timeout for one. */
    public synchronized boolean isKeyFrameRequired(int profileId, int timeoutMs) {
        await(() -> keyFrameRequests.contains(profileId), timeoutMs);
        return keyFrameRequests.remove(profileId);
    }

    public synchronized void sendVideoConfig(int profileId, byte[] data, int width, int height, int fpsNum, int fpsDen) {
        for (Receiver receiver : receivers) {
            receiver.videoConfig.put(profileId, new Receiver.Frame(data, true, 0, width, height, fpsNum, fpsDen));
        }
    }

    public synchronized void sendVideo(int profileId, byte[] data, boolean keyFrame, long timestamp) {
        for (Receiver receiver : receivers) {
            receiver.framesOf(profileId).add(new Receiver.Frame(data, keyFrame, timestamp));
        }
    }

    public synchronized void sendAudio(byte[] data, int sampleRate, int channels, long timestamp) {
        for (Receiver receiver : receivers) {
            receiver.audio.add(new Receiver.Frame(data, true, timestamp, sampleRate, channels));
        }
    }

    /** Leaves the network and drops every connection. */
    public synchronized void close() {
        network.remove(name, this);
        receivers.clear();
        changed();
    }

    synchronized void changed() {
        tallyChanged = true;
        notifyAll();
    }

    private void await(BooleanSupplier ready, int timeoutMs) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        long left;
        while (!ready.getAsBoolean() && (left = end - System.nanoTime()) > 0) {
            try {
                TimeUnit.NANOSECONDS.timedWait(this, left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
