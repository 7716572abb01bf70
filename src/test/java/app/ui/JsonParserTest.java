/*
 * Checks that JsonParser keeps keys in the order of the text and reads unquoted keys and numbers
 * by their prefix.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    @Test
    public void keysKeepTheOrderOfTheText() throws Exception {
        // The empty slot in [1,,2] is skipped, so the array holds two elements.
        JSONObject o = new JsonParser.JsonObjectParser(new JsonParser("{\"z\":1,\"a\":{\"y\":2,\"b\":3},\"m\":[1,,2]}"));
        assertEquals("[\"z\",\"a\",\"m\"]", o.names().toString());
        assertEquals("[\"y\",\"b\"]", o.getJSONObject("a").names().toString());
        assertEquals(2, o.getJSONArray("m").length());
    }

    @Test
    public void unquotedNumbersFollowTheirPrefix() throws Exception {
        // 010 reads as octal 8 and 0x1F as hex 31; 12345678901 exceeds int range, so it comes back
        // as a Long.
        JSONObject o = new JsonParser.JsonObjectParser(new JsonParser("{a:010,b:0x1F,c:12345678901,d:1.5,e:true}"));
        assertEquals(8, o.get("a"));
        assertEquals(31, o.get("b"));
        assertEquals(12345678901L, o.get("c"));
        assertEquals(1.5, o.getDouble("d"), 0);
        assertEquals(Boolean.TRUE, o.get("e"));
    }
}
