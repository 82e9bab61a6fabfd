/*
 * Holds the rows of one SQL result in memory and converts them to and from a CSV form: a query
 * line, a column header line, then one line per row. When recording, callers fill a row cell by
 * cell with setValue and close it with rowFinished; they may also attach out parameters. toCSV
 * merges those out parameters into the first row and writes everything. When replaying, the CSV
 * constructor or fromCSV rebuilds the SQLQuery and its column map from the first two lines, then
 * parses the rest with the static readRows parser, which reports through IResultSetRow callbacks.
 * Column positions are 1-based in the SQLQuery column map and 0-based in the row vectors.
 */
package com.ellelia.virtualize.config.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ResultSetData
{
    protected SQLQuery _query;
    /**
     * Completed rows in order; each Vector holds one value per column position.
     */
    protected List<Vector<Object>> _rows = new LinkedList<Vector<Object>>();
    /**
     * Row being built by setValue; null between rows. toCSV writes a non-null one as an incomplete
     * row.
     */
    private Vector<Object> _currentRow = null;
    /**
     * Position of the cell most recently written, which wasNull clears.
     */
    private int _currentColumn = 0; // 0-based indexing
    private int _metaDataIdentity = -1;
    private boolean _callableSubmit = false;
    private boolean _noResultSetFound = false;
    /**
     * Out parameter values by label, kept apart from the rows until insertOutParameters copies
     * them into the first row.
     */
    private final Map<String, Object> _outParameters = new HashMap<String, Object>();
    
    protected final IConfigurationProvider _provider;
    
    /**
     * Parses the CSV at once. _query is only created inside fromCSV, so it stays null when the
     * data is null, empty, or starts with the no-result marker.
     */
    public ResultSetData(final String csvData, final IConfigurationProvider provider)
    {
        _provider = provider;
        fromCSV(csvData);
    }
    
    /**
     * Starts an empty result for recording; values are then added with setValue and rowFinished.
     */
    public ResultSetData(final SQLQuery query, final IConfigurationProvider provider)
    {
        _provider = provider;
        _query = query;
    }
    
    public IConfigurationProvider getProvider()
    {
        return _provider;
    }
    
    public boolean isCallableSubmit()
    {
        return _callableSubmit;
    }
    
    public void setCallableSubmit(boolean callableSubmit)
    {
        _callableSubmit = callableSubmit;
    }
    
    /**
     * 1-based number of the row currently being filled: with 2 finished rows this returns 3.
     */
    public int getRow()
    {
        return _rows.size() + 1;
    }
    
    public void rowFinished()
    {
        // Rows that were never given any cell are dropped rather than stored.
        if (_currentRow != null && !_currentRow.isEmpty())
        {
            _rows.add(_currentRow);
        }
        _currentRow = null;
    }
    
    public void setOutParameter(final String columnLabel, final Object value)
    {
        _outParameters.put(columnLabel, value);
    }
    
    public Map<String, Object> getOutParameters()
    {
        return _outParameters;
    }
    
    public void setValue(final String columnLabel, final Object value)
    {
        _provider.debug(null, "setValue(string, object)", this, columnLabel, value);
        
        // A new row starts with one null per column already known to the query, so columns that
        // are never set stay null.
        if (_currentRow == null)
        {
            _currentRow = new Vector<Object>(_query.getColumnMap().size());
            for (int i = 0; i < _query.getColumnMap().size(); i++)
            {
                _currentRow.add(null);
            }
        }
        
        Integer index = _query.getColumnMap().get(columnLabel);
        // An unknown label gets the first free column index. With A→1, B→2 and a two-cell row, a
        // new label C gets 3, one null is appended so the row has 3 cells, and the value lands at
        // position 2.
        if (index == null)
        {
            index = addQueryColumn(columnLabel, value);
            
            // one off case where the index is ahead of the column size for number data.
            for (int i = 0; i < (index - _currentRow.size()); i++)
            {
                _currentRow.add(null);
            }
        }
        // An index beyond the row is logged as an error and the value is dropped.
        if (index <= _currentRow.size())
        {
            _currentColumn = index - 1; // 1-base to 0-base offset
            _currentRow.set(_currentColumn, value);
        }
        else
        {
            _provider.error(index + " is greated than current row size: " + _currentRow.size() + " when attempting to set value "
                + value + ", for column " + columnLabel, null);
        }
    }
    
    /**
     * Unboxes the map entry, so an unknown label throws NullPointerException.
     */
    public int getColumnIndex(final String columnLabel)
    {
        return _query.getColumnMap().get(columnLabel);
    }
    
    /**
     * Picks the smallest positive index not yet used by any column, registers the label under it
     * in the query's column map, and returns it. For used indexes {1,2,4} the result is 3.
     */
    private Integer addQueryColumn(final String columnLabel, final Object value)
    {
        Collection<Integer> indexies = _query.getColumnMap().values();
        int guessIndex = 1;
        while (indexies.contains(new Integer(guessIndex)))
        {
            guessIndex++;
        }
        _provider.debug("Unknown column index, storing name under column index " + guessIndex + " for " + _query,
            "addQueryColumn", this, columnLabel, value);
        _query.getColumnMap().put(columnLabel, new Integer(guessIndex)); // the column was not known at all, so it
                                                                               // takes the first free index
        return new Integer(guessIndex);
    }
    
    public void setValue(final int index, final Object value)
    {
        _provider.debug(null, "setValue(int, object)", this, index, value);
        
        if (_currentRow == null)
        {
            _currentRow = new Vector<Object>(_query.getColumnMap().size());
            for (int i = 0; i < _query.getColumnMap().size(); i++)
            {
                _currentRow.add(null);
            }
        }
        
        // Compares against the number of known columns, not the largest index. When the index is
        // larger, a column named by the index digits is registered and the row is padded by
        // exactly index minus its size, so position index-1 exists.
        Collection<Integer> values = _query.getColumnMap().values();
        if (index > values.size())
        {
            addQueryColumn(Integer.toString(index), value);
            int additional = index - _currentRow.size();
            for (int i = 0; i < additional; i++)
            {
                _currentRow.add(null);
            }
        }
        
        // Unlike the label overload, an index that still does not fit is ignored without logging.
        if (index <= _currentRow.size())
        {
            _currentColumn = index - 1; // 1-base to 0-base offset
            _currentRow.set(_currentColumn, value);
        }
    }
    
    /**
     * Overwrites the cell most recently written by setValue with null. It needs a current row, so
     * calling it before any setValue on that row throws NullPointerException.
     */
    public void wasNull()
    {
        _provider.debug("Setting wasNull on column:" + _query.getColumnLabel(_currentColumn + 1));
        _currentRow.set(_currentColumn, null);
    }
    
    public void insertOutParameters()
    {
        if (_outParameters.isEmpty())
        {
            return;
        }
        
        final Set<Map.Entry<String, Object>> entrySet = _outParameters.entrySet();
        final Iterator<Map.Entry<String, Object>> iter = entrySet.iterator();
        while (iter.hasNext())
        {
            final Map.Entry<String, Object> entry = iter.next();
            // Labels are trimmed before lookup, while _outParameters keeps the untrimmed key.
            final String columnLabel = entry.getKey().trim();
            final Object value = entry.getValue();
            
            if (!_query.getColumnMap().containsKey(columnLabel))
            {
                // unknown label
                addQueryColumn(columnLabel, value);
            }
            
            Integer index = _query.getColumnMap().get(columnLabel);
            Vector<Object> row = null;
            // Every out parameter goes into the first row, which is created when no rows exist
            // yet.
            if (!_rows.isEmpty())
            {
                row = _rows.get(0);
            }
            else
            {
                row = new Vector<Object>();
                _rows.add(row);
            }
            
            // A column beyond the row's end is appended to the end rather than placed at index-1;
            // otherwise the existing cell is replaced.
            if (index > row.size())
            {
                row.add(value);
            }
            else
            {
                row.set(index - 1, value);
            }
        }
    }
    
    /**
     * Merges the out parameters first, so they appear in the first serialized row.
     */
    public String toCSV()
    {
        _provider.debug("Serializing " + _rows.size() + " rows.", "toCSV", this);
        insertOutParameters();
        
        StringBuffer sb = new StringBuffer();
        
        // add query
        sb.append(_query.getQuery());
        sb.append("\r\n");
        
        // get ordered column map
        List<Map.Entry<String, Integer>> list = _query.getOrderedColumnList();
        
        // add column names
        int col = 1;
        Iterator<Map.Entry<String, Integer>> itr = list.iterator();
        while (itr.hasNext())
        {
            Map.Entry<String, Integer> entry = itr.next();
            int value = entry.getValue().intValue();
            // Example: with entries A→1 and C→3 the header reads A,*,C.
            while (col < value) // fill gaps in the column numbering with placeholders
            {
                sb.append("*,");
                col++;
            }
            
            // A null column name is also written as the * placeholder.
            String colName = entry.getKey();
            if (colName == null)
            {
                sb.append('*');
            }
            else
            {
                sb.append(colName);
            }
            sb.append(",");
            col++;
        }
        // Drops the trailing comma left by the loop.
        sb.deleteCharAt(sb.length() - 1);
        sb.append("\r\n");
        
        // add rows
        Iterator<Vector<Object>> rowsitr = _rows.iterator();
        while (rowsitr.hasNext())
        {
            Vector<Object> row = rowsitr.next();
            Iterator<Object> itr2 = row.iterator();
            while (itr2.hasNext())
            {
                Object value = itr2.next();
                sb.append(serializeCSVValue(value));
                sb.append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append("\r\n");
        }
        
        // A row still open here was never closed with rowFinished. It is written with a quoted
        // marker as its last field and reported through the error log.
        if (_currentRow != null)
        {
            Iterator<Object> itr2 = _currentRow.iterator();
            while (itr2.hasNext())
            {
                Object value = itr2.next();
                sb.append(serializeCSVValue(value));
                sb.append(",");
            }
            sb.append("\"** INCOMPLETE ROW! (most likely ResultSet was not closed properly) **\"");
            _provider.error("WARNING: incomplete row. Most likely ResultSet was not closed properly: " + _query.getQuery(), null);
            sb.append("\r\n");
        }
        return sb.toString();
    }
    
    /**
     * Expects a query line, then a column header, then rows. A first or second line beginning with
     * "No ResultSet found for query" only sets the no-result flag and leaves the column map and
     * rows empty.
     */
    public void fromCSV(final String data)
    {
        if (data == null)
        {
            _provider.error("empty CSV data", null);
            return;
        }
        
        BufferedReader reader = new BufferedReader(new StringReader(data));
       int numColumns = 0;
        try
        {
            String line = reader.readLine(); // this should be the query
            
            // A null data string is handled above, and an empty one makes readLine return null.
            if (line == null)
            {
                _provider.error("empty CSV data", null);
                return;
            }
            if (line.startsWith("No ResultSet found for query"))
            {
                _provider.debug("(1) No ResultSet found: ", "fromCSV", this);
                _noResultSetFound = true;
                return;
            }
            
            _query = new SQLQuery(line, _provider);
            
            line = reader.readLine();
            if (line == null)
            {
                _provider.error("incomplete or invalid CSV data. " + data, null);
                return;
            }
            else if (line.startsWith("No ResultSet found for query"))
            {
                _provider.debug("(2) No ResultSet found for query" + _query, "fromCSV", this);
                _noResultSetFound = true;
                return;
            }
            
            // parse out the column names
            String[] columns = SQLQuery.getColumns(line);
            numColumns = columns.length;
            // populate the SQLQuery column map
            _query.populateColumnMap(columns);
            
		  boolean outParameters = false;
		  // A header whose last column starts with OUT:, in any letter case, marks out parameters,
		  // which turns off the column-count warning in readRows.
		  if(numColumns > 0)
		  {
			  outParameters = columns[columns.length - 1].toUpperCase().startsWith("OUT:");
		  }
            
		  readRows(reader, columns.length, outParameters);
            return;
        }
        catch (IOException e)
        {
            _provider.error(null, e);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    _provider.error(null, e);
                }
            }
        }
        // Reached only after an IOException, since every other path returns inside the try block.
        _provider.debug("Deserialized " + _rows.size() + " rows and " + numColumns + " columns.", "fromCSV", this);
    }
    
    /**
     * Reads rows from the remainder of csv data contained in the provided
     * reader. This method tries to compensate for CSV data that contains
     * newlines. Any row data that spans lines must be surrounded by quotes
     * (handling of 'Windowsy' \r\n just like \n).
     * 
     * @param reader
     * @param expectedValuesThisRow
     * @param outParameters
     */
    protected void readRows(final BufferedReader reader, final int expectedValuesThisRow, final boolean outParameters)
    {
        // Cleared before and after parsing so no parsed row remains in _currentRow. Otherwise
        // toCSV would print it as incomplete and setValue would keep writing into it.
        _currentRow = null;
        
        // The callbacks build each parsed line into a new Vector of strings and append it to
        // _rows; warnings go to the debug log and errors to the error log.
        readRows(reader, expectedValuesThisRow, outParameters, new IResultSetRow() {
          public void nextRow()
          {
                _currentRow = new Vector<Object>(expectedValuesThisRow);
          }
          public void finish()
          {
              _rows.add(_currentRow);
          }
          public void add(String value)
          {
                _currentRow.add(value);
          }
          public int columns()
          {
              return _currentRow.size();
          }
          public void warn(String message)
          {
              _provider.debug(message);
          }
          public void error(String message, Throwable thrown)
          {
              _provider.error(message, thrown);
          }
        });
        
        _currentRow = null;
    }
    
    /**
     * Derives the out-parameter flag from the last header column, so columns must not be empty.
     */
    public static void readRows(BufferedReader reader, String[] columns, IResultSetRow row)
    {
        readRows(reader, columns.length, columns[columns.length-1].toUpperCase().startsWith("OUT:"), row);
    }

    /**
     * A simple CSV parser. A doubled quote inside quotes stands for a literal quote, and a field inside quotes
     * may span several lines; those lines are joined with \r\n, matching what was written. A line
     * counts as finished only once all quotes are closed. Lines are trimmed only when they start a
     * new row, never when they continue a quoted value.
     */
    public static void readRows(BufferedReader reader, int columns, boolean outParameters, IResultSetRow row)
    {
        // insideQuote carries over between lines, so a quoted value with line breaks keeps growing
        // in value until its closing quote. Example: the lines "x and y","a""b",null give one row
        // holding x\r\ny, a"b and null.
        boolean insideQuote = false;
        StringBuffer value = null;
        try
        {
            value = new StringBuffer();
            String line = null;
            // Input that ends inside an open quote drops the partial value and its row without
            // calling finish.
            while ((line = reader.readLine()) != null)
            {
                if (insideQuote)
                {
                    value.append("\r\n");
                }
                else
                {
                    line = line.trim(); // handle 'windowsy' \r on trailing line
                    // An unquoted blank line still starts a row and yields one empty-string value.
                    row.nextRow();
                }
                for (int i = 0; i < line.length(); ++i)
                {
                    final char c = line.charAt(i);
                    if (!insideQuote && c == ',')
                    {
                        row.add(deserializeCSVValue(value.toString()));
                        value.setLength(0);
                    }
                    else if (c == '\"')
                    {
                        // Inside quotes, a doubled quote becomes one literal quote and both
                        // characters are consumed; any other quote toggles the quoted state and is
                        // not stored.
                        if (insideQuote && i + 1 < line.length() && line.charAt(i + 1) == '\"')
                        {
                            value.append('\"');
                            i++;
                        }
                        else
                        {
                            insideQuote = !insideQuote;
                        }
                    }
                    else
                    {
                        value.append(c);
                    }
                }
                if (!insideQuote)
                {
                    // The last field has no trailing comma, so it is added when the line ends
                    // outside quotes. A quoted null is also read back as null, because the quotes
                    // are stripped before deserializeCSVValue checks the text.
                    row.add(deserializeCSVValue(value.toString()));
                    value.setLength(0);
                    if (row.columns() != columns && !outParameters)
                    {
                        row.warn("ResultSetData.readRows(): expected " + columns + " but got " + row.columns() + ", values: "
                                + line);
                    }
                    row.finish();
                }
            }
        }
        catch (IOException e)
        {
            row.error("while reading row data", e);
        }
        finally
        {
            try
            {
                // The reader is closed here in every case, including one passed in by the caller.
                reader.close();
            }
            catch (IOException e)
            {
                row.error("while reading row data", e);
            }
        }
    }
    
    public SQLQuery getSql()
    {
        return _query;
    }
    
    public List<Vector<Object>> getData()
    {
        // Returns the live list, so changes made by callers affect later toCSV output.
        return _rows;
    }
    
    public int getMetaDataIdentity()
    {
        return _metaDataIdentity;
    }
    
    public void setMetaDataIdentity(int identity)
    {
        _metaDataIdentity = identity;
    }
    
    /**
     * Produces one quoted CSV field: byte arrays and input streams go through Base64.encode,
     * anything else through toString, and embedded quotes are doubled, so say "hi" becomes "say
     * ""hi""". Java null is written unquoted as null, and an encoding failure also yields null.
     */
    private String serializeCSVValue(final Object value)
    {
        if (value == null)
        {
            return "null";
        }
        
        try
        {
            // byte[] and InputStream values are Base64 encoded; everything
            // else is serialized with its toString().
            if (value instanceof Byte)
            {
                Base64.encode(new byte[]
                { (Byte) value });
            }
            
            String str = null;
            
            if (value instanceof byte[])
            {
                str = Base64.encode((byte[]) value);
            }
            else if (value instanceof InputStream)
            {
                str = Base64.encode((InputStream) value, _provider);
            }
            else if (value.getClass().isArray() || (value instanceof Reader) || (value instanceof Clob) || (value instanceof Blob))
            {
                // Other arrays, readers, Clobs and Blobs are only logged here, then fall through
                // to toString.
                _provider.debug("NYI, serializing an unsupported type", "serializeCSVValue", ResultSetData.class, value
                    .getClass());
            }
            
            if (str == null)
            {
                str = value.toString();
            }
            
            str = str.replaceAll("\"", "\"\"");
            return new StringBuilder("\"").append(str).append("\"").toString();
        }
        catch (IOException ex)
        {
            _provider.error("failed during base 64 encoding", ex);
        }
        
        return "null";
    }
    
    /**
     * Only the exact text null maps back to Java null; every other value, including Base64 text,
     * stays a String.
     */
    private static String deserializeCSVValue(final String value)
    {
        if ("null".equals(value))
        {
            return null;
        }
        
        return value;
    }
    
    public void setNoResultSetFound(final boolean found)
    {
        _noResultSetFound = found;
    }
    
    public boolean getNoResultSetFound()
    {
        return _noResultSetFound;
    }
}
