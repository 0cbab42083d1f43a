/*
 * Parses JSON text from a character stream into Java values: Boolean, null, BigInteger or
 * BigDecimal, String, Object[] for arrays and JsonObject for objects. All reading goes through a
 * one-character lookahead: nextChar peeks and keeps the character in the nextChar field, readChar
 * consumes it. readValue skips whitespace, peeks, and hands off to a method that consumes its own
 * opening character; arrays and objects recurse back into readValue. Malformed input raises
 * IllegalStateException.
 */
package ma.util.format;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class JsonReader
{

  protected static final boolean IGNORE_WHITE_SPACE = true;

  protected static final boolean PRESERVE_WHITE_SPACE = false;

  protected Reader reader = null;

  /**
   * One peeked character as an int; -1 means nothing is buffered, so the next nextChar call reads
   * from the stream.
   */
  protected int nextChar = -1;

  public JsonReader(Reader reader)
  {
    this.reader = new BufferedReader(reader, 2048);
  }

  public Object readNext()
      throws IOException
  {
    // Returns null when the buffered reader reports nothing ready; otherwise parses one value and
    // leaves what follows for the next call.
    return !this.reader.ready() ? null : this.readValue();
  }

  protected Object readValue()
      throws IOException
  {
    stripWhiteSpace();
    char ch = nextChar();
    Object o;
    switch (ch)
    {
      case 'f':
        o = readKeyword("false", false);
        break;
      case 't':
        o = readKeyword("true", true);
        break;
      case 'n':
        o = readKeyword("null", null);
        break;
      case '-':
      case '0' :
      case '1' :
      case '2' :
      case '3' :
      case '4' :
      case '5' :
      case '6' :
      case '7' :
      case '8' :
      case '9' :
        o = readNumber();
        break;
      case '"':
        o = readString();
        break;
      case '[':
        o = readArray();
        break;
      case '{':
        o = readObject();
        break;
      default:
        throw (new IllegalStateException("Illegal character '" + ch + "'"));
    }
    return o;
  }

  /**
   * The first letter was only peeked by readValue, so the loop consumes it too; "nulx" fails at
   * position 3, and input ending early throws End of stream.
   */
  private Object readKeyword(String keyWord, Object value)
      throws IOException
  {
    char[] chars = keyWord.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      char ch = this.readChar();
      if (chars[i] != ch)
      {
        throw new IllegalStateException("Mispelled keyword, reading " + keyWord + ", found '" + ch + "' on position " + i);
      }
    }
    return value;
  }

  protected Object readNumber()
      throws IOException
  {
    boolean negative = false;
    boolean negativeExponent = false;
    // The magnitude is accumulated unsigned and the sign is applied only when the result is built.
    if (nextChar() == '-')
    {
      negative = true;
      readChar();
    }
    int exp = 0;
    long part = 0L;
    long whole = 0L;
    boolean inWhole = true;
    boolean inExp = false;
    int parts = 0;
    // Digits go to whole, part or exp according to the flags; parts counts fraction digits so
    // leading zeros count, e.g. ".05" gives part 5 and parts 2.
    do
    {
      char ch = nextChar();
      if (Character.isDigit(ch))
      {
        if (inWhole)
        {
          whole *= 10L;
          whole += Character.digit(ch, 10);
        }
        else if (inExp)
        {
          exp *= 10;
          exp += Character.digit(ch, 10);
        }
        else
        {
          part *= 10L;
          part += Character.digit(ch, 10);
          parts += 1;
        }
        this.readChar();
      }
      else
      {
        if (ch == '.')
        {
          // A dot is allowed once and only before the exponent, so "1.2.3" and "1e2.5" throw.
          if (inWhole && !inExp)
          {
            inWhole = false;
          }
          else
          {
            throw new IllegalStateException("Misplaced '.'");
          }
          this.readChar();
        }
        else
        {

          if (ch == 'e' || ch == 'E')
          {
            if (inExp)
            {
              throw new IllegalStateException("Misplaced 'e'");
            }
            inExp = true;
            inWhole = false;
            this.readChar();
            if (this.nextChar() == '-')
            {
              negativeExponent = true;
              this.readChar();
            }
            else if (this.nextChar() == '+')
            {
              this.readChar();
            }
          }
          else
          {
            // Any other character, end of input included, ends the number and stays in the
            // lookahead, e.g. the ',' in an array. A zero fraction with a non-negative exponent
            // gives BigInteger: "12e3" is 12 × 1000 = 12000 and "1.0" is 1; otherwise BigDecimal:
            // "-12.5e2" is (-12 - 5/10) × 10^2 = -1250.
            BigDecimal multiple = BigDecimal.ONE.scaleByPowerOfTen(negativeExponent ? -exp : exp);
            long multipleL = (long) Math.pow(10.0D, exp);
            // integers with a negative exponent are fractions and go the BigDecimal way
            return !negative
                ? part == 0L && !negativeExponent ?
                    BigInteger.valueOf(whole).multiply(BigInteger.valueOf(multipleL)) :
                    new BigDecimal(whole).add(new BigDecimal(part).divide(new BigDecimal(Math.pow(10.0D, parts)))).multiply(multiple) 
                : part == 0L && !negativeExponent ?
                    BigInteger.valueOf(-1L * whole).multiply(BigInteger.valueOf(multipleL)) :
                    new BigDecimal(-1L * whole).subtract(new BigDecimal(part).divide(new BigDecimal(Math.pow(10.0D, parts)))).multiply(multiple);
          }
        }
      }
    }
    while (true);
  }

  protected Object readObject()
      throws IOException
  {
    char ch = readChar();
    if (ch != '{')
    {
      throw new IllegalStateException("Objects must start with '{'");
    }
    else
    {
      JsonObject result = new JsonObject();
      this.stripWhiteSpace();
      // Peeking for '}' first lets "{}" give an empty object.
      if (this.nextChar() == '}')
      {
        this.readChar();
        return result;
      }
      // Each pass reads one pair whose name must be a quoted string, then requires ',' to continue
      // or '}' to finish; any other character after a value throws.
      do
      {
        this.stripWhiteSpace();
        String name = this.readString();
        this.stripWhiteSpace();
        char separator = this.readChar();
        if (separator != ':')
        {
          throw new IllegalStateException("Name and value must be separated by ':'");
        }
        this.stripWhiteSpace();
        Object value = this.readValue();
        result.setValue(name, value);
        this.stripWhiteSpace();
        char end = this.readChar();
        if (end == '}')
        {
          return result;
        }
        if (end != ',')
        {
          throw new IllegalStateException("After object value only allowed characters are ',' and '}', not '" + end + "'");
        }
      }
      while (true);
    }
  }

  protected Object readArray()
      throws IOException
  {
    char ch = this.readChar();
    if (ch != '[')
    {
      throw new IllegalStateException("Arrays must start with '['");
    }
    List<Object> result = new ArrayList<Object>();
    while (true)
    {
      this.stripWhiteSpace();
      // Peeking for ']' before reading a value makes "[]" an empty array and also lets "[1,]"
      // close with one item.
      if (this.nextChar() != ']')
      {
        Object value = this.readValue();
        result.add(value);
        this.stripWhiteSpace();
      }
      char end = this.readChar();
      if (end == ']')
      {
        return result.toArray();
      }
      if (end != ',')
      {
        throw new IllegalStateException("After array item only allowed characters are ',' and ']', not '" + end + "'");
      }
    }
  }

  protected String readString()
      throws IOException
  {
    char ch = this.readChar();
    if (ch != '"')
    {
      throw new IllegalStateException("String must start with '\"'");
    }
    StringBuilder b = new StringBuilder(20);
    while (true)
    {
      ch = this.readChar();
      switch (ch)
      {
        case '"':
          return b.toString();

        // No break: the decoded escape falls through to the default branch and is appended like an
        // ordinary character.
        case '\\':
          ch = this.readSpecialChar();
        default:
          b.append(ch);
      }
    }
  }

  private char readSpecialChar()
      throws IOException
  {
    char ch = this.readChar();
    char c;
    switch (ch)
    {
      case '"':
        c = '"';
        break;
      case '\\':
        c = '\\';
        break;
      case '/':
        c = '/';
        break;
      case 'n':
      // A backslash followed by a real newline or carriage return is accepted too, which is how
      // JsonWriter writes those characters.
      case '\n':
        c = '\n';
        break;
      case 'r':
      case '\r':
        c = '\r';
        break;
      case 't':
        c = '\t';
        break;
      case 'b':
        c = '\b';
        break;
      case 'f':
        c = '\f';
        break;
      case 'u':
        char[] number = {
            this.readChar(), this.readChar(), this.readChar(), this.readChar()
        };
        // "00e9" gives 0xE9, and a non-hex digit throws NumberFormatException.
        c = (char) Integer.parseInt((new String(number)).toLowerCase(), 16);
        break;
      default:
        throw new IllegalStateException("Illegal escape sequence: \\" + ch);
    }
    return c;
  }

  protected void stripWhiteSpace()
      throws IOException
  {
    while (Character.isWhitespace(nextChar()))
    {
      readChar();
    }
  }

  protected char readChar()
      throws IOException
  {
    char c;
    if (nextChar != -1)
    {
      int toReturn = nextChar;
      nextChar = -1;
      c = (char) toReturn;
    }
    else
    {
      if (nextChar() == '\uffff')
      {
        throw new IllegalStateException("End of stream");
      }
      else
      {
        c = readChar();
      }
    }
    return c;
  }

  protected char nextChar()
      throws IOException
  {
    char c;
    if (nextChar != -1)
    {
      c = (char) nextChar;
    }
    else
    {
      nextChar = this.reader.read();
      c = (char) nextChar;
    }
    return c;
  }

}
