package app.util.text;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.xmlpull.v1.XmlPullParser;

public class StringUtils {
    /**
     * Computes (dataStart - percent) * viewOffset + viewCenter; for example (10 - 4) * 2 + 5 = 17.
     */
    public static float scaleWithOffset(float dataStart, float percent, float viewOffset, float viewCenter) {
        return ((dataStart - percent) * viewOffset) + viewCenter;
    }

    /**
     * Modifies str in place, then returns the builder's whole text.
     */
    public static String appendRecyclerInfo(RecyclerView recyclerView, StringBuilder str) {
        str.append(" ").append(recyclerView).append(", adapter:").append(recyclerView.getAdapter())
                .append(", layout:").append(recyclerView.getLayoutManager()).append(", context:").append(recyclerView.getContext());
        return str.toString();
    }

    /**
     * fragment is turned into text by concatenation, so null gives "null".
     */
    public static String concatFragment(String str, Fragment fragment, String str2) {
        return str + fragment + str2;
    }

    public static String concat(String str, String str2) {
        return str + str2;
    }

    public static String concat3(String str, String str2, String str3) {
        return str + str2 + str3;
    }

    /**
     * Appends the parser's position, then str2, to str and returns its full contents.
     */
    public static String appendParserInfo(XmlPullParser xmlPullParser, StringBuilder str, String str2) {
        str.append(xmlPullParser.getPositionDescription());
        str.append(str2);
        return str.toString();
    }

    public static StringBuilder startBuilder(String str) {
        return new StringBuilder().append(str);
    }
}
