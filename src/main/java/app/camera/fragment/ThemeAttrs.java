package app.camera.fragment;

// Attribute ids read together as one styleable.
public final class ThemeAttrs {
    /**
     * Kept in ascending order, as obtainStyledAttributes requires, and result indexes follow this
     * order.
     */
    public static final int[] attrs = {16842766, 16842788, 16842948, 16842970, 16842981, 2130903448, 2130903450,
            2130903451, 2130903604, 2130903616, 2130903743};
}
