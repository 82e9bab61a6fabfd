/*
 * Holds a table of rows whose cells follow a fixed column array, and converts it to and from a
 * preference-store string. Rows are added directly or through load. load clears the list, then
 * reads an XML form with a version-checked table root, and falls back to a separator-delimited,
 * URL-encoded form when the XML reader throws SAXException. toPreferenceStoreString writes the XML
 * form. Lookups scan the shared row list and match a column by exact equality or by a regular
 * expression stored in the cell, or collect the column's text.
 */
package com.ellelia.jtest.common.model;

import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TableModel {

  private static final String TABLE_VERSION = "version";

  /**
   * Current version for table model. This is used if data <B>saved</B> with
   * this model.
   */
  private static final String CURRENT_TABLE_VERSION = "1.0";

  private static final String TAG_ROW = "row";

  private static final String ROW_REMOVE = "remove";

  private static final String TAG_COLUMN = "column";

  private static final String COLUMN_TYPE = "type";

  private static final String COLUMN_VALUE = "value";

  private static final String COLUMN_MODIFY = "edit";

  private static final String TAG_ROOT = "table";

  private final static ParasoftLogger LOGGER = ParasoftLogger.getLogger(TableModel.class);

  /**
   * table columns
   */
  private final TableColumnModel[] _columns;

  /**
   * The single row list that load clears and refills, that the finders scan and that getTableRows
   * hands out as is, so a caller's changes to it change this model.
   */
  private final List<TableRowModel> _tableBody = new ArrayList<TableRowModel>();

  /**
   * The legacy loader tries these separators in this order, and the first one that splits the data
   * into whole rows wins.
   */
  @SuppressWarnings("nls")
  private static final String[] _SEPARATORS = new String[] { ";", "#" };

  /**
   * The column array is kept as given, and its length fixes the cell count of every row built
   * here; TableRowModel rejects a null or empty array when the first row is created.
   */
  public TableModel(TableColumnModel... columns) {
    _columns = columns;
  }

  /**
   * Rows added here are always removable. Values go to cells by position: missing trailing values
   * leave those cells empty, and values beyond the column count are logged by
   * TableRowModel.setCell and dropped.
   */
  public void addTableRow(String... cellData) {
    TableRowModel row = new TableRowModel(getColumns(), true);
    for (int column = 0; column < cellData.length; column++) {
      row.setCell(column, cellData[column]);
    }
    _tableBody.add(row);
  }

  /**
   * A null value or a negative index gives an empty array. Matching uses String.equals against the
   * cell data, so a cell holding a Boolean never equals the string. An index at or beyond the
   * column count makes getCell throw IllegalArgumentException once any row exists.
   */
  public final TableRowModel[] findTableRow(int columnIndex, String sCellData) {
    List<TableRowModel> rows = new ArrayList<TableRowModel>();

    if (sCellData == null || columnIndex < 0) {
      return rows.toArray(new TableRowModel[rows.size()]);
    }

    for (TableRowModel row : getTableRows()) {
      TableCellModel cell = row.getCell(columnIndex);
      if (cell != null && sCellData.equals(cell.getData())) {
        rows.add(row);
      }
    }

    return rows.toArray(new TableRowModel[rows.size()]);
  }

  public TableRowModel[] findTableRowByRegExp(int columnIndex, String sCellData) {
    List<TableRowModel> rows = new ArrayList<TableRowModel>();

    if (sCellData == null || columnIndex < 0) {
      return rows.toArray(new TableRowModel[rows.size()]);
    }

    for (TableRowModel row : getTableRows()) {
      TableCellModel cell = row.getCell(columnIndex);
      // The roles are reversed from a usual search: each cell's string value is compiled as the
      // pattern and searched for in sCellData, so a cell "^ab" matches the input "abc". Cell text
      // that is not a valid expression makes Pattern.compile throw PatternSyntaxException.
      if (cell != null && cell.getData() != null
          && Pattern.compile(cell.getStringValue()).matcher(sCellData).find()) {
        rows.add(row);
      }
    }

    return rows.toArray(new TableRowModel[rows.size()]);
  }

  public final List<String> getColumnAsList(int columnIndex, boolean bTrimSpaces) {
    List<String> columnData = new ArrayList<String>();
    // An out-of-range index returns an empty list instead of throwing, and null cell data becomes
    // an empty string, so every row adds one entry.
    if (columnIndex < 0 || columnIndex >= _columns.length) {
      return columnData;
    }
    for (TableRowModel tableRowModel : getTableRows()) {
      Object data = tableRowModel.getCell(columnIndex).getData();
      String sString = data == null
                                    ? ""
                                    : data.toString();
      columnData.add(bTrimSpaces
                                ? sString.trim()
                                : sString);
    }
    return columnData;
  }

  public TableColumnModel[] getColumns() {
    return _columns;
  }

  public TableRowModel getTableRow(int tagRow) {
    // Delegates to List.get, so an index outside the row count throws IndexOutOfBoundsException.
    return getTableRows().get(tagRow);
  }

  /**
   * @return all table rows
   */
  public List<TableRowModel> getTableRows() {
    return _tableBody;
  }

  /**
   * @return The name of the root tag for this field editor XML format.
   */
  @SuppressWarnings("nls")
  public static String getXMLTagRootName() {
    return TAG_ROOT;
  }

  public TableModel load(String preference_store_value) {
    // Clearing first drops the previous rows even when nothing new can be read, including for null
    // or empty input.
    clearData();
    if (preference_store_value == null) {
      return this;
    }
    if ("".equals(preference_store_value)) {
      return this;
    }

    // check to see if xml format, normal case
    try {
      // Only a SAXException leads to the legacy parser; loadFromXMLFormat logs other failures
      // itself and returns, so load then ends with whatever rows were read.
      loadFromXMLFormat(preference_store_value);
      return this;
    } catch (SAXException saxe) {
      LOGGER.debug("Field editor data not in XML format.  " + saxe.getMessage());
    }

    loadFromOldFormat(preference_store_value);

    return this;
  }

  /**
   * @return The preference store value, in XML format, for this field.
   */
  public final String toPreferenceStoreString() {
    StringWriter swResult = new StringWriter();
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.newDocument();
      Element element = getXMLDocumentElement(doc);
      doc.appendChild(element);

      //write the dom document to the string
      Source source = new DOMSource(doc);
      Result result = new StreamResult(swResult);

      // By default the identity transformer writes the XML declaration, which supplies the "<?xml"
      // prefix that loadFromXMLFormat requires.
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.transform(source, result);
    } catch (Exception exc) {
      // On any failure the error is logged and the text written so far, possibly empty, is
      // returned.
      LOGGER.error(exc);
    }
    return swResult.getBuffer().toString();

  }

  private void clearData() {
    _tableBody.clear();
  }

  private Element getXMLDocumentElement(Document doc) {
    // Builds one table element with the version attribute, one row element per row carrying its
    // remove flag, and one column element per cell with its type, text value and edit flag. Null
    // data is written as an empty value, so it reads back as an empty string.
    Element tableelement = doc.createElement(getXMLTagRootName());
    tableelement.setAttribute(TABLE_VERSION, CURRENT_TABLE_VERSION);
    for (TableRowModel row : _tableBody) {
      Element rowelement = doc.createElement(TAG_ROW);
      rowelement.setAttribute(ROW_REMOVE, String.valueOf(row.canRemove()));
      TableCellModel[] cells = row.getCells();
      for (TableCellModel cell : cells) {
        Element colelement = doc.createElement(TAG_COLUMN);
        colelement.setAttribute(COLUMN_TYPE, String.valueOf(cell.getType()));
        Object cellData = cell.getData();
        colelement.setAttribute(COLUMN_VALUE, cellData == null ? "" : cellData.toString());
        colelement.setAttribute(COLUMN_MODIFY, String.valueOf(cell.canModify()));
        rowelement.appendChild(colelement);
      }
      tableelement.appendChild(rowelement);
    }

    return tableelement;
  }

  private void loadFromXMLFormat(String sXmlString) throws SAXException {
    String xml_string = sXmlString.trim();
    // A plain prefix test after trimming decides the format; raising SAXException here is what
    // sends load to the legacy parser.
    if (!xml_string.startsWith("<?xml")) // NOT XLT:ST
    {
      throw new SAXException("Not xml string, unable to read properties");
    }
    try {
      // Load the XML data
      StringReader input = new StringReader(xml_string);
      DocumentBuilderFactory builderfactory = DocumentBuilderFactory.newInstance();
      // reject DTDs so that no external entities get resolved
      builderfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      builderfactory.setExpandEntityReferences(false);
      DocumentBuilder builder = builderfactory.newDocumentBuilder();
      Document doc = builder.parse(new InputSource(input));

      // Check the root type
      String root_name = getXMLTagRootName();
      if (root_name == null) {
        throw new SAXException("Root name cannot be null");
      }
      // getElementsByTagName searches the whole tree, so exactly one table element must appear
      // anywhere in the document, not only as the root.
      NodeList roots = doc.getElementsByTagName(getXMLTagRootName());
      if (roots.getLength() != 1) {
        throw new SAXException("Invalid document");
      }

      loadBody(roots);

    } catch (SAXException e) {
      // Rethrown so that load can try the legacy format.
      throw e;
    }

    catch (Exception exc) {
      LOGGER.error(exc);
    }
  }

  protected void loadBody(NodeList roots) throws SAXException {
    Element root = (Element) roots.item(0);

    // Make sure the versions are same. If not exception
    final String docVersion = root.getAttribute(TABLE_VERSION);
    // Only the exact text "1.0" is accepted. A missing attribute reads as an empty string and
    // fails this check, which also sends load to the legacy parser.
    if (!CURRENT_TABLE_VERSION.equals(docVersion)) {
      throw new SAXException("Selected document is invalid for current validation settings:\nDOC VERSION: "
          + docVersion + " (requested: " + CURRENT_TABLE_VERSION + ')');
    }

    // Rows are found among all descendants of the root and added in document order.
    NodeList props = root.getElementsByTagName(TAG_ROW);
    for (int i = 0, length = props.getLength(); i < length; i++) {
      Element child = (Element) props.item(i);
      // get attribute for cancanremove here
      String rremove = child.getAttribute(ROW_REMOVE);
      boolean rcanremove = true;
      // Boolean.valueOf gives true only for "true", ignoring case; any other text, including an
      // empty one, gives false.
      if (rremove != null) {
        // default can remove.
        rcanremove = Boolean.valueOf(rremove).booleanValue();
      }
      NodeList childlist = child.getElementsByTagName(TAG_COLUMN);
      TableRowModel row = loadRowDatas(childlist, rcanremove);
      // Add data to table
      _tableBody.add(row);
    }
  }

  /**
   * Column elements map to cells by their position in the row, not by any attribute. A missing or
   * non-integer type fails Integer.parseInt; the error is logged and that cell keeps its defaults
   * while the rest still load. Column elements beyond the column count are logged and ignored by
   * setCell.
   */
  protected final TableRowModel loadRowDatas(NodeList childlist, boolean rcanremove) {
    int childlength = childlist.getLength();
    TableRowModel row = new TableRowModel(getColumns(), rcanremove);
    for (int j = 0; j < childlength; j++) {
      Element ce = (Element) childlist.item(j);
      try {
        int type = Integer.parseInt(ce.getAttribute(COLUMN_TYPE));
        String cmodify = ce.getAttribute(COLUMN_MODIFY);
        boolean ccanmodify = true;
        if (cmodify != null) {
          ccanmodify = Boolean.valueOf(cmodify).booleanValue();
        }
        String value = ce.getAttribute(COLUMN_VALUE);
        Object data = value;
        if (value != null) {
          // Type 1 cells get a Boolean, so "true" becomes Boolean.TRUE; other types keep the
          // string.
          if (type == 1) {
            // make sure boolean value
            data = Boolean.valueOf(value);
          }
          // TableRowModel stores the editable flag as the row's remove flag ANDed with this value,
          // so cells in a non-removable row always load as not editable.
          row.setCell(j, data, ccanmodify, type);
        }
      } catch (Exception exc) {
        LOGGER.error(exc);
      }
    }
    return row;
  }

  private void loadFromOldFormat(String sData) {
    List<String[]> dataToLoad = null;
    // The inner parser never returns null, so a separator is accepted once its pass finishes
    // without running out of tokens. A NoSuchElementException just moves on to the next separator.
    for (String sSeparator : _SEPARATORS) {
      try {
        dataToLoad = loadFromOldFormat(sData, sSeparator);
        if (dataToLoad != null) {
          break;
        }
      } catch (NoSuchElementException e) {}
    }

    if (dataToLoad != null) {
      for (String[] asData : dataToLoad) {
        addTableRow(asData);
      }
      return;
    }

    //instead of loading, log error
    @SuppressWarnings("nls")
    final String sError = "Cannot load table data using default separators: " + sData;
    // When both separators fail, the table stays empty and only the error is logged.
    LOGGER.error(sError);
  }

  /**
   * Each row takes 1 + 2 * columns tokens: a skipped leading token, then for each column a
   * URL-encoded value followed by another skipped token. With two columns and ";",
   * "true;a%20b;x;c;y" gives one row {"a b", "c"}. A token count that is not a whole number of
   * rows throws NoSuchElementException.
   */
  private List<String[]> loadFromOldFormat(String sData, String sSeparator) {
    // StringTokenizer merges adjacent separators and drops empty fields, so an empty cell shifts
    // the tokens after it.
    StringTokenizer tokenizer = new StringTokenizer(sData, sSeparator);
    List<String[]> results = new ArrayList<String[]>();

    int columns = getColumns().length;

    while (tokenizer.hasMoreTokens()) {
      String[] asCells = new String[columns];
      tokenizer.nextToken();// enabled
      for (int i = 0; i < columns; i++) {
        try {
          // URLDecoder turns "+" into a space and throws IllegalArgumentException on a malformed
          // percent escape, which is not caught here.
          @SuppressWarnings("nls")
          String sCellData = URLDecoder.decode(tokenizer.nextToken(), "UTF-8");
          tokenizer.nextToken();
          asCells[i] = sCellData;
        } catch (UnsupportedEncodingException e) {
          LOGGER.warn(e);
        }
      }
      results.add(asCells);
    }
    return results;
  }
}
