/*
 * Checks StringTool's joining of strings, case conversion, JavaScript escaping and wrapping of
 * text to a width.
 */
package ma.util.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringToolTest {

    @Test
    public void joinsAndConverts() {
        // Adding to null gives just the added text, and later additions join with ", ".
        assertEquals("a, b", StringTool.addString(StringTool.addString(null, "a"), "b"));
        // Adding an empty string leaves the text unchanged, with no separator.
        assertEquals("a", StringTool.addString("a", ""));
        assertEquals("row_number", StringTool.camelCaseToUnderScore("rowNumber"));
        assertEquals("RowNumber", StringTool.underScoreToCamelCase("row_number", true));
    }

    @Test
    public void escapesForJavaScript() {
        assertEquals("it\\'s \\\"x\\\" \\\\", StringTool.escapeJs("it's \"x\" \\"));
        // "</" becomes "<\/" so the escaped text cannot close an HTML script element it sits in.
        assertEquals("<\\/script>", StringTool.escapeJs("</script>"));
    }

    @Test
    public void wrapsToTheWidth() {
        // The width is passed as a byte. Removing the separators must give the input back, so
        // wrapping only inserts separators and never drops a space.
        String wrapped = StringTool.normalizeStringWidth("\n", "jedna dva tri ctyri pet sest", (byte) 10);
        for (String line : wrapped.split("\n")) {
            assertTrue(line, line.length() <= 10);
        }
        assertEquals("jedna dva tri ctyri pet sest", wrapped.replace("\n", ""));
        // a line break just past the window does not stretch the line
        for (String line : StringTool.normalizeStringWidth("\n", "abcd efghij\nkl", (byte) 10).split("\n")) {
            assertTrue(line, line.length() <= 10);
        }
    }
}
