package b.c.a.a.b0;

import android.view.View;

import com.google.android.material.timepicker.ClockFaceView;
import com.norteza.ndi.hxcam.R;

public class b_2 extends e.h.j.a {

  public final ClockFaceView d;

  public b_2(ClockFaceView clockFaceView) {
    this.d = clockFaceView;
  }

  @Override
  public void d(View host, e.h.j.w.b_2 info) {
    a_3.onInitializeAccessibilityNodeInfo(host, info.a);
    // host must carry an Integer tag at material_value_index; it is this item's index.
    int i = (Integer) host.getTag(R.id.material_value_index);
    // From index 1 on, traversal follows the entry at i - 1 in d.D, keeping items in index order.
    if (i > 0) {
      info.a.setTraversalAfter(d.D.get(i - 1));
    }
    info.j(e.h.j.w.b_2.c.a(
            0,
            1,
            i,
            1,
            false,
            host.isSelected()));
  }
}
