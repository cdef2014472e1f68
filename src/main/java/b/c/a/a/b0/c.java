package b.c.a.a.b0;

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
public class c extends ConstraintLayout {

  public final Runnable x;
  public MaterialShapeDrawable z;
  public int y;

  public c(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public c(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    LayoutInflater.from(context).inflate(R.layout.material_radial_view_group, this);

    MaterialShapeDrawable background = new MaterialShapeDrawable();
    z = background;
    RelativeCornerSize cornerSize = new RelativeCornerSize(0.5f);
    ShapeAppearanceModel model = background.getShapeAppearanceModel();
    ShapeAppearanceModel.Builder builder = new ShapeAppearanceModel.Builder(model);
    builder.setTopLeftCornerSize(cornerSize);
    builder.setTopRightCornerSize(cornerSize);
    builder.setBottomRightCornerSize(cornerSize);
    builder.setBottomLeftCornerSize(cornerSize);
    background.setShapeAppearanceModel(builder.build());
    background.invalidateSelf();
    z.setFillColor(ColorStateList.valueOf(Color.WHITE));
    setBackground(z);

    TypedArray a = context.obtainStyledAttributes(
            attrs, b.c.a.a.b_2.w, defStyleAttr, 0);
    y = a.getDimensionPixelSize(0, 0);
    // One shared Runnable lets removeCallbacks(x) drop a pending pass, so several changes in one
    // frame lead to a single k() call.
    x =
            new Runnable() {
              @Override
              public void run() {
                k();
              }
            };
    a.recycle();
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    k();
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {
    super.addView(child, index, params);
    // k() stores layout data keyed by child id, so children without an id get a generated one.
    if (child.getId() == NO_ID) {
      child.setId(ViewCompat.generateViewId());
    }
    Handler handler = getHandler();
    // The handler is null before attachment; then onFinishInflate runs k() instead.
    if (handler != null) {
      handler.removeCallbacks(x);
      handler.post(x);
    }
  }

  @Override
  public void onViewRemoved(View child) {
    super.onViewRemoved(child);
    Handler handler = getHandler();
    if (handler != null) {
      handler.removeCallbacks(x);
      handler.post(x);
    }
  }

  @Override
  public void setBackgroundColor(int color) {
    // Recolours z, which the constructor installed with setBackground, instead of replacing the
    // background drawable.
    z.setFillColor(ColorStateList.valueOf(color));
  }

  /**
   * Gives every child except circle_center and those tagged "skip" radius y around circle_center,
   * at angles stepping evenly from 0.
   */
  public void k() {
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
        int id = child.getId();
        int childRadius = y;
        // getParameters adds a constraint for an id that has none.
        ConstraintSet.Layout layout = constraintSet.getParameters(id).layout;
        layout.circleConstraint = R.id.circle_center;
        layout.circleRadius = childRadius;
        layout.circleAngle = angle;
        angle += 360f / (float) (count - countOfChildrenToSkip);
      }
    }
    // applyTo also clears the layout's own constraint set.
    constraintSet.applyTo(this);
    requestLayout();
  }
}
