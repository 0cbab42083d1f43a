/*
 * Collects rows in insertion order and writes them as ABO text: each row's print output followed
 * by CR LF, encoded as windows-1250.
 */
package ma.util.format;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class AboDocument
{

  private List<AboRow> rows = new ArrayList<AboRow>();

  /**
   * The row is already part of the document when returned, so the caller fills it with addCell
   * afterwards.
   */
  public AboRow addRow()
  {
    AboRow row = new AboRow();
    rows.add(row);
    return row;
  }

  /**
   * The caller keeps ownership of the stream: it is flushed but not closed here, and a charset
   * unsupported by the runtime becomes IllegalStateException.
   */
  public void print(OutputStream stream)
      throws IOException
  {
    try
    {
      PrintStream out = new PrintStream(stream, true, "windows-1250");
      for (AboRow row : rows)
      {
        out.print(row.print());
        out.print("\r\n");
      }
      stream.flush();
      // PrintStream keeps write failures to itself; checkError reports them.
      if (out.checkError())
      {
        throw new IOException("ABO document not written");
      }
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

}
