package app.camera.stream;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import androidx.core.content.ContextCompat;

import app.camera.CameraInfo;
import app.camera.CameraProfile;
import app.camera.CaptureSurface;
import app.camera.ImageForwarder;
import app.camera.fragment.DeviceProfiles;

import com.norteza.ndi.hxcam.ndi.NDIHandler;

/** The camera's two video encoders, its audio encoder and the image forwarder. */
public final class SplitImageCapturer {
    public final VideoEncoder pgmOutput;
    public final VideoEncoder pvwOutput;
    /**
     * Null without the RECORD_AUDIO permission; the mute button then asks for it.
     */
    public AudioEncoder audioEncoder;
    public ImageForwarder forwarder;

    public SplitImageCapturer(Context context, NDIHandler ndi) {
        this.pgmOutput = new VideoEncoder(ndi, 0, "PGM");
        this.pvwOutput = new VideoEncoder(ndi, 1, "PVW");
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            this.audioEncoder = new AudioEncoder(context, ndi);
        }
    }

    /**
     * Builds the camera's image surface: an ImageReader at the profile's size in the selected
     * device's surface format, whose images go to both encoders and, when surface is given, on to
     * it through an ImageWriter. The new forwarder replaces the previous one, which releaseCamera
     * has released.
     */
    public CaptureSurface createCaptureSurface(String name, CameraInfo cameraInfo, CameraProfile profile, Surface surface) {
        ImageForwarder forwarder = new ImageForwarder(this);
        // Only real-time camera timestamps share the clock that normalising subtracts.
        forwarder.setElapsedTimestamps(cameraInfo.timestampSource == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        HandlerThread thread = new HandlerThread("ImageForwarder" + name);
        thread.start();
        forwarder.setHandlerThread(thread);
        ImageReader reader = ImageReader.newInstance(profile.size.getWidth(), profile.size.getHeight(), DeviceProfiles.selectedDevice.surfaceFormat, 3);
        reader.setOnImageAvailableListener(forwarder, new Handler(thread.getLooper()));
        forwarder.setImageReader(reader);
        if (surface != null) {
            forwarder.setImageWriter(ImageWriter.newInstance(surface, 3));
        }
        forwarder.getRunning().set(true);
        this.forwarder = forwarder;
        return new CaptureSurface(name, reader.getSurface());
    }
}
