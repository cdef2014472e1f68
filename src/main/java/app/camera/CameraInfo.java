package app.camera;

import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.MandatoryStreamCombination;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodecList;
import android.os.Build;
import android.text.TextUtils;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import app.camera.fragment.PrefsStore;

import com.norteza.ndi.hxcam.R;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.reflect.KProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/** A class describing the properties of a camera. */
public final class CameraInfo {
    /**
     * Holds one entry, for the "cameraEnable" property; getCameraEnable passes entry 0 to the
     * store, so this order must match.
     */
    public static final KProperty[] propertyDelegates = {
            new MutablePropertyReference1Impl(CameraInfo.class, "cameraEnable", "getCameraEnable()Z", 0)};

    /**
     * Reads the stored flag and unboxes it; with nothing stored it is true, the store's default.
     */
    public final boolean getCameraEnable() {
        return (Boolean) this.cameraEnableStore.getValue(propertyDelegates[0]);
    }

    public final void setCameraEnable(boolean enabled) {
        this.cameraEnableStore.setValue(propertyDelegates[0], enabled);
    }

    /** The camera index, used to build per-camera preference keys. */
    public final int cameraIndex;

    /** The camera ID. */
    public final String cameraId;

    /** Preference-backed "cameraEnable" flag of this camera, defaulting to {@code true}. */
    public final PrefsStore.PrefDelegate<Boolean> cameraEnableStore;

    /** Lens facing information. */
    public final int lensFacing;

    /** Flash info. */
    public final boolean flashAvailable;

    /** The sensor orientation in degrees. */
    public final int sensorOrientation;

    /**
     * Never null: the constructor throws NullPointerException when the characteristics lack the
     * active array size.
     */
    public final Rect activeArray;

    /**
     * The range of valid zoom ratio values.
     *
     * Below API 30 this is 1 up to the maximum digital zoom.
     */
    public final Range<Float> zoomRange;
    /**
     * Upper minus lower zoom ratio. A range of 1 to 8 gives 7; a device without digital zoom gives
     * 1 to 1, so 0.
     */
    public final float zoomSpan;

    /** The active array size divided by the maximum zoom ratio. */
    public final Size zoomedSize;

    /** Whether continuous-video AF is available. */
    public final boolean supportsContinuousAf;

    /** Whether auto AF is available. */
    public final boolean supportsAutoAf;

    /** Whether AF regions can be set. */
    public final boolean supportsAfRegions;

    /** Whether the AE "on" mode is available. */
    public final boolean supportsAutoExposure;

    /** Whether AE regions can be set. */
    public final boolean supportsAeRegions;

    /** Whether auto white balance is available. */
    public final boolean supportsAutoWhiteBalance;

    /** Whether AWB regions can be set. */
    public final boolean supportsAwbRegions;

    /** The step size of the exposure compensation, in EV. */
    public final Rational exposureCompensationStep;

    /** The exposure compensation range, in steps. */
    public final Range<Integer> exposureCompensationRange;

    /** The same range as above converted into effective EV values (steps * step size). */
    public final Range<Float> exposureEvRange;

    /** A list of available fps ranges. */
    public final Range<Integer>[] fpsRanges;

    /** The timestamp source used for capture results. */
    public final int timestampSource;

    /**
     * YUV_420_888 output sizes, or null without a stream configuration map. profileFinder is null
     * exactly when this is null.
     */
    public final Size[] outputSizes;
    public final ProfileSelector profileFinder;

    /**
     * Null below API 29 (concurrent: below API 30), or when the device reports none.
     */
    public final MandatoryStreamCombination[] mandatoryStreamCombinations;
    public final MandatoryStreamCombination[] concurrentStreamCombinations;

    /**
     * Finds an FPS range for [fps].
     *
     * Ranges whose upper bound equals [fps] (or [fps] * 1000) come first, the one with the lowest
     * lower bound wins. Otherwise the range containing [fps] (then [fps] * 1000) with the lowest
     * upper bound is taken, and failing that the range with the highest upper bound.
     *
     * @param fps the wanted frame rate.
     * @return a matching FPS range, or null if there are no ranges.
     */
    public final Range<Integer> findFpsRange(int fps) {
        // Null ranges give null. An empty array also ends in null, after every pass finds nothing.
        Range<Integer>[] ranges = this.fpsRanges;
        if (ranges == null) {
            return null;
        }

        List<Range<Integer>> exactMatches = new ArrayList<>();
        for (Range<Integer> range : ranges) {
            Integer upper = range.getUpper();
            // Accepts both plain and thousand-scaled upper bounds. For fps 30, an upper bound of
            // 30 or 30000 matches.
            if ((upper != null && upper == fps) || (upper != null && upper == fps * 1000)) {
                exactMatches.add(range);
            }
        }

        Range<Integer> candidate = null;
        Iterator<Range<Integer>> iterator = exactMatches.iterator();
        if (iterator.hasNext()) {
            candidate = iterator.next();
            Integer lowestVal = candidate.getLower();
            while (iterator.hasNext()) {
                Range<Integer> next = iterator.next();
                Integer lower = next.getLower();
                // Strict comparison, so among equal lower bounds the earliest range wins. For fps
                // 30, [15,30] beats [30,30].
                if (lowestVal.compareTo(lower) > 0) {
                    candidate = next;
                    lowestVal = lower;
                }
            }
        }

        if (candidate == null) {
            // Second pass, only when no upper bound matched: ranges containing fps itself.
            List<Range<Integer>> containing = new ArrayList<>();
            for (Range<Integer> range : ranges) {
                if (range.contains(fps)) {
                    containing.add(range);
                }
            }

            Iterator<Range<Integer>> containingIterator = containing.iterator();
            if (containingIterator.hasNext()) {
                candidate = containingIterator.next();
                Integer highestVal = candidate.getUpper();
                while (containingIterator.hasNext()) {
                    Range<Integer> next = containingIterator.next();
                    Integer upper = next.getUpper();
                    // Keeps the smallest upper bound; on ties the first range stays.
                    if (highestVal.compareTo(upper) > 0) {
                        candidate = next;
                        highestVal = upper;
                    }
                }
            }
        }

        // Third pass: ranges containing fps * 1000, with the same smallest-upper rule.
        if (candidate == null) {
            List<Range<Integer>> containing = new ArrayList<>();
            for (Range<Integer> range : ranges) {
                if (range.contains(fps * 1000)) {
                    containing.add(range);
                }
            }

            Iterator<Range<Integer>> containingIterator = containing.iterator();
            if (containingIterator.hasNext()) {
                candidate = containingIterator.next();
                Integer highestVal = candidate.getUpper();
                while (containingIterator.hasNext()) {
                    Range<Integer> next = containingIterator.next();
                    Integer upper = next.getUpper();
                    if (highestVal.compareTo(upper) > 0) {
                        candidate = next;
                        highestVal = upper;
                    }
                }
            }
        }

        if (candidate != null) {
            return candidate;
        }
        if (ranges.length == 0) {
            return null;
        }

        // Fall back to the range with the highest upper bound.
        Range<Integer> range = ranges[0];
        Integer accumulator = range.getUpper();
        // Last resort: the largest upper bound, first on ties. For fps 60 with [15,30] and
        // [30,30], [15,30] is returned.
        for (int index = 1; index < ranges.length; index++) {
            Range<Integer> element = ranges[index];
            Integer upper = element.getUpper();
            if (accumulator.compareTo(upper) < 0) {
                range = element;
                accumulator = upper;
            }
        }
        return range;
    }

    /**
     * @return `true` if the camera outputs the [profile]'s size, has an FPS range for its frame
     * rate and an encoder is found for its format.
     */
    public final boolean supportsProfile(CameraProfile profile) {
        // No output sizes means no profile is supported.
        Size[] sizes = this.outputSizes;
        boolean supported = false;
        if (sizes != null) {
            if (ArraysKt.indexOf(sizes, profile.size) >= 0) {
                // A profile only qualifies with an FPS range for its rounded-down rate; 30000/1000
                // gives 30.
                if (this.findFpsRange(profile.frameRate.intValue()) == null) {
                    return false;
                }
                // Flag 0 is REGULAR_CODECS. findEncoderForFormat returns null when no encoder
                // accepts the format.
                String encoder = (new MediaCodecList(MediaCodecList.REGULAR_CODECS)).findEncoderForFormat(profile.createMediaFormat());
                // An empty name and the literal text "null" both count as no encoder.
                if (!TextUtils.isEmpty(encoder) && !Intrinsics.areEqual(encoder, "null")) {
                    supported = true;
                }
            }
        }
        return supported;
    }

    /**
     * 0, 1 and 2 are the LENS_FACING front, back and external values. The -1 stored when facing is
     * absent falls to unknown.
     */
    public final int getFacingLabelRes() {
        int labelRes;
        switch(this.lensFacing) {
            case CameraMetadata.LENS_FACING_FRONT:
                labelRes = R.string.camerafacing_front;
                break;
            case CameraMetadata.LENS_FACING_BACK:
                labelRes = R.string.camerafacing_back;
                break;
            case CameraMetadata.LENS_FACING_EXTERNAL:
                labelRes = R.string.camerafacing_external;
                break;
            default:
                labelRes = R.string.camerafacing_unknown;
        }

        return labelRes;
    }

    /**
     * Creates a description line according to the attributes in this class.
     *
     * Unless [briefly], the line starts with the camera label; then follow this camera's id and the
     * facing label in parentheses.
     *
     * @param resources resources to obtain the label strings.
     * @return a human-readable description of this camera.
     */
    public final String describe(Resources resources, boolean briefly) {
        // Gives "<camera label> 0 (<facing label>)", or "0 (<facing label>)" when briefly.
        StringBuilder builder = briefly ? (new StringBuilder()).append(this.cameraId) : (new StringBuilder()).append(resources.getString(R.string.control_camera)).append(' ').append(this.cameraId);
        return builder.append(" (").append(resources.getString(this.getFacingLabelRes())).append(")").toString();
    }

    /**
     * Order matters: zoomRange before zoomSpan and zoomedSize, and outputSizes before
     * profileFinder. ProfileSelector receives this before the stream combinations are assigned, so
     * it sees them as null while it is being constructed.
     */
    public CameraInfo(CameraCharacteristics ccs, int cameraIndex, String cameraId) {
        this.cameraIndex = cameraIndex;
        this.cameraId = cameraId;
        // Preference keys of this camera are "{key}_" followed by the camera index.
        this.cameraEnableStore = new PrefsStore.PrefDelegate<>(Boolean.TRUE, false, key -> "{" + key + "}_" + this.cameraIndex, 2);
        Integer facing = ccs.get(CameraCharacteristics.LENS_FACING);
        this.lensFacing = facing != null ? facing : -1;
        Boolean flash = ccs.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        this.flashAvailable = flash != null ? flash : false;
        Integer orientation = ccs.get(CameraCharacteristics.SENSOR_ORIENTATION);
        this.sensorOrientation = orientation != null ? orientation : 0;
        // Throws NullPointerException when the characteristics lack the active array size.
        this.activeArray = Objects.requireNonNull(ccs.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
        int sdk = Build.VERSION.SDK_INT;
        Range<Float> zoom = null;
        // CONTROL_ZOOM_RATIO_RANGE exists only from API 30. Older devices, or a null value, use
        // the digital zoom fallback.
        if (sdk >= Build.VERSION_CODES.R) {
            zoom = ccs.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        }

        if (zoom == null) {
            Float maxZoom = ccs.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            // A missing maximum gives the range 1 to 1, meaning no zoom.
            zoom = new Range<>(1.0F, maxZoom != null ? maxZoom : 1.0F);
        }

        this.zoomRange = zoom;
        this.zoomSpan = this.zoomRange.getUpper() - this.zoomRange.getLower();
        // Truncated toward zero. A 4000x3000 array with maximum zoom 8 gives 500x375.
        int zoomedWidth = (int) (this.activeArray.width() / this.zoomRange.getUpper());
        int zoomedHeight = (int) (this.activeArray.height() / this.zoomRange.getUpper());
        this.zoomedSize = new Size(zoomedWidth, zoomedHeight);
        // AF mode 3: continuous video, AF mode 1: auto.
        int[] modes = ccs.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        this.supportsContinuousAf = modes != null && ArraysKt.contains(modes, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        modes = ccs.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        this.supportsAutoAf = modes != null && ArraysKt.contains(modes, CameraMetadata.CONTROL_AF_MODE_AUTO);
        Integer regions = ccs.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        if (regions == null) {
            regions = 0;
        }

        // A missing region count counts as 0, so regions are reported unsupported.
        this.supportsAfRegions = Intrinsics.compare(regions, 0) > 0;
        // AE mode 1: on.
        modes = ccs.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        this.supportsAutoExposure = modes != null && ArraysKt.contains(modes, CameraMetadata.CONTROL_AE_MODE_ON);
        regions = ccs.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        if (regions == null) {
            regions = 0;
        }

        this.supportsAeRegions = Intrinsics.compare(regions, 0) > 0;
        // AWB mode 1: auto.
        modes = ccs.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        this.supportsAutoWhiteBalance = modes != null && ArraysKt.contains(modes, CameraMetadata.CONTROL_AWB_MODE_AUTO);
        regions = ccs.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);
        if (regions == null) {
            regions = 0;
        }

        this.supportsAwbRegions = Intrinsics.compare(regions, 0) > 0;
        this.exposureCompensationStep = ccs.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        this.exposureCompensationRange = ccs.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Range<Float> evRange;
        // Null when either the step or the range is missing. A step of 1/6 with a range of -12..12
        // gives -2.0..2.0 EV.
        if (this.exposureCompensationStep != null && this.exposureCompensationRange != null) {
            float lowerEv = this.exposureCompensationStep.floatValue() * this.exposureCompensationRange.getLower().floatValue();
            float upperEv = this.exposureCompensationStep.floatValue() * this.exposureCompensationRange.getUpper().floatValue();
            evRange = new Range<>(lowerEv, upperEv);
        } else {
            evRange = null;
        }

        this.exposureEvRange = evRange;
        // May be null; findFpsRange then returns null and supportsProfile returns false.
        this.fpsRanges = ccs.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        Integer source = ccs.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE);
        // Falls back to the UNKNOWN timestamp source when the key is absent.
        this.timestampSource = source != null ? source : CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN;
        StreamConfigurationMap scm = ccs.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Format 35: YUV_420_888.
        this.outputSizes = scm != null ? scm.getOutputSizes(ImageFormat.YUV_420_888) : null;
        this.profileFinder = this.outputSizes != null ? new ProfileSelector(this) : null;
        // The key for each array is read only at or above its API level.
        this.mandatoryStreamCombinations = sdk >= Build.VERSION_CODES.Q ? ccs.get(CameraCharacteristics.SCALER_MANDATORY_STREAM_COMBINATIONS) : null;
        this.concurrentStreamCombinations = sdk >= Build.VERSION_CODES.R ? ccs.get(CameraCharacteristics.SCALER_MANDATORY_CONCURRENT_STREAM_COMBINATIONS) : null;
    }
}
