/*
 * A custom slider that draws a single indicator bitmap along a horizontal or vertical track and
 * maps touches to a float value. Limits, step, start value, orientation, indicator drawable, extra
 * padding and the enabled, clickable and focusable flags come from styled attributes, and the
 * drawable is rasterised once into indicatorBitmap. The range may run in either direction, and
 * clampToRange keeps progress inside it. onTouchEvent and onDraw share the same mapping, with both
 * ends of the track inset by indicatorOffset. Only touch changes notify the listener.
 */
package com.norteza.ndi.hxcam.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Range;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import app.camera.fragment.ThemeAttrs;
import app.ui.design.widget.MathUtils;

public final class TSeekBar extends View {
    /**
     * This is the distance from each end of the track to the indicator's centre at the range
     * limits, set once at the end of the constructor.
     */
    public float indicatorOffset;
    public boolean indicatorVisible;
    public final Bitmap indicatorBitmap;
    /**
     * These are added on top of the view's own padding: paddingX feeds the horizontal inset and
     * the vertical indicator's sideways shift, and paddingY does the reverse.
     */
    public final float paddingX;
    public final float paddingY;
    public float maxValue;
    public float minValue;
    public OnProgressChangedListener listener;
    public int orientation;
    public float progress;
    /**
     * Only touch input uses the step, and a value of zero or less means no snapping.
     */
    public float stepSize;

    @Override
    public boolean isOpaque() {
        return false;
    }

    public TSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);

        indicatorVisible = true;

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, ThemeAttrs.attrs, 0, 0);

        // The limits are read before setProgress, which clamps against them.
        minValue = styledAttributes.getFloat(9, 0.0f);
        maxValue = styledAttributes.getFloat(8, 1.0f);
        stepSize = styledAttributes.getFloat(10, 0.0f);
        setProgress(styledAttributes.getFloat(1, 0.0f));
        orientation = styledAttributes.getInt(2, 0);

        // The indicator drawable is required, so a missing attribute or a null drawable ends
        // construction with an exception.
        if (!styledAttributes.hasValue(5)) {
            throw new IllegalArgumentException("Attribute not defined in set.");
        }

        Drawable indicatorDrawable = styledAttributes.getDrawable(5);
        if (indicatorDrawable == null) {
            throw new NullPointerException();
        }

        // The drawable is drawn once at its intrinsic size, and onDraw only blits the resulting
        // bitmap.
        indicatorBitmap = Bitmap.createBitmap(indicatorDrawable.getIntrinsicWidth(), indicatorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        indicatorDrawable.setBounds(0, 0, this.indicatorBitmap.getWidth(), this.indicatorBitmap.getHeight());
        indicatorDrawable.draw(new Canvas(this.indicatorBitmap));

        paddingX = styledAttributes.getDimension(6, 0.0f);
        paddingY = styledAttributes.getDimension(7, 0.0f);

        setEnabled(styledAttributes.getBoolean(0, true));
        setClickable(isEnabled() && styledAttributes.getBoolean(4, true));
        setFocusable(isEnabled() && styledAttributes.getBoolean(3, true));

        styledAttributes.recycle();

        // Example: a horizontal bar with a 40 px wide indicator and a paddingX of 4 gets an offset
        // of 20 + 4 = 24.
        indicatorOffset = orientation == LinearLayout.VERTICAL ? indicatorBitmap.getHeight() / 2.0f + paddingY : indicatorBitmap.getWidth() / 2.0f + paddingX;
    }

    public final OnProgressChangedListener getListener() {
        return listener;
    }

    public final void setListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public final float getProgress() {
        return progress;
    }

    public final void setProgress(float progress) {
        if (progress == this.progress)
            return;
        this.progress = clampToRange(progress);
        invalidate();
    }

    /** Clamps value into the range, which may be reversed. */
    private float clampToRange(float value) {
        // Example: with min 1 and max 0 the clamp runs over [0, 1], and when min equals max the
        // second branch clamps to that single value.
        return this.minValue < this.maxValue ? MathUtils.clamp(value, this.minValue, this.maxValue) : MathUtils.clamp(value, this.maxValue, this.minValue);
    }

    public final void setRange(Range<?> range, Float step) {
        // A null range, or bounds that are not Numbers, fall back to 0, and equal bounds disable
        // the bar and reset progress to 0.
        minValue = range == null || !(range.getLower() instanceof Number) ? 0.0f : ((Number) range.getLower()).floatValue();
        maxValue = range == null || !(range.getUpper() instanceof Number) ? 0.0f : ((Number) range.getUpper()).floatValue();
        setEnabled(minValue != maxValue);
        if (!isEnabled()) {
            setProgress(0.0f);
        }
        // The current progress is clamped into the new range.
        this.progress = clampToRange(progress);
        invalidate();

        // A null step keeps the previous step size, and because only touch handling reads it,
        // storing it after the redraw request does not change the drawing.
        stepSize = step != null ? step.floatValue() : stepSize;
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        } else {
            switch (event.getActionMasked()) {
                // Handles down (0) and move (2). The pointer is mapped onto the value range as
                // onDraw maps the value onto the indicator's centre.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    float progressPos = orientation == LinearLayout.VERTICAL ? event.getY() - getPaddingTop() : event.getX() - getPaddingStart();
                    progressPos = MathUtils.mapRange(progressPos, indicatorOffset, (orientation == LinearLayout.VERTICAL ? getHeight() - getPaddingTop() - getPaddingBottom() : getWidth() - getPaddingStart() - getPaddingEnd()) - indicatorOffset, minValue, maxValue);
                    float progress = clampToRange(progressPos);
                    // Example: with a step of 0.25, a value of 0.6 gives 0.6 / 0.25 = 2.4, which
                    // rounds to 2, so the result is 0.5. Math.rint rounds halves to the even
                    // integer, so 2.5 steps become 2.
                    if (stepSize > 0) {
                        progress = (float) Math.rint(progress / stepSize) * stepSize;
                    }

                    // The listener fires only when the snapped value differs, and it gets the
                    // stored progress after setProgress has clamped it.
                    if (this.progress != progress) {
                        this.setProgress(progress);
                        OnProgressChangedListener listener = this.listener;
                        if (listener != null) {
                            listener.onProgressChanged(this, this.progress);
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger counts as a click, so click listeners and accessibility
                    // services see the touch.
                    this.performClick();
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            if (!this.indicatorVisible) {
                return;
            }
            int height = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
            int width = this.getWidth() - this.getPaddingStart() - this.getPaddingEnd();
            float indicatorLength = this.orientation == LinearLayout.VERTICAL ? this.indicatorBitmap.getHeight() : this.indicatorBitmap.getWidth();
            float indicatorThickness = this.orientation == LinearLayout.VERTICAL ? this.indicatorBitmap.getWidth() : this.indicatorBitmap.getHeight();
            float trackEnd = (this.orientation == LinearLayout.VERTICAL ? height : width) - this.indicatorOffset;
            // Horizontal example with a linear mapping: a content width of 300 and an offset of 24
            // give a track from 24 to 276. A progress of 0.5 in [0, 1] puts the centre at 150, and
            // subtracting half of a 40 px indicator draws it from 130.
            float position = MathUtils.mapRange(progress, minValue, maxValue, this.indicatorOffset, trackEnd);
            // The clamp keeps the indicator's centre between the two insets whatever mapRange
            // returns.
            position = MathUtils.clamp(position, this.indicatorOffset, trackEnd) - indicatorLength / 2.0f;
            // Across the track the indicator is centred in the content area and then shifted by
            // the extra padding.
            float center = ((this.orientation == LinearLayout.VERTICAL ? width : height) - indicatorThickness) / 2.0f;
            if (this.orientation == LinearLayout.VERTICAL) {
                canvas.drawBitmap(this.indicatorBitmap, center + this.getPaddingStart() + this.paddingX, position + this.getPaddingTop(), null);
            } else {
                canvas.drawBitmap(this.indicatorBitmap, position + this.getPaddingStart(), center + this.getPaddingTop() + this.paddingY, null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A hidden indicator makes onDraw return early, and invalidate redraws the bar with the new
     * setting.
     */
    public final void setIndicatorVisible(boolean visible) {
        indicatorVisible = visible;
        invalidate();
    }

    public final boolean getIndicatorVisible() {
        return indicatorVisible;
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(TSeekBar seekBar, float progress);
    }
}
