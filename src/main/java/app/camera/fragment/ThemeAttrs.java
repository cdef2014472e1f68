/*
 * Holds one int array that puts standard framework view attributes together with the app's tsb
 * indicator, padding, min, max and step attributes.
 */
package app.camera.fragment;

import com.norteza.ndi.hxcam.R;

// Attribute ids read together as one styleable.
public final class ThemeAttrs {
    public static final int[] attrs = {android.R.attr.enabled, android.R.attr.value, android.R.attr.orientation,
            android.R.attr.focusable, android.R.attr.clickable, R.attr.tsbIndicator,
            R.attr.tsbIndicatorPaddingX, R.attr.tsbIndicatorPaddingY, R.attr.tsbMaxValue, R.attr.tsbMinValue,
            R.attr.tsbStepSize};
}
