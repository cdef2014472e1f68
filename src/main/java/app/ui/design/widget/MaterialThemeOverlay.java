package app.ui.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.norteza.ndi.hxcam.R;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * Utilities for handling theme overlays.
 */
public class MaterialThemeOverlay {

  /**
   * Order matters: wrap() reads index 0 before index 1.
   */
  public static final int[] THEME_ATTRS = {android.R.attr.theme, R.attr.theme};

  public static final int[] THEME_OVERLAY_ATTRS = {R.attr.materialThemeOverlay};

  /**
   * If no theme overlay attribute is found, we will use the given context. If one is found, we will
   * create a ContextThemeWrapper over the given context and apply the theme on the wrapper.
   */
  public static Context wrap(
          Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray themeOverlayArray =
            context.obtainStyledAttributes(attrs, THEME_OVERLAY_ATTRS, defStyleAttr, defStyleRes);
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

      TypedArray themeArray = context.obtainStyledAttributes(attrs, THEME_ATTRS);
      final int androidTheme = themeArray.getResourceId(0, 0);
      final int appTheme = themeArray.getResourceId(1, 0);
      themeArray.recycle();

      // Index 0 wins when both are set; if neither is set, only the overlay applies.
      int androidThemeResId = 0;
      if (androidTheme != 0) {
        androidThemeResId = androidTheme;
      } else if (appTheme != 0) {
        androidThemeResId = appTheme;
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
