/*
 * Tests HtmlChecker against a Configuration of allowed tags and attributes. check either returns
 * normally or throws HtmlcheckerException, which carries an error code and the start and end
 * offsets of the offending text. The helpers turn that exception into a code, or assert the code
 * and both offsets. The last tests reuse one checker after a failure and compare an XML
 * configuration with one built by hand.
 */
package ma.util.htmlchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

public class HtmlCheckerTest {

    /**
     * JUnit 4 makes a new test instance for each test method, so every test gets its own default
     * configuration.
     */
    private final Configuration defaults = Configuration.defaultConfiguration();

    /** Checks the html and returns the error, 0 (HTML_OK) when it passes. */
    private static short check(HtmlChecker checker, String html, Configuration configuration) {
        try {
            checker.check(html, configuration);
            return HtmlcheckerException.HTML_OK;
        } catch (HtmlcheckerException e) {
            return e.getError();
        }
    }

    private short check(String html) {
        return check(new HtmlChecker(), html, defaults);
    }

    /**
     * fail throws AssertionError, which is not an HtmlcheckerException, so it passes through the
     * catch and fails the test. Offsets are character indices into html with the end excluded: for
     * "x<script>y" the range 1 to 9 covers exactly "<script>".
     */
    private static void assertFails(String html, Configuration configuration, short error, int start, int end) {
        try {
            new HtmlChecker().check(html, configuration);
            fail(html + " passed");
        } catch (HtmlcheckerException e) {
            assertEquals(html, error, e.getError());
            assertEquals(html + " start", start, e.getStarttext());
            assertEquals(html + " end", end, e.getEndtext());
        }
    }

    @Test
    public void allowedMarkupPasses() {
        // These samples pass even with li, tr and td left unclosed, uppercase tag names,
        // single-quoted or unquoted attribute values, and an &amp; entity.
        assertEquals(HtmlcheckerException.HTML_OK, check("<p>a <b>b</b></p>"));
        assertEquals(HtmlcheckerException.HTML_OK, check("<ul>\n <li>one\n <li>two <br/> <ol><li>x</li></ol>\n</ul>"));
        assertEquals(HtmlcheckerException.HTML_OK, check("<table> <tr><td>1</td> <td>2</table>"));
        assertEquals(HtmlcheckerException.HTML_OK, check("<A HREF='http://example.cz/?a=1&amp;b=2' title=x>odkaz</a>"));
    }

    @Test
    public void tagsMustBeKnownAndInTheirPlace() {
        assertFails("x<script>y</script>", defaults, HtmlcheckerException.HTML_NOT_ALLOWED_TAG, 1, 9);
        // li outside ul is an unexpected tag, reported over its start tag, 0 to 4.
        assertFails("<li>x</li>", defaults, HtmlcheckerException.HTML_UNEXPECTED_TAG, 0, 4);
        assertFails("<b/>", defaults, HtmlcheckerException.HTML_NOT_ALLOWED_STARTEND_TAG, 0, 4);
        // An end tag that matches no open tag is reported over the end tag itself, here "</i>" at
        // 4 to 8.
        assertFails("<b>x</i>", defaults, HtmlcheckerException.HTML_UNEXPECTED_ENDTAG, 4, 8);
        assertFails("a</b>", defaults, HtmlcheckerException.HTML_UNEXPECTED_ENDTAG, 1, 5);
        // Closing p while b is still open is reported at "</p>", 7 to 11, so b is not closed
        // implicitly.
        assertFails("<p><b>x</p>", defaults, HtmlcheckerException.HTML_UNEXPECTED_ENDTAG, 7, 11);
        assertFails("<i>a <b>x</i>", defaults, HtmlcheckerException.HTML_UNEXPECTED_ENDTAG, 9, 13);
        // Both p and b stay open, but the offsets 5 to 8 point at "<b>", the last tag opened.
        assertFails("<p>x <b>y", defaults, HtmlcheckerException.HTML_UNCLOSED_TAG, 5, 8);
        // Text directly inside ul is refused and located at that text, 4 to 5.
        assertFails("<ul>x</ul>", defaults, HtmlcheckerException.HTML_UNEXPECTED_TEXTNODE, 4, 5);
    }

    @Test
    public void scriptingAttributesAreRejected() {
        // For attribute errors the range spans the whole start tag up to and including its ">": 17
        // characters here.
        assertFails("<b onclick=\"x()\">a</b>", defaults, HtmlcheckerException.HTML_NOT_ALLOWED_ATTRIBUTE, 0, 17);
        assertFails("<b style=color:red>a</b>", defaults, HtmlcheckerException.HTML_NOT_ALLOWED_ATTRIBUTE, 0, 19);
        assertFails("<img/src=x>", defaults, HtmlcheckerException.HTML_NOT_ALLOWED_ATTRIBUTE, 0, 11);
        assertFails("<a href=\"javascript:x()\">a</a>", defaults, HtmlcheckerException.HTML_NOT_ALLOWED_ATTRIBUTE_VALUE, 0, 25);
        // Character references are expected to be decoded before the scheme check, so a tab
        // reference inside the scheme and &#58; for the colon still lead to refusal.
        assertFails("<a href='java&#x09;script&#58;x()'>a</a>", defaults, HtmlcheckerException.HTML_NOT_ALLOWED_ATTRIBUTE_VALUE, 0, 35);
        // The scheme check ignores letter case, so "DATA:" is refused as well.
        assertFails("<img src=\"DATA:text/html,x\">", defaults, HtmlcheckerException.HTML_NOT_ALLOWED_ATTRIBUTE_VALUE, 0, 28);
    }

    @Test
    public void badMarkupIsALexerError() {
        // A "<" followed by a space has no tag name, and only the "<" itself, 2 to 3, is reported.
        assertFails("a < b", defaults, HtmlcheckerException.LEXER_ERROR_BAD_TAG_NAME, 2, 3);
        // Comments are not accepted; the "<!" fails as a bad tag name at the "<".
        assertFails("<!-- x -->", defaults, HtmlcheckerException.LEXER_ERROR_BAD_TAG_NAME, 0, 1);
        assertFails("<b \"x\">", defaults, HtmlcheckerException.LEXER_ERROR_BAD_ATTR_NAME, 0, 3);
        // The unclosed quote swallows the rest of the input, so the error spans all 16 characters.
        assertFails("<a href=\"x>a</a>", defaults, HtmlcheckerException.LEXER_ERROR_UNEXPECTED_END, 0, 16);
        // Input that ends inside a tag is reported from its "<" to the end, 5 to 7.
        assertFails("text <b", defaults, HtmlcheckerException.LEXER_ERROR_UNEXPECTED_END, 5, 7);
    }

    @Test
    public void aFailedCheckDoesNotLeakIntoTheNext() {
        HtmlChecker checker = new HtmlChecker();
        // This check fails with b and i still open on this checker.
        assertEquals(HtmlcheckerException.HTML_UNEXPECTED_ENDTAG, check(checker, "<b><i>x</b>", defaults));
        // Nothing left over from the failed run may affect the next check on the same instance.
        assertEquals(HtmlcheckerException.HTML_OK, check(checker, "plain text", defaults));
    }

    @Test
    public void aConfigurationReadFromXmlAnswersAsOneBuiltByHand() throws Exception {
        Configuration byHand = new Configuration();
        byHand.addTag("b", false, false, true);
        byHand.addTag("br", true, true, true);
        byHand.addTag("ul", false, false, false);
        byHand.addTag("li", false, true, true);
        byHand.addToRequiredTags("li", "ul");
        byHand.addToCanDeleteTags("li", "li");
        byHand.addDisabledAttr("style");
        // The resource is turned into a file path through its URI, so readConfiguration receives
        // an ordinary file system path.
        Configuration fromXml = Configuration.readConfiguration(
            new File(getClass().getResource("/htmlchecker-configuration.xml").toURI()).getPath());
        String[] samples = {"<b>x</b><br/>", "<ul><li>a<li>b</ul>", "<i>x</i>", "<li>x", "<b style=x>y</b>",
            "<ul>x</ul>", "<b>x"};
        for (String html : samples) {
            // Only the error codes are compared, not the offsets, and each side gets a fresh
            // checker.
            assertEquals(html, check(new HtmlChecker(), html, byHand), check(new HtmlChecker(), html, fromXml));
        }
        // Two absolute outcomes are pinned, so both configurations failing in the same way cannot
        // pass the loop above unnoticed.
        assertEquals(HtmlcheckerException.HTML_OK, check(new HtmlChecker(), "<ul><li>a<li>b</ul>", fromXml));
        assertEquals(HtmlcheckerException.HTML_NOT_ALLOWED_TAG, check(new HtmlChecker(), "<i>x</i>", fromXml));
    }
}
