package app.camera.binding;

import android.view.View;
import android.widget.ImageButton;

import com.norteza.ndi.hxcam.view.TSeekBar;

/** The zoom controls: zoom in, zoom out and the zoom slider. */
public final class ControlViews {
    public final View rootView;
    public final ImageButton firstButton;
    public final ImageButton secondButton;
    public final TSeekBar slider;

    public ControlViews(View rootView, ImageButton firstButton, ImageButton secondButton, TSeekBar slider) {
        this.rootView = rootView;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.slider = slider;
    }
}
