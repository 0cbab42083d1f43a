/*
 * Defines the field kinds a cell may have, each an anonymous constant whose validate checks
 * formatted cell text against a pattern. The private constructor keeps these six constants the
 * only instances. Null is rejected by all of them, and every kind except U accepts the empty
 * string, which is what AboCell produces for a null value.
 */
package ma.util.format;

public abstract class AboType
{
  
  public static final AboType A = new AboType()
  {
    @Override
    public boolean validate(String value)
    {
      return value == null ? false : (value.length() == 0) ? true : value.matches("^[0-9a-zA-Z]*$");
    }
  };

  public static final AboType N = new AboType()
  {
    @Override
    public boolean validate(String value)
    {
      return value == null ? false : (value.length() == 0) ? true : value.matches("^[0-9]*$");
    }
  };

  public static final AboType Z = new AboType()
  {
    @Override
    public boolean validate(String value)
    {
      // One optional leading minus is allowed, so "-15" passes and "1-5" fails.
      return value == null ? false : (value.length() == 0) ? true : value.matches("^[\\-]?[0-9]*$");
    }
  };

  public static final AboType D = new AboType()
  {
    @Override
    public boolean validate(String value)
    {
      // Besides the empty string, only exactly six digits pass, the shape AboCell's ddMMyy date
      // format produces.
      return value == null ? false : (value.length() == 0) ? true : (value.matches("^[0-9]*$") && value.length() == 6);
    }
  };

  public static final AboType U = new AboType()
  {
    @Override
    public boolean validate(String value)
    {
      // Needs at least two characters: up to six digits, an optional hyphen, then 2 to 10 digits,
      // so "12" and "123-4567890" pass while "1-2" and "" fail.
      return (value == null || value.length() < 2) ? false : value.matches("^[0-9]{0,6}[-]?[0-9]{2,10}$");
    }
  };

  public static final AboType T = new AboType()
  {
    @Override
    public boolean validate(String value)
    {
      // Letters, digits, space and the punctuation - . / \ ( ) [ ] + @ ; , are allowed; anything
      // else, accented letters included, fails.
      return value == null ? false : (value.length() == 0) ? true : value.matches("^[0-9a-zA-Z\\- \\. \\/ \\\\ \\( \\) \\[ \\] \\+ \\@ \\; \\,]*$");
    }
  };

  /** Private constructor. */
  private AboType()
  {
  }

  /**
   * Validate value.
   * <p>
   * @param value value to validate
   * @return <code>true</code> if value is valid, otherwise <code>false</code>
   */
  public abstract boolean validate(String value);

}
