package ma.util.format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

/**
 * Convert numbers to words in czech language.
 */
public class NumberToWords
{

  protected static final long BILLION = 1000000000;

  protected static final long MILLION = 1000000;

  protected static final long THOUSAND = 1000;

  protected static final long TRILION = 1000000000000L;

  /** Map of words used for convertion. */
  protected static Map<String, String> NAMES = new HashMap<String, String>();

  static
  {
    // An empty word for 0 lets 40 print as "čtyřicet" with nothing appended.
    NAMES.put("0", "");
    
    // Only 1 and 2 have gendered keys; getName falls back to the plain key for other digits.
    NAMES.put("1m", "jeden");
    NAMES.put("1f", "jedna");
    NAMES.put("1n", "jedno");
    
    NAMES.put("2m", "dva");
    NAMES.put("2f", "dvě");
    NAMES.put("2n", "dvě");
    
    NAMES.put("3", "tři");
    NAMES.put("4", "čtyři");
    NAMES.put("5", "pět");
    NAMES.put("6", "šest");
    NAMES.put("7", "sedm");
    NAMES.put("8", "osm");
    NAMES.put("9", "devět");
    NAMES.put("10", "deset");
    NAMES.put("11", "jedenáct");
    NAMES.put("12", "dvanáct");
    NAMES.put("13", "třináct");
    NAMES.put("14", "čtrnáct");
    NAMES.put("15", "patnáct");
    NAMES.put("16", "šestnáct");
    NAMES.put("17", "sedmnáct");
    NAMES.put("18", "osmnáct");
    NAMES.put("19", "devatenáct");
    NAMES.put("20", "dvacet");
    NAMES.put("30", "třicet");
    NAMES.put("40", "čtyřicet");
    NAMES.put("50", "padesát");
    NAMES.put("60", "šedesát");
    NAMES.put("70", "sedmdesát");
    NAMES.put("80", "osmdesát");
    NAMES.put("90", "devadesát");
  }

  /**
   * Format number as money with <code>Kč</code> and <code>hal</code>.
   * <p>
   * @param number value to format
   * @return number formatted
   */
  public static String formatMoney(BigDecimal number)
  {
    // Half-up to two places: 12.345 becomes 12.35, split into 12 and 35.
    BigDecimal decimal = number.setScale(2, RoundingMode.HALF_UP);
    long integer = decimal.longValue();
    // formating is much easier if we remove result before decimal point
    BigDecimal decimalTemp = decimal.subtract(new BigDecimal(integer));
    // and remove result after decimal point by moving comma to right
    long decimal1 = decimalTemp.movePointRight(2).longValueExact();

    // Koruna takes feminine numerals, haléř masculine: 2.05 gives "dvě koruny pět haléřů". A zero
    // fraction omits the haléř part; amounts below zero after rounding throw in format3Digits.
    return formatImpl(integer, 'f') + " " + resolveForm((int) integer, "koruna", "koruny", "koruny", "korun")
        + (decimal1 == 0 ? "" : " " + formatImpl(decimal1, 'm') + " "
            + resolveForm((int) decimal1, "haléř", "haléře", "haléře", "haléřů"));
  }

  /**
   * Format decimal number into words.
   * <p>
   * @param number value to format
   * @return number formated
   */
  public static String formatDecimal(BigDecimal number)
  {

    // Trailing zeros are dropped so 1.50 reads "jedna celá pět".
    BigDecimal decimal = number.stripTrailingZeros();

    long integer = decimal.longValue();

    BigDecimal decimalTemp = decimal.subtract(new BigDecimal(integer));

    long decimal1 = 0;
    if (decimalTemp.compareTo(BigDecimal.ZERO) != 0)
      decimal1 = decimalTemp.movePointRight(decimalTemp.scale()).longValueExact();

    return formatImpl(integer, 'f')
        + (decimal1 == 0 ? "" : " " + resolveForm((int) integer, "celá", "celé", "celé", "celých") + " "
            + formatImpl(decimal1, 'f'));
  }

  /**
   * Format long number.
   * <p>
   * @param number number
   * @return formated number
   */
  public static String formatNumber(long number)
  {
    return formatImpl(number, 'f');
  }

  /**
   * Implementation of number to words convertion.
   * <p>
   * @param toFormat number
   * @param sex gender of number
   * @return number formated
   */
  protected static String formatImpl(long toFormat, char sex)
  {
    String s;
    if (toFormat == 0)
    {
      s = "nula";
    }
    else if (toFormat == 1)
    {
      // A lone 1 is handled here because format3Digits drops a leading 1, so that 1000 reads
      // "tisíc".
      s = getName((int) toFormat, sex);
    }
    else
    {
      if (toFormat >= TRILION)
      {
        throw new IllegalStateException("Number too big, not yet supported");
      }

      // Words are joined without spaces: 2500 gives "dvatisícepětset".
      StringBuffer result = new StringBuffer();
      
      // bilions
      if (toFormat >= BILLION)
      {
        // Billions use feminine numerals, millions and thousands masculine.
        format3Digits(result, (int) (toFormat / BILLION), 'f', "miliarda", "miliardy", "miliardy", "miliard");
        toFormat %= BILLION;
      }
      
      // millions
      if (toFormat >= MILLION)
      {
        format3Digits(result, (int) (toFormat / MILLION), 'm', "milion", "miliony", "miliony", "milionů");
        toFormat %= MILLION;
      }
      
      // thausands
      if (toFormat >= THOUSAND)
      {
        format3Digits(result, (int) (toFormat / THOUSAND), 'm', "tisíc", "tisíce", "tisíce", "tisíc");
        toFormat %= THOUSAND;
      }
      
      // less than thousand
      format3Digits(result, (int) toFormat, sex, null, null, null, null);
      s = result.toString();
    }

    return s;
  }

  /**
   * Format numbers that are less than 1000.
   * <p>
   * @param result buffer for result
   * @param number number to format
   * @param sex sex
   * @param form1 form fo 1
   * @param form2 form for 2
   * @param form3 form for 3
   * @param form4 form for > 4
   */
  protected static void format3Digits(StringBuffer result, int number, char sex, String form1, String form2, String form3, String form4)
  {
    // check for less than 0
    if (number < 0)
    {
      throw new IllegalArgumentException(" < 0");
    }

    // check for >= 1000
    if (number >= 1000)
    {
      throw new IllegalArgumentException(" >= 1000");
    }

    // check for hundreds
    if (number >= 100)
    {
      // format hundreds
      int toWrite = number / 100; // basic one
      // 100–199 start with "sto" alone.
      if (toWrite == 1) // 100 - 199
      {
        ;
      }
      else
      {
        result.append(getName(toWrite, 'n'));
      }
      // The hundreds digit picks the form: 2 gives "stě", 3–4 "sta", 5–9 "set".
      result.append(resolveForm(number / 100, "sto", "stě", "sta", "set"));

      // reduce remainder
      number %= 100;
    }

    // check for last two digits
    if (number < 20)
    {
      // format
      if (result.length() == 0 && number == 1)
        ;
      else
        result.append(getName(number, sex));
    }
    else
    {
      result.append(getName(number / 10 * 10, sex) + getName(number % 10, sex));
    }
    // The group word follows what is left below 100: 3000 gives "tisíce", 5000 "tisíc".
    result.append(resolveForm(number, form1, form2, form3, form4));
    
  }
  
  /** Resolve form to use. */
  protected static String resolveForm(int number, String form1, String form2, String form3, String form4)
  {
    if (form1 == null)
    {
      form4 = "";
    }
    else if (number % 100 > 20 || number % 100 < 10)
    {
      // Last two digits 10–20 and last digits 0 or 5–9 keep form4; a last digit of 1, 2 or 3–4
      // picks form1, form2 or form3, so 22 gives form2 and 111 form4.
      switch (number % 10)
      {
      case 1:
        form4 = form1;
        break;
      case 2:
        form4 = form2;
        break;
      case 3:
      case 4:
        form4 = form3;
        break;
      }
    }
    return form4;
  }

  /** Get name for number as word. */
  protected static String getName(int i, char sex)
  {
    String result = NAMES.get("" + i + sex);
    if (result == null)
    {
      result = NAMES.get(String.valueOf(i));
    }
    if (result == null)
    {
      throw new IllegalArgumentException("Unknown words for " + i + " " + sex);
    }
    return result;
  }

}
