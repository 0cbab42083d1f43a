/*
 * Pins the Czech words NumberToWords gives for whole numbers, for money in crowns and hellers, and
 * for decimals. Within one number the words are written joined, with no spaces.
 */
package ma.util.format;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

public class NumberToWordsTest {

    @Test
    public void numbers() {
        // The forms depend on the count. One is "jedna", two is "dvě", a lone thousand has no
        // "one" before it, and two to four thousands, millions or billions take the "-e"/"-y"
        // plural.
        assertEquals("nula", NumberToWords.formatNumber(0));
        assertEquals("jedna", NumberToWords.formatNumber(1));
        assertEquals("dvě", NumberToWords.formatNumber(2));
        assertEquals("pět", NumberToWords.formatNumber(5));
        assertEquals("dvacetjedna", NumberToWords.formatNumber(21));
        assertEquals("tisíc", NumberToWords.formatNumber(1000));
        assertEquals("dvatisícepětset", NumberToWords.formatNumber(2500));
        assertEquals("třimiliony", NumberToWords.formatNumber(3000000));
        assertEquals("dvěmiliardy", NumberToWords.formatNumber(2000000000L));
    }

    @Test
    public void money() {
        assertEquals("jedna koruna", NumberToWords.formatMoney(new BigDecimal("1")));
        // The hellers 05 read as five, in the genitive plural that five takes.
        assertEquals("dvě koruny pět haléřů", NumberToWords.formatMoney(new BigDecimal("2.05")));
        // The amount is rounded to hundredths: 5.499 becomes 5.50, so the hellers read as fifty.
        assertEquals("pět korun padesát haléřů", NumberToWords.formatMoney(new BigDecimal("5.499")));
        // the teens above a hundred take the plural, as the teens do
        assertEquals("stojedenáct korun", NumberToWords.formatMoney(new BigDecimal("111")));
        assertEquals("dvěstědvanáct korun", NumberToWords.formatMoney(new BigDecimal("212")));
    }

    @Test
    public void decimals() {
        // Trailing zeros of the fraction are dropped, so 1.50 reads its fraction as five, not
        // fifty.
        assertEquals("jedna celá pět", NumberToWords.formatDecimal(new BigDecimal("1.50")));
        assertEquals("dvacetjedna celá dvacetpět", NumberToWords.formatDecimal(new BigDecimal("21.25")));
        // A number with no fraction gets no "celá" part at all.
        assertEquals("pět", NumberToWords.formatDecimal(new BigDecimal("5")));
        // small fractions print in E-notation through toString, which must not decide the digits
        assertEquals("jedna celá jedna", NumberToWords.formatDecimal(new BigDecimal("1.0000001")));
    }

    @Test(expected = IllegalStateException.class)
    public void tooBigANumberIsRefused() {
        // 10^12 is a thousand billions, past the billions shown above, and is expected to be
        // refused with IllegalStateException.
        NumberToWords.formatNumber(1000000000000L);
    }
}
