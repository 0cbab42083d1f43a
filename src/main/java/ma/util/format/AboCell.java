/*
 * Holds one field of an ABO row as already formatted text, built from a value and checked when the
 * cell is created. The constructor formats the value, validates the text with its AboType and
 * rejects text longer than the maximum, so print only returns the stored string for AboRow to
 * join.
 */
package ma.util.format;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AboCell
{

  /** Format used to write DATE values. */
  private static final DateFormat DF = new SimpleDateFormat("ddMMyy");
  
  private String string = null;
  
  private int maxLength = 0;

  private int minLenght = 0;

  private AboType type;
  
  public AboCell(Object value, AboType type, int minLenght, int maxLenght)
  {
    // Formatting comes first because both checks below work on the text, not the raw value; null
    // becomes "" and passes every type but U.
    this.string = format(value);
    System.out.println(this.string);

    this.type = type;
    this.maxLength = maxLenght;
    this.minLenght = minLenght;
    if (!type.validate(this.string))
    {
      throw new IllegalArgumentException(value + " doesn't match type " + type);
    }
    if (this.string.length() > maxLenght)
    {
      throw new IllegalArgumentException(this.string + ".lenght > " + maxLenght);
    }
    
  }

  /**
   * Shortcut for fixed-length fields: the minimum and maximum are the same.
   */
  public AboCell(Object value, AboType type, int length)
  {
    this(value, type, length, length);
  }

  protected String format(Object v)
  {
    String s;

    if (v == null)
    {
      s = "";
    }
    else if (v instanceof String)
    {
      s = (String) v;
    }
    else if (v instanceof Integer)
    {
      s = v.toString();
    }
    else if (v instanceof Date)
    {
      // Six digits (day, month, two-digit year), which is the shape AboType.D checks.
      s = DF.format((Date) v);
    }
    else if (v instanceof BigDecimal)
    {
      // intValueExact throws ArithmeticException for any non-zero fraction or int overflow, so
      // 12.00 gives "12" while 12.50 fails.
      s = String.valueOf(((BigDecimal) v).intValueExact());
    }
    else
    {
      throw new IllegalArgumentException("Dont know how to format " + v);
    }
    return s;
  }

  public String print()
  {
    return string;
  }

  
}
