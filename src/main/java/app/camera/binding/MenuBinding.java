/*
 * Holds eighteen final view references, the root view among them, each set once by the constructor
 * from the argument of the same name; nothing is computed or checked, so whatever is passed, null
 * included, stays in its field.
 */
package app.camera.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.norteza.ndi.hxcam.view.TSeekBar;

/** The menu bar, the exposure and quality controls of fragment_camera. */
public final class MenuBinding {
    public final View rootView;
    /**
     * A ConstraintLayout Group, so changing its visibility shows or hides every view it references
     * at once.
     */
    public final Group controlGroup;
    public final TextView exposureLabelN1;
    public final TextView exposureLabelN2;
    public final TextView exposureLabelP1;
    public final TextView exposureLabelP2;
    public final FrameLayout exposureFrame;
    public final ImageButton broadcastButton;
    public final ImageButton flashButton;
    public final ImageButton gridButton;
    public final ImageButton muteButton;
    public final ImageButton settingsButton;
    public final ImageButton switchCameraButton;
    /**
     * Kept as a LinearLayout rather than a View, so callers reach its layout methods without a
     * cast.
     */
    public final LinearLayout switchQualityLayout;
    public final ImageView qualityIcon;
    public final TSeekBar exposureSlider;
    public final TSeekBar qualitySlider;
    public final View background;

    /**
     * Arguments follow the field order; many share a type (four TextViews, six ImageButtons, two
     * TSeekBars), so two neighbours swapped still compile and bind silently to the wrong fields,
     * and callers must keep this exact order.
     */
    public MenuBinding(View rootView, Group controlGroup, TextView exposureLabelN1, TextView exposureLabelN2,
                       TextView exposureLabelP1, TextView exposureLabelP2, FrameLayout exposureFrame,
                       ImageButton broadcastButton, ImageButton flashButton, ImageButton gridButton,
                       ImageButton muteButton, ImageButton settingsButton, ImageButton switchCameraButton,
                       LinearLayout switchQualityLayout, ImageView qualityIcon, TSeekBar exposureSlider,
                       TSeekBar qualitySlider, View background) {
        this.rootView = rootView;
        this.controlGroup = controlGroup;
        this.exposureLabelN1 = exposureLabelN1;
        this.exposureLabelN2 = exposureLabelN2;
        this.exposureLabelP1 = exposureLabelP1;
        this.exposureLabelP2 = exposureLabelP2;
        this.exposureFrame = exposureFrame;
        this.broadcastButton = broadcastButton;
        this.flashButton = flashButton;
        this.gridButton = gridButton;
        this.muteButton = muteButton;
        this.settingsButton = settingsButton;
        this.switchCameraButton = switchCameraButton;
        this.switchQualityLayout = switchQualityLayout;
        this.qualityIcon = qualityIcon;
        this.exposureSlider = exposureSlider;
        this.qualitySlider = qualitySlider;
        this.background = background;
    }
}
