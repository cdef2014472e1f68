package b.c.a.a.a0.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.norteza.ndi.hxcam.R;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * Utilities for handling theme overlays.
 */
public class a {

  /**
   * Order matters: a() reads index 0 before index 1.
   */
  public static final int[] a = {android.R.attr.theme, R.attr.theme};

  public static final int[] b = {R.attr.materialThemeOverlay};

  /**
   * If no theme overlay attribute is found, we will use the given context. If one is found, we will
   * create a ContextThemeWrapper over the given context and apply the theme on the wrapper.
   */
  public static Context a(
          Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray themeOverlayArray =
            context.obtainStyledAttributes(attrs, b, defStyleAttr, defStyleRes);
    // A result of 0 means no overlay is set, and the context is returned unchanged.
    int themeOverlayResourceId = themeOverlayArray.getResourceId(0, 0);
    themeOverlayArray.recycle();

    // A context that is already a ContextThemeWrapper whose theme equals this overlay id is returned as is, so repeated
    // calls do not nest wrappers.
    boolean isAlreadyWrapped =
            context instanceof ContextThemeWrapper
                    && ((ContextThemeWrapper) context).getThemeResId() == themeOverlayResourceId;

    if (themeOverlayResourceId != 0 && !isAlreadyWrapped) {
      ContextThemeWrapper themeOverlayWrapper = new ContextThemeWrapper(context, themeOverlayResourceId);

      TypedArray themeArray = context.obtainStyledAttributes(attrs, a);
      final int n = themeArray.getResourceId(0, 0);
      final int m = themeArray.getResourceId(1, 0);
      themeArray.recycle();

      // Index 0 wins when both are set; if neither is set, only the overlay applies.
      int androidThemeResId = 0;
      if (n != 0) {
        androidThemeResId = n;
      } else if (m != 0) {
        androidThemeResId = m;
      }
      if (androidThemeResId != 0) {
        // force is true, so values from the view's theme replace those from the overlay.
        themeOverlayWrapper.getTheme().applyStyle(androidThemeResId, true);
      }
      return themeOverlayWrapper;
    }

    return context;
  }
}
