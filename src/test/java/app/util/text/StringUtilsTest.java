/*
 * Checks the small StringUtils helpers against literal expected results: a scaled offset, a
 * RecyclerView description appended to a caller's builder, concatenation that tolerates null, and
 * an XML parser's position placed between a prefix and a suffix.
 */
package app.util.text;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {
    @Test
    public void helpersReturnWhatTheySay() throws Exception {
        assertEquals(17f, StringUtils.scaleWithOffset(10, 4, 2, 5), 0f);
        RecyclerView recyclerView = new RecyclerView(RuntimeEnvironment.getApplication());
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        StringBuilder builder = new StringBuilder("at");
        // The helper writes into the builder it is given and returns the builder's contents, so
        // the label and builder.toString() must match; the adapter prints as null because none was
        // set.
        String label = StringUtils.appendRecyclerInfo(recyclerView, builder);
        assertEquals("at " + recyclerView + ", adapter:null, layout:" + layoutManager + ", context:"
                + recyclerView.getContext(), label);
        assertEquals(label, builder.toString());
        // A null fragment becomes the text "null", as in Java string concatenation.
        assertEquals("anullb", StringUtils.concatFragment("a", null, "b"));
        assertEquals("abc", StringUtils.concat3("a", StringUtils.concat("", "b"), "c"));
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<a/>"));
        // next() moves the parser onto the <a/> start tag, so getPositionDescription has a
        // position to report.
        parser.next();
        StringBuilder text = StringUtils.startBuilder(">");
        assertEquals(">" + parser.getPositionDescription() + "!", StringUtils.appendParserInfo(parser, text, "!"));
    }
}
