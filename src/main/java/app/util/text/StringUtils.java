/*
 * Small string and arithmetic helpers. Some build diagnostic text from a RecyclerView, a Fragment
 * or an XML parser position; one maps a value linearly.
 */
package app.util.text;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.xmlpull.v1.XmlPullParser;

public class StringUtils {
    /**
     * Shifts by percent, scales by viewOffset, then adds viewCenter; e.g. (5, 2, 10, 100) gives (5
     * − 2) × 10 + 100 = 130.
     */
    public static float scaleWithOffset(float dataStart, float percent, float viewOffset, float viewCenter) {
        return ((dataStart - percent) * viewOffset) + viewCenter;
    }

    /**
     * Modifies builder in place, then returns the builder's whole text.
     */
    public static String appendRecyclerInfo(RecyclerView recyclerView, StringBuilder builder) {
        // A missing adapter, layout manager or context is written as "null" by
        // StringBuilder.append(Object).
        builder.append(" ").append(recyclerView).append(", adapter:").append(recyclerView.getAdapter())
                .append(", layout:").append(recyclerView.getLayoutManager()).append(", context:").append(recyclerView.getContext());
        return builder.toString();
    }

    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        // Java string concatenation writes a null fragment as "null".
        return prefix + fragment + suffix;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat3(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * Appends the parser's position, then suffix, to builder and returns its full contents.
     */
    public static String appendParserInfo(XmlPullParser xmlPullParser, StringBuilder builder, String suffix) {
        builder.append(xmlPullParser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * A null text is appended as the four characters "null".
     */
    public static StringBuilder startBuilder(String text) {
        return new StringBuilder().append(text);
    }
}
