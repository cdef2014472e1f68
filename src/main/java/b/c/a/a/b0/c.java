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

import b.c.a.a.w.g;
import b.c.a.a.w.h;
import b.c.a.a.w.j;

import com.norteza.ndi.hxcam.R;

import e.f.c.d_2;
import e.h.j.m;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is a ViewGroup that arranges its direct children in a circle.
 *
 */
public class c extends ConstraintLayout {

  public final Runnable x;
  public g z;
  public int y;

  public c(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public c(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    LayoutInflater.from(context).inflate(R.layout.material_radial_view_group, this);

    g background = new g();
    z = background;
    h cornerSize = new h(0.5f);
    j model = background.e_3.a;
    j.b_2 builder = new j.b_2(model);
    builder.e = cornerSize;
    builder.f = cornerSize;
    builder.g = cornerSize;
    builder.h = cornerSize;
    background.e_3.a = builder.a();
    background.invalidateSelf();
    z.p(ColorStateList.valueOf(Color.WHITE));
    AtomicInteger idCounter = m.a;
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
      AtomicInteger idCounter = m.a;
      child.setId(View.generateViewId());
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
    z.p(ColorStateList.valueOf(color));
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
    d_2 constraintSet = new d_2();
    constraintSet.b(this);
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (child.getId() != R.id.circle_center && !"skip".equals(child.getTag())) {
        int id = child.getId();
        int childRadius = y;
        if (!constraintSet.c.containsKey(id)) {
          constraintSet.c.put(id, new d_2.a());
        }
        d_2.b_2 layout = constraintSet.c.get(id).d;
        layout.x = R.id.circle_center;
        layout.y = childRadius;
        layout.z = angle;
        angle += 360f / (float) (count - countOfChildrenToSkip);
      }
    }
    constraintSet.a(this, true);
    setConstraintSet(null);
    requestLayout();
  }
}
