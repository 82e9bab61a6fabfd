/*
 * Builds an XPath that selects one table cell: a tr step followed by a td step, meant to be added
 * under a table context. The row is picked by the text of its first header cell, by a key value in
 * a key column, or by a 1-based position. The column is picked by position or by header text. Each
 * public constructor sets one row selector and one column selector and passes null or 0 for the
 * rest, and toXPath uses whichever is set.
 */
package com.ellelia.selenic.locator.model;

import com.ellelia.selenic.util.StringUtil;

import java.util.Objects;

public class TableCellLocator extends AbstractLocator {

    private static final String NL_ROW_INDEX_XPATH_CRITERIA = "tr[%d]/";

    /**
     * The first %s is a cell step for the key column, and the second is the key value, compared
     * after whitespace normalization.
     */
    private static final String NL_ROW_KEY_VALUE_XPATH_CRITERIA = "tr[%s[normalize-space()=\"%s\"]]/";

    private static final String NL_ROW_NAME_XPATH_CRITERIA = "tr[th[1][.=\"%s\"]]/";

    private static final String NL_INDEX_XPATH_CRITERIA = "td[%d]";

    /**
     * Counts the header cells before the header whose text equals the name and adds 1, giving the
     * column's 1-based position; if the matching header is third in its row, this yields td[3].
     */
    private static final String NL_NAME_XPATH_CRITERIA = "td[count(ancestor::table//th[.=\"%s\"]/preceding-sibling::th)+1]";

    /**
     * Same count without the +1, used when the row is picked by name: such a row starts with a th,
     * so its td cells sit one position lower, and the third column becomes td[2].
     */
    private static final String NL_NAME_XPATH_CRITERIA2 = "td[count(ancestor::table//th[.=\"%s\"]/preceding-sibling::th)]";

    private final int columnIndex;

    private final String columnName;

    private final int rowIndex;

    private final String rowName;

    private final String keyValue;

    private final int keyColumnIndex;

    private final String keyColumnName;

    public TableCellLocator(int columnIndex, int rowIndex) {
        this(null, columnIndex, null, rowIndex, null, 0, null);
    }

    public TableCellLocator(String columnName, String rowName) {
        this(columnName, 0, rowName, 0, null, 0, null);
    }

    public TableCellLocator(String columnName, int rowIndex) {
        this(columnName, 0, null, rowIndex, null, 0, null);
    }

    public TableCellLocator(int columnIndex, String rowName) {
        this(null, columnIndex, rowName, 0, null, 0, null);
    }

    public TableCellLocator(int columnIndex, String keyValue, int keyColumnIndex) {
        this(null, columnIndex, null, 0, keyValue, keyColumnIndex, null);
    }

    public TableCellLocator(int columnIndex, String keyValue, String keyColumnName) {
        this(null, columnIndex, null, 0, keyValue, 0, keyColumnName);
    }

    public TableCellLocator(String columnName, String keyValue, int keyColumnIndex) {
        this(columnName, 0, null, 0, keyValue, keyColumnIndex, null);
    }

    public TableCellLocator(String columnName, String keyValue, String keyColumnName) {
        this(columnName, 0, null, 0, keyValue, 0, keyColumnName);
    }

    private TableCellLocator(String columnName, int columnIndex, String rowName, int rowIndex, String keyValue, int keyColumnIndex, String keyColumnName) {
        this.columnName = columnName;
        this.columnIndex = columnIndex;
        this.rowIndex = rowIndex;
        this.rowName = rowName;
        this.keyValue = keyValue;
        this.keyColumnIndex = keyColumnIndex;
        this.keyColumnName = keyColumnName;
    }

    @Override
    public String toXPath() {
        StringBuilder result = new StringBuilder();
        // Row selection order is rowName, then keyValue, then rowIndex; when neither string has
        // content, rowIndex is used as is, even if it is 0.
        if (StringUtil.hasContent(rowName)) {
            result.append(String.format(NL_ROW_NAME_XPATH_CRITERIA, rowName));
        } else if (StringUtil.hasContent(keyValue)) {
            final String keyColumnSelector = StringUtil.hasContent(keyColumnName)
                ? String.format(NL_NAME_XPATH_CRITERIA, keyColumnName)
                : String.format(NL_INDEX_XPATH_CRITERIA, keyColumnIndex);
            // For new TableCellLocator(2, "Bob", 1) this appends
            // tr[td[1][normalize-space()="Bob"]]/, and the column step then adds td[2].
            result.append(String.format(NL_ROW_KEY_VALUE_XPATH_CRITERIA, keyColumnSelector, keyValue));
        } else {
            result.append(String.format(NL_ROW_INDEX_XPATH_CRITERIA, rowIndex));
        }

        // A positive column index takes priority; constructors that take a column name leave the
        // index at 0, so they reach the name branch.
        if (columnIndex > 0) {
            result.append(String.format(NL_INDEX_XPATH_CRITERIA, columnIndex));
        } else {
            result.append(StringUtil.hasContent(rowName)
                ? String.format(NL_NAME_XPATH_CRITERIA2, columnName)
                : String.format(NL_NAME_XPATH_CRITERIA, columnName));
        }

        return result.toString();
    }

    @Override
    public String toCSS() {
        return null;
    }

    @Override
    public int hashCode() {
        return columnIndex + rowIndex + keyColumnIndex
            + (columnName == null ? 0 : columnName.hashCode())
            + (rowName == null ? 0 : rowName.hashCode())
            + (keyValue == null ? 0 : keyValue.hashCode())
            + (keyColumnName == null ? 0 : keyColumnName.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;

        TableCellLocator other = (TableCellLocator)obj;
        return Objects.equals(columnIndex, other.columnIndex)
            && Objects.equals(rowIndex, other.rowIndex)
            && Objects.equals(columnName, other.columnName)
            && Objects.equals(rowName, other.rowName)
            && Objects.equals(keyValue, other.keyValue)
            && Objects.equals(keyColumnName, other.keyColumnName)
            && Objects.equals(keyColumnIndex, other.keyColumnIndex);
    }
}
