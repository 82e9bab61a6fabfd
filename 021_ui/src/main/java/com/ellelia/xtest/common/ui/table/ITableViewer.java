package com.ellelia.xtest.common.ui.table;

/**
 * The toolkit neutral part of a table: model, labels, sorting, cell editing; the toolkit backend
 * shows it through an {@link ITableViewerUI} it sets when the table is created.
 */
public interface ITableViewer {

  ITableModel<?> getModel();

  ITableLabelProvider getLabelProvider();

  ITableSorter getSorter();

  void setSorter( ITableSorter sorter );

  /**
   * The arrays below are stored and returned as given. DefaultTableViewer copies none of them.
   */
  IColumnSelectionListener[] getColumnSelectionListeners();

  void setColumnSelectionListeners( IColumnSelectionListener[] aListeners );

  boolean isColumnHeadersVisible();

  void setColumnHeadersVisible( boolean bVisible );

  ICellModifier getCellModifier();

  void setCellModifier( ICellModifier modifier );

  /**
   * @return the property names of the columns (handed to the cell modifier)
   */
  String[] getColumnProperties();

  /**
   * The property at an index names the column at that index for the cell modifier.
   */
  void setColumnProperties( String[] asProperties );

  /**
   * A column without cell editor data is not edited in place.
   */
  ICellEditorData[] getCellEditorsData();

  void setCellEditorsData( ICellEditorData[] aData );

  /**
   * @return the table shown, <code>null</code> before the table is created
   */
  ITableViewerUI getTableViewerUI();

  void setTableViewerUI( ITableViewerUI tableViewerUI );
}
