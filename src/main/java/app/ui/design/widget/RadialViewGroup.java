package app.ui.design.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;

import com.norteza.ndi.hxcam.R;

import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.ViewCompat;

/**
 * This class is a ViewGroup that arranges its direct children in a circle.
 *
 */
public class RadialViewGroup extends ConstraintLayout {

  public final Runnable updateLayoutParametersRunnable;
  public MaterialShapeDrawable background;
  public int radius;

  public RadialViewGroup(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RadialViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    LayoutInflater.from(context).inflate(R.layout.material_radial_view_group, this);

    background = new MaterialShapeDrawable();
    RelativeCornerSize cornerSize = new RelativeCornerSize(0.5f);
    ShapeAppearanceModel model = background.getShapeAppearanceModel();
    ShapeAppearanceModel.Builder builder = new ShapeAppearanceModel.Builder(model);
    builder.setTopLeftCornerSize(cornerSize);
    builder.setTopRightCornerSize(cornerSize);
    builder.setBottomRightCornerSize(cornerSize);
    builder.setBottomLeftCornerSize(cornerSize);
    background.setShapeAppearanceModel(builder.build());
    background.invalidateSelf();
    background.setFillColor(ColorStateList.valueOf(Color.WHITE));
    setBackground(background);

    TypedArray attributes = context.obtainStyledAttributes(
            attrs, Styleables.RadialViewGroup, defStyleAttr, 0);
    radius = attributes.getDimensionPixelSize(0, 0);
    // One shared Runnable lets removeCallbacks(updateLayoutParametersRunnable) drop a pending pass, so several changes in one
    // frame lead to a single updateLayoutParams() call.
    updateLayoutParametersRunnable =
            new Runnable() {
              @Override
              public void run() {
                updateLayoutParams();
              }
            };
    attributes.recycle();
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    updateLayoutParams();
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {
    super.addView(child, index, params);
    // updateLayoutParams() stores layout data keyed by child id, so children without an id get a generated one.
    if (child.getId() == NO_ID) {
      child.setId(ViewCompat.generateViewId());
    }
    Handler handler = getHandler();
    // The handler is null before attachment; then onFinishInflate runs updateLayoutParams() instead.
    if (handler != null) {
      handler.removeCallbacks(updateLayoutParametersRunnable);
      handler.post(updateLayoutParametersRunnable);
    }
  }

  @Override
  public void onViewRemoved(View child) {
    super.onViewRemoved(child);
    Handler handler = getHandler();
    if (handler != null) {
      handler.removeCallbacks(updateLayoutParametersRunnable);
      handler.post(updateLayoutParametersRunnable);
    }
  }

  @Override
  public void setBackgroundColor(int color) {
    // Recolours background, which the constructor installed with setBackground, instead of replacing the
    // background drawable.
    background.setFillColor(ColorStateList.valueOf(color));
  }

  /**
   * Gives every child except circle_center and those tagged "skip" the radius around circle_center,
   * at angles stepping evenly from 0.
   */
  public void updateLayoutParams() {
    int count = getChildCount();
    // Starting at 1 leaves out one circle_center child. With 5 children, one tagged "skip", the
    // step is 360 / (5 - 2) = 120 degrees.
    int countOfChildrenToSkip = 1;
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if ("skip".equals(child.getTag())) {
        countOfChildrenToSkip++;
      }
    }
    float angle = 0;
    ConstraintSet constraintSet = new ConstraintSet();
    constraintSet.clone(this);
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (child.getId() != R.id.circle_center && !"skip".equals(child.getTag())) {
        // getParameters adds a constraint for an id that has none.
        ConstraintSet.Layout layout = constraintSet.getParameters(child.getId()).layout;
        layout.circleConstraint = R.id.circle_center;
        layout.circleRadius = radius;
        layout.circleAngle = angle;
        angle += 360f / (count - countOfChildrenToSkip);
      }
    }
    // applyTo also clears the layout's own constraint set.
    constraintSet.applyTo(this);
    requestLayout();
  }
}
