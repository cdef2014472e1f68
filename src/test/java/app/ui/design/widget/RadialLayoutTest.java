/*
 * Checks that a RadialViewGroup adds its own centre view, places its children on a circle around
 * it and spreads them evenly by angle. It must also leave out a child tagged "skip" and recompute
 * the layout params in a single pass per main-looper turn, however many changes came before. The
 * group must keep its background as a shape drawable whose fill follows setBackgroundColor. An
 * anonymous subclass counts the passes through updateLayoutParams in a static field.
 */
package app.ui.design.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norteza.ndi.hxcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadialLayoutTest {
    /**
     * Static so that the anonymous subclass can increment it; reset to 0 just before idling so
     * only the posted passes are counted.
     */
    static int passes;

    @Test
    public void childrenGoAroundTheCentreOncePerFrame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RadialViewGroup group = new RadialViewGroup(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialCircleRadius, "40px").build()) {
            @Override
            public void updateLayoutParams() {
                passes++;
                super.updateLayoutParams();
            }
        };
        activity.setContentView(group);
        assertNotNull(group.findViewById(R.id.circle_center));
        View[] children = new View[4];
        for (int i = 0; i < 4; i++) {
            children[i] = new View(activity);
            group.addView(children[i]);
        }
        // The tag is set after the children are added but before the looper runs, so the single
        // pass already sees it.
        children[1].setTag("skip");
        passes = 0;
        shadowOf(Looper.getMainLooper()).idle();
        // Four additions and a tag change give exactly one pass, so the updates are deferred and
        // merged until the looper idles.
        assertEquals(1, passes);
        for (int i : new int[] {0, 2, 3}) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) children[i].getLayoutParams();
            assertEquals(R.id.circle_center, params.circleConstraint);
            assertEquals(40, params.circleRadius);
            // Three placed children split 360 degrees into 120-degree steps; children 0, 2 and 3
            // are placed first, second and third, so max(0, i - 1) * 120 gives 0, 120 and 240.
            assertEquals(Math.max(0, i - 1) * 120, params.circleAngle, 0.01f);
        }
        group.removeView(children[3]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, passes);
        // With child 3 removed, two children remain 180 degrees apart, so child 2, the second one,
        // moves from 120 to 180.
        assertEquals(180, ((ConstraintLayout.LayoutParams) children[2].getLayoutParams()).circleAngle, 0.01f);

        group.setBackgroundColor(Color.RED);
        // setBackgroundColor must fill the group's own shape drawable rather than replace it.
        assertSame(group.background, group.getBackground());
        assertEquals(Color.RED, group.background.getFillColor().getDefaultColor());
    }
}
