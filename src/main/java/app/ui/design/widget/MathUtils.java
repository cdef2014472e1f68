/*
 * Float helpers that clamp a value to a range and map a value linearly from one range onto
 * another.
 */
package app.ui.design.widget;

public final class MathUtils {
    private MathUtils() {
    }

    public static float clamp(float value, float min, float max) {
        // When min exceeds max, values below min give min and all others give max.
        return value < min ? min : Math.min(value, max);
    }

    /** Maps value linearly from fromLow..fromHigh onto toLow..toHigh. */
    public static float mapRange(float value, float fromLow, float fromHigh, float toLow, float toHigh) {
        return toLow + (value - fromLow) / (fromHigh - fromLow) * (toHigh - toLow);
    }
}
