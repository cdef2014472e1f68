/*
 * Shows the camera preview, opens and reopens camera sessions, and turns each session into capture
 * surfaces that feed the streamer's encoders, whose output goes through the ndi handler. A new
 * preview surface leads to openCamera, which takes the single cameraLock permit, picks an enabled
 * camera and a supported profile, and opens a CameraSession. That session calls back into
 * createOutputConfiguration and later into onCameraOpened or onCameraError, and those give the
 * permit back. While the permit is held, clicks and slider changes are ignored. Camera index,
 * profile index and controls visibility are persisted, and onStart, onResume, onPause and onStop
 * start and stop the handler, the streamer and the camera in step with the lifecycle.
 */
package app.camera.fragment;

import android.animation.LayoutTransition;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Range;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

import app.camera.CameraInfo;
import app.camera.CameraOutputConfiguration;
import app.camera.CameraProfile;
import app.camera.CameraProfiles;
import app.camera.CameraSession;
import app.camera.CameraStateCallback;
import app.camera.ImageForwarder;
import app.camera.CaptureState;
import app.camera.CaptureSurface;
import app.camera.MeteringState;
import app.camera.ProfileSelector;
import app.camera.binding.CameraViews;
import app.camera.binding.ControlViews;
import app.camera.binding.MenuBinding;
import app.camera.gesture.GestureCallback;
import app.camera.gesture.RepeatableButtonHelper;
import app.camera.stream.AudioEncoder;
import app.camera.stream.ConnectionMonitor;
import app.camera.stream.ListCollector;
import app.camera.stream.SplitImageCapturer;
import app.camera.stream.TallyMonitorCoroutine;
import app.camera.stream.VideoEncoder;
import app.util.Extensions;

import com.norteza.ndi.hxcam.MainActivity;
import com.norteza.ndi.hxcam.R;
import com.norteza.ndi.hxcam.ndi.NDIHandler;
import com.norteza.ndi.hxcam.view.CameraView;
import com.norteza.ndi.hxcam.view.TSeekBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;

import org.json.JSONObject;


/**
 * Camera preview and streaming screen. The camera index, the per-camera profile index and the
 * controls visibility persist through PrefsStore.PrefDelegate.
 */
public final class CameraFragment extends Fragment implements CameraStateCallback, GestureCallback, View.OnClickListener, TSeekBar.OnProgressChangedListener {
    /**
     * Persisted index into MainActivity.cameraInfos, default 0. In this class it is read and
     * written only through getCameraIndex and setCameraIndex, which pass entry 0 of
     * $$delegatedProperties; openCamera and the switch-camera click keep it within the list.
     */
    public final PrefsStore.PrefDelegate<Integer> cameraIndexProp = new PrefsStore.PrefDelegate<>(0, false, null, 6);
    // the profile index is stored separately for every camera
    public final PrefsStore.PrefDelegate<Integer> profileIndexProp = new PrefsStore.PrefDelegate<>(0, false, key -> key + "_" + getCameraIndex(), 2);
    /**
     * Persisted flag, default true, that shows or hides the control group and control bar through
     * updateControls and the settings click.
     */
    public final PrefsStore.PrefDelegate<Boolean> controlsVisibleProp = new PrefsStore.PrefDelegate<>(Boolean.TRUE, false, null, 6);
    /**
     * Property references handed to the three delegates: index 0 is cameraIndex, 1 is profileIndex
     * and 2 is controlsVisible. The getters and setters below rely on this order.
     */
    public static final KProperty[] $$delegatedProperties;

    /**
     * One permit guards camera opening. openCamera takes it and keeps it until onCameraOpened,
     * onCameraError or releaseCamera gives it back. onClick and onProgressChanged return at once
     * while no permit is available, so user input cannot interrupt an open.
     */
    public final Semaphore cameraLock = new Semaphore(1);
    /**
     * Created anew in each onResume while the view exists. Its audio encoder, pgmOutput and
     * pvwOutput encoders and forwarder are started in createOutputConfiguration and stopped in
     * releaseCamera and onPause.
     */
    public SplitImageCapturer streamer;
    /**
     * Handler shared by the streamer and the UI. onStart initialises it, and onStop and onDestroy
     * release it. Its broadcast, mute and TCP flags drive the broadcast, mute and sending-method
     * controls.
     */
    public final NDIHandler ndi = new NDIHandler(null, 1);
    /**
     * Preview surface reported by the camera view through onSurfaceChanged.
     * createOutputConfiguration returns null while it is null, and onDestroyView releases it.
     */
    public Surface previewSurface;

    /**
     * Session for the selected camera. openCamera reuses it when its camera index matches the
     * current one and otherwise replaces it; releaseCamera closes it but keeps the reference.
     */
    public CameraSession cameraSession;

    /**
     * The three view bindings are built in onCreateView and set to null in onDestroyView;
     * callbacks that may arrive after that check them for null before touching views.
     */
    public CameraViews binding;
    public ControlViews zoomBinding;
    public MenuBinding menuBinding;

    /**
     * Fetched in onCreate and passed to every new CameraSession that openCamera creates.
     */
    public CameraManager cameraManager;

    static {
        // Name and getter signature of each delegated property, in the index order that the
        // accessors below use.
        $$delegatedProperties = new KProperty[]{
                new MutablePropertyReference1Impl(CameraFragment.class, "cameraIndex", "getCameraIndex()I", 0),
                new MutablePropertyReference1Impl(CameraFragment.class, "profileIndex", "getProfileIndex()I", 0),
                new MutablePropertyReference1Impl(CameraFragment.class, "controlsVisible", "getControlsVisible()Z", 0)};
    }

    public final int getCameraIndex() {
        // The delegate returns a boxed value that is unboxed through Number.
        return ((Number) cameraIndexProp.getValue($$delegatedProperties[0])).intValue();
    }

    public final void setCameraIndex(int index) {
        cameraIndexProp.setValue($$delegatedProperties[0], index);
    }

    /**
     * Ignores its argument and returns the list shared through MainActivity, the same one every
     * lookup in this class uses.
     */
    public static final List<CameraInfo> getCameraList(CameraFragment fragment) {
        return MainActivity.cameraInfos;
    }

    public final int getProfileIndex() {
        return ((Number) profileIndexProp.getValue($$delegatedProperties[1])).intValue();
    }

    public final void setProfileIndex(int index) {
        profileIndexProp.setValue($$delegatedProperties[1], index);
    }

    public final boolean getControlsVisible() {
        return (Boolean) controlsVisibleProp.getValue($$delegatedProperties[2]);
    }

    /**
     * Refreshes every control from the current camera, the session, the streamer and the persisted
     * preferences. The work is posted to the UI thread so that camera callbacks on other threads
     * can call this method. Each binding is read inside the runnable, and a null binding skips its
     * part, so a call after onDestroyView does nothing to views.
     */
    public final void updateControls() {
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                CameraFragment fragment = CameraFragment.this;
                ControlViews zoomControls = fragment.zoomBinding;
                String upperLabel = null;
                if (zoomControls != null) {
                    TSeekBar zoomSlider = zoomControls.slider;
                    if (zoomSlider != null) {
                        CameraInfo upperCamera = getCurrentCamera(fragment);
                        Range<Float> upperZoomRange;
                        Float upper;
                        // The upper and lower zoom limits come from separate getCurrentCamera
                        // lookups. Either is null when there is no current camera or it reports no
                        // zoom range.
                        if (upperCamera != null && (upperZoomRange = upperCamera.zoomRange) != null) {
                            upper = upperZoomRange.getUpper();
                        } else {
                            upper = null;
                        }
                        CameraInfo lowerCamera = getCurrentCamera(CameraFragment.this);
                        Range<Float> lowerZoomRange;
                        Float lower;
                        if (lowerCamera != null && (lowerZoomRange = lowerCamera.zoomRange) != null) {
                            lower = lowerZoomRange.getLower();
                        } else {
                            lower = null;
                        }
                        // no zoom when the range has no span
                        zoomSlider.setEnabled(!(upper == null ? lower == null
                                : lower != null && upper.floatValue() == lower.floatValue()));
                        CameraInfo rangeCamera = getCurrentCamera(CameraFragment.this);
                        // The slider range is the camera's zoom range, or null without a current
                        // camera, with no step.
                        zoomSlider.setRange(rangeCamera != null ? rangeCamera.zoomRange : null, null);
                    }
                }
                MenuBinding menu = CameraFragment.this.menuBinding;
                if (menu != null) {
                    ImageButton muteButton = menu.muteButton;
                    CameraFragment owner = CameraFragment.this;
                    SplitImageCapturer capturer = owner.streamer;
                    // Shown as selected (muted) whenever audio cannot be sent: no streamer, no
                    // audio encoder yet, or the handler's mute flag set.
                    muteButton.setSelected(capturer == null || capturer.audioEncoder == null || owner.ndi.isMuted());
                    ImageButton gridButton = menu.gridButton;
                    View grid = CameraFragment.this.binding.ivGrid;
                    gridButton.setSelected(grid.getVisibility() == View.VISIBLE);
                    ImageButton switchCameraButton = menu.switchCameraButton;
                    CameraInfo facingCamera = getCurrentCamera(CameraFragment.this);
                    // Selected for a back-facing lens and cleared for any other lens or no camera.
                    switchCameraButton.setSelected(facingCamera != null && facingCamera.lensFacing == CameraMetadata.LENS_FACING_BACK);
                    ImageButton flashButton = menu.flashButton;
                    CameraInfo flashCamera = getCurrentCamera(CameraFragment.this);
                    // Flash can only be pressed when the camera reports a flash unit, and it shows
                    // selected only while the session has flash turned on.
                    flashButton.setEnabled(flashCamera != null && flashCamera.flashAvailable);
                    CameraSession session = CameraFragment.this.cameraSession;
                    flashButton.setSelected(session != null && session.flashEnabled);
                    // The exposure slider and its labels are updated only with a current camera;
                    // otherwise they keep their last values.
                    if (getCurrentCamera(CameraFragment.this) != null) {
                        CameraInfo evCamera = getCurrentCamera(CameraFragment.this);
                        Range<Float> evRange = evCamera.exposureEvRange;
                        TSeekBar exposureSlider = menu.exposureSlider;
                        CameraInfo compensationCamera = getCurrentCamera(CameraFragment.this);
                        Range<Integer> compensationRange = compensationCamera.exposureCompensationRange;
                        CameraInfo stepCamera = getCurrentCamera(CameraFragment.this);
                        Range<Integer> stepRange = stepCamera.exposureCompensationRange;
                        Float step;
                        // The step splits the compensation range into four equal intervals. For a
                        // range of -12..12 the step is |-12 - 12| / 4 = 6.0; with no range the
                        // step is null.
                        if (stepRange != null) {
                            int lowerValue = stepRange.getLower().intValue();
                            Integer upperValue = stepRange.getUpper();
                            step = Math.abs(lowerValue - upperValue.intValue()) / 4.0F;
                        } else {
                            step = null;
                        }
                        exposureSlider.setRange(compensationRange, step);
                        TextView labelN2 = menu.exposureLabelN2;
                        Float minEv;
                        String textN2;
                        // The four labels show the EV range at its lower limit, half the lower
                        // limit, half the upper limit and the upper limit. An EV range of -2..2
                        // gives -2, -1, 1 and 2 before formatting.
                        if (evRange != null && (minEv = evRange.getLower()) != null) {
                            textN2 = Extensions.format(minEv);
                        } else {
                            textN2 = null;
                        }
                        labelN2.setText(textN2);
                        TextView labelN1 = menu.exposureLabelN1;
                        Float halfMinEv;
                        String textN1;
                        if (evRange != null && (halfMinEv = evRange.getLower()) != null) {
                            textN1 = Extensions.format(halfMinEv / 2);
                        } else {
                            textN1 = null;
                        }
                        labelN1.setText(textN1);
                        TextView labelP1 = menu.exposureLabelP1;
                        Float halfMaxEv;
                        String textP1;
                        if (evRange != null && (halfMaxEv = evRange.getUpper()) != null) {
                            textP1 = Extensions.format(halfMaxEv / 2);
                        } else {
                            textP1 = null;
                        }
                        labelP1.setText(textP1);
                        TextView labelP2 = menu.exposureLabelP2;
                        // upperLabel starts as null, so the rightmost label is cleared when the
                        // camera has no EV range.
                        if (evRange != null) {
                            Float maxEv = evRange.getUpper();
                            if (maxEv != null) {
                                upperLabel = Extensions.format(maxEv);
                            }
                        }
                        labelP2.setText(upperLabel);
                    }
                    ImageButton settingsButton = menu.settingsButton;
                    settingsButton.setSelected(CameraFragment.this.getControlsVisible());
                    Group controlGroup = menu.controlGroup;
                    controlGroup.setVisibility(CameraFragment.this.getControlsVisible() ? View.VISIBLE : View.GONE);
                    View controlBar = CameraFragment.this.binding.controlBar;
                    controlBar.setVisibility(CameraFragment.this.getControlsVisible() ? View.VISIBLE : View.GONE);
                    ImageButton broadcastButton = menu.broadcastButton;
                    broadcastButton.setSelected(!CameraFragment.this.ndi.isBroadcasting());
                    TSeekBar qualitySlider = menu.qualitySlider;
                    CameraInfo positionCamera = getCurrentCamera(CameraFragment.this);
                    // position counts the supported profiles whose index is below the current
                    // profile index, and only when the current index is itself supported;
                    // otherwise it stays 0. With supported profiles at 0, 2 and 3 and a current
                    // index of 3, position is 2.
                    int position;
                    if (positionCamera != null) {
                        ProfileSelector profileFinder = positionCamera.profileFinder;
                        if (profileFinder != null) {
                            int index = CameraFragment.this.getProfileIndex();
                            if (profileFinder.isProfileSupported(index)) {
                                index--;
                                position = 0;
                                for (; index >= 0; index--) {
                                    if (profileFinder.isProfileSupported(index)) {
                                        position++;
                                    }
                                }
                            } else {
                                position = 0;
                            }
                        } else {
                            position = 0;
                        }
                    } else {
                        position = 0;
                    }
                    CameraInfo countCamera = getCurrentCamera(CameraFragment.this);
                    int count;
                    if (countCamera != null) {
                        ProfileSelector profileFinder = countCamera.profileFinder;
                        if (profileFinder != null) {
                            // count is the number of profiles that pass isEnabled for this camera.
                            // It is 0 without a camera or profile selector.
                            count = 0;
                            for (CameraProfile profile : profileFinder.profiles) {
                                if (profile.isEnabled(profileFinder.cameraInfo)) {
                                    count++;
                                }
                            }
                        } else {
                            count = 0;
                        }
                    } else {
                        count = 0;
                    }
                    // Maps position onto 0..1. With position 2 and count 4 the progress is 2 / 3,
                    // about 0.67. With count 0 or 1 the slider sits at 1.0, which also avoids
                    // dividing by zero.
                    qualitySlider.setProgress(count > 1 ? (float) position / (count - 1) : 1.0F);
                    CameraInfo indicatorCamera = getCurrentCamera(CameraFragment.this);
                    ProfileSelector indicatorProfiles;
                    boolean supported;
                    // The slider indicator is shown only when the persisted profile index is one
                    // the selector supports.
                    if (indicatorCamera != null && (indicatorProfiles = indicatorCamera.profileFinder) != null) {
                        supported = indicatorProfiles.isProfileSupported(CameraFragment.this.getProfileIndex());
                    } else {
                        supported = false;
                    }
                    qualitySlider.setIndicatorVisible(supported);
                    ImageView qualityIcon = menu.qualityIcon;
                    CameraInfo levelCamera = getCurrentCamera(CameraFragment.this);
                    ProfileSelector levelProfiles;
                    CameraProfile currentProfile;
                    int level;
                    // The icon level is the current profile's priority, or 4 with no camera,
                    // selector or profile at the index, and is clamped to 0..4. A priority of 7
                    // shows level 4.
                    if (levelCamera != null && (levelProfiles = levelCamera.profileFinder) != null
                            && (currentProfile = levelProfiles.profileAt(CameraFragment.this.getProfileIndex())) != null) {
                        level = currentProfile.priority;
                    } else {
                        level = 4;
                    }
                    qualityIcon.setImageLevel(Extensions.coerceIn(level, 0, 4));
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The camera manager is fetched here, before any view exists, so openCamera can use it as
        // soon as a surface arrives.
        super.onCreate(savedInstanceState);
        new ColorDrawable(R.id.ibFlash);
        this.cameraManager = requireActivity().getSystemService(CameraManager.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and binds each required view. Before each lookup the ID is stored in
        // missingId, so when a lookup returns null the exception names the first absent view. The
        // nested checks stop at that view.
        View root = inflater.inflate(R.layout.fragment_camera, container, false);
        int missingId = R.id.clMenuBottom;
        ConstraintLayout menuBottom = (ConstraintLayout) root.findViewById(R.id.clMenuBottom);
        if (menuBottom != null) {
            missingId = R.id.cpMain;
            CameraView cameraView = (CameraView) root.findViewById(R.id.cpMain);
            if (cameraView != null) {
                missingId = R.id.fFocusReticle;
                ImageView focusReticle = (ImageView) root.findViewById(R.id.fFocusReticle);
                if (focusReticle != null) {
                    missingId = R.id.flTouchControl;
                    FrameLayout touchControl = (FrameLayout) root.findViewById(R.id.flTouchControl);
                    if (touchControl != null) {
                        missingId = R.id.ivGrid;
                        ImageView grid = (ImageView) root.findViewById(R.id.ivGrid);
                        if (grid != null) {
                            missingId = R.id.ivTally;
                            ImageView tally = (ImageView) root.findViewById(R.id.ivTally);
                            if (tally != null) {
                                missingId = R.id.llMenuLeft;
                                LinearLayout menuLeft = (LinearLayout) root.findViewById(R.id.llMenuLeft);
                                if (menuLeft != null) {
                                    this.binding = new CameraViews((ConstraintLayout) root, menuBottom, cameraView, focusReticle, touchControl, grid, tally, menuLeft);
                                    // The zoom controls and the menu are both looked up under the
                                    // root layout that the main binding holds.
                                    View zoomRoot = this.binding.topLayout;
                                    int zoomMissingId = R.id.ibZoomIn;
                                    ImageButton zoomInButton = (ImageButton) zoomRoot.findViewById(R.id.ibZoomIn);
                                    if (zoomInButton != null) {
                                        zoomMissingId = R.id.ibZoomOut;
                                        ImageButton zoomOutButton = (ImageButton) zoomRoot.findViewById(R.id.ibZoomOut);
                                        if (zoomOutButton != null) {
                                            zoomMissingId = R.id.sbZoom;
                                            TSeekBar zoomSlider = (TSeekBar) zoomRoot.findViewById(R.id.sbZoom);
                                            if (zoomSlider != null) {
                                                this.zoomBinding = new ControlViews(zoomRoot, zoomInButton, zoomOutButton, zoomSlider);
                                                View menuRoot = this.binding.topLayout;
                                                int menuMissingId = R.id.cgControls;
                                                Group controls = (Group) menuRoot.findViewById(R.id.cgControls);
                                                if (controls != null) {
                                                    menuMissingId = R.id.exposureSliderLabelN1;
                                                    TextView labelN1 = (TextView) menuRoot.findViewById(R.id.exposureSliderLabelN1);
                                                    if (labelN1 != null) {
                                                        menuMissingId = R.id.exposureSliderLabelN2;
                                                        TextView labelN2 = (TextView) menuRoot.findViewById(R.id.exposureSliderLabelN2);
                                                        if (labelN2 != null) {
                                                            menuMissingId = R.id.exposureSliderLabelP1;
                                                            TextView labelP1 = (TextView) menuRoot.findViewById(R.id.exposureSliderLabelP1);
                                                            if (labelP1 != null) {
                                                                menuMissingId = R.id.exposureSliderLabelP2;
                                                                TextView labelP2 = (TextView) menuRoot.findViewById(R.id.exposureSliderLabelP2);
                                                                if (labelP2 != null) {
                                                                    menuMissingId = R.id.flExposure;
                                                                    FrameLayout exposure = (FrameLayout) menuRoot.findViewById(R.id.flExposure);
                                                                    if (exposure != null) {
                                                                        menuMissingId = R.id.ibBroadcast;
                                                                        ImageButton broadcastButton = (ImageButton) menuRoot.findViewById(R.id.ibBroadcast);
                                                                        if (broadcastButton != null) {
                                                                            menuMissingId = R.id.ibFlash;
                                                                            ImageButton flashButton = (ImageButton) menuRoot.findViewById(R.id.ibFlash);
                                                                            if (flashButton != null) {
                                                                                menuMissingId = R.id.ibGrid;
                                                                                ImageButton gridButton = (ImageButton) menuRoot.findViewById(R.id.ibGrid);
                                                                                if (gridButton != null) {
                                                                                    menuMissingId = R.id.ibMute;
                                                                                    ImageButton muteButton = (ImageButton) menuRoot.findViewById(R.id.ibMute);
                                                                                    if (muteButton != null) {
                                                                                        menuMissingId = R.id.ibSettings;
                                                                                        ImageButton settingsButton = (ImageButton) menuRoot.findViewById(R.id.ibSettings);
                                                                                        if (settingsButton != null) {
                                                                                            menuMissingId = R.id.ibSwitchCamera;
                                                                                            ImageButton switchCameraButton = (ImageButton) menuRoot.findViewById(R.id.ibSwitchCamera);
                                                                                            if (switchCameraButton != null) {
                                                                                                menuMissingId = R.id.ibSwitchQuality;
                                                                                                LinearLayout switchQuality = (LinearLayout) menuRoot.findViewById(R.id.ibSwitchQuality);
                                                                                                if (switchQuality != null) {
                                                                                                    menuMissingId = R.id.ivQuality;
                                                                                                    ImageView quality = (ImageView) menuRoot.findViewById(R.id.ivQuality);
                                                                                                    if (quality != null) {
                                                                                                        menuMissingId = R.id.sbExposure;
                                                                                                        TSeekBar exposureSlider = (TSeekBar) menuRoot.findViewById(R.id.sbExposure);
                                                                                                        if (exposureSlider != null) {
                                                                                                            menuMissingId = R.id.sbQuality;
                                                                                                            TSeekBar qualitySlider = (TSeekBar) menuRoot.findViewById(R.id.sbQuality);
                                                                                                            if (qualitySlider != null) {
                                                                                                                menuMissingId = R.id.vBackground;
                                                                                                                View background = menuRoot.findViewById(R.id.vBackground);
                                                                                                                if (background != null) {
                                                                                                                    this.menuBinding = new MenuBinding(menuRoot, controls, labelN1, labelN2, labelP1, labelP2, exposure, broadcastButton, flashButton, gridButton, muteButton, settingsButton, switchCameraButton, switchQuality, quality, exposureSlider, qualitySlider, background);
                                                                                                                    // The root layout becomes the fragment's view only
                                                                                                                    // after all three bindings are set, which
                                                                                                                    // onViewCreated relies on.
                                                                                                                    return this.binding.topLayout;
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // Reached only after the zoom bindings succeed;
                                                // names the first absent menu view.
                                                throw new NullPointerException("Missing required view with ID: ".concat(menuRoot.getResources().getResourceName(menuMissingId)));
                                            }
                                        }
                                    }
                                    // Reached after the main binding succeeds; names the first
                                    // absent zoom control.
                                    throw new NullPointerException("Missing required view with ID: ".concat(zoomRoot.getResources().getResourceName(zoomMissingId)));
                                }
                            }
                        }
                    }
                }
            }
        }
        // Names the first absent view of the main binding.
        throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(missingId)));
    }

    @Override
    public void onDestroy() {
        // onStop also releases the handler, so this call follows a release already made whenever
        // the fragment was started. onStart initialises the handler again on the next start.
        this.ndi.release();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The surface is released and cleared here, and the bindings are set to null, so later
        // camera callbacks see a null binding and skip their view work.
        Surface surface = this.previewSurface;
        if (surface != null) {
            surface.release();
        }
        this.previewSurface = null;
        this.binding = null;
        this.menuBinding = null;
        this.zoomBinding = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Audio capture stops before the camera is released, so recording does not go on while the
        // fragment is paused.
        SplitImageCapturer capturer = this.streamer;
        if (capturer != null) {
            AudioEncoder audioEncoder = capturer.audioEncoder;
            if (audioEncoder != null) {
                audioEncoder.stopAudio();
            }
        }
        // Closes the session, stops both video encoders and frees the forwarder. The next resume
        // creates a new streamer, and a new surface leads to a new openCamera.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        CameraViews cameraViews = this.binding;
        if (cameraViews != null) {
            Context context = requireContext();
            // Each resume creates a new streamer, and only while the view exists. The status
            // observer is tied to the view lifecycle, and the one of an earlier resume is removed.
            this.streamer = new SplitImageCapturer(context, this.ndi);
            LiveData status = this.ndi.status;
            status.removeObservers(getViewLifecycleOwner());
            status.observe(getViewLifecycleOwner(), new TallyStateObserver<>(this));
        }
        // Runs whether or not a view exists, since updateControls checks its bindings itself.
        updateControls();
    }

    @Override
    public void onStart() {
        // Builds the name passed to the ndi handler. The first non-empty value wins, in this
        // order: the Bluetooth name setting, the global device name, the Wi-Fi peer-to-peer name,
        // then manufacturer, model and the first four characters of the Android ID.
        NDIHandler handler = this.ndi;
        Activity activity = requireActivity();
        ContentResolver contentResolver = activity.getContentResolver();
        Object bluetoothName;
        // Each settings read is wrapped so that an exception becomes a Result failure, which the
        // cast below turns into null, and the next source is tried.
        try {
            bluetoothName = Settings.Secure.getString(contentResolver, "bluetooth_name");
        } catch (Throwable e) {
            bluetoothName = Extensions.createFailure(e);
        }
        String deviceName = (String) (bluetoothName instanceof Result.Failure ? null : bluetoothName);
        if (TextUtils.isEmpty(deviceName)) {
            Object globalName;
            try {
                globalName = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME);
            } catch (Throwable e) {
                globalName = Extensions.createFailure(e);
            }
            deviceName = (String) (globalName instanceof Result.Failure ? null : globalName);
        }
        if (TextUtils.isEmpty(deviceName)) {
            Object wifiName;
            try {
                wifiName = Settings.Global.getString(contentResolver, "wifi_p2p_device_name");
            } catch (Throwable e) {
                wifiName = Extensions.createFailure(e);
            }
            deviceName = (String) (wifiName instanceof Result.Failure ? null : wifiName);
        }
        if (TextUtils.isEmpty(deviceName)) {
            String androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
            String idPrefix = androidId.substring(0, 4);
            deviceName = Build.MANUFACTURER + " " + Build.MODEL + " " + idPrefix;
        }
        // Allows only ASCII letters, digits and dashes.
        Pattern pattern = Pattern.compile("[^A-Za-z0-9-]");
        // spaces become dashes
        int spaceIndex = StringsKt.indexOf(deviceName, " ", 0, false);
        // Replaces every space with a dash by copying the text between spaces. For "My Phone" the
        // first space is at 2, so "My-" is appended, the next search finds none, and "Phone" is
        // appended to give "My-Phone". Two spaces in a row become two dashes.
        if (spaceIndex >= 0) {
            int capacity = (deviceName.length() - 1) + 1;
            if (capacity < 0) {
                throw new OutOfMemoryError();
            }
            StringBuilder builder = new StringBuilder(capacity);
            int start = 0;
            do {
                builder.append(deviceName, start, spaceIndex).append("-");
                start = spaceIndex + 1;
                if (spaceIndex >= deviceName.length()) {
                    break;
                }
                spaceIndex = StringsKt.indexOf(deviceName, " ", start, false);
            } while (spaceIndex > 0);
            deviceName = builder.append(deviceName, start, deviceName.length()).toString();
        }
        // Runs after the space replacement, so spaces become dashes instead of being dropped.
        // "My-Phone (2)" becomes "My-Phone-2".
        String cleanedName = pattern.matcher(deviceName).replaceAll("");
        String upperCase = cleanedName.toUpperCase(Locale.ROOT);
        // Upper-cases with the root locale so the result does not depend on the device language,
        // then wraps it in JSON double quotes with escaping. "My-Phone-2" becomes
        // "\"MY-PHONE-2\"".
        String quoted = JSONObject.quote(upperCase);
        // Passes the stored initialise options, the persisted initialise flag and the current TCP
        // setting along with the quoted name.
        handler.initialise(quoted, handler.initialiseOptions, (Boolean) handler.initialiseFlagProp.getValue(NDIHandler.$$delegatedProperties[0]), handler.isTcp());
        List<Job> jobs = handler.jobs;
        GlobalScope scope = GlobalScope.INSTANCE;
        // Two coroutines on the global scope, one built as ConnectionMonitor and one as
        // TallyMonitorCoroutine, both for this handler. Their jobs are added to the handler's job
        // list.
        jobs.add(Extensions.launch(scope, null, null, new ConnectionMonitor(handler, null), 3, null));
        handler.jobs.add(Extensions.launch(scope, null, null, new TallyMonitorCoroutine(handler, null), 3, null));
        super.onStart();
    }

    @Override
    public void onStop() {
        // Releases the handler that onStart initialised, so each start and stop pair initialises
        // and releases it once.
        this.ndi.release();
        super.onStop();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Taps, double taps, pinches and surface changes on the camera view come back to this
        // fragment through the GestureCallback and CameraStateCallback methods.
        this.binding.cameraView.setListener(this);
        MenuBinding menu = this.menuBinding;
        // These seven views all use onClick, which tells them apart by view ID.
        View[] views = new View[]{menu.settingsButton, menu.flashButton, menu.muteButton, menu.gridButton, menu.switchCameraButton, menu.broadcastButton, menu.switchQualityLayout};
        Iterator iterator = CollectionsKt.listOf(views).iterator();
        while (iterator.hasNext()) {
            ((View) iterator.next()).setOnClickListener(this);
        }
        ImageButton broadcastButton = menu.broadcastButton;
        Context context = requireContext();
        // Long-pressing the broadcast button opens a menu to choose TCP or UDP sending. The
        // checked item mirrors the handler's isTcp when the menu is built.
        PopupMenu broadcastPopup = new PopupMenu(context, broadcastButton, Gravity.END);
        broadcastPopup.getMenuInflater().inflate(R.menu.broadcast, broadcastPopup.getMenu());
        MenuItem tcpItem = broadcastPopup.getMenu().findItem(R.id.miSendingMethodTCP);
        if (tcpItem != null) {
            tcpItem.setChecked(this.ndi.isTcp());
        }
        MenuItem udpItem = broadcastPopup.getMenu().findItem(R.id.miSendingMethodUDP);
        if (udpItem != null) {
            udpItem.setChecked(!this.ndi.isTcp());
        }
        broadcastPopup.setOnMenuItemClickListener(new SendingMethodMenuListener(broadcastButton, this));
        broadcastButton.setOnLongClickListener(new MenuLongClickListener(broadcastPopup));
        // The drag-to-open listener lets a press on the broadcast button slide straight into the
        // popup.
        broadcastButton.setOnTouchListener(broadcastPopup.getDragToOpenListener());
        ImageButton switchCameraButton = menu.switchCameraButton;
        // Switching cameras only makes sense with more than one camera, so the button is disabled
        // otherwise.
        switchCameraButton.setEnabled(MainActivity.cameraInfos.size() > 1);
        ImageButton cameraButton = menu.switchCameraButton;
        Context cameraContext = requireContext();
        PopupMenu cameraPopup = new PopupMenu(cameraContext, cameraButton, Gravity.END);
        cameraPopup.getMenuInflater().inflate(R.menu.camera, cameraPopup.getMenu());
        // The camera popup and the quality popup share the two listener classes. The first
        // argument, 0 for camera and 1 for quality, selects the behaviour, and the submenu of the
        // first item is handed to the long-click listener.
        MenuItem cameraItem = cameraPopup.getMenu().getItem(0);
        SubMenu cameraSubMenu = cameraItem.getSubMenu();
        cameraPopup.setOnMenuItemClickListener(new CameraMenuItemClickListener(0, cameraPopup, cameraButton, this));
        cameraButton.setOnLongClickListener(new CameraMenuLongClickListener(0, cameraPopup, cameraSubMenu, cameraButton, this));
        LinearLayout qualityLayout = menu.switchQualityLayout;
        Context qualityContext = requireContext();
        PopupMenu qualityPopup = new PopupMenu(qualityContext, qualityLayout, Gravity.END);
        qualityPopup.getMenuInflater().inflate(R.menu.quality, qualityPopup.getMenu());
        MenuItem qualityItem = qualityPopup.getMenu().getItem(0);
        SubMenu qualitySubMenu = qualityItem.getSubMenu();
        qualityPopup.setOnMenuItemClickListener(new CameraMenuItemClickListener(1, qualityPopup, qualityLayout, this));
        qualityLayout.setOnLongClickListener(new CameraMenuLongClickListener(1, qualityPopup, qualitySubMenu, qualityLayout, this));
        // Both the exposure and the zoom slider report to onProgressChanged, which tells them
        // apart by view ID.
        menu.exposureSlider.setListener(this);
        ControlViews zoomControls = this.zoomBinding;
        ImageButton zoomInButton = zoomControls.zoomInButton;
        // Zoom in and zoom out each get a ZoomStepAction, with 0 and 1 choosing the direction, run
        // by a RepeatableButtonHelper.
        ZoomStepAction zoomInAction = new ZoomStepAction(0, this);
        new RepeatableButtonHelper(zoomInButton, 10L, this, zoomInAction);
        ImageButton zoomOutButton = zoomControls.zoomOutButton;
        ZoomStepAction zoomOutAction = new ZoomStepAction(1, this);
        new RepeatableButtonHelper(zoomOutButton, 10L, this, zoomOutAction);
        zoomControls.slider.setListener(this);
        // A single LayoutTransition, lasting the button_transition time, is shared by the top and
        // bottom layouts, so visibility changes in both animate alike.
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(getResources().getInteger(R.integer.button_transition));
        ViewGroup rootLayout = this.binding.topLayout;
        rootLayout.setLayoutTransition(layoutTransition);
        ViewGroup bottomLayout = this.binding.bottomLayout;
        bottomLayout.setLayoutTransition(layoutTransition);
    }

    /**
     * Adds delta to the session's current zoom level and hands the sum to setZoom. It does nothing
     * without a session. Delta is negative for zooming out.
     */
    public final void zoomBy(float delta) {
        CameraSession session = this.cameraSession;
        if (session != null) {
            session.setZoom(session.zoomLevel + delta);
        }
    }

    @Override
    public void onClick(View view) {
        // No permit means openCamera is in progress, so clicks are dropped rather than acting on a
        // session that is being replaced.
        if (this.cameraLock.availablePermits() == 0) {
            return;
        }
        switch (view.getId()) {
            case R.id.ibBroadcast: {
                // Toggles broadcasting, then calls yieldKeyFrame on both video encoders when
                // present.
                NDIHandler handler = this.ndi;
                boolean broadcast = !handler.isBroadcasting();
                handler.broadcastProp.setValue(NDIHandler.$$delegatedProperties[3], broadcast);
                SplitImageCapturer capturer = this.streamer;
                if (capturer != null) {
                    VideoEncoder pgmOutput = capturer.pgmOutput;
                    if (pgmOutput != null) {
                        pgmOutput.yieldKeyFrame();
                    }
                    VideoEncoder pvwOutput = capturer.pvwOutput;
                    if (pvwOutput != null) {
                        pvwOutput.yieldKeyFrame();
                    }
                }
                break;
            }
            case R.id.ibFlash: {
                CameraSession session = this.cameraSession;
                if (session != null) {
                    // Flash is turned on only when the camera has a flash unit. Without one,
                    // flashEnabled stays false however often it is pressed.
                    boolean flashOn = !session.flashEnabled;
                    session.flashEnabled = session.cameraInfo.flashAvailable && flashOn;
                    // The session builds a new capture request so the flash change takes effect.
                    session.updateRequest(false);
                }
                break;
            }
            case R.id.ibGrid: {
                View grid = this.binding.ivGrid;
                // Shows the grid when hidden and hides it (GONE) when visible.
                grid.setVisibility(!(grid.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
                break;
            }
            case R.id.ibMute: {
                SplitImageCapturer capturer = this.streamer;
                // With an audio encoder the click only flips the mute flag.
                if (capturer != null && capturer.audioEncoder != null) {
                    NDIHandler handler = this.ndi;
                    boolean muted = !handler.isMuted();
                    handler.muteProp.setValue(NDIHandler.$$delegatedProperties[2], muted);
                    break;
                }
                // without an audio encoder the microphone permission is requested first
                String[] permissions = {Manifest.permission.RECORD_AUDIO};
                // 18 is the request code passed to requestPermissions.
                requestPermissions(permissions, 18);
                break;
            }
            case R.id.ibSettings: {
                // The new value is written first, and the getters below read it back, so the
                // visibility and rotation follow the stored state.
                boolean visible = !getControlsVisible();
                this.controlsVisibleProp.setValue($$delegatedProperties[2], visible);
                MenuBinding menu = this.menuBinding;
                if (menu != null) {
                    Group controlGroup = menu.controlGroup;
                    controlGroup.setVisibility(getControlsVisible() ? View.VISIBLE : View.GONE);
                    View controlBar = this.binding.controlBar;
                    controlBar.setVisibility(getControlsVisible() ? View.VISIBLE : View.GONE);
                    View settingsButton = menu.settingsButton;
                    // The button is set to a rotation of plus or minus 180 degrees, depending on
                    // the new state, and then animates back to 0, so it appears to spin one way
                    // when opening and the other way when closing.
                    float rotation = !getControlsVisible() ? -180.0F : 180.0F;
                    long duration = getResources().getInteger(R.integer.button_transition);
                    settingsButton.setRotation(rotation);
                    settingsButton.animate().setDuration(duration).rotation(0.0F);
                }
                break;
            }
            case R.id.ibSwitchCamera: {
                int size = MainActivity.cameraInfos.size();
                // Steps to the next camera and wraps: with 2 cameras, index 1 becomes 2 and then
                // 0. openCamera then skips disabled cameras.
                setCameraIndex(getCameraIndex() + 1);
                int cameraIndex = getCameraIndex();
                if (cameraIndex < 0 || size <= cameraIndex) {
                    setCameraIndex(0);
                }
                View switchCameraButton = this.menuBinding.switchCameraButton;
                long duration = getResources().getInteger(R.integer.button_transition);
                switchCameraButton.setRotation(180.0F);
                switchCameraButton.animate().setDuration(duration).rotation(0.0F);
                // Returns instead of breaking, so updateControls is not run here; onCameraOpened
                // refreshes the controls once the new camera is open.
                openCamera();
                return;
            }
            case R.id.ibSwitchQuality: {
                int cameraIndex = getCameraIndex();
                List<CameraInfo> cameras = MainActivity.cameraInfos;
                CameraInfo currentCamera = null;
                if (cameraIndex < cameras.size()) {
                    currentCamera = cameras.get(getCameraIndex());
                }
                ProfileSelector profileFinder = currentCamera.profileFinder;
                // The upper limit for the profile index is the selector's profile count, or 0
                // without a selector, in which case any index wraps to 0.
                int profileCount = profileFinder != null ? profileFinder.profileCount() : 0;
                setProfileIndex(getProfileIndex() + 1);
                int profileIndex = getProfileIndex();
                if (profileIndex < 0 || profileCount <= profileIndex) {
                    setProfileIndex(0);
                }
                // openCamera moves on past unsupported profiles and reopens the camera with the
                // new one.
                openCamera();
                return;
            }
            case R.id.ibZoomIn: {
                int cameraIndex = getCameraIndex();
                List<CameraInfo> cameras = MainActivity.cameraInfos;
                CameraInfo currentCamera = null;
                if (cameraIndex < cameras.size()) {
                    currentCamera = cameras.get(getCameraIndex());
                }
                // One click zooms by a tenth of the camera's zoom span: a span of 7 gives steps of
                // 0.7. Without a camera the step is 0.
                zoomBy((currentCamera != null ? currentCamera.zoomSpan : 0.0F) / 10);
                break;
            }
            case R.id.ibZoomOut: {
                int cameraIndex = getCameraIndex();
                List<CameraInfo> cameras = MainActivity.cameraInfos;
                CameraInfo currentCamera = null;
                if (cameraIndex < cameras.size()) {
                    currentCamera = cameras.get(getCameraIndex());
                }
                // The same step as zoom in, negated.
                zoomBy(-((currentCamera != null ? currentCamera.zoomSpan : 0.0F) / 10));
                break;
            }
            default:
                break;
        }
        // Reached after the cases that break, so the controls show the new state at once.
        updateControls();
    }

    @Override
    public void onTap(float x, float y, boolean continuous) {
        // Runs on the UI thread because it moves views and reads their positions.
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                ImageView reticle = CameraFragment.this.binding.overlayImage;
                // Centres the reticle on the touch point. Its width and height are ints, so the
                // halves round down: a width of 101 gives an offset of 50.
                reticle.setX(x - reticle.getWidth() / 2);
                reticle.setY(y - reticle.getHeight() / 2);
                // Shows the reticle with the colour for the tapped mode before metering starts.
                CameraFragment.this.onSessionStateChanged(CaptureState.Start, continuous);
                float reticleX = CameraFragment.this.binding.overlayImage.getX();
                // The metering rectangle is expressed as fractions of the camera view. With the
                // view at x 0 and 1000 wide, and a 100-wide reticle centred on a tap at 500,
                // relativeX is 450 / 1000 = 0.45 and relativeWidth is 0.1.
                float offsetX = reticleX - CameraFragment.this.binding.cameraView.getX();
                float relativeX = offsetX / CameraFragment.this.binding.cameraView.getWidth();
                float reticleY = CameraFragment.this.binding.overlayImage.getY();
                float offsetY = reticleY - CameraFragment.this.binding.cameraView.getY();
                float relativeY = offsetY / CameraFragment.this.binding.cameraView.getHeight();
                float reticleWidth = CameraFragment.this.binding.overlayImage.getWidth();
                float relativeWidth = reticleWidth / CameraFragment.this.binding.cameraView.getWidth();
                float reticleHeight = CameraFragment.this.binding.overlayImage.getHeight();
                float relativeHeight = reticleHeight / CameraFragment.this.binding.cameraView.getHeight();
                CameraSession session = CameraFragment.this.cameraSession;
                if (session != null) {
                    // Stores a new metering state, carrying the session's aspect ratio and
                    // callback, and rebuilds the request so the new area is used. Without a
                    // session the tap only moves the reticle.
                    session.meteringState = new MeteringState(relativeX, relativeY, relativeWidth, relativeHeight, continuous, session.aspectRatio, session.callback);
                    session.updateRequest(false);
                }
            }
        });
    }

    @Override
    public void onDoubleTap() {
        CameraSession session = this.cameraSession;
        if (session != null) {
            // Double tap resets the zoom and hides the reticle, even without a session.
            session.resetZoom();
        }
        onSessionStateChanged(CaptureState.Gone, false);
    }

    /**
     * Session-side zoom changes, such as pinch or button steps, are reflected on the zoom slider
     * here.
     */
    @Override
    public void onZoomChanged(float zoom) {
        ControlViews zoomControls = this.zoomBinding;
        if (zoomControls != null) {
            TSeekBar slider = zoomControls.slider;
            if (slider != null) {
                slider.setProgress(zoom);
            }
        }
    }

    @Override
    public void onProgressChanged(TSeekBar seekBar, float progress) {
        // Slider moves are ignored while a camera open holds the lock, like clicks in onClick.
        if (this.cameraLock.availablePermits() == 0) {
            return;
        }
        int id = seekBar.getId();
        if (id != R.id.sbExposure) {
            if (id == R.id.sbZoom) {
                CameraSession session = this.cameraSession;
                if (session != null) {
                    // The zoom slider's progress is used directly as the zoom level.
                    session.setZoom(progress);
                }
            }
        } else {
            CameraSession session = this.cameraSession;
            if (session != null) {
                Range<Integer> compensationRange = session.cameraInfo.exposureCompensationRange;
                Integer clamped;
                int exposureIndex;
                // The exposure progress is cut to an int and clamped to the camera's compensation
                // range. With a range of -12..12, progress 15.7 becomes 15 and then 12. Without a
                // range the index is 0.
                if (compensationRange != null && (clamped = compensationRange.clamp((int) progress)) != null) {
                    exposureIndex = clamped;
                } else {
                    exposureIndex = 0;
                }
                session.exposureIndex = exposureIndex;
                // Passes the clamped value to session.callback. When that callback is this
                // fragment, onPreviewFpsChanged moves the exposure slider to it, so the slider
                // snaps back inside the range.
                session.callback.onPreviewFpsChanged(exposureIndex);
                session.updateRequest(false);
            }
        }
    }

    /**
     * Despite its name, this sets the exposure slider's progress to the value it receives, and it
     * skips this when the menu binding is gone.
     */
    @Override
    public void onPreviewFpsChanged(int value) {
        MenuBinding menu = this.menuBinding;
        if (menu != null) {
            TSeekBar exposureSlider = menu.exposureSlider;
            if (exposureSlider != null) {
                exposureSlider.setProgress(value);
            }
        }
    }

    @Override
    public void onSessionStateChanged(CaptureState captureState, boolean continuous) {
        // Returns when the view is gone. The posted runnable reads binding again on the UI thread,
        // and returns too if the view is gone by then.
        if (this.binding == null) {
            return;
        }
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                CameraViews cameraViews = CameraFragment.this.binding;
                if (cameraViews == null) {
                    return;
                }
                ImageView reticle = cameraViews.overlayImage;
                // Any pending hide is cancelled first, so an earlier timer cannot hide a reticle
                // that was just shown again.
                reticle.removeCallbacks(CameraFragment.this.hideFocusRunnable);
                reticle.setVisibility(captureState != CaptureState.Gone ? View.VISIBLE : View.GONE);
                // Failed selects the failure colour
                reticle.setColorFilter(reticle.getResources()
                        .getColor(captureState != CaptureState.Failed
                                ? continuous ? R.color.focus_continuous : R.color.focus_locked
                                : R.color.focus_fail, null));
                // The && binds first: the reticle auto-hides after 3 seconds when continuous focus
                // completes or when any focus fails. A completed locked focus stays on screen.
                if (continuous && captureState == CaptureState.Complete || captureState == CaptureState.Failed) {
                    reticle.postDelayed(CameraFragment.this.hideFocusRunnable, 3000L);
                }
            }
        });
    }

    @Override
    public void onCameraError(CameraInfo cameraInfo, CameraDevice cameraDevice, int error) {
        // Builds the error text from the facing label, the camera ID and the error code in
        // parentheses, such as " (3)". Without a current camera it uses the no-cameras text.
        int cameraIndex = getCameraIndex();
        List<CameraInfo> cameras = MainActivity.cameraInfos;
        int size = cameras.size();
        CameraInfo currentCamera = null;
        String message;
        if ((cameraIndex < size ? cameras.get(getCameraIndex()) : null) != null) {
            Object[] args = new Object[3];
            CameraInfo labelCamera;
            if (getCameraIndex() < cameras.size()) {
                labelCamera = cameras.get(getCameraIndex());
            } else {
                labelCamera = null;
            }
            args[0] = getString(labelCamera.getFacingLabelRes());
            if (getCameraIndex() < cameras.size()) {
                currentCamera = cameras.get(getCameraIndex());
            }
            args[1] = currentCamera.cameraId;
            args[2] = " (" + error + ")";
            message = getString(R.string.cameraerror_cantopen, args);
        } else {
            message = getString(R.string.cameraerror_nocameras);
        }
        // Shown as an error before the camera is released.
        showMessage(message, true);
        // releaseCamera gives the lock permit back, so the user can try again after an error.
        releaseCamera();
    }

    @Override
    public void onCameraOpened(CameraInfo cameraInfo, CameraDevice cameraDevice) {
        // Once the camera is open the controls reflect its ranges and flash, any leftover reticle
        // is hidden, and the lock is given back so input is accepted again.
        updateControls();
        onSessionStateChanged(CaptureState.Gone, false);
        releaseCameraLock();
    }

    /** Returns the cameraLock permit if it is held, so there is never more than one. */
    public final void releaseCameraLock() {
        // Semaphore.release adds a permit even when none was taken, so the check is what keeps the
        // count at one or below.
        if (this.cameraLock.availablePermits() == 0) {
            this.cameraLock.release();
        }
    }

    @Override
    public void onCameraClosed(CameraInfo cameraInfo, CameraDevice cameraDevice) {
        // A closed camera is handled like a release: encoders stop and the lock is given back.
        releaseCamera();
    }

    /**
     * Closes the session, stops both encoders, releases the capture session and then returns the
     * cameraLock permit if it is held. The session object is kept so openCamera can reuse it for
     * the same camera.
     */
    public final void releaseCamera() {
        CameraSession session = this.cameraSession;
        if (session != null) {
            // The session is closed first, so the encoders stop only after the camera no longer
            // writes into their surfaces.
            session.close();
        }
        SplitImageCapturer capturer = this.streamer;
        if (capturer != null) {
            VideoEncoder pgmOutput = capturer.pgmOutput;
            if (pgmOutput != null) {
                pgmOutput.stopVideo();
            }
            VideoEncoder pvwOutput = capturer.pvwOutput;
            if (pvwOutput != null) {
                pvwOutput.stopVideo();
            }
            // The forwarder is released along with both encoders. createOutputConfiguration
            // creates new capture surfaces on the next open.
            ImageForwarder forwarder = capturer.forwarder;
            if (forwarder != null) {
                forwarder.release();
            }
        }
        releaseCameraLock();
    }

    @Override
    public void onSurfaceChanged(Surface surface) {
        // Stores the new surface before opening, because createOutputConfiguration reads
        // previewSurface when the session asks for outputs.
        this.previewSurface = surface;
        openCamera();
    }

    @Override
    public void onScale(float scale) {
        CameraSession session = this.cameraSession;
        if (session != null) {
            // Pinch zoom adds (scale - 1) times half the zoom span to the current level. With a
            // span of 7, a scale of 1.2 adds 0.2 * 3.5 = 0.7, and a scale of 0.8 subtracts 0.7.
            float zoomLevel = session.zoomLevel;
            int cameraIndex = getCameraIndex();
            List<CameraInfo> cameras = MainActivity.cameraInfos;
            CameraInfo currentCamera;
            if (cameraIndex < cameras.size()) {
                currentCamera = cameras.get(getCameraIndex());
            } else {
                currentCamera = null;
            }
            session.setZoom((scale - 1) * ((currentCamera != null ? currentCamera.zoomSpan : 0.0F) / 2.0F) + zoomLevel);
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        // When the surface goes away the camera is released, so it never writes into a destroyed
        // surface.
        releaseCamera();
    }

    /**
     * Opens the camera at the persisted index with the persisted profile, after adjusting both to
     * something usable. It can be called from surface changes and from switch clicks.
     */
    public final void openCamera() {
        CameraInfo failedCamera = null;
        try {
            // Waits at most 100 ms for the lock. If an open is still running, this call is dropped
            // instead of queued.
            if (!this.cameraLock.tryAcquire(100L, TimeUnit.MILLISECONDS)) {
                return;
            }
            List<CameraInfo> cameras = MainActivity.cameraInfos;
            if (cameras.size() > 0) {
                // Clamps a stale index to the list, for example 3 with two cameras becomes 1.
                setCameraIndex(Extensions.coerceIn(getCameraIndex(), 0, cameras.size() - 1));
                int firstCameraIndex = getCameraIndex();
                List<CameraInfo> cameraList;
                // move on to the next enabled camera, at most once around
                do {
                    int cameraIndex = getCameraIndex();
                    cameraList = MainActivity.cameraInfos;
                    CameraInfo camera;
                    if (cameraIndex < cameraList.size()) {
                        camera = cameraList.get(getCameraIndex());
                    } else {
                        camera = null;
                    }
                    if (camera.getCameraEnable()) {
                        break;
                    }
                    int size = cameraList.size();
                    setCameraIndex(getCameraIndex() + 1);
                    int nextIndex = getCameraIndex();
                    if (nextIndex < 0 || size <= nextIndex) {
                        setCameraIndex(0);
                    }
                } while (getCameraIndex() != firstCameraIndex);
                CameraInfo selectedCamera;
                if (getCameraIndex() < cameraList.size()) {
                    selectedCamera = cameraList.get(getCameraIndex());
                } else {
                    selectedCamera = null;
                }
                ProfileSelector profileFinder = selectedCamera.profileFinder;
                int profileCount;
                if (profileFinder != null) {
                    profileCount = profileFinder.profileCount();
                } else {
                    profileCount = 0;
                }
                // The profile index read here is the one stored for the camera just chosen,
                // because the profile key includes the camera index.
                setProfileIndex(Extensions.coerceIn(getProfileIndex(), 0, profileCount - 1));
                int firstProfileIndex = getProfileIndex();
                List<CameraInfo> profileCameras;
                // move on to the next supported profile, at most once around
                do {
                    int cameraIndex = getCameraIndex();
                    profileCameras = MainActivity.cameraInfos;
                    CameraInfo camera;
                    if (cameraIndex < profileCameras.size()) {
                        camera = profileCameras.get(getCameraIndex());
                    } else {
                        camera = null;
                    }
                    ProfileSelector selector = camera.profileFinder;
                    if (selector == null || selector.isProfileSupported(getProfileIndex())) {
                        break;
                    }
                    setProfileIndex(getProfileIndex() + 1);
                    int nextProfile = getProfileIndex();
                    if (nextProfile < 0 || profileCount <= nextProfile) {
                        setProfileIndex(0);
                    }
                } while (getProfileIndex() != firstProfileIndex);
                // Closes the old session and stops the encoders before the new open, so two
                // sessions never hold the camera at once. The permit that releaseCamera returned
                // is taken again and held until the camera opens or fails.
                releaseCamera();
                this.cameraLock.tryAcquire();
                CameraSession session = this.cameraSession;
                CameraInfo sessionCamera;
                // A new CameraSession is made only when there is none or it belongs to another
                // camera index. Otherwise the closed session is opened again, keeping its own
                // state.
                if (session == null || (sessionCamera = session.cameraInfo) == null || sessionCamera.cameraIndex != getCameraIndex()) {
                    CameraManager manager = this.cameraManager;
                    CameraInfo camera;
                    if (getCameraIndex() < profileCameras.size()) {
                        camera = profileCameras.get(getCameraIndex());
                    } else {
                        camera = null;
                    }
                    this.cameraSession = new CameraSession(manager, camera, this);
                }
                // Opening completes later through onCameraOpened or onCameraError, and either of
                // them gives the lock permit back.
                this.cameraSession.open();
                return;
            }
            // With an empty camera list the index resets to 0 and the lock is given back without
            // opening anything.
            setCameraIndex(0);
            releaseCamera();
        } catch (Exception e) {
            // Any exception during selection or opening shows the cannot-open text with an empty
            // error suffix, is logged, and gives the lock back so a later call can retry.
            int cameraIndex = getCameraIndex();
            List<CameraInfo> cameras = MainActivity.cameraInfos;
            String message;
            if ((cameraIndex < cameras.size() ? cameras.get(getCameraIndex()) : null) != null) {
                Object[] args = new Object[3];
                CameraInfo labelCamera;
                if (getCameraIndex() < cameras.size()) {
                    labelCamera = cameras.get(getCameraIndex());
                } else {
                    labelCamera = null;
                }
                args[0] = getString(labelCamera.getFacingLabelRes());
                if (getCameraIndex() < cameras.size()) {
                    failedCamera = cameras.get(getCameraIndex());
                }
                args[1] = failedCamera.cameraId;
                args[2] = "";
                message = getString(R.string.cameraerror_cantopen, args);
            } else {
                message = getString(R.string.cameraerror_nocameras);
            }
            showMessage(message, true);
            AppLogger.INSTANCE.error("CameraFragment.openCamera", e);
            releaseCameraLock();
        }
    }

    /**
     * Called by the session while opening. It returns the capture surfaces and frame-rate range,
     * or null to give up, after showing a message and releasing the camera. Without a streamer,
     * preview surface or view it returns null with no message.
     */
    @Override
    public CameraOutputConfiguration createOutputConfiguration(CameraInfo cameraInfo) {
        if (this.streamer != null && this.previewSurface != null && this.binding != null) {
            ProfileSelector profileFinder = cameraInfo.profileFinder;
            if (profileFinder != null) {
                CameraProfile viewfinderProfile = profileFinder.viewfinderProfile;
                boolean started = false;
                // Without a viewfinder profile the size error names the viewfinder, the lens
                // facing and the camera ID. It returns before any encoder or surface is touched.
                if (viewfinderProfile == null) {
                    int cameraIndex = getCameraIndex();
                    List<CameraInfo> cameras = MainActivity.cameraInfos;
                    String errorMessage;
                    if ((cameraIndex < cameras.size() ? cameras.get(getCameraIndex()) : null) != null) {
                        Object[] args = new Object[3];
                        args[0] = getString(R.string.camerasize_viewfinder);
                        CameraInfo labelCamera;
                        if (getCameraIndex() < cameras.size()) {
                            labelCamera = cameras.get(getCameraIndex());
                        } else {
                            labelCamera = null;
                        }
                        args[1] = getString(labelCamera.getFacingLabelRes());
                        CameraInfo idCamera;
                        if (getCameraIndex() < cameras.size()) {
                            idCamera = cameras.get(getCameraIndex());
                        } else {
                            idCamera = null;
                        }
                        args[2] = idCamera.cameraId;
                        errorMessage = getString(R.string.cameraerror_nosize, args);
                    } else {
                        errorMessage = getString(R.string.cameraerror_nocameras);
                    }
                    showMessage(errorMessage, true);
                    return null;
                }
                CameraProfile profile = profileFinder.profileAt(getProfileIndex());
                String message;
                // The persisted profile must exist and be enabled for this camera. Otherwise the
                // no-resolution error is shown.
                if (profile != null && profile.isEnabled(cameraInfo)) {
                    CameraViews cameraViews = this.binding;
                    if (cameraViews != null) {
                        SurfaceView cameraView = cameraViews.cameraView;
                        if (cameraView != null) {
                            Size viewfinderSize = cameraInfo.profileFinder.viewfinderProfile.size;
                            if (viewfinderSize != null) {
                                // The camera view is fixed to the viewfinder size so the preview
                                // buffer matches the viewfinder profile.
                                cameraView.getHolder().setFixedSize(viewfinderSize.getWidth(), viewfinderSize.getHeight());
                            }
                        }
                    }
                    // The profile's description is shown as a normal message, not an error.
                    showMessage(profile.describe(), false);
                    SplitImageCapturer capturer = this.streamer;
                    Surface surface = this.previewSurface;
                    CameraOutputConfiguration configuration;
                    if (cameraInfo.profileFinder == null) {
                        AppLogger.INSTANCE.error("No supported sizes for " + profile, null);
                        configuration = null;
                    } else {
                        AudioEncoder audioEncoder = capturer.audioEncoder;
                        // Audio is set up again only when there is no running encoder. A running
                        // encoder is kept, so reopening for a camera or quality switch does not
                        // restart audio.
                        if (audioEncoder == null || !audioEncoder.isRunning()) {
                            AudioEncoder encoder = capturer.audioEncoder;
                            if (encoder != null) {
                                try {
                                    // A codec left from a previous start is stopped before the
                                    // encoder is set up again.
                                    if (encoder.codec != null) {
                                        encoder.stopAudio();
                                    }
                                    encoder.running = false;
                                    encoder.channelCount = 2;
                                    String sampleRateProperty = encoder.audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                                    // The output sample rate and frames per buffer come from
                                    // AudioManager properties. When a property is absent or not an
                                    // integer, the encoder keeps its previous value.
                                    Number sampleRate = StringsKt.toIntOrNull(sampleRateProperty);
                                    if (sampleRate != null) {
                                        encoder.sampleRate = sampleRate.intValue();
                                    }
                                    String framesProperty = encoder.audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                                    Number framesPerBuffer = StringsKt.toIntOrNull(framesProperty);
                                    if (framesPerBuffer != null) {
                                        encoder.framesPerBuffer = framesPerBuffer.intValue();
                                    }
                                    // These match channelCount 2 set above.
                                    encoder.bufferSize = AudioRecord.getMinBufferSize(encoder.sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                                    MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, encoder.sampleRate, encoder.channelCount);
                                    // Only regular codecs are listed. When no AAC
                                    // encoder matches, codecName is null and the encoder is left
                                    // unconfigured.
                                    String codecName = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format);
                                    AppLogger.debug(AppLogger.INSTANCE, "NDIAudioEncoder: Codec " + codecName + " selected", null, 2);
                                    if (codecName != null) {
                                        encoder.codec = MediaCodec.createByCodecName(codecName);
                                        // Bit rate, AAC-LC profile and a maximum input size equal
                                        // to the AudioRecord minimum buffer size are set on the
                                        // format before configure reads it.
                                        format.setInteger(MediaFormat.KEY_PRIORITY, 0);
                                        format.setInteger(MediaFormat.KEY_BIT_RATE, 196608);
                                        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                                        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, encoder.bufferSize);
                                        // Codec callbacks run on a dedicated handler thread, not
                                        // the UI thread.
                                        HandlerThread thread = new HandlerThread("AudioProcessorThread");
                                        thread.start();
                                        encoder.handlerThread = thread;
                                        // setCallback must come before configure for asynchronous
                                        // mode.
                                        encoder.codec.setCallback(encoder, new Handler(encoder.handlerThread.getLooper()));
                                        encoder.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                                        encoder.updateState(1, true, null);
                                    }
                                } catch (Exception e) {
                                    AppLogger.INSTANCE.error("NDIAudioEncoder.startAudio", e);
                                }
                            }
                        }
                        ArrayList<CaptureSurface> surfaces = new ArrayList<>();
                        // The collector wraps the surfaces list. It is handed to at most one
                        // encoder below, chosen by the capture method.
                        ListCollector collector = new ListCollector(surfaces);
                        CameraProfile pgmProfile = cameraInfo.profileFinder.previewProfile;
                        if (pgmProfile != null) {
                            DeviceConfig device = DeviceProfiles.selectedDevice;
                            Function2<CameraInfo, CameraProfile, Integer> selector = device.captureMethodSelector;
                            Integer selected;
                            int captureMethod;
                            // The capture method comes from the selected device's selector and
                            // defaults to 0. With 0 the preview surface is used as is and
                            // pgmOutput gets the collector. With 1, pgmOutput uses the 360p
                            // profile, the capturer builds a "PVW" surface from the viewfinder
                            // profile, and pvwOutput gets the collector. With 2, neither encoder
                            // gets a collector.
                            if (selector != null && (selected = selector.invoke(cameraInfo, profile)) != null) {
                                captureMethod = selected;
                            } else {
                                captureMethod = 0;
                            }
                            AppLogger logger = AppLogger.INSTANCE;
                            AppLogger.debug(logger, "Setting capture method to " + captureMethod, null, 2);
                            // The camera's frame-rate range is looked up from the profile's frame
                            // rate. When no range fits, no encoder is started and the
                            // configuration is null.
                            Range range = cameraInfo.findFpsRange(profile.frameRate.intValue());
                            if (range != null) {
                                AppLogger.debug(logger, "targetFPSRange: " + range + " vs " + profile.frameRate.intValue(), null, 2);
                                ListCollector previewCollector;
                                if (captureMethod != 1) {
                                    if (captureMethod != 2) {
                                        surfaces.add(new CaptureSurface("View", surface));
                                        previewCollector = collector;
                                    } else {
                                        // Keeps the profile's aspect ratio at a width of 640: a
                                        // 1920 x 1080 profile gives 1080 / 1920 * 640 = 360, so
                                        // the pgm encoder gets 640 x 360.
                                        int height = (int) ((float) profile.size.getHeight() / profile.size.getWidth() * 640);
                                        Size size = new Size(640, height);
                                        pgmProfile = new CameraProfile(0, size, MediaCodecInfo.CodecProfileLevel.AVCLevel3);
                                        surfaces.add(new CaptureSurface("View", surface));
                                        CaptureSurface pgmSurface = capturer.createCaptureSurface("PGM", cameraInfo, profile, null);
                                        if (pgmSurface != null) {
                                            surfaces.add(pgmSurface);
                                        }
                                        previewCollector = null;
                                        collector = null;
                                    }
                                } else {
                                    pgmProfile = CameraProfiles.profile360p;
                                    CaptureSurface pvwSurface = capturer.createCaptureSurface("PVW", cameraInfo, viewfinderProfile, surface);
                                    if (pvwSurface != null) {
                                        surfaces.add(pvwSurface);
                                    }
                                    previewCollector = collector;
                                    collector = null;
                                }
                                VideoEncoder pgmOutput = capturer.pgmOutput;
                                // pvwOutput is started only after pgmOutput has started. A
                                // configuration needs both encoders running.
                                if (pgmOutput != null && pgmOutput.startVideo(pgmProfile, collector)) {
                                    VideoEncoder pvwOutput = capturer.pvwOutput;
                                    if (pvwOutput != null && pvwOutput.startVideo(profile, previewCollector)) {
                                        started = true;
                                    }
                                }
                                if (started) {
                                    // The configuration pairs the collected surfaces with the
                                    // chosen frame-rate range.
                                    configuration = new CameraOutputConfiguration(surfaces, range);
                                } else {
                                    logger.error("Failed to start video for " + profile, null);
                                    configuration = null;
                                }
                            } else {
                                configuration = null;
                            }
                        } else {
                            configuration = null;
                        }
                    }
                    if (configuration != null) {
                        return configuration;
                    }
                    AppLogger.INSTANCE.error("No camera output configuration from encoder", null);
                    message = "No suitable encoder found";
                } else {
                    AppLogger.INSTANCE.error("No profile at " + getProfileIndex(), null);
                    message = getString(R.string.cameraerror_noresolution);
                }
                // Every failure after the viewfinder check ends here: the message is shown as an
                // error, the camera is released, which also returns the lock, and the controls are
                // refreshed.
                showMessage(message, true);
                releaseCamera();
                updateControls();
            }
        }
        return null;
    }

    /**
     * Runs the snackbar helper at once when called on the thread of bottomLayout's handler.
     * Otherwise it posts the helper to that handler, so camera threads can report messages.
     */
    public final void showMessage(String message, boolean isError) {
        View bottomLayout = this.binding.bottomLayout;
        SnackbarHelper runnable = new SnackbarHelper(bottomLayout, message, isError);
        Thread thread = Thread.currentThread();
        Handler handler = bottomLayout.getHandler();
        Looper looper = handler.getLooper();
        if (thread == looper.getThread()) {
            runnable.run();
        } else {
            bottomLayout.getHandler().post(runnable);
        }
    }

    /**
     * A single instance, so onSessionStateChanged can cancel a pending hide with removeCallbacks
     * before it schedules a new one.
     */
    public final Runnable hideFocusRunnable = new Runnable() {
        @Override
        public final void run() {
            CameraFragment.this.onSessionStateChanged(CaptureState.Gone, false);
        }
    };

    /**
     * Returns the camera at the persisted index, or null when the index is at or past the end of
     * the shared list.
     */
    public static final CameraInfo getCurrentCamera(CameraFragment fragment) {
        int cameraIndex = fragment.getCameraIndex();
        List<CameraInfo> cameras = MainActivity.cameraInfos;
        return cameraIndex < cameras.size() ? cameras.get(fragment.getCameraIndex()) : null;
    }
}
