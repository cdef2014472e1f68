/*
 * Checks the accessibility node that a ClockFaceAccessibilityDelegate builds for one number of a
 * clock face. The node must carry the number's description and a one-row collection item whose
 * column is the number's index tag. It must also report the view's selected state and say that the
 * number is traversed after the number with the previous index.
 */
package app.ui.design.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.norteza.ndi.hxcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClockFaceAccessibilityTest {
    @Test
    public void numberIsAColumnAfterThePreviousNumber() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout face = new FrameLayout(activity);
        activity.setContentView(face);
        View[] numbers = new View[3];
        // Adding index 2 first and index 0 last makes numbers[2] the first child, so the
        // numbers[1] it must follow can only be found through the index tags, not through child
        // order.
        for (int i = 2; i >= 0; i--) {
            numbers[i] = new View(face.getContext());
            // The delegate reads this tag both for the column and for finding the number that
            // comes before.
            numbers[i].setTag(R.id.material_value_index, i);
            numbers[i].setContentDescription("n" + i);
            face.addView(numbers[i]);
        }
        ViewCompat.setAccessibilityDelegate(numbers[2], new ClockFaceAccessibilityDelegate(face));
        // Selection is set before the node is filled in, so the collection item's selected flag
        // comes from the view's state.
        numbers[2].setSelected(true);
        AccessibilityNodeInfoCompat info = AccessibilityNodeInfoCompat.obtain();
        ViewCompat.onInitializeAccessibilityNodeInfo(numbers[2], info);

        assertEquals("n2", info.getContentDescription());
        AccessibilityNodeInfoCompat.CollectionItemInfoCompat item = info.getCollectionItemInfo();
        assertEquals(0, item.getRowIndex());
        assertEquals(1, item.getRowSpan());
        // Column 2 equals the index tag of numbers[2]; row 0 with spans of 1 lays the numbers out
        // as a single row.
        assertEquals(2, item.getColumnIndex());
        assertEquals(1, item.getColumnSpan());
        assertTrue(item.isSelected());
        assertEquals(AccessibilityNodeInfo.obtain(numbers[1]), info.unwrap().getTraversalAfter());
    }
}
