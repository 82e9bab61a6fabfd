/*
 * Holds an SQL statement and the values bound to it, renders the statement with those values
 * inlined as quoted literals, and works out column labels and positions from the select list. The
 * constructor turns line breaks into spaces, moves a metadata prefix into a type code, and makes
 * one positional slot per '?' in the text. Both setParameterValue overloads pass through
 * prepareParameterValue, which logs through the provider and turns java.sql.Array values into
 * text. getQuery then fills placeholders from the positional slots and, for slots still unset,
 * from the named values. The column map is built lazily from the query text or replaced by
 * populateColumnMap, and every column lookup reads it.
 */
package com.ellelia.virtualize.config.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

import java.sql.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class SQLQuery {

	/**
	 * Text written for a null parameter value and for an array that cannot be read.
	 */
	private static final String NULL = "null"; //$NON-NLS-1$
	public static final String RESULT_SET_META_DATA_PREFIX = "ResultSetMetaData: "; //$NON-NLS-1$
	public static final String PARAMETER_META_DATA_PREFIX = "ParameterMetaData: "; //$NON-NLS-1$
	/**
	 * Codes kept in _type; the two negative ones mark a query that arrived with one of the
	 * prefixes above, and getQuery puts that prefix back in front of its output.
	 */
	public static final int TYPE_REGULAR = 0;
	public static final int TYPE_RESULTSETMETADATA = -1;
	public static final int TYPE_PARAMETERMETADATA = -2;
	private String _query;
	/**
	 * One slot per '?' found by the constructor, holding "?" until set; parameter index 1 maps to
	 * slot 0.
	 */
	private Object[] _parameters = null;
	/**
	 * Kept sorted by name, and used in that order by getQuery to fill slots that still hold "?".
	 */
	private final Map<String, Object> _parameterNames = new TreeMap<String, Object>();
	/**
	 * Null until first needed; maps a label to its 1-based position, case-insensitively when built
	 * in this class.
	 */
	private Map<String, Integer> _columnLabels = null;
	private int _type = TYPE_REGULAR;
	private final IConfigurationProvider _provider;

	/**
	 * The text becomes the copy's text plus ":" and the postfix, e.g. "SELECT 1" with 2 gives
	 * "SELECT 1:2"; the parameter array is the same object as the copy's, while named values and
	 * column labels are not carried over.
	 */
	public SQLQuery(SQLQuery copy, Object postFix) {
		this._provider = copy._provider;
		this._query = new StringBuilder(String.valueOf(copy._query)).append(":").append(postFix).toString(); //$NON-NLS-1$
		this._type = copy._type;
		this._parameters = copy._parameters;
	}

	public SQLQuery(String sql, IConfigurationProvider provider) {
		this._provider = provider;
		// Flattening line breaks first lets the prefix checks and the column parsing work on a
		// single line.
		this._query = sql.replaceAll("\r\n", " ").replaceAll("\n", " ").trim(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		if (_query.startsWith(RESULT_SET_META_DATA_PREFIX)) {
			_type = TYPE_RESULTSETMETADATA;
			_query = _query.substring(RESULT_SET_META_DATA_PREFIX.length());
		}
		else if (_query.startsWith(PARAMETER_META_DATA_PREFIX)) {
			_type = TYPE_PARAMETERMETADATA;
			_query = _query.substring(PARAMETER_META_DATA_PREFIX.length());
		}
		// Counts every '?' in the given sql, so a '?' inside a string literal also gets a slot.
		_parameters = new Object[countParameters(sql)];
		Arrays.fill(_parameters, "?");
	}
	/**
	 * Reparses the rendered text of another query, so values it already inlined leave no slot; the
	 * type argument overrides the one found from the prefix, and the column map object is shared
	 * with the other query.
	 */
	public SQLQuery(SQLQuery sql, IConfigurationProvider provider, int type) {
		this(sql.getQuery(), provider);
		this._columnLabels = sql._columnLabels;
		this._type = type;
	}

	public IConfigurationProvider getProvider() {
		return _provider;
	}

	public String getRawQuery() {
		return _query;
	}
	
	/**
	 * Index is 1-based: with two slots, index 2 writes slot 1, while index 3 is reported through
	 * Assert and the provider and dropped; a null value leaves the slot as it was.
	 */
	public void setParameterValue(int index, Object value) {
		value = prepareParameterValue(index, value);
		if (value == null) {
			return;
		}
		if (_parameters.length < index) {
			String msg = new StringBuilder("Attempted to set a parameter on a query with no parameters: (").append(index).append(", ").append(value).append("): ").append(_query).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			Assert.assertMsg(msg);
			_provider.error(msg, null);
			return;
		}
		_parameters[index - 1] = value;
	}
	
	/**
	 * Renders the array contents as in Arrays.toString, e.g. [a, b]; if reading it fails the error
	 * is logged and "null" is returned.
	 */
	private String getSQLArrayValue(Array array) {
		try {
			Object[] objArray = (Object[])array.getArray();
			if (objArray == null) return NULL;
			return Arrays.toString(objArray);
		}
		catch (SQLException e) {
			_provider.error("Error converting array to string.", e);
		}
		return NULL;
	}

	/**
	 * Named values never fill a specific placeholder; they only show up in getQuery output where a
	 * positional slot is still "?".
	 */
	public void setParameterValue(String parameterName, Object value) {
		value = prepareParameterValue(parameterName, value);
		if (value == null) {
			return;
		}
		_parameterNames.put(parameterName, value);
	}
	

	/**
	 * Logs the call and converts arrays to text; a null result tells both setters to store
	 * nothing, either because the value was null or because there is no query.
	 */
	private Object prepareParameterValue(Object parameterIdentifer, Object value) {
		_provider.debug(_query, "setParameterValue", this, parameterIdentifer, value); //$NON-NLS-1$
		
		if (_query == null) {
			String msg = new StringBuilder("Attempted to set a parameter on a null query: (").append(parameterIdentifer).append(", ").append(value).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Assert.assertMsg(msg);
			_provider.error(msg, null);
			return null;
		}
		if (value instanceof Array) {
			value = getSQLArrayValue((Array)value);
		}
		return value;
	}

	/**
	 * Example: "SELECT * FROM t WHERE a=? AND b=?" with slot 0 set to O'Brien and nothing else set
	 * renders as "SELECT * FROM t WHERE a='O''Brien' AND b=?".
	 */
	public String getQuery() {
		String ret = _query;
		if (ret == null) {
			return ""; //$NON-NLS-1$
		}
		// Position in the rendered text where the search for the next placeholder begins.
		int start = 0;
        Iterator<Entry<String, Object>> paraemterNameIter = _parameterNames.entrySet().iterator();
        for (int i = 0; i < _parameters.length; i++) {
        	Object value = _parameters[i];
        	// An unset slot takes the next named value in name order, written as name=value, e.g.
        	// id=5.
        	if ("?".equals(value) && paraemterNameIter.hasNext()) { //$NON-NLS-1$
        		Entry<String, Object> next = paraemterNameIter.next();
        		value = new StringBuilder(next.getKey()).append("=").append(next.getValue()).toString(); //$NON-NLS-1$
        	}
        	if (!"?".equals(value)) { //$NON-NLS-1$
    			int indexOf = ret.indexOf("?", start);
    			start = indexOf > 0 ? indexOf + 1 : 0;
    			if (start > ret.length()) start--;
    			String begin = null; 
    			if (indexOf > 0) {
    				begin = ret.substring(0, indexOf);
    			}
    			String end = null;
    			if (indexOf < ret.length() -1) {
    				end = ret.substring(indexOf + 1);
    			}
    			StringBuffer builder = new StringBuffer();
    			if (begin != null) builder.append(begin);
    			// Null is written bare; any other value is wrapped in single quotes with its own
    			// single quotes doubled.
    			builder.append(value == null ? NULL : new StringBuilder("'").append(value.toString().replaceAll("'", "''")).append("'").toString()); //$NON-NLS-1$ //$NON-NLS-2$
    			if (end != null) builder.append(end);
    			ret = builder.toString();
    			// Moves the search past the inserted literal, so a '?' inside a value is not taken
    			// as the next placeholder.
    			if (indexOf >= 0) start = ret.length() - (end == null ? 0 : end.length());
        	}
        }
        if (_type == TYPE_RESULTSETMETADATA) {
        	return new StringBuilder(RESULT_SET_META_DATA_PREFIX).append(ret).toString();
        }
        if (_type == TYPE_PARAMETERMETADATA) {
        	return new StringBuilder(PARAMETER_META_DATA_PREFIX).append(ret).toString();
        }
        return ret;
	}
	
	@Override
	public String toString() {
		return getQuery();
	}

	/**
	 * The map is case-insensitive, so "Name" and "NAME" reach the same entry.
	 */
	public Map<String, Integer> getColumnMap() {
		if (_columnLabels == null) {
			// Make the column labels case insensitive
			_columnLabels = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
			addColumns(_columnLabels, _query);
		}
		return _columnLabels;
	}
	/**
	 * Parses only when both SELECT and " FROM " occur; select+7 skips "SELECT" and the character
	 * after it, and a "*" list leaves the map empty.
	 */
	private static void addColumns(Map<String, Integer> labels, String q) {
		if (q == null) {
			return;
		}
		String qUpper = q.toUpperCase();
		int from = qUpper.indexOf(" FROM "); //$NON-NLS-1$
		int select = qUpper.indexOf("SELECT"); //$NON-NLS-1$
		if ( select >= 0 && from >= 0 ) {
			String columns = q.substring(select+7);
			if (columns.trim().startsWith("*")) { //$NON-NLS-1$
				return;
			}
			String[] cols = getColumns(columns);
			for(int i = 0; i < cols.length; i++) {
				String col = cols[i];
				// Positions are 1-based in select-list order; a repeated label keeps the later
				// position.
				labels.put(col.trim(), new Integer(i+1));
			}
			return;
		}
	}
	
	public void addColumn(int index, String name) {
		Map<String, Integer> cols = this.getColumnMap();
		cols.put(name.trim(), new Integer(index));
	}
	/**
	 * Splits at top-level commas and stops after FROM; e.g. "a, f(b, c) x, t.d FROM t" gives [a,
	 * x, d], since commas inside parentheses are not split points.
	 */
	public static String[] getColumns(String select) {

		select = select.trim();
		List<String> cols = new ArrayList<String>(); 
		
		int insideParen = 0;
		StringBuilder colName = new StringBuilder();
		int length = select.length();
		for (int i=0;i<length;i++) {
			char c = select.charAt(i);
			
			if (0==insideParen && columnEnd(colName,c)) {
				String name = colName.toString();
				colName.setLength(0);
				cols.add(stripSurroundingQuotes(getColumnName(name,cols)));

				if (name.toUpperCase().endsWith(" FROM")) { //$NON-NLS-1$
					break;
				}
			}
			else {
				if (c != ',') {
					colName.append(c);
				}
				if (c == '(') {
					insideParen++;
				}
				else if (c == ')' && insideParen > 0) {
					insideParen--;
				}
			}
		}
		if (colName.length() > 0) {
			cols.add(stripSurroundingQuotes(getColumnName(colName.toString(),cols)));
		}
		return cols.toArray(new String[0]);
	}

	/**
	 * Cases, e.g. "t.d" gives d, "a AS b" gives b, and "f(a)" stays f(a); for "f(g(a) x)" the
	 * inner text contains a space, so it is named f(nested1), or f(nested2) when f(nested1) is
	 * already in cols.
	 */
	private static String getColumnName(String colName, List<String> cols) {
		colName = colName.trim();
		
		// a column might be specified as [<column name> FROM] or [<column name>  or <function>[(<nested function>)] <alias>]
		if (colName.toUpperCase().endsWith(" FROM")) { //$NON-NLS-1$
			colName = colName.substring(0, colName.lastIndexOf(" ")).trim(); //$NON-NLS-1$
		}
		
		// get 1)right-most space and 2)right-most parenthesis
		colName = colName.trim();
		int lastSpace = colName.lastIndexOf(' ');
		int function = colName.lastIndexOf(')');
		// see if there's a table alias e.g., Table.Name where Table is the alias
		if ( lastSpace < 0 && function < 0) {
			int tableAlias = colName.indexOf('.');
			if ( tableAlias>0 && tableAlias+1 < colName.length() ) {
				return colName.substring(tableAlias+1);
			}
			// we're plain, cool
			return colName;
		}
		if (lastSpace > function) {
			// it's plain with an alias, take it!
			return colName.substring(lastSpace);
		}
		// we're a function with or without a nested function
		int start = colName.indexOf('(');
		if ( start > 0 && lastSpace > 0 && function > 0 && function > lastSpace && lastSpace > start ) {
			String nested = colName.substring(start+1,function).trim();
			if ( nested.length() == 0 || nested.indexOf(' ') < 0) {
				// plain function without a nested function
				return colName;
			}
			// we have a nested function e.g., function(nested(nested) as alias)
			// name it after the outer function with a numbered placeholder
			// make sure that the name is unique by counting how many times this naming convention is used
			int index = 1;
			String begin = colName.substring(0, start);
			colName = new StringBuilder(begin).append("(nested").append(index).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			for (String name : cols) {
				if (name.equals(colName)) {
					index++;
					colName = new StringBuilder(begin).append("(nested").append(index).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			}
			return colName;
		}
		// Nothing to do, really. Move along.
		return colName;
	}
	/**
	 * The check runs before the character is appended, so " FROM" is noticed on the character
	 * after its M, and that character is dropped.
	 */
	private static boolean columnEnd(StringBuilder colName, char c) {
		if (c == ',') {
			return true;
		}
		return colName.toString().toUpperCase().endsWith(" FROM"); //$NON-NLS-1$
	}

	/**
	 * Removes one matching pair of double or single quotes, e.g. "Name" in double quotes gives
	 * Name; mismatched quotes are kept.
	 */
	private static String stripSurroundingQuotes(String orig) {
		if (orig == null) {
			return orig;
		}
		orig = orig.trim();
		if (orig.length() < 2) {
			return orig;
		}
		
		final char first = orig.charAt(0);
		final char last = orig.charAt(orig.length() - 1);
		final char[] quoteChars = new char[] { '"','\'' };
		for (char quoteChar : quoteChars) {
			if (first == quoteChar && last == quoteChar) {
				return orig.substring(1, orig.length()-1); 
			}
		}
		return orig;
	}

	/**
	 * Entries come back in ascending position order, which is select-list order when the map was
	 * parsed from the query.
	 */
	public List<Entry<String, Integer>> getOrderedColumnList() {

		Set<Entry<String, Integer>> set = getColumnMap().entrySet();
		List<Entry<String, Integer>> list = new ArrayList<Entry<String, Integer>>(set.size());
		list.addAll(set);
		Collections.sort(list, new Comparator<Entry<String,Integer>>(){
			public int compare(Entry<String, Integer> o1, Entry<String, Integer> o2) {
				if (o1.getValue() == null) {
					return o2.getValue() == null ? 0 : -1;
				}
				Integer val1 = o1.getValue();
				return val1.compareTo(o2.getValue());
			}
		});
		return list;
	}
	
	public Set<String> getColumns() {
		return getColumnMap().keySet();
	}

	public int getColumnCount() {
		return getColumnMap().size();
	}

	public int getColumnDisplaySize(int col) {
		return getColumnName(col).length();
	}

	public String getColumnLabel(int col) {
		return getColumnName(col);
	}

	/**
	 * Linear search by 1-based position; returns "" if no label has that position, so
	 * getColumnDisplaySize then gives 0.
	 */
	public String getColumnName(int col) {
		Set<Entry<String, Integer>> columns = getColumnMap().entrySet();
        Iterator<Entry<String, Integer>> itr = columns.iterator();
        while (itr.hasNext()) {
        	Entry<String, Integer> entry = itr.next();
        	if (entry.getValue().equals(new Integer(col))) {
        		return entry.getKey();
        	}
        }
        return ""; //$NON-NLS-1$
	}
	
	/**
	 * Resets every slot to "?" and drops all named values; the number of slots stays the same.
	 */
	public void clearParameters() {
		Arrays.fill(_parameters, "?"); //$NON-NLS-1$
		_parameterNames.clear();
	}

	public int getType() {
		return _type;
	}

	/**
	 * Labels get positions 1..n in array order; a name repeated case-insensitively is logged, and
	 * the later position wins. Clearing also affects any query sharing this map.
	 */
	protected void populateColumnMap(String[] columnNames) {
		if (_columnLabels == null) {
			// Ordered, case-insensitive column labels
			_columnLabels = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
		} else {
			_columnLabels.clear();
		}
		for (int i = 0; i < columnNames.length; i++) {
			String column = columnNames[i].trim();
			if (_columnLabels.containsKey(column)) {
				_provider.debug(new StringBuilder("Duplicate column name found: ").append(column).toString(), "populateColumnMap", this); //$NON-NLS-1$ //$NON-NLS-2$
			}
			_columnLabels.put(column, new Integer(i + 1));
		}
	}

	/**
	 * Null sql gives 0 slots.
	 */
	private int countParameters(String sql) {
		int count = 0;
		if (sql == null) {
			return count;
		}
		for (int i = 0; i < sql.length(); i++) {
			if (sql.charAt(i) == '?') {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns the internal array, so writes made by the caller change this query.
	 */
	public Object[] getParameters() {
		return _parameters;
	}

	/**
	 * Uses only the positional values and the raw text, the same fields equals compares; named
	 * values, type and columns are ignored.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + hashCode(_parameters);
		result = prime * result + ((_query == null) ? 0 : _query.hashCode());
		return result;
	}

	/**
	 * Element-wise hash matching Arrays.hashCode, with 0 for a null array or null element.
	 */
	private static int hashCode(Object[] array) {
		final int prime = 31;
		if (array == null) {
			return 0;
		}
		int result = 1;

		for (int index = 0; index < array.length; index++) {
			result = prime * result + ((array[index] == null) ? 0 : array[index].hashCode());
		}

		return result;
	}

	/**
	 * Two queries that differ only in named values, type or column labels compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SQLQuery other = (SQLQuery) obj;
		if (!Arrays.equals(_parameters, other._parameters)) {
			return false;
		}
		if (_query == null) {
			return other._query == null;
		} else if (other._query == null) {
			return false;
		}
		return _query.equals(other._query);
	}
}
