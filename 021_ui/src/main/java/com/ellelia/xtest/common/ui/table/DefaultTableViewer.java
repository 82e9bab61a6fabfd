package com.ellelia.xtest.common.ui.table;

/**
 * A table viewer over a model and a label provider.
 */
public class DefaultTableViewer implements ITableViewer {

  private final ITableModel<?> _model;

  private final ITableLabelProvider _labelProvider;

  private ITableSorter _sorter = null;

  /**
   * These start as empty arrays, not null. Setters store the given array itself, so a null passed
   * in comes back from the getter.
   */
  private IColumnSelectionListener[] _aColumnSelectionListeners = new IColumnSelectionListener[0];

  private boolean _bColumnHeadersVisible = true;

  private ICellModifier _cellModifier = null;

  private String[] _asColumnProperties = new String[0];

  private ICellEditorData[] _aCellEditorsData = new ICellEditorData[0];

  /**
   * Stays null until the toolkit backend sets it when the table is created.
   */
  private ITableViewerUI _tableViewerUI = null;

  /**
   * Neither argument is checked for null.
   */
  public DefaultTableViewer( ITableModel<?> model, ITableLabelProvider labelProvider ) {
    _model = model;
    _labelProvider = labelProvider;
  }

  @Override
  public ITableModel<?> getModel() {
    return _model;
  }

  @Override
  public ITableLabelProvider getLabelProvider() {
    return _labelProvider;
  }

  @Override
  public ITableSorter getSorter() {
    return _sorter;
  }

  @Override
  public void setSorter( ITableSorter sorter ) {
    _sorter = sorter;
  }

  @Override
  public IColumnSelectionListener[] getColumnSelectionListeners() {
    // The stored array is returned, not a copy, so changing it changes the viewer's listeners.
    return _aColumnSelectionListeners;
  }

  @Override
  public void setColumnSelectionListeners( IColumnSelectionListener[] aListeners ) {
    _aColumnSelectionListeners = aListeners;
  }

  @Override
  public boolean isColumnHeadersVisible() {
    return _bColumnHeadersVisible;
  }

  @Override
  public void setColumnHeadersVisible( boolean bVisible ) {
    _bColumnHeadersVisible = bVisible;
  }

  @Override
  public ICellModifier getCellModifier() {
    return _cellModifier;
  }

  @Override
  public void setCellModifier( ICellModifier modifier ) {
    _cellModifier = modifier;
  }

  @Override
  public String[] getColumnProperties() {
    // Same array as set; the cell modifier receives these names as properties.
    return _asColumnProperties;
  }

  @Override
  public void setColumnProperties( String[] asProperties ) {
    _asColumnProperties = asProperties;
  }

  @Override
  public ICellEditorData[] getCellEditorsData() {
    return _aCellEditorsData;
  }

  @Override
  public void setCellEditorsData( ICellEditorData[] aData ) {
    _aCellEditorsData = aData;
  }

  @Override
  public ITableViewerUI getTableViewerUI() {
    return _tableViewerUI;
  }

  @Override
  public void setTableViewerUI( ITableViewerUI tableViewerUI ) {
    _tableViewerUI = tableViewerUI;
  }
}
