/*
 * Serializes Java values to JSON text on a Writer: null, JsonObject, any Number, String, Boolean
 * and Object[], with enums written as their toString in quotes. write(Object) dispatches on the
 * runtime type, and array elements go back through it, so an unsupported type anywhere in an array
 * throws IllegalArgumentException. No whitespace is written between tokens.
 */
package ma.util.format;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class JsonWriter
{

  private Writer writer = null;

  public JsonWriter(Writer writer)
  {
    this.writer = writer;
  }

  public void write(Object object)
      throws IOException
  {
    if (object == null)
    {
      writeNull();
    }
    else if (object instanceof JsonObject)
    {
      write((JsonObject) object);
    }
    else if (object instanceof Number)
    {
      write((Number) object);
    }
    else if (object instanceof String)
    {
      write((String) object);
    }
    else if (object instanceof Boolean)
    {
      write(((Boolean) object).booleanValue());
    }
    else if (object instanceof Object[])
    {
      write((Object[]) object);
    }
    else if (object instanceof Enum)
    {
      write(object.toString());
    }
    else
    {
      throw new IllegalArgumentException("Don't know how to serialize object of type " + object.getClass().getName() + ": " + object);
    }
    // Runs at the end of every write(Object) call, including the recursive ones for array
    // elements, so each finished value reaches the Writer.
    writer.flush();
  }

  void write(boolean b)
      throws IOException
  {
    this.writer.append(b ? "true" : "false");
  }

  void write(String string)
      throws IOException
  {
    this.writer.append('"');
    char[] toWrite = string.toCharArray();
    for (int i = 0; i < toWrite.length; i++)
    {
      char c = toWrite[i];
      // Only quote, backslash, CR and LF get a backslash, and the character itself follows
      // unchanged, so a newline becomes backslash plus a real newline, which JsonReader accepts;
      // tabs and other control characters are written raw.
      if (c == '"' || c == '\\' || c == '\r' || c == '\n')
      {
        this.writer.append('\\');
      }
      this.writer.append(c);
    }
    this.writer.append('"');
  }

  void write(JsonObject o)
      throws IOException
  {
    this.writer.append('{');
    boolean first = true;
    for (String prop : o.getProperties())
    {
      if (!first)
      {
        this.writer.append(',');
      }
      else
      {
        first = false;
      }
      this.write(prop);
      this.writer.append(':');
      this.write(o.getValue(prop));
    }

    this.writer.append('}');
  }

  void write(Number n)
      throws IOException
  {
    // Uses toString, so a BigDecimal may come out in exponent form such as 1.25E+3, which
    // JsonReader.readNumber parses.
    writer.write(n.toString());
  }

  void write(Object[] array)
      throws IOException
  {
    this.writer.append('[');
    for (int i = 0; i < array.length; i++)
    {
      if (i != 0)
      {
        this.writer.append(',');
      }
      this.write(array[i]);
    }

    this.writer.append(']');
  }

  void writeNull()
      throws IOException
  {
    this.writer.append("null");
  }

  public void flush()
      throws IOException
  {
    writer.flush();
  }

  public static String writeToString(JsonObject jsonObject)
      throws IOException
  {
    StringWriter stringWriter = new StringWriter();
    JsonWriter jsonWriter = new JsonWriter(stringWriter);
    // The static type JsonObject selects write(JsonObject) directly, skipping the flush in
    // write(Object), which a StringWriter does not need.
    jsonWriter.write(jsonObject);
    return stringWriter.toString();
  }

}
