/*
 * Exercises AboDocument and AboCell. A document is built row by row, and print writes it to a
 * stream that is decoded here as windows-1250. Each AboCell constructor is expected to throw as
 * soon as a value does not suit its AboType or its width. The remaining tests pin which sample
 * values each type's validate accepts.
 */
package ma.util.format;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.GregorianCalendar;

import org.junit.Test;

public class AboDocumentTest {

    @Test
    public void printsCellsJoinedByTildeAndRowsByCrlf() throws Exception {
        AboDocument document = new AboDocument();
        // GregorianCalendar counts months from zero, so 11 is the twelfth month. The expected
        // output shows this date cell as six digits.
        document.addRow().addCell(new AboCell("UHL1", AboType.A, 4)).addCell(new AboCell(new GregorianCalendar(2026, 11, 17).getTime(), AboType.D, 6));
        // The amount 1250.00 has an all-zero fraction, so it prints as 1250. The expected line
        // also shows that no cell is padded out to its width.
        document.addRow().addCell(new AboCell(new BigDecimal("1250.00"), AboType.Z, 1, 15))
            .addCell(new AboCell("123456-1234567890", AboType.U, 17)).addCell(new AboCell("Platba (leden)", AboType.T, 1, 140));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.print(out);
        // Each row ends with CRLF, the last one included. Cells within a row are joined by a tilde
        // with no tilde at either end.
        assertEquals("UHL1~171226\r\n1250~123456-1234567890~Platba (leden)\r\n", new String(out.toByteArray(), "windows-1250"));
    }

    @Test
    public void typesCheckTheirValues() {
        // Each assertion fixes the answer of one type's validate for one sample value, so changing
        // any type's rule shows up here first.
        assertEquals(true, AboType.N.validate("0123"));
        assertEquals(false, AboType.N.validate("-1"));
        assertEquals(true, AboType.Z.validate("-1"));
        assertEquals(false, AboType.D.validate("1712"));
        assertEquals(false, AboType.U.validate("1234567-12"));
        assertEquals(false, AboType.T.validate("Příliš"));
        assertEquals(false, AboType.A.validate("a b"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aValueOfTheWrongKindIsRejected() {
        // The value "12a" mixes a letter into digits, and the AboCell constructor is expected to
        // refuse it for this type.
        new AboCell("12a", AboType.N, 3);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aTooLongValueIsRejected() {
        // Five characters against a width of 4 must be refused, not cut down to fit.
        new AboCell("12345", AboType.N, 4);
    }

    @Test(expected = ArithmeticException.class)
    public void anAmountWithAFractionIsRejected() {
        new AboCell(new BigDecimal("12.50"), AboType.Z, 5);
    }
}
