package app.camera.fragment;

import com.norteza.ndi.hxcam.R;

// Attribute ids read together as one styleable.
public final class ThemeAttrs {
    /**
     * Kept in ascending order, as obtainStyledAttributes requires, and result indexes follow this
     * order.
     */
    public static final int[] attrs = {16842766, 16842788, 16842948, 16842970, 16842981, R.attr.tsbIndicator,
            R.attr.tsbIndicatorPaddingX, R.attr.tsbIndicatorPaddingY, R.attr.tsbMaxValue, R.attr.tsbMinValue,
            R.attr.tsbStepSize};
}
