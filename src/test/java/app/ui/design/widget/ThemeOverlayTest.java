/*
 * Checks MaterialThemeOverlay.wrap. When the attributes carry materialThemeOverlay, it must return
 * a ContextThemeWrapper on that overlay, with the view's own theme applied over it. Wrapping that
 * wrapper again with the same attributes must return the same object. Without the overlay
 * attribute, the context must come back unchanged.
 */
package app.ui.design.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import com.norteza.ndi.hxcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeOverlayTest {
    @Test
    public void overlayWrapsOnceUnderTheViewsTheme() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.AppCompat.Dark")
                .addAttribute(R.attr.theme, "@style/ThemeOverlay.AppCompat.Dark")
                .addAttribute(android.R.attr.theme, "@style/ThemeOverlay.AppCompat.Light").build();
        ContextThemeWrapper wrapped = (ContextThemeWrapper) MaterialThemeOverlay.wrap(context, attrs, 0, 0);
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark, wrapped.getThemeResId());
        TypedValue background = new TypedValue();
        wrapped.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        assertEquals(context.getColor(R.color.background_material_light), background.data);
        // An already wrapped context gets no second layer: the same instance comes back.
        assertSame(wrapped, MaterialThemeOverlay.wrap(wrapped, attrs, 0, 0));
        // With no overlay attribute there is nothing to wrap, so the original context is returned.
        assertSame(context, MaterialThemeOverlay.wrap(context, Robolectric.buildAttributeSet().build(), 0, 0));
    }
}
