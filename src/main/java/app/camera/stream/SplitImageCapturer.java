package app.camera.stream;

import android.content.Context;
import android.view.Surface;

import app.camera.CameraInfo;
import app.camera.CameraProfile;
import app.camera.CaptureSurface;
import app.camera.ImageForwarder;

import com.norteza.ndi.hxcam.ndi.NDIHandler;

/** The camera's two video encoders, its audio encoder and the image capture session. */
public final class SplitImageCapturer {
    public final VideoEncoder pgmOutput;
    public final VideoEncoder imageReader;
    public AudioEncoder audioEncoder;
    public ImageForwarder session;

    public SplitImageCapturer(Context context, NDIHandler ndi) {
        this.pgmOutput = new VideoEncoder(ndi, 0, "PGM");
        this.imageReader = new VideoEncoder(ndi, 1, "PVW");
    }

    public CaptureSurface createCaptureSurface(String name, CameraInfo cameraInfo, CameraProfile profile, Surface surface) {
        return null;
    }
}
