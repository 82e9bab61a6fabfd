package com.ellelia.xtest.common.ui.chooser;

import com.ellelia.xtest.common.filters.IFilter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.selection.ISelection;
import com.ellelia.xtest.common.ui.selection.ISelectionChangedListener;
import com.ellelia.xtest.common.ui.selection.Selection;
import com.ellelia.xtest.common.ui.selection.SelectionChangedEvent;
import com.ellelia.xtest.common.ui.table.AbstractTableLabelProvider;
import com.ellelia.xtest.common.ui.table.AbstractTableModel;
import com.ellelia.xtest.common.ui.table.DefaultTableViewer;
import com.ellelia.xtest.common.ui.table.ICellEditorData;
import com.ellelia.xtest.common.ui.table.ICellModifier;
import com.ellelia.xtest.common.ui.table.IColumnSelectionListener;
import com.ellelia.xtest.common.ui.table.ITableLabelProvider;
import com.ellelia.xtest.common.ui.table.ITableSorter;
import com.ellelia.xtest.common.ui.table.ITableViewer;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.common.ui.xeditors.IXTable;
import com.ellelia.xtest.common.ui.xeditors.IXText;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Creates table chooser page. Uses preferences style.
 */
public class TableChooserPreferences {
  
  
  /** Viewer used in the table. */
  protected ITableViewer _tableViewer = null;
  
  /** Provider of the items shown in the table. */
  private IChooserItemProvider _itemsProvider = null;
  
  /** Key for table and its columns. */
  private String _sKey = null;
  
  /** Optional message to describe elements shown in the table. */
  private String _sMessage = null;
  
  /** Space for selected objects. */
  private Object[] _aSelection = null;
  
  /** Listener for table selection. */
  private ITableSelectionListener _selectionListener = null;
  
  
    
  /**
   * Creates TableChooserPreferences object.
   * @param itemsProvider 
   * @param sKey
   */
  public TableChooserPreferences(IChooserItemProvider itemsProvider, String sKey) {
    
    super();
    
    _itemsProvider = itemsProvider;
    _sKey = sKey;
  }
  
  
  /**
   * Set message that is shown above the table.
   */
  public void setMessage(String sMessage) {
    _sMessage = sMessage;
  }
  
  
  /**
   * Sets a listener for the table selection.
   * @param selectionListener 
   */
  public void setSelectionListener(ITableSelectionListener selectionListener) {
    _selectionListener = selectionListener;
  }
  
  
  /** 
   * Returns the elements that are selected. 
   * @return Selected objects (<code>null</code> if the selection has not changed yet).
   */
  public Object[] getSelection() {
    return _aSelection;
  }
  
  
  /** 
   * Creates the controls and its sub-controls that will be placed in the layout-record of the page.
   * @return Main container for this page.
   */
  public IXContainer createControls(final IXEditorsFactory xEditorsFactory) {
    
    IXContainer mainContainer = xEditorsFactory.createContainer("table.chooser.main.composite", null);
    
    if (_sMessage!=null) {
      final IXLabel label = xEditorsFactory.createLabel("table.chooser.message.label.key", _sMessage);
      mainContainer.add(label);
    }
    
    IXContainer filterContainer = 
      xEditorsFactory.createContainer("table.chooser.filter.composite", null);
    filterContainer.setNumberOfColumns(2);
    filterContainer.setColumnsEqualWidth(false);
    // Lets the main container, and so the table, take up the spare vertical space of the page.
    mainContainer.setGrabVerticalSpace(true);
    
    /* Create the filter editor. */
    final IXText filterEditor 
      = xEditorsFactory.createText("table.chooser.filter.key", Messages.PROJECT_FILTER_LABEL);
    // Every change of the filter text refilters the table at once.
    filterEditor.addPropertyChangeListener(new IParasoftPropertyChangeListener() {
      @Override
      public void propertyChange(ParasoftPropertyChangeEvent event) {
        String sPattern = filterEditor.getValue();
        filterContents(sPattern);
      }
    });
    final IXLabel filterDescriptionLabel 
      = xEditorsFactory.createLabel("table.chooser.filter.description", Messages.USE_AS_WILDCARD);
    filterDescriptionLabel.setGrabHorizontalSpace(false);
    filterContainer.add(filterEditor);
    filterContainer.add(filterDescriptionLabel);
    
    mainContainer.add(filterContainer);
    
    // Assigned here, so initialize and filterContents fail if called before createControls.
    _tableViewer = getTableViewer();
    
    IXTable tableEditor = xEditorsFactory.createTable(_sKey, _tableViewer);
    mainContainer.add(tableEditor);
    
    return mainContainer;
  }



  /**
   * Method returns table viewer and is used on the construction stage.
   * @return Table viewer for the chooser table.
   */
  protected ITableViewer getTableViewer() {
    // Starts empty; the items arrive later from the background load in initialize.
    DataModel model = new DataModel(new Object[0]);
    TableLabelProvider labelProvider = new TableLabelProvider();
    TableSorter sorter = new TableSorter();
    boolean bColumnHeadersVisible = false;
    return new TableViewer(model, labelProvider, sorter, bColumnHeadersVisible);
  }

  
  public void initialize() {
    _tableViewer.getTableViewerUI().addSelectionChangedListener(new ISelectionChangedListener(){
      public void selectionChanged(SelectionChangedEvent event) {
        ISelection selection = event.getSelection();
        // Stays null until the first selection event, so callers of getSelection must handle null.
        _aSelection = selection.getSelectedElementsArray();
        
        if (_selectionListener != null){
          _selectionListener.selectionChanged();
        }
      }
    });
    
    /* Get elements to be placed in the table. */
    Runnable loadItemsRunnable = new Runnable() {
      public void run() {
        try {
          // Fetched off the UI thread so a slow provider does not freeze the dialog; only the
          // model update is moved back to the UI thread.
          final IChooserItem[] aItems = _itemsProvider.getItems();
          
          UUIApplication.get().runInUIThread(false, new Runnable() {
            public void run() {
              try {
                // A subclass overriding getTableViewer must keep a DataModel, or the items are
                // never shown and only an error is logged.
                if (_tableViewer.getModel() instanceof DataModel){
                  ((DataModel)_tableViewer.getModel()).setData(aItems);
                  // Set after the data so the chosen items already exist in the model.
                  _tableViewer.getTableViewerUI().setSelection(getInitialSelection(aItems));
                }
                else{
                  throw new IllegalStateException("Table viewer model has to be instance of DataModel!");
                }
              } 
              catch (Throwable t) {
                Logger.getLogger().error(t);
              }
            }});
        } 
        catch (Throwable throwable) {
          Logger.getLogger().error(throwable);
        }
      }};
    
    // The load runs asynchronously; the table may be empty right after initialize returns.
    new Thread(loadItemsRunnable).start();
  }



  /**
   * Filters contents according to given filter pattern.
   * @param sPattern Pattern filter for items that are allowed.
   */
  public void filterContents(String sPattern) {
    // The cast fails for a subclass viewer whose model is not a DataModel.
    DataModel tableModel = (DataModel)_tableViewer.getModel();
    IFilter filter 
      = new StringPatternFilter(_tableViewer.getLabelProvider(), 
                                sPattern, 
                                tableModel.getColumnCount());
    tableModel.setFilter(filter);
  }
  

  /**
   * Returns initial selection for displayed table. Delegates to the selection listener
   * if one is set, otherwise selects the first table element.
   */
  private ISelection getInitialSelection(final IChooserItem[] aItems) {
    if (_selectionListener != null) {
      return _selectionListener.getInitialSelection(aItems);
    }
    
    if (aItems!=null && aItems.length > 0){
      return new Selection(aItems[0]);
    }
    return new Selection();
  }
  



  /**
   * Class implementing the model for the table that provides the data.
   */
  protected class DataModel 
  extends AbstractTableModel<Object> 
  {
    
    
    //----------------
    // Instance members

    /** Raw data displayed in table. */
    private Object[] _aRawData = null;
    
    /** Filtered data that is shown in the table. */ 
    private Object[] _aFilteredData = null;
    
    /** Filter that is applied. */
    private IFilter _filter = null;

    /** Table used to display this model (if any). */
    private TableViewer _tableViewer;
    
    
 
    /** 
     * Constructor.
     * @param aData the data that will be shown to the user
     */
    public DataModel(final Object[] aData) {
      super();
  
      _aRawData = aData;
      
      // The viewer is not yet attached here, so this first pass filters but does not sort.
      applyFilters();
    }
    
    
    public void setTableViewer(TableViewer tableViewer) {
      _tableViewer = tableViewer;
    }


    /** 
     * Sets the filter and applies it to data model. 
     * @param filter Filter to set.
     */
    public void setFilter(IFilter filter) {
      _filter = filter;  
      
      applyFilters();
      
      refresh();
    }
    
    
    
    /**
     * Function used to apply filter. 
     */
    private void applyFilters() {
      
      if (_aRawData == null) {
        _aFilteredData = null;
        return ;
      }
    
      List<Object> filteredElements = new ArrayList<Object>();
      for (Object element : _aRawData) {
        // A null filter accepts every element.
        if (_filter == null || _filter.accepts(element)) {
          filteredElements.add(element);
        }
      }
      _aFilteredData = filteredElements.toArray();
      
      sort();
    }
    
    
    private void sort() {
      if (_tableViewer != null) {
        final ITableSorter sorter = _tableViewer.getSorter();
        if (sorter != null){
          
          Arrays.sort(_aFilteredData, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
              return sorter.compare(_tableViewer, o1, o2);
            }
          });
          
        }
      }
    }
    
    
    /**
     * Sets the data that will be displayed by this model.
     */
    protected final void setData(final Object[] aData) {
      
      _aRawData = aData;
      
      applyFilters();
      
      refresh();
    }
    

    @Override
    public Object getElement(int index) {
      
      // Throws a NullPointerException instead of logging when the raw data was set to null.
      if (index < _aFilteredData.length && index >= 0) {
        return _aFilteredData[index];
      }
      else {
        Logger.getLogger().error("Index out of range");
        return null;
      }
    }
    
    
    @Override
    public int getElementCount() {

      // Also assumes non-null filtered data, which holds unless null data was set.
      return _aFilteredData.length;
    }
    
    
    /** 
     * Get a list (unmodifiable) containing all the model elements, never null.
     * @return A list of all elements on this model.
     */
    @Override
    public List<Object> getElements() {
      
      if (_aFilteredData != null) {
        return Collections.unmodifiableList(Arrays.asList(_aFilteredData));
      }
      else {
        return Collections.emptyList();
      }
    }


    @Override
    public int getColumnCount() {
      return 1;
    }
  }
  
  
  
  /**
   * Extensions class used to add some properties.
   */
  protected class TableViewer 
  extends DefaultTableViewer 
  {

    /**
     * Creates a table viewer.
     * 
     * @param model
     *          <code>ITableModel</code> contains elements that will be
     *          displayed.
     * @param labelProvider
     *          Label provider for the table.
     * @param sorter
     *          Table sorter for the table.
     * @param bColumnHeadersVisible
     *          Column headers of the table should be visible <code>true</code>,
     *          <code>false</code> otherwise
     */
    public TableViewer(DataModel model,
                       TableLabelProvider labelProvider,
                       TableSorter sorter, 
                       boolean bColumnHeadersVisible) {
      super(model, labelProvider);
      
      // Links the model back so its later filtering can sort with this viewer's sorter.
      model.setTableViewer(this);
      if (sorter != null) {
        setSorter(sorter);

        // The sorter also listens to column clicks so that clicking a header changes the sort
        // order.
        setColumnSelectionListeners(new IColumnSelectionListener[] { sorter });
      }
      
      setColumnHeadersVisible(bColumnHeadersVisible);
      
      /* Cell modifier. */
      setCellModifier(new DefaultCellModifier());
      
      /* columns and editors */
      String[] asColumnProperties = { _sKey + ".table.first.column.key" };
      setColumnProperties(asColumnProperties);
      // One empty editor slot for the single column; cells are read-only through
      // DefaultCellModifier anyway.
      ICellEditorData[] aCellEditorData = new ICellEditorData[1];
      setCellEditorsData(aCellEditorData);
    }
  }
    
  
  
  /**
   * Label provider for the table that shows the long labels of chooser items.
   */
  protected static class TableLabelProvider 
  extends AbstractTableLabelProvider 
   {

    
    //----------
    // Methods
    
    /** 
     * Returns specified table column header and (this is needed only for complex composite values).
     * @return Specified column text (should not be null).
     */
    @Override
    public String getColumnName(int index) {
      // Not needed for this table.
      return "";
    }

    
    /** 
     * Returns specified text property.
     * @return Specified column text (should not be null).
     */
    @Override
    public String getColumnText(Object object, int index) {

      // Non-chooser rows show blank text, so they match only an empty filter and sort first.
      if (!(object instanceof IChooserItem)){
        return "";
      }
      
      IChooserItem labelProvider = (IChooserItem)object;
      return labelProvider.getLongLabel();
    }
    
    
    @Override
    public int getColumnCount() {
      return 1;
    }
  }
  

  /**
   * Class implementing the filter for the table.
   */
  private static class StringPatternFilter 
  implements IFilter 
  {
    
    //----------------
    // Instance members
    
    private final ITableLabelProvider _labelProvider;
    /**
     * Column indexes 0 up to this count minus one are tested; any match accepts the row.
     */
    private final int _columnsToCheck;
    
    private String _sPattern;
    
    
    //----------
    // Methods
    
    /** 
     * Constructor.
     * @param labelProvider Label provider for the filtered table.
     * @param sPattern Filter pattern string.
     * @param columnsToCheck 
     */
    StringPatternFilter(ITableLabelProvider labelProvider, 
                        String sPattern,
                        int columnsToCheck) {
      super();
      
      _labelProvider = labelProvider;
      _sPattern = sPattern;

      // Wraps the pattern in wildcards so it matches anywhere in the text, e.g. "foo" becomes
      // "*foo*".
      if (_sPattern != null && _sPattern.length() > 0) {
        if (!_sPattern.startsWith("*")) { 
          _sPattern = "*" + _sPattern;
        }
        if (!_sPattern.endsWith("*")) { 
          _sPattern = _sPattern + "*";
        }
      }
      
      if (_sPattern != null) {
        // Lowercased once here; accepts lowercases the cell text, which makes matching
        // case-insensitive.
        _sPattern = _sPattern.toLowerCase();
      }
      
      _columnsToCheck = columnsToCheck;
    }


    /** 
     * @see com.ellelia.xtest.common.filters.IFilter#accepts(java.lang.Object)
     */
    public boolean accepts(Object obj) {

      // A null or empty pattern accepts every row.
      if (_sPattern != null && _sPattern.length() > 0) {
        for (int i=0; i < _columnsToCheck; ++i) {
          String sText = _labelProvider.getColumnText(obj, i);
          if (sText != null && UString.wildcardMatch(sText.toLowerCase(), _sPattern)){
            return true;
          }
        }
        return false;
      }
      else {
        return true;
      }
    }
  }
  
  
  /**
   * Interface to be implemented by classes that are interested in changes 
   * of table selection.
   */
  public interface ITableSelectionListener {
    
    
    /**
     * Returns initial selection that will be done on the table.
     * @param aItems
     * @return Initial selection for the table.
     */
    ISelection getInitialSelection(IChooserItem[] aItems);

    
    /**
     * Method called when selection is changed.
     */
    void selectionChanged();
  }
  
  
  /**
   * Specify sorting properties that correspond to table columns.
   */
  protected static class TableSorter 
  implements ITableSorter, IColumnSelectionListener {
    
    
    //--------
    // Fields
    
    protected int _columnIndex = 0;

    /**
     * Sort direction multiplier: 1 ascending, -1 descending.
     */
    protected int _order = 1;
    
    
    //-------------
    // Constructor
    
    public TableSorter() {
    }
    
    
    //-----------
    // Interface
    
    /** 
     * @see com.ellelia.xtest.common.ui.table.IColumnSelectionListener
     */
    public void columnSelected(int columnIndex) {
      if (_columnIndex == columnIndex) {
        // Clicking the same column again flips the direction.
        _order = _order * (-1);                // switch order.
      } 
      else {
        // A different column always starts in ascending order.
        _order = 1;                         // use default order.
        _columnIndex = columnIndex;
      }
    }

    
    public int compare(ITableViewer viewer, Object e1, Object e2) {
      
      ITableLabelProvider labelProvider = viewer.getLabelProvider();
      String columnText1 = labelProvider.getColumnText(e1, _columnIndex);
      if (columnText1 == null) {
        columnText1 = "";
      }
      String columnText2 = labelProvider.getColumnText(e2, _columnIndex);
      if (columnText2 == null) {
        columnText2 = "";
      }
      // Null texts were made empty, so they sort before any other text in ascending order.
      return _order * columnText1.compareToIgnoreCase(columnText2);
    }


    /** 
     * Changes sort order.
     * @param columnIndex Index of column by which table should be sorted.
     * @param sortOrder New sorting order.
     */
    public void columnSelected(int columnIndex, int sortOrder) {
      // The sortOrder argument is used as given as the multiplier, so its sign sets the direction.
      _order = sortOrder;
      if (_columnIndex != columnIndex) {
        _columnIndex = columnIndex;
      }
    }
  }
  


  
  /**
   * Makes every cell read-only: nothing can be modified and no values are handed out.
   */
  private static final class DefaultCellModifier 
  implements ICellModifier 
  {
  
    /** 
     * @see com.ellelia.xtest.common.ui.table.ICellModifier#canModify(java.lang.Object, java.lang.String)
     */
    public boolean canModify(Object element, String property) {
      return false;
    }
  
    /** 
     * @see com.ellelia.xtest.common.ui.table.ICellModifier#getValue(java.lang.Object, java.lang.String)
     */
    public Object getValue(Object element, String property) {
      return null;
    }
  
    /** 
     * @see com.ellelia.xtest.common.ui.table.ICellModifier#modify(java.lang.Object, 
     * java.lang.String, java.lang.Object)
     */
    public void modify(Object element, String property, Object value) {
      // no modification
    }
  }

}
