/*
 * Shows or hides the tally icon and colours it from an integer tally state.
 */
package app.camera.fragment;

import android.view.View;

import androidx.lifecycle.Observer;

import com.norteza.ndi.hxcam.R;

/**
 * Type for the tally state observation.
 * @property fragment fragment on which the tally is displayed.
 */
public final class TallyStateObserver<T> implements Observer<T> {

    public final CameraFragment fragment;

    public TallyStateObserver(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(T tallyState) {
        // A value that is not a Number throws ClassCastException.
        final int tallyChoice = ((Number) tallyState).intValue();
        fragment.binding.ivTally.setVisibility(
                (tallyChoice >= 1) ? View.VISIBLE : View.GONE);
        // Bits 3 give programme, else bit 8 gives preview: 11 is programme, 9 preview, 1 the
        // default tally colour.
        fragment.binding.ivTally.setColorFilter(
                fragment.getResources().getColor((tallyChoice ==
                        (tallyChoice | 3)) ? R.color.tally_pgm : (tallyChoice ==
                        (tallyChoice | 8)) ? R.color.tally_pvw : R.color.tally,
                        null));
    }
}
