/*
 * Holds the cells of one ABO line in insertion order and prints them joined by "~".
 */
package ma.util.format;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AboRow
{

  private List<AboCell> cells = new ArrayList<AboCell>();

  public AboRow addCell(AboCell cell)
  {
    cells.add(cell);
    return this;
  }

  public String print()
  {
    StringBuffer result = new StringBuffer();
    for (Iterator<AboCell> it = cells.iterator(); it.hasNext();)
    {
      AboCell cell = it.next();
      result.append(cell.print());
      // The separator goes only between cells, so cells "A", "" and "12" print "A~~12" and a row
      // with no cells prints "".
      if (it.hasNext())
      {
        result.append("~");
      }
    }
    return result.toString();
  }

}
