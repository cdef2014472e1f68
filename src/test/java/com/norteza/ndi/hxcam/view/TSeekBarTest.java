/*
 * Exercises TSeekBar as a bare view built from an attribute set that supplies its indicator
 * drawable. The tests drive it through setRange, setProgress, setEnabled and raw touch events.
 * They check clamping to the range, disabling on a null range, snapping a touch to the step, and
 * calls to the listener.
 */
package com.norteza.ndi.hxcam.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.util.Range;
import android.view.MotionEvent;

import com.norteza.ndi.hxcam.DeviceHost;
import com.norteza.ndi.hxcam.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSeekBarTest {
    private static TSeekBar seekBar() {
        return new TSeekBar(DeviceHost.app(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tsbIndicator, "@drawable/tsb_indicator").build());
    }

    private static void touch(TSeekBar bar, int action, float x) {
        // Builds an event at the given x with y 5 and feeds it straight to onTouchEvent, with no
        // dispatch through a parent.
        bar.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 5, 0));
    }

    @Test
    public void rangeClampsAndDisablesWithoutSpan() {
        TSeekBar bar = seekBar();
        bar.setRange(new Range<>(-12, 12), 6.0F);
        assertTrue(bar.isEnabled());
        // 20 lies above the upper bound, so it clamps to 12; -20 clamps to -12 likewise.
        bar.setProgress(20);
        assertEquals(12, bar.getProgress(), 0);
        bar.setProgress(-20);
        assertEquals(-12, bar.getProgress(), 0);
        // A null range disables the bar and resets progress to 0 but keeps the step size of 6.
        bar.setRange(null, null);
        assertFalse(bar.isEnabled());
        assertEquals(0, bar.getProgress(), 0);
        assertEquals(6.0F, bar.stepSize, 0);
    }

    @Test
    public void touchSnapsToTheStepAndTellsTheListenerOnChangeOnly() {
        TSeekBar bar = seekBar();
        // The width is chosen so that the track between the two offsets is exactly 200 px.
        bar.layout(0, 0, 200 + 2 * (int) bar.indicatorOffset, 20);
        bar.setRange(new Range<>(0, 4), 1.0F);
        List<Float> heard = new ArrayList<>();
        bar.setListener((seekBar, progress) -> heard.add(progress));
        // The pointer is mapped between the offsets at both ends, where onDraw puts the indicator's centre.
        float x = bar.indicatorOffset + (bar.getWidth() - 2 * bar.indicatorOffset) * 0.55F;
        // 55% of the 0-4 range is 2.2, which snaps to 2. The 1 px move adds 4/200 = 0.02 and still
        // snaps to 2, so the listener hears only once.
        touch(bar, MotionEvent.ACTION_DOWN, x);
        touch(bar, MotionEvent.ACTION_MOVE, x + 1);
        assertEquals(List.of(2.0F), heard);
        assertEquals(2.0F, bar.getProgress(), 0);
        bar.setEnabled(false);
        // A disabled bar returns false, so the touch is not consumed.
        assertFalse(bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 5, 0)));
    }
}
