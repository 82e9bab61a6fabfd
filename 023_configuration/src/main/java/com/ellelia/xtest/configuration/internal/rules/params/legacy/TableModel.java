package com.ellelia.xtest.configuration.internal.rules.params.legacy;

import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Table of typed cells that is saved as versioned XML and can still load the older
 * separator-delimited text form.
 */
public class TableModel {

  private static final String TABLE_VERSION = "version";
  private static final String CURRENT_TABLE_VERSION = "1.0";

  private static final String TAG_ROW = "row";
  private static final String ROW_REMOVE = "remove";

  private static final String TAG_COLUMN = "column";
  private static final String COLUMN_TYPE = "type";
  private static final String COLUMN_VALUE = "value";
  private static final String COLUMN_MODIFY = "edit";

  private static final String TAG_ROOT = "table";

  private static final ParasoftLogger LOGGER = ParasoftLogger.getLogger(TableModel.class);

  /**
   * One builder is shared by all instances, so every use goes through the synchronized helpers
   * below. It is null if the factory cannot create a builder.
   */
  private static final DocumentBuilder _DOCUMENT_BUILDER = createBuilder();

  /** All the column headers */
  private final TableColumnModel[] _columns;

  /** All the table rows */
  private final List<TableRowModel> _tableBody = new ArrayList<TableRowModel>();

  public TableModel(final TableColumnModel... columns) {
    this._columns = columns;
  }

  /**
   * Creating and appending a new table row to the existing table data string
   *
   * @param asCellData - cell data to populate the table cell
   */
  public void addTableRow(final String... asCellData) {
    // New rows are removable. Extra values beyond the column count are logged and dropped by
    // setCell, and missing values stay null.
    TableRowModel row = new TableRowModel(this.getColumns(), true);
    for (int i = 0; i < asCellData.length; i++) {
      row.setCell(i, asCellData[i]);
    }
    this._tableBody.add(row);
  }

  /**
   * Exact match on the cell data. A null value or a negative index gives an empty array, and an
   * index past the last column throws from getCell.
   */
  public final TableRowModel[] findTableRow(final int columnIndex,
                                            final String sCellData) {

    List<TableRowModel> rows = new ArrayList<TableRowModel>();

    if (sCellData != null && columnIndex >= 0) {
      Iterator<TableRowModel> iter = this.getTableRows().iterator();
      while (iter.hasNext()) {
        TableRowModel row = iter.next();
        TableCellModel cell = row.getCell(columnIndex);
        if (cell != null && sCellData.equals(cell.getData())) {
          rows.add(row);
        }
      }
    }
    return rows.toArray(new TableRowModel[rows.size()]);
  }

  public TableRowModel[] findTableRowByRegExp(final int columnIndex,
                                              final String sCellData) {

    List<TableRowModel> rows = new ArrayList<TableRowModel>();

    if (sCellData != null && columnIndex >= 0) {
      Iterator<TableRowModel> iter = this.getTableRows().iterator();
      while (iter.hasNext()) {
        TableRowModel row = iter.next();
        TableCellModel cell = row.getCell(columnIndex);
        if (cell != null && cell.getData() != null) {
          // The pattern comes from each stored cell and is applied to the argument, so table cells
          // act as patterns and the argument is the text searched. find() accepts a match
          // anywhere, and a pattern is compiled for every row on each call.
          Pattern regExp = Pattern.compile(cell.getStringValue());
          Matcher matcher = regExp.matcher(sCellData);
          if (matcher.find()) {
            rows.add(row);
          }
        }
      }
    }
    return rows.toArray(new TableRowModel[rows.size()]);
  }

  /**
   * Obtain a column of table as a list object. Converting all data to string and return
   *
   * @param columnIndex - column to read
   * @return List object
   */

  public final List<String> getColumnAsList(final int columnIndex,
                                            final boolean bTrimSpaces) {

    List<String> columnData = new ArrayList<String>();

    // An out-of-range index gives an empty list instead of throwing. Null cell data becomes ""
    // before the optional trim.
    if (columnIndex >= 0 && columnIndex < this._columns.length) {
      for (TableRowModel tableRowModel : this.getTableRows()) {
        Object data = tableRowModel.getCell(columnIndex).getData();
        String sString = (data == null) ? "" : data.toString(); //$NON-NLS-1$
        columnData.add(bTrimSpaces ? sString.trim() : sString);
      }
      return columnData;
    }
    return columnData;
  }

  public TableColumnModel[] getColumns() {
    return this._columns;
  }

  public TableRowModel getTableRow(final int tagRow) {
    return this.getTableRows().get(tagRow);
  }

  public List<TableRowModel> getTableRows() {
    return this._tableBody;
  }

  /**
   * Get xml root tag
   *
   * @return name of the root tag
   */
  public static String getXMLTagRootName() {
    return TAG_ROOT;
  }

  /**
   * Load empty, XML or plain text data
   *
   * @param preference_store_value - string representing data
   * @return this model
   */
  public TableModel load(final String preference_store_value) {
    // Existing rows are always discarded first, so a null or empty value leaves the table empty.
    this.clearData();
    if (preference_store_value != null) {
      if ("".equals(preference_store_value)) {
        return this;
      }
      try {
        this.loadFromXMLFormat(preference_store_value);
        return this;
      } catch (SAXException saxe) {
        // A SAXException here means the text was not the current XML form or had the wrong
        // version. It falls back to the old separator format, while other parse failures are only
        // logged inside loadFromXMLFormat.
        LOGGER.debug("Field editor data not in XML format."
                     + "  " + saxe.getMessage()); //$NON-NLS-1$
        // Assume the String is in the old format, try to load the data
        this.loadFromOldFormat(preference_store_value);
        return this;
      }
    }
    return this;
  }

  /**
   * Parsing of the node and populating the table data
   *
   * @param node - xml root node to be parsed
   * @throws SAXException
   */
  public void loadBody(final Element node) throws SAXException {
    final String root_name = getXMLTagRootName();
    // Only the first matching table element is read, even if the node holds several.
    NodeList roots = node.getElementsByTagName(root_name);
    this.loadBody(roots);
  }

  /*
   * Returns the table data as a string
   */
  public final String toPreferenceStoreString() {
    // On any failure the error is logged and whatever has been written so far is returned,
    // possibly an empty string.
    StringWriter swResult = new StringWriter();
    try {
      Document doc = createDocument();
      doc.setXmlStandalone(true);
      Element element = this.getXMLDocumentElement(doc);
      doc.appendChild(element);
      Source source = new DOMSource(doc);
      Result result = new StreamResult(swResult);
      Transformer transformer = createTransformer();
      transformer.transform(source, result);
    } catch (Exception exc) {
      LOGGER.error(exc);
    }
    return swResult.getBuffer().toString();
  }

  // / private helpers ////

  /**
   * Removes the table data
   */
  private void clearData() {
    this._tableBody.clear();
  }

  /**
   * Creates the XML element with table data
   *
   * @return element being created
   */
  private Element getXMLDocumentElement(final Document doc) {
    final Element tableelement = doc.createElement(getXMLTagRootName());
    tableelement.setAttribute(TABLE_VERSION, CURRENT_TABLE_VERSION);
    // Table element
    for (TableRowModel row : this._tableBody) {
      // RowModel element
      Element rowelement = doc.createElement(TAG_ROW);
      // Row attributes
      rowelement.setAttribute(ROW_REMOVE, String.valueOf(row.canRemove()));
      final TableCellModel[] cells = row.getCells();
      for (TableCellModel cell : cells) {
        // column element
        final Element colelement = doc.createElement(TAG_COLUMN);
        // column attributes
        colelement.setAttribute(COLUMN_TYPE, String.valueOf(cell.getType()));
        // Null cell data is saved as an empty value.
        colelement.setAttribute(COLUMN_VALUE, cell.getData() == null ? "" : cell.getData().toString()); //$NON-NLS-1$
        colelement.setAttribute(COLUMN_MODIFY, String.valueOf(cell.canModify()));
        // append the child to the parent
        rowelement.appendChild(colelement);
      }
      tableelement.appendChild(rowelement); // append the child to the parent
    }
    return tableelement;
  }

  /**
   * Load data in the XML format and populated the table
   *
   * @param sXmlString - string representation of XML data
   * @throws SAXException
   */
  private void loadFromXMLFormat(final String sXmlString) throws SAXException {
    String xml_string = sXmlString.trim();
    // The declaration check forces text without a leading "<?xml" into the old-format path instead
    // of being parsed as XML.
    if (!xml_string.startsWith("<?xml")) { //$NON-NLS-1$
      throw new SAXException("Not xml string, unable to read properties"); //$NON-NLS-1$
    }
    // Load the XML document from the string
    try {
      StringReader input = new StringReader(xml_string);
      Document doc = parseDocument(input);

      // Now we have the doc read the document for the tags.
      final String root_name = getXMLTagRootName();
      if (root_name == null) {
        throw new SAXException("Root name cannot be null"); //$NON-NLS-1$
      }

      NodeList roots = doc.getElementsByTagName(getXMLTagRootName());
      // Exactly one table element is accepted. Zero or several both take the fallback path in
      // load.
      if (roots.getLength() != 1) {
        throw new SAXException("Invalid document"); //$NON-NLS-1$
      }
      this.loadBody(roots);
    } catch (SAXException e) {
      // SAXException is rethrown so load can try the old format. Other exceptions, such as IO
      // errors, are only logged, leaving the table empty.
      throw e;
    } catch (Exception exc) {
      LOGGER.error(exc);
    }
  }

  /**
   * Parsing the rows and populating the table data
   *
   * @param roots - contains node objects
   * @throws SAXException
   */
  protected void loadBody(final NodeList roots) throws SAXException {

    Element root = (Element) roots.item(0);
    String docVersion = root.getAttribute("version");

    // Only version "1.0" is accepted. A missing attribute reads as "" and is rejected, which also
    // sends the caller to the old format.
    if (!CURRENT_TABLE_VERSION.equals(docVersion)) {
      throw new SAXException(
                             "Selected document is invalid for current validation settings:\nDOC VERSION: " //$NON-NLS-1$
                                 + docVersion + " (requested: " + CURRENT_TABLE_VERSION + ')');
    }

    // Now get each of the row elements and there values
    NodeList props = root.getElementsByTagName(TAG_ROW);
    int length = props.getLength();
    for (int i = 0; i < length; i++) {
      Element child = (Element) props.item(i);
      boolean rcanremove = true;
      String rremove = child.getAttribute(ROW_REMOVE);
      if (rremove != null) {
        // A missing attribute reads as "", and Boolean.valueOf("") is false, so rows without it
        // become non-removable.
        rcanremove = Boolean.valueOf(rremove).booleanValue();
      }
      NodeList childlist = child.getElementsByTagName(TAG_COLUMN);
      TableRowModel row = this.loadRowDatas(childlist, rcanremove);
      this._tableBody.add(row);
    }
  }

  /**
   * Load the rows
   *
   * @param childlist - list containing child objects
   * @param rcanremove - flag indicating whether the row can be removed
   * @return row populated with the column data
   */
  protected final TableRowModel loadRowDatas(final NodeList childlist,
                                             final boolean rcanremove) {
    int childlength = childlist.getLength();
    TableRowModel row = new TableRowModel(this.getColumns(), rcanremove);
    for (int k = 0; k < childlength; k++) {
      Element ce = (Element) childlist.item(k);
      try {
        // A missing or non-numeric type throws here and the cell is skipped with a logged error.
        // Columns are placed by their position in the document, not by any index attribute.
        int type = Integer.parseInt(ce.getAttribute(COLUMN_TYPE));
        String cmodify = ce.getAttribute(COLUMN_MODIFY);
        boolean ccanmodify = true;
        if (cmodify != null) {
          ccanmodify = Boolean.valueOf(cmodify).booleanValue();
        }
        String value = ce.getAttribute(COLUMN_VALUE);
        // should be an array of string for Methods..etc
        Object data = value;
        if (value != null) {
          row.setCell(k, data, ccanmodify, type);
        }
      } catch (Exception exc) {
        LOGGER.error(exc);
      }
    }
    return row;
  }

  /**
   * Get the old format artifacts and populate the tables
   *
   * @param sData - string representing the data
   */
  private void loadFromOldFormat(final String sData) {

    List<String[]> dataToLoad = null;

    // The first pass expects a removable token before each row and an editable token after each
    // cell. The second pass expects plain cells only.
    dataToLoad = this.tryLoadFromOldFormat(sData, dataToLoad, true);
    // A null result is what triggers the second pass.
    if (dataToLoad == null) {
      dataToLoad = this.tryLoadFromOldFormat(sData, dataToLoad, false);
    }

    if (dataToLoad != null) {
      for (final String[] asData : dataToLoad) {
        this.addTableRow(asData);
      }
    } else { // problem occurred while trying every separator
      LOGGER.error("Cannot load table data using default separators: " + sData); //$NON-NLS-1$
    }
  }

  private List<String[]> tryLoadFromOldFormat(final String sData,
                                              final List<String[]> dataToLoadArg,
                                              final boolean skipRemovableAndEditable) {
    List<String[]> dataToLoad = dataToLoadArg;
    // The separators are tried in order, ";" then "#". Running out of tokens mid-row throws
    // NoSuchElementException, which moves on to the next separator.
    for (final String sSeparator : _SEPARATORS) {
      try {
        dataToLoad = this.loadFromOldFormat(sData, sSeparator, skipRemovableAndEditable);
        if (dataToLoad != null) {
          break;
        }
      } catch (NoSuchElementException e) {
        // ok - try another separator
      }
    }
    return dataToLoad;
  }

  private List<String[]> loadFromOldFormat(final String sData,
                                           final String sSeparator,
                                           final boolean skipRemovableAndEditable) {
    // StringTokenizer treats each character of the separator as a delimiter and skips empty
    // tokens, so empty cells cannot be represented.
    final StringTokenizer tokenizer = new StringTokenizer(sData, sSeparator);

    final List<String[]> results = new ArrayList<String[]>();
    final int columns = this.getColumns().length;

    while (tokenizer.hasMoreTokens()) {
      final String[] asCells = new String[columns];

      if (skipRemovableAndEditable) {
        tokenizer.nextToken(); // removable
      }

      for (int i = 0; i < columns; ++i) {
        try {
          // Cells are URL-decoded, so "%3B" becomes ";" and "+" becomes a space.
          final String sCellData = URLDecoder.decode(tokenizer.nextToken(), "UTF-8"); //$NON-NLS-1$
          if (skipRemovableAndEditable) {
            tokenizer.nextToken(); // editable
          }
          asCells[i] = sCellData;
        } catch (UnsupportedEncodingException e) {
          LOGGER.warn(e);
        }
      }

      results.add(asCells);
    }

    return results;

  }

  private final static String _SEPARATORS[] = new String[] {
    ";", "#", //$NON-NLS-1$//$NON-NLS-2$
  };

  /**
   * Creates an XML document builder
   *
   * @return builder object
   */
  private static synchronized DocumentBuilder createBuilder() {
    try {
      return XMLUtil.getDocumentBuilderFactory().newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      LOGGER.error("Document builder cannot be created.");
      return null;
    }
  }

  /**
   * Returns builder document
   *
   * @return document object
   */
  private static synchronized Document createDocument() {
    // The builder is reset before each use so state from an earlier parse does not carry over.
    _DOCUMENT_BUILDER.reset();
    return _DOCUMENT_BUILDER.newDocument();
  }

  /**
   * Parses the document
   *
   * @param reader - argument to be parsed
   * @return document object
   * @throws SAXException
   * @throws IOException
   */
  private static synchronized Document parseDocument(final Reader reader)
                                                                         throws SAXException,
                                                                         IOException {
    _DOCUMENT_BUILDER.reset();
    return _DOCUMENT_BUILDER.parse(new InputSource(reader));
  }

  /**
   * Returns an XML document transformer
   *
   * @return transformer object
   * @throws TransformerConfigurationException
   */
  private static synchronized Transformer createTransformer()
                                                             throws TransformerConfigurationException {
    return XMLUtil.getTransformerFactory().newTransformer();
  }
}
