package app.ui.design.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.norteza.ndi.hxcam.R;

public class ClockFaceAccessibilityDelegate extends AccessibilityDelegateCompat {

  /** The clock face, whose number views are its children tagged with their index. */
  public final ViewGroup clockFace;

  public ClockFaceAccessibilityDelegate(ViewGroup clockFaceView) {
    this.clockFace = clockFaceView;
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
    super.onInitializeAccessibilityNodeInfo(host, info);
    // host must carry an Integer tag at material_value_index; it is this item's index.
    int i = (Integer) host.getTag(R.id.material_value_index);
    // From index 1 on, traversal follows the number view of index i - 1, keeping items in index order.
    if (i > 0) {
      info.unwrap().setTraversalAfter(numberView(i - 1));
    }
    info.setCollectionItemInfo(AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(
            0,
            1,
            i,
            1,
            false,
            host.isSelected()));
  }

  /** The child of the clock face tagged with index, or null. */
  private View numberView(int index) {
    for (int c = 0; c < clockFace.getChildCount(); c++) {
      View child = clockFace.getChildAt(c);
      if (Integer.valueOf(index).equals(child.getTag(R.id.material_value_index))) {
        return child;
      }
    }
    return null;
  }
}
