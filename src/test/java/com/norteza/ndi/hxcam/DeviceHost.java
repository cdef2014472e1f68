/*
 * Builds the simulated device that the Robolectric tests run against. It grants permissions
 * through the shadow application, registers camera characteristics with the shadow CameraManager,
 * lists an AVC and an AAC encoder in the shadow MediaCodecList, writes the android_id setting and
 * paces AudioRecord reads. standardDevice runs the settings, permissions, cameras and encoders
 * steps in one call. Tests that need only part of a device call those steps one by one instead.
 * Tests call these helpers before building the activity, so the state is in place when it starts.
 */
package com.norteza.ndi.hxcam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.provider.Settings;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import java.nio.ByteBuffer;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The device's part, which the start and the tests play: permissions, cameras and encoders.
 */
public final class DeviceHost {
    /**
     * These are the names under which addEncoders registers the two codecs, so they are the names
     * MediaCodecList reports for them.
     */
    public static final String AVC_ENCODER = "host.avc.encoder";
    public static final String AAC_ENCODER = "host.aac.encoder";

    /**
     * There are only static helpers, so the class is never instantiated.
     */
    private DeviceHost() {
    }

    /**
     * Returns the Robolectric application of the running test; every helper reads or changes
     * device state through it.
     */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantPermissions(String... permissions) {
        // Grants the permissions on the application's shadow, so permission checks against the
        // application see them as granted.
        shadowOf(app()).grantPermissions(permissions);
    }

    public static void grantAll() {
        // These are the three permissions a working device has; the permission test leaves them
        // out to reach the rationale dialog.
        grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A camera's characteristics: facing, flash, zoom up to maxZoom, AE compensation, and YUV sizes. */
    public static CameraCharacteristics camera(int facing, boolean flash, float maxZoom, Size... sizes) {
        // Starts from empty characteristics; any key not set below reads as unset.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        // Every camera built here gets the same orientation and a 4000x3000 active array; only
        // facing, flash, zoom and sizes vary.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // A maxZoom of 1.0 gives a range with no span, which is how camera "1" has no zoom.
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1.0F, maxZoom));
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 3});
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{0, 1});
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{0, 1});
        // With a step of 1/6 and the range -12..12 below, compensation spans 12 x 1/6 = 2 EV
        // either way.
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        // Lists two target fps ranges, 15-30 and 30-30.
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        shadow.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE,
                CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        // Only YUV_420_888 output sizes are listed, and they are exactly the sizes passed in;
        // passing none gives a map with no YUV size.
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return characteristics;
    }

    public static void addCamera(String id, CameraCharacteristics characteristics) {
        // Registers the characteristics with the shadow CameraManager under this id, so the camera
        // appears among its ids.
        shadowOf(app().getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    /** Two cameras: "0" back-facing with flash and zoom to 8, "1" front-facing without flash or zoom. */
    public static void addTwoCameras() {
        // The back camera offers four sizes down to 640x360; the front one offers only 1280x720
        // and 640x360.
        addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, true, 8.0F,
                new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(640, 360)));
        addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, false, 1.0F,
                new Size(1280, 720), new Size(640, 360)));
    }

    /** The device's AVC and AAC encoders, as MediaCodecList lists them. */
    public static void addEncoders() {
        // The AVC encoder advertises a single profile and level pair, High at level 5.2.
        CodecProfileLevel high = new CodecProfileLevel();
        high.profile = CodecProfileLevel.AVCProfileHigh;
        high.level = CodecProfileLevel.AVCLevel52;
        // Declares a 3840x2160 AVC format and both the flexible YUV and the surface colour
        // formats.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AVC_ENCODER).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 2160))
                        .setIsEncoder(true).setProfileLevels(new CodecProfileLevel[]{high})
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible,
                                CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        // The AAC encoder is declared at 48000 Hz with 2 channels and no profile levels or colour
        // formats.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AAC_ENCODER).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2))
                        .setIsEncoder(true).build())
                .build());
    }

    /** Every device has an android_id; names as the user set them are optional. */
    public static void deviceSettings() {
        // Writes a fixed ANDROID_ID into Settings.Secure through the application's content
        // resolver.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** Everything a working device has: settings, permissions, two cameras, encoders. */
    public static void standardDevice() {
        // Runs the four setup steps; the no-camera and permission tests call only some of them.
        deviceSettings();
        grantAll();
        addTwoCameras();
        addEncoders();
    }

    public static Context context() {
        // Returns the same application, typed as a Context for callers that need one.
        return app();
    }

    /** The microphone: a read waits 10 ms for its PCM, as a device's does. */
    public static void pacedMicrophone() {
        // Replaces the source behind every AudioRecord created afterwards in the test.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    // Sleeping 10 ms per read limits reads to about 100 a second, whatever size is
                    // asked for.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends the read with 0 bytes and does not delegate.
                    return 0;
                }
                // The PCM bytes come from the interface's default implementation.
                return ShadowAudioRecord.AudioRecordSource.super.readInDirectBuffer(buffer, size, blocking);
            }
        });
    }
}
