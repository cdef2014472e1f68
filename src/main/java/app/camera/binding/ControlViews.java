/*
 * Groups a root view with two image buttons and a slider in final fields, each set once by the
 * constructor from the argument of the same name.
 */
package app.camera.binding;

import android.view.View;
import android.widget.ImageButton;

import com.norteza.ndi.hxcam.view.TSeekBar;

/** The zoom controls: zoom in, zoom out and the zoom slider. */
public final class ControlViews {
    public final View rootView;
    public final ImageButton zoomInButton;
    public final ImageButton zoomOutButton;
    public final TSeekBar slider;

    public ControlViews(View rootView, ImageButton zoomInButton, ImageButton zoomOutButton, TSeekBar slider) {
        this.rootView = rootView;
        this.zoomInButton = zoomInButton;
        this.zoomOutButton = zoomOutButton;
        this.slider = slider;
    }
}
