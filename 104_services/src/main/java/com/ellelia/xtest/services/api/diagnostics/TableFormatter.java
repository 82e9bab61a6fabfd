package com.ellelia.xtest.services.api.diagnostics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Util class for formatting tables including the header, separator and footer.
 * Use the basic {@link #TableFormatter(ITableRow)} constructor to create a table
 * with just header and rows added with {@link #getRow(String[])} method.
 */
public class TableFormatter
{
  /**
   * Structure of a row in this table
   */
  public interface ITableRow
  {
    /**
     * Cells are indexed from 0; every row must have at least as many cells as the header, or an
     * index error follows.
     */
    String getData(int cellNr);
    int getColumnsCount();
  }

  /**
   * Representation of a row as just a list of strings
   */
  public static class DefaultRow implements ITableRow
  {
    private final List<String> _row;

    public DefaultRow(List<String> row)
    {
      _row = row;
    }

    @Override
    public String getData(int cellNr)
    {
      return _row.get(cellNr);
    }

    @Override
    public int getColumnsCount()
    {
      return _row.size();
    }
  }

  /**
   * Row made of dashes filling the given column widths
   */
  private static final class SeparatorRow implements ITableRow
  {
    /**
     * Widths are shared with the formatter rather than copied, so a later format call recomputes
     * them.
     */
    private int[] _aTableColumnsWidths = new int[0];

    private SeparatorRow(int[] aColumnsWidths)
    {
      _aTableColumnsWidths = aColumnsWidths;
    }

    @Override
    public int getColumnsCount()
    {
      return _aTableColumnsWidths.length;
    }

    @Override
    public String getData(int cellNr)
    {
      // The dashes fill the column width exactly; the row formatter adds the padding spaces around
      // them.
      return new String(multiplyChars('-', _aTableColumnsWidths[cellNr]));
    }
  }

  private int[] _aColumnsWidths = new int[0];
  private final ITableRow _header;
  private final ITableRow _footer;
  private final Comparator<ITableRow> _comparator;

  protected static final char SPACE = ' ';

  /**
   * Constructor for the most basic use case where only {@link #getRow(String[])} is used to obtain rows.
   * @param header of the table
   */
  public TableFormatter(ITableRow header)
  {
    // With no footer and no comparator, rows keep their given order and the footer is only a
    // closing separator.
    this(header, null, null);
  }

  /**
   * @param header of the table, a row to be included above rows
   * @param footer of the table, a row to be included after other rows
   * @param comparator to order the rows
   */
  public TableFormatter(ITableRow header, ITableRow footer, Comparator<ITableRow> comparator)
  {
    _header = header;
    _footer = footer;
    _comparator = comparator;
  }

  /**
   * @param data for a row
   * @return a row based on the argument
   */
  public static ITableRow getRow(String[] data)
  {
    return getRow(Arrays.asList(data));
  }

  /**
   * @param data for a row
   * @return a row based on the argument
   */
  public static ITableRow getRow(List<String> data)
  {
    return new DefaultRow(data);
  }

  /**
   * @param rows to format (without the header)
   * @return formatted report with header and with optional sorting specified by constructor
   */
  public final String format(List<ITableRow> rows)
  {
    // nothing to format
    if (rows.isEmpty())
    {
      // An empty row list gives an empty string, with no header either.
      return "";
    }

    // Widths must be set before any row is formatted, since every row is padded to them.
    initColumnsWidths(rows);

    // sort when comparator is set
    List<ITableRow> sortedRows = rows;
    if (_comparator != null)
    {
      // Sorts a copy so the caller's list keeps its order.
      sortedRows = new ArrayList<ITableRow>(rows);
      Collections.sort(sortedRows, _comparator);
    }

    // The output starts with a line separator and has no trailing one, because each row begins
    // with LS.
    final StringBuffer sb = new StringBuffer();
    // append header
    sb.append(formatHeader(_header));
    // append rows
    for (int i = 0; i < sortedRows.size(); i++)
    {
      final ITableRow row = sortedRows.get(i);
      sb.append(formatRow(row));
    }
    // append footer
    sb.append(formatFooter(_footer));

    return sb.toString();
  }

  /**
   * Single line of table formatter.
   * @param row to format
   * @return string representation of the row
   */
  public String formatRow(ITableRow row)
  {
    return formatRow(row, '|');
  }

  /**
   * Formats header of the report. Basic implementation adds some characters around row.
   * @param header to format
   * @return string representation of the header
   */
  public String formatHeader(ITableRow header)
  {
    final ITableRow separator = getSeparator();
    // Header between two '+' separators, e.g. widths {3} give "+ --- +", "| abc |", "+ --- +".
    return formatRow(separator, '+') +
        formatRow(header) +
        formatRow(separator, '+');
  }

  /**
   * Formats footer of the report. Basic implementation adds some characters around row.
   * @param footer to format
   * @return string representation of the footer
   */
  public String formatFooter(ITableRow footer)
  {
    // Only the closing separator is drawn; the footer row is used for column widths but is not
    // printed by this default.
    return formatRow(getSeparator(), '+');
  }

  /**
   * Column widths computed from the widest cell of header, rows and footer.
   */
  public final int[] getColumnsWidths()
  {
    return _aColumnsWidths;
  }

  /**
   * Separator similar to that of the header.
   */
  public ITableRow getSeparator()
  {
    return new SeparatorRow(getColumnsWidths());
  }

  private void initColumnsWidths(List<ITableRow> rows)
  {
    // The column count comes from the header; extra cells in other rows are ignored.
    _aColumnsWidths = new int[_header.getColumnsCount()]; // at least the current columns
    updateColumnsWidth(_header, _aColumnsWidths);
    for (int i = 0; i < rows.size(); i++)
    {
      final ITableRow currentRow = rows.get(i);
      updateColumnsWidth(currentRow, _aColumnsWidths);
    }
    if (_footer != null) {
      updateColumnsWidth(_footer, _aColumnsWidths);
    }
  }

  private static void updateColumnsWidth(ITableRow row , int[] widths)
  {
    for (int i = 0; i < widths.length; i++)
    {
      final String data = row.getData(i);
      // Null cells throw here, so every cell must be non-null.
      widths[i] = Math.max(widths[i], data.length());
    }
  }

  private String formatRow(ITableRow row, char separator)
  {
    final StringBuffer sb = new StringBuffer();
    final int[] aColumnsWidths = getColumnsWidths();
    sb.append(LS).append(separator);
    for (int j = 0; j < aColumnsWidths.length; j++)
    {
      final String data = row.getData(j);
      sb.append(SPACE).append(data).append(SPACE);
      // Pads to the column width, e.g. width 5 with "ab" gives "ab" followed by three more spaces
      // before the separator.
      appendChars(sb, SPACE, aColumnsWidths[j] - data.length());
      sb.append(separator);
    }
    return sb.toString();
  }

  private static char[] multiplyChars(char charToAppend, int count)
  {
    final char[] aChars = new char[count];
    Arrays.fill(aChars, charToAppend);
    return aChars;
  }

  private static void appendChars(StringBuffer sb, char charToAppend, int count)
  {
    sb.append(multiplyChars(charToAppend, count));
  }

  /**
   * End of row in a table
   */
  protected static final String LS = System.getProperty("line.separator");
}
