/*
 * Checks JsonReader and JsonWriter together. The reader turns text into JsonObject, String,
 * BigInteger or BigDecimal, Boolean, null and Object[] values. The writer's output must read back
 * and write out to the same text. Malformed objects are expected to throw IllegalStateException.
 */
package ma.util.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.Test;

public class JsonTest {

    /**
     * readNext returns the first value in the text whatever its kind, so callers cast the result
     * to what they expect.
     */
    private static Object read(String json) throws Exception {
        return new JsonReader(new StringReader(json)).readNext();
    }

    @Test
    public void aWrittenDocumentReadsBackEqual() throws Exception {
        String json = "{\"name\":\"K\\u0159i\\\"\\u017e\\\\ovatka\\n\",\"round\":12,\"ratio\":-1.25,"
            + "\"tags\":[\"a\",true,false,null,[]],\"inner\":{\"empty\":{},\"big\":12e3,\"ratioE\":1.5e3}}";
        JsonObject document = (JsonObject) read(json);
        assertEquals("K\u0159i\"\u017e\\ovatka\n", document.getValue("name"));
        // A number with no fraction reads as BigInteger, and one with a fraction reads as
        // BigDecimal. BigDecimal is compared with compareTo because equals also compares scale,
        // and 1.5e3 need not have the same scale as 1500.
        assertEquals(BigInteger.valueOf(12), document.getValue("round"));
        assertEquals(0, new BigDecimal("-1.25").compareTo((BigDecimal) document.getValue("ratio")));
        // Arrays come back as Object[], the nested empty one as Object[0]. assertArrayEquals
        // compares nested arrays element by element.
        assertArrayEquals(new Object[] {"a", true, false, null, new Object[0]}, (Object[]) document.getValue("tags"));
        JsonObject inner = (JsonObject) document.getValue("inner");
        assertTrue(((JsonObject) inner.getValue("empty")).getProperties().isEmpty());
        assertEquals(0, new BigDecimal("1500").compareTo((BigDecimal) inner.getValue("ratioE")));

        // The second write is compared with the first rather than with the input, so key order and
        // number form only need to be stable.
        String written = JsonWriter.writeToString(document);
        assertEquals(written, JsonWriter.writeToString((JsonObject) read(written)));
    }

    @Test
    public void exponentsScaleTheNumber() throws Exception {
        // An exponent that leaves no fraction gives a whole number: 12e3 is 12 × 1000 = BigInteger
        // 12000. 1.5e-1 keeps the fraction 0.15 and stays BigDecimal.
        assertEquals(BigInteger.valueOf(12000), read("12e3"));
        assertEquals(BigInteger.valueOf(-500), read("-5E2"));
        assertEquals(BigInteger.valueOf(1000), ((JsonObject) read("{\"n\":1e+3}")).getValue("n"));
        assertEquals(0, new BigDecimal("0.15").compareTo((BigDecimal) read("1.5e-1")));
    }

    @Test(expected = IllegalStateException.class)
    public void aMissingColonIsRejected() throws Exception {
        // The value follows the key with no colon between them.
        read("{\"a\" 1}");
    }

    @Test(expected = IllegalStateException.class)
    public void anUnfinishedObjectIsRejected() throws Exception {
        // The input ends before the closing brace.
        read("{\"a\":1");
    }
}
