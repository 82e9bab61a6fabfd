package com.ellelia.xtest.common.ui.xeditors.custom;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.common.ui.actions.ParasoftAction;
import com.ellelia.xtest.common.ui.selection.ISelection;
import com.ellelia.xtest.common.ui.selection.ISelectionChangedListener;
import com.ellelia.xtest.common.ui.selection.SelectionChangedEvent;
import com.ellelia.xtest.common.ui.table.ITableViewer;
import com.ellelia.xtest.common.ui.table.ITableViewerUI;
import com.ellelia.xtest.common.ui.xeditors.AbstractListenerSupportBase;
import com.ellelia.xtest.common.ui.xeditors.ICustomEditorLoader;
import com.ellelia.xtest.common.ui.xeditors.IXButton;
import com.ellelia.xtest.common.ui.xeditors.IXButtonListener;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXControl;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXTable;
import com.ellelia.xtest.common.ui.xeditors.Margin;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Supports handling of a list of items as one of an editor's elements.
 * The list is shown in the table. The list's items should be stored in
 * the storage model of the current editor.<br>
 * <br>
 * Functionality:
 * <ul>
 *  <li>Setting {@link ITableViewer}, which provides table functionality.</li>
 *  <li>Adding new buttons to the editor. The buttons can be added with {@link IXButtonListener}
 *      which defines what pressing the button does.</li>
 *  <li>Setting which buttons are shown - 'New', 'Edit', 'Remove'.
 *      The buttons are automatically enabled and disabled depending on table selection.
 *      Can be configured which buttons can handle multi selection.</li>
 *  <li>Setting which orientation the buttons should be shown on editor - vertical or horizontal.
 *      Default button's orientation is vertical - beside the table.</li>
 *  <li>Setting the items identifiers in the table and returning it.</li>
 *  <li>Setting the char used to concatenate the items to the one string - while saving and
 *      loading properties.</li>
 *  <li>Setting the current class as the <code>ICustomEditorLoader</code> and returning main container
 *      of created elements.</li>
 * </ul>
 */
public class ItemsTableControl extends AbstractListenerSupportBase implements ICustomEditorLoader {

  /** An identifier of the container which keeps the main container of this editor's IXControls. */
  private static final String MAIN_CONTAINER_ID = "main.container"; //$NON-NLS-1$
  /** An identifier of the container which grabs all the space left by buttons. */
  private static final String TABLE_CONTAINER_ID = "table.container"; //$NON-NLS-1$
  /** An identifier of the buttons container.
   * This container should grab only the minimum required space by its children
   * and its children's width should be equal (regardless their labels' length.) */
  private static final String BUTTONS_CONTAINER_ID = "buttons.container"; //$NON-NLS-1$
  /** An identifier of the table control provided by user with {@link ITableViewer}. */
  private static final String TABLE_CONTROL_ID = "table.control"; //$NON-NLS-1$
  /** An identifier's prefix of the 'new' buttons. */
  private static final String NEW_BUTTON_CONTROL_ID_PREFIX = "new.button.control."; //$NON-NLS-1$
  /** The 'edit' button's identifier. */
  private static final String EDIT_BUTTON_CONTROL_ID = "edit.button.control"; //$NON-NLS-1$
  /** The 'remove' button's identifier. */
  private static final String REMOVE_BUTTON_CONTROL_ID = "remove.button.control"; //$NON-NLS-1$
  /** Default items separator used to store the strings array as one string. */
  private static final char DEFAULT_NAMES_SEPARATOR = '\n';
  /** Warning logged when an operation requires the control to be created first. */
  private static final String NOT_INITIALIZED_MSG = "Operation failed. Items table control isn't initialized yet."; //$NON-NLS-1$
  /** Warning logged when an operation is applicable only before the control is created. */
  private static final String ALREADY_INITIALIZED_MSG = "Operation failed. Items table control already initialized."; //$NON-NLS-1$
  /** The table viewer whom this editor is a control for. */
  private ITableViewer _tableViewer;
  /** The table control provided by user with the table viewer. */
  private IXTable _table;
  /** The list is used to store a list of items in the table. */
  private List<String> _itemsList;
  /** The current separator character used to store the strings array as one string. */
  private char _delimiter;
  /** The current identifier of the items list used to load/store the list in the storage model. */
  private final String _sId;
  /** The current editor's enabled state. */
  private boolean _bEnabled;
  /** Indicates if the remove button should be enabled with a multi selection.
   * Available values: true or false <code>[default = false]</code>. */
  private boolean _bRemoveMultiSelection;
  /** Indicates if the edit button should be enabled with a multi selection.
   * Available values: true or false <code>[default = false]</code>. */
  private boolean _bEditMultiSelection;
  /** The list of all the new buttons listeners.
   * Each element corresponds to the element of the {@link #_newButtonLabels} list. */
  private final List<IXButtonListener> _newButtonListeners;
  /** The list of labels of the new buttons - each label for one button's listener.
   * The labels have to be ordered in the same way as the listeners on the {@link #_newButtonListeners} list.
   * Elements of this list can be null - then {@link Messages#NEW_BUTTON_LABEL} value is applied. */
  private final List<String> _newButtonLabels;
  /** The new buttons created in editor. */
  private IXButton[] _newButtons;
  /** The edit button's listener. */
  private IXButtonListener _editButtonListener;
  /** The edit button created in editor. */
  private IXButton _editButton;
  /** The remove button's listener. */
  private IXButtonListener _removeButtonListener;
  /** The remove button created in editor. */
  private IXButton _removeButton;
  /** The current buttons orientation - horizontal or vertical.
   * Default value: false (the vertical orientation) <code>[default = false]</code>. */
  private boolean _bHorizontal;
  /** The current buttons used state.
   * Determines if the buttons are used by the editor. Used only to disable buttons.
   * Shouldn't be used to disable each of the buttons. */
  private boolean _bButtonsEnabled;

  /**
   * Creates a new instance of the table used to store user defined items in a string property.
   * The auxiliary buttons are enabled. They handle the selection changed events automatically.
   * @param sId the identifier of the table items used to load/store the items in the property file
   * @param tableViewer the table viewer which provides the table functionality
   * @param bHorizontal <code>true</code> than the control's buttons are shown in horizontal
   * orientation, <code>false</code> than the control's buttons are shown in vertical orientation
   * (default orientation)
   */
  public ItemsTableControl( String sId, ITableViewer tableViewer, boolean bHorizontal ) {
    this._bRemoveMultiSelection = false;
    this._bEditMultiSelection = false;
    this._newButtons = null;
    this._editButton = null;
    this._removeButton = null;
    this._editButtonListener = null;
    this._removeButtonListener = null;
    this._bHorizontal = false;
    this._bButtonsEnabled = true;
    this._tableViewer = null;
    this._table = null;
    this._itemsList = null;
    this._delimiter = DEFAULT_NAMES_SEPARATOR;

    this._bEnabled = true;

    this._sId = sId;
    this._tableViewer = tableViewer;
    this._newButtonListeners = new ArrayList<>();
    this._newButtonLabels = new ArrayList<>();
    this._bHorizontal = bHorizontal;
    this._itemsList = new ArrayList<>();

    // When a property has changed the model has to be refreshed.
    // Since the table has to know about it the listener is added.
    addPropertyChangeListener( new IParasoftPropertyChangeListener() {

      @Override
      public void propertyChange( ParasoftPropertyChangeEvent event ) {
        // Any change fired by this control, including its own itemsChanged, makes the viewer model
        // refresh.
        _tableViewer.getModel().refresh();
      }
    } );
  }

  /**
   * Adds button to the table with the listener. The button is disabled and enabled
   * depending on the selection state of the editor.<br>
   * <br>
   * Should be invoked before {@link #createControl(IXEditorsFactory)} is invoked.
   * @param newButtonListener The listener which is used as a 'new' button's listener.
   */
  public void addNewButton( IXButtonListener newButtonListener ) {
    addNewButton( newButtonListener, null );
  }

  /**
   * Adds button to the table with the listener. The button is disabled and enabled
   * depending on the selection state of the editor.<br>
   * <br>
   * Should be invoked before {@link #createControl(IXEditorsFactory)} is invoked.
   * @param newButtonListener The listener which is used as a 'new' button's listener.
   * @param sLabel the button's new label. If it's null than the default button's label will be used.
   * Default button's label is {@link Messages#NEW_BUTTON_LABEL}.
   */
  public void addNewButton( IXButtonListener newButtonListener, String sLabel ) {
    if( isInitialized() ) {
      Logger.getLogger().warn( ALREADY_INITIALIZED_MSG );
    }
    // The listener and label lists grow in step, so index i of one always matches index i of the
    // other. The warning does not stop the add.
    this._newButtonListeners.add( newButtonListener );
    this._newButtonLabels.add( sLabel );
  }

  /**
   * Adds the 'edit' button to the table. The 'edit' button is disabled and enabled
   * depending on the selection state of the table. Proper handling for the button listener has to be done.
   * It's shown only when the listener is set. Than it can handle a single value selection
   * or multi value selection.<br>
   * <br>
   * Should be invoked before {@link #createControl(IXEditorsFactory)} is invoked.
   * @param editButtonListener the listener which is used as the 'edit' button's listener.
   * Pressing the button causes the selected table items to be modified.
   * To return the edited item the function's return value should be used.
   * @param bMultiSelection indicates if the edit button should be enabled with a multi selection
   */
  public void showEditButton( IXButtonListener editButtonListener, boolean bMultiSelection ) {
    if( isInitialized() ) {
      Logger.getLogger().warn( ALREADY_INITIALIZED_MSG );
    }
    this._editButtonListener = editButtonListener;
    this._bEditMultiSelection = bMultiSelection;
  }

  /**
   * Adds the 'remove' button to the table. The 'remove' button is disabled and enabled
   * depending on the selection state of the table. Proper handling for the button listener has to be done.
   * It's shown only when the listener is set. Than it can handle a single value selection
   * or multi value selection.<br>
   * <br>
   * Should be invoked before {@link #createControl(IXEditorsFactory)} is invoked.
   * @param removeButtonListener the listener which is used as the 'remove' button's listener.
   * The function's return value is the identifier of the removed item or null if no item was removed.
   * Pressing the button causes the selected table items' removal.
   * @param bMultiSelection indicates if the remove button should be enabled with a multi selection
   */
  public void showRemoveButton( IXButtonListener removeButtonListener, boolean bMultiSelection ) {
    if( isInitialized() ) {
      Logger.getLogger().warn( ALREADY_INITIALIZED_MSG );
    }
    this._removeButtonListener = removeButtonListener;
    this._bRemoveMultiSelection = bMultiSelection;
  }

  /**
   * Builds the main container, the table and, if any listener was registered, the buttons
   * container. Buttons are counted here, so listeners added after this call never get a button.
   */
  public IXContainer createControl( IXEditorsFactory factory ) {
    boolean bAnyButton = ( getNumberOfButtons() > 0 );
    // Default buttons orientation is vertical.
    int numberOfColumns = 1;
    // A horizontal layout, or one with no buttons, keeps one column, so the buttons container goes
    // below the table.
    if( !this._bHorizontal && bAnyButton ) {
      // When buttons are shown vertically then there are 2 columns - buttons area and remaining table.
      numberOfColumns = 2;
    }
    // initialize main container
    IXContainer mainContainer = factory.createContainer( MAIN_CONTAINER_ID, null );
    mainContainer.setNumberOfColumns( numberOfColumns );
    mainContainer.setColumnsEqualWidth( false );
    mainContainer.setGrabHorizontalSpace( true );
    mainContainer.setGrabVerticalSpace( true );
    mainContainer.setHorizontalAlignment( 3 );
    mainContainer.setVerticalAlignment( 3 );
    mainContainer.setCustomLoader( this );

    // initialize table container
    IXContainer tableContainer = factory.createContainer( TABLE_CONTAINER_ID, null );
    // reduce margin
    tableContainer.setMargin( new Margin( 0, 0 ) );
    tableContainer.setGrabHorizontalSpace( true );
    tableContainer.setGrabVerticalSpace( true );
    tableContainer.setHorizontalAlignment( 3 );
    tableContainer.setVerticalAlignment( 3 );

    // initialize table
    this._table = factory.createTable( TABLE_CONTROL_ID, this._tableViewer );
    this._table.setEnabled( this._bEnabled );
    ITableViewerUI tableViewerUI = this._tableViewer.getTableViewerUI();
    // Without a viewer UI there is no selection listener, so edit and remove stay disabled.
    if( tableViewerUI == null ) {
      Logger.getLogger().error( "Failed to initialize items table control." ); //$NON-NLS-1$
    } else {
      tableViewerUI.addSelectionChangedListener( new ISelectionChangedListener() {

        @Override
        public void selectionChanged( SelectionChangedEvent event ) {
          tableSelectionChanged( event );
        }
      } );
    }

    tableContainer.add( this._table );

    mainContainer.add( tableContainer );

    if( bAnyButton ) {
      // The buttons are added after the table.
      IXContainer buttonsContainer = factory.createContainer( BUTTONS_CONTAINER_ID, null );
      // Default buttons orientation is vertical.
      int numberOfButtonColumns = 1;
      if( this._bHorizontal ) {
        // When buttons are shown horizontally then there are columns for each buttons and one empty
        // column that fills the remaining space.
        numberOfButtonColumns = getNumberOfButtons() + 1;
      }
      buttonsContainer.setNumberOfColumns( numberOfButtonColumns );
      buttonsContainer.setColumnsEqualWidth( false );
      buttonsContainer.setMargin( new Margin( 0, 0 ) );
      buttonsContainer.setGrabHorizontalSpace( false );
      // In a vertical layout the buttons column stretches down beside the table, and the place
      // holder stays at the bottom.
      buttonsContainer.setGrabVerticalSpace( !this._bHorizontal );
      buttonsContainer.setHorizontalAlignment( 3 );
      buttonsContainer.setVerticalAlignment( 3 );

      initializeButtons( factory, buttonsContainer );
      // The place holder is always added after the buttons, which is why the horizontal column
      // count is one more than the number of buttons.
      addPlaceHolder( factory, buttonsContainer );

      mainContainer.add( buttonsContainer );
    }

    return mainContainer;
  }

  /**
   * Adds a place holder which fills the space left by the buttons.
   * @param factory the current editor's factory used to create new UI elements
   * @param container the container to add the place holder to
   */
  private static void addPlaceHolder( IXEditorsFactory factory, IXContainer container ) {
    IXControl placeHolderControl = factory.createPlaceHolder();
    placeHolderControl.setHorizontalAlignment( 3 );
    placeHolderControl.setVerticalAlignment( 1 );
    placeHolderControl.setGrabHorizontalSpace( true );
    placeHolderControl.setGrabVerticalSpace( false );
    container.add( placeHolderControl );
  }

  /**
   * Initializes all the buttons.
   * Listeners has to be provided before calling this method.
   * @param factory the current editor's factory used to create new UI elements
   * @param buttonsContainer the container which keeps all the buttons
   */
  private void initializeButtons( IXEditorsFactory factory, IXContainer buttonsContainer ) {
    this._newButtons = new IXButton[this._newButtonListeners.size()];
    // Create new buttons for each of the listener.
    for( int i = 0; i < this._newButtonListeners.size(); i++ ) {
      final IXButtonListener newButtonListener = this._newButtonListeners.get( i );
      String sNewButtonLabel = this._newButtonLabels.get( i );
      // A null label means the button uses the default label.
      if( sNewButtonLabel == null ) {
        // The default button's label is used.
        sNewButtonLabel = Messages.NEW_BUTTON_LABEL;
      }
      // The index suffix keeps the ids of the new buttons distinct from each other.
      IXButton newButton = factory.createButton( NEW_BUTTON_CONTROL_ID_PREFIX + i, sNewButtonLabel );
      this._newButtons[i] = newButton;
      newButton.setHorizontalAlignment( 3 );
      newButton.setGrabHorizontalSpace( false );
      setButtonEnabled( newButton, true );
      newButton.registerButtonListener( new IXButtonListener() {

        @Override
        public String changePressed() {
          List<String> newItemsList = new ArrayList<>();
          String sNewItem = newButtonListener.changePressed();
          if( sNewItem != null ) {
            newItemsList.add( sNewItem );
          }
          // If the listener returns null, the list is left unchanged and no event is fired.
          if( newItemsList.size() <= 0 ) {
            return null;
          }
          /** The old items stored as a one string. */
          // because a new item is added, there's a change in editor's items.
          // Because of it the old value has to be stored
          String[] asItems = getItemsIdentifiers();
          // The old value is captured before the list is changed so the event can carry both old
          // and new values.
          String sOldValue = PreferenceUtil.arrayToPrefString( asItems, _delimiter );
          List<String> addedItems = addNewItems( _itemsList, newItemsList, -1 );
          // If the listener returns an item that is already listed, nothing is added and no change
          // event is fired.
          if( addedItems.size() <= 0 ) {
            // The new list has the same items as the old one, so nothing has to be changed.
            return null;
          }
          itemsChanged( sOldValue );
          return null;
        }
      } );
      buttonsContainer.add( newButton );
    }

    // If the edit button can be shown than initialize it, because it's linked to the table
    // (can be disabled/enabled when selection changes).
    if( this._editButtonListener != null ) {
      this._editButton = factory.createButton( EDIT_BUTTON_CONTROL_ID, Messages.EDIT_BUTTON_LABEL );
      this._editButton.setHorizontalAlignment( 3 );
      this._editButton.setGrabHorizontalSpace( false );
      // Edit and remove start disabled until a selection event enables them. New buttons follow
      // only the stored flags.
      this._editButton.setEnabled( false );

      this._editButton.registerButtonListener( new IXButtonListener() {

        @Override
        public String changePressed() {
          edit();
          return null;
        }
      } );
      
      ITableViewerUI viewerUI = this._tableViewer.getTableViewerUI();
      if (viewerUI != null) {
        // An existing double-click action is kept. Only when none is set does a double-click run
        // the same edit as the button.
        if (viewerUI.getDoubleClickAction() == null) {
          viewerUI.setDoubleClickAction(new ParasoftAction() {
            @Override
            public void run() {
              edit();
            }
          });
        }
      } else {
        Logger.getLogger().warn("Null ITableViewerUI!"); //$NON-NLS-1$
      }

      buttonsContainer.add( this._editButton );
    }

    // If the remove button can be shown than initialize it, because it's linked to the table
    // (can be disabled/enabled when selection changes).
    if( this._removeButtonListener != null ) {
      this._removeButton = factory.createButton( REMOVE_BUTTON_CONTROL_ID, Messages.REMOVE_BUTTON_LABEL );
      this._removeButton.setHorizontalAlignment( 3 );
      this._removeButton.setGrabHorizontalSpace( false );
      this._removeButton.setEnabled( false );

      this._removeButton.registerButtonListener( new IXButtonListener() {

        @Override
        public String changePressed() {
          // Only the listener's return value is removed. The selection is checked just to see that
          // it is not empty.
          String[] aSelectedItems = getSelectedIdentifiers();
          // With nothing selected, the user listener is never called.
          if( aSelectedItems == null || aSelectedItems.length == 0 ) {
            return null;
          }

          List<String> removedItemsList = new ArrayList<>();
          // The remove button's listener is held in a field rather than captured, so it is read
          // when the button is pressed.
          String sRemovedItem = _removeButtonListener.changePressed();
          if( sRemovedItem != null ) {
            removedItemsList.add( sRemovedItem );
          }
          if( removedItemsList.size() <= 0 ) {
            return null;
          }
          /** The old items stored as a one string. */
          // because the selected items are removed, from GUI point of view there's a change in
          // editor's items -- the items have been removed. Because of it the old value has to be
          // stored
          String[] asItems = getItemsIdentifiers();
          String sOldValue = PreferenceUtil.arrayToPrefString( asItems, _delimiter );
          // removeAll drops every equal entry, not only the selected one. The event is fired even
          // if the returned item was not in the list.
          _itemsList.removeAll( removedItemsList );
          // Ensure that notification occurs every time items have been deleted.
          itemsChanged( sOldValue );
          return null;
        }
      } );

      buttonsContainer.add( this._removeButton );
    }
  }

  /**
   * Returns an array of items identifiers available in this table.
   * The order of elements corresponds to the order in which items are located in the table.
   * @return array of items identifiers or empty array if there's no items in the table
   */
  public String[] getItemsIdentifiers() {
    String[] asResult = new String[this._itemsList.size()];
    this._itemsList.toArray( asResult );
    return asResult;
  }

  /**
   * Sets items identifiers table viewer.
   * @param asItems The items to set in the table.
   */
  public void setItemsIdentifiers( String[] asItems ) {
    this._itemsList.clear();
    // The list object is refilled in place so that references to it stay valid.
    this._itemsList.addAll( Arrays.asList( asItems ) );
    refreshTable();
  }

  /**
   * Returns an item identifier of the currently selected item.
   * If more than one item is selected then the first one is returned.
   * If selection is empty then null is returned.
   * @return the selected item identifier or null if selection is empty
   */
  public String getSelectedIdentifier() {
    if( !isInitialized() ) {
      Logger.getLogger().warn( NOT_INITIALIZED_MSG );
      return null;
    }
    ISelection selection = getSelection();
    if( selection == null || selection.isEmpty() ) {
      return null;
    }

    List<Object> selectedElements = selection.getSelectedElements();
    // Only the first selected element is used. Its toString value serves as the identifier.
    Object obj = selectedElements.get( 0 );

    return ( obj != null ? obj.toString() : null );
  }

  /**
   * Returns an array of item identifiers currently selected in the table.
   * @return an array of item identifiers or null if selection is empty
   */
  private String[] getSelectedIdentifiers() {
    if( !isInitialized() ) {
      Logger.getLogger().warn( NOT_INITIALIZED_MSG );
      return null;
    }
    ISelection selection = getSelection();
    if( selection == null || selection.isEmpty() ) {
      return null;
    }

    Object[] aSelection = selection.getSelectedElementsArray();
    if( aSelection == null ) {
      return null;
    }

    List<String> selectedIdentifiers = new ArrayList<>();
    for( Object element : aSelection ) {
      // Null elements are skipped, so the result can be shorter than the selection.
      if( element != null ) {
        selectedIdentifiers.add( element.toString() );
      }
    }

    return selectedIdentifiers.toArray( new String[selectedIdentifiers.size()] );
  }

  /**
   * Sets the items separator character used to store the items as one string.
   * @param delimiter the items separator character
   */
  public void setStoreDelimiter( char delimiter ) {
    this._delimiter = delimiter;
  }

  /**
   * Sets whether the buttons of the table control can be enabled.
   * @param bEnabled new buttons' state - true or false
   */
  public void setButtonsEnabled( boolean bEnabled ) {
    this._bButtonsEnabled = bEnabled;
    // check if the control was created and thus is UI elements available
    if( !isInitialized() ) {
      return;
    }
    // Before creation only the flag is stored. It is applied to the buttons when they are next
    // updated.
    updateButtonsEnabled();
  }

  /**
   * Checks if the table control was created and thus it's elements are available.
   * @return true if the table control was created, false otherwise
   */
  public boolean isInitialized() {
    // The control counts as created only once the viewer has a UI. Before that, the pre-creation
    // setters only log a warning and the getters return the stored state.
    if( this._tableViewer.getTableViewerUI() != null ) {
      return true;
    }
    return false;
  }

  /**
   * Sets the currently enabled state of the table control.
   * The buttons are set according to the their current disabled state.
   * @param bEnabled new control's state - true or false
   */
  public void setEnabled( boolean bEnabled ) {
    this._bEnabled = bEnabled;

    // check if the control was created and thus is UI elements available
    if( !isInitialized() ) {
      return;
    }
    // After creation, the enabled state is read back from the table, not from the field.
    this._table.setEnabled( bEnabled );
    updateButtonsEnabled();
  }

  /**
   * Checks if the table control is currently enabled.
   * @return true if the table control is enabled, false otherwise
   */
  public boolean isEnabled() {
    if( !isInitialized() ) {
      // Before creation, only the stored field is available.
      return this._bEnabled;
    }
    return this._table.isEnabled();
  }

  /**
   * Returns the inner table viewer which displays the items table control.
   * @return the inner table viewer
   */
  public ITableViewer getTableViewer() {
    return this._tableViewer;
  }

  /**
   * Loads the list of items from a property file and sets it in GUI.
   * Items are loaded only if the store contains the items identifier.
   * @param store the property file which contains items
   * @see ICustomEditorLoader#load(IParasoftPreferenceStore)
   */
  @Override
  public void load( IParasoftPreferenceStore store ) {
    load( store, false, true );
  }

  /**
   * Sets the default items as the current value. Items are stored in the default map of given property file.
   * @param store the property file which contains items
   * @see ICustomEditorLoader#loadDefault(IParasoftPreferenceStore)
   */
  @Override
  public void loadDefault( IParasoftPreferenceStore store ) {
    load( store, true, false );
  }

  /**
   * Stores the currently set items as property attribute - it can be only a property file's attribute
   * (because it is a string attribute).
   * @param store the property file which contains the appropriate attribute
   * @see ICustomEditorLoader#store(IParasoftPreferenceStore)
   */
  @Override
  public void store( IParasoftPreferenceStore store ) {
    String[] asItems = getItemsIdentifiers();
    // Items are joined with the delimiter, which defaults to a newline. An item that contains the
    // delimiter will not split back into the same items on load.
    String sConcatenatedStrings = PreferenceUtil.arrayToPrefString( asItems, this._delimiter );
    store.setValue( this._sId, sConcatenatedStrings );
  }

  /**
   * Refreshes the table view.
   * If the table viewer UI has not been created than nothing is refreshed.
   */
  private void refreshTable() {
    ITableViewerUI tableViewerUI = this._tableViewer.getTableViewerUI();
    if( tableViewerUI == null ) {
      Logger.getLogger().warn( NOT_INITIALIZED_MSG );
      return;
    }
    tableViewerUI.refresh();
  }

  /**
   * Gets the current selection in the table viewer.
   * If the table viewer UI has not been created than null is returned.
   * @return the current selection in the table viewer or null if the table viewer UI has not been
   * created
   */
  private ISelection getSelection() {
    ITableViewerUI tableViewerUI = this._tableViewer.getTableViewerUI();
    if( tableViewerUI == null ) {
      Logger.getLogger().warn( NOT_INITIALIZED_MSG );
      return null;
    }
    return tableViewerUI.getSelection();
  }

  /**
   * Loads the items from the default value or from the current value of the store.
   * @param store the property file which contains field's values
   * @param bDefault true if the default value is read, false if the current value is read
   * @param bNotLoadIfNull <code>true</code> indicates that if the store doesn't contain the items
   * identifier then the items list is not changed, <code>false</code> that the items are always loaded
   */
  private void load( IParasoftPreferenceStore store, boolean bDefault, boolean bNotLoadIfNull ) {
    if( store == null ) {
      return;
    }

    // Plain load leaves the items unchanged when the key is absent. Loading defaults always
    // overwrites the items.
    if( bNotLoadIfNull && !store.contains( this._sId ) ) {
      // the attribute isn't set - nothing to load
      return;
    }

    String sConcatenatedStrings = null;
    if( bDefault ) {
      sConcatenatedStrings = store.getDefaultString( this._sId );
    } else {
      sConcatenatedStrings = store.getString( this._sId );
    }
    // Splitting uses the current delimiter, so it must match the one used when the value was
    // stored.
    String[] asItems = PreferenceUtil.prefStringToArray( sConcatenatedStrings, this._delimiter );
    // The list is cleared and refilled in place rather than replaced, because the new-button
    // listeners share the same list object.
    this._itemsList.clear();
    this._itemsList.addAll( Arrays.asList( asItems ) );

    refreshTable();
  }

  /**
   * Returns the number of buttons available in the table control.
   * @return the number of buttons available in the table control
   */
  private int getNumberOfButtons() {
    // This is one per new-button listener, plus one each for edit and remove when they are set.
    int resultNumber = this._newButtonListeners.size();
    if( this._editButtonListener != null ) {
      resultNumber += 1;
    }
    if( this._removeButtonListener != null ) {
      resultNumber += 1;
    }
    return resultNumber;
  }

  /**
   * Modifies the editor's table items located in the currently selected area.
   * Modifying items has to be done by handling the edit button listener.
   */
  private void edit() {
    if( this._editButtonListener == null ) {
      // Don't handle anything, because the listener isn't set.
      return;
    }
    String[] aSelectedItems = getSelectedIdentifiers();
    if( aSelectedItems == null || aSelectedItems.length == 0 ) {
      // Don't handle anything, because nothing is selected.
      return;
    }

    List<String> modifiedItemsList = new ArrayList<>();
    String sModifiedItem = this._editButtonListener.changePressed();
    if( sModifiedItem != null ) {
      modifiedItemsList.add( sModifiedItem );
    }
    if( modifiedItemsList.size() <= 0 ) {
      // All the items stayed the same, so nothing was changed.
      return;
    }

    boolean bChanged = false;
    int selectionStartIdx = -1;
    // If the listener returned one item for a multi selection, the sizes differ and the edit
    // counts as a change. Only a one-to-one, same-value result counts as unchanged.
    if( aSelectedItems.length == modifiedItemsList.size() ) {
      for( int i = 0; i < aSelectedItems.length; i++ ) {
        String sOldValue = aSelectedItems[i];
        String sNewValue = modifiedItemsList.get( i );
        if( !UObject.equals( sOldValue, sNewValue ) ) {
          // We don't check which items have changed. Just if any of them has changed.
          bChanged = true;
          break;
        }
      }
    } else {
      bChanged = true;
    }

    // Determine the start position index for new items.
    selectionStartIdx = this._itemsList.indexOf( aSelectedItems[0] );

    if( !bChanged ) {
      // the table has to be refreshed (it holds the old values)
      refreshTable();
      // All the items stayed the same, so nothing was changed.
      return;
    }

    /** The old items stored as a one string. */
    String[] asItems = getItemsIdentifiers();
    String sOldValue = PreferenceUtil.arrayToPrefString( asItems, this._delimiter );

    // old selected items are removed
    this._itemsList.removeAll( Arrays.asList( aSelectedItems ) );

    // new items are added
    addNewItems( this._itemsList, modifiedItemsList, selectionStartIdx );
    itemsChanged( sOldValue );
  }

  /**
   * Handle's the items changed event.
   * Th event is fired with the old and new items as the property change event string values.
   * @param sOldValue the old items stored as a one string
   */
  private void itemsChanged( String sOldValue ) {
    /** The new items stored as a one string. */
    String[] asNewItems = getItemsIdentifiers();
    String sNewValue = PreferenceUtil.arrayToPrefString( asNewItems, this._delimiter );

    // The table is refreshed before the event fires, so listeners see the updated view. The
    // constructor's listener then refreshes the model too.
    refreshTable();
    ParasoftPropertyChangeEvent event = new ParasoftPropertyChangeEvent( 1,
                                                                         this, this._sId, sOldValue, sNewValue );
    firePropertyChangeEvent( event );
  }

  /**
   * Sets if all buttons in the table control should be enabled or disabled
   * depending on the current table selection.
   */
  private void updateButtonsEnabled() {
    if( this._newButtons != null ) {
      for( IXButton _newButton : this._newButtons ) {
        // New buttons do not depend on the selection, so they follow only the buttons and control
        // flags.
        setButtonEnabled( _newButton, true );
      }
    }

    ISelection selection = getSelection();
    // Like tableSelectionChanged, edit and remove are enabled for a multi selection only when
    // their multi-selection flags allow it.
    boolean bEnabled = ( selection != null && !selection.isEmpty() );
    List<Object> selectedElements = bEnabled ? selection.getSelectedElements() : null;
    boolean bMulti = ( selectedElements != null && selectedElements.size() > 1 );
    setButtonEnabled( this._editButton, bEnabled && ( !bMulti || this._bEditMultiSelection ) );
    setButtonEnabled( this._removeButton, bEnabled && ( !bMulti || this._bRemoveMultiSelection ) );
  }

  /**
   * Sets if the given button should be enabled or disabled
   * depending on the current table selection and button's state.
   * The button's state indicates if it can be enabled at all according to a single selection.
   * @param button the button to update
   * @param bEnabled true if according to a selection the button can be enabled, false otherwise
   */
  private void setButtonEnabled( IXButton button, boolean bEnabled ) {
    if( button == null ) {
      return;
    }
    // A button is enabled only when the selection allows it, buttons are allowed and the control
    // is enabled. Clearing any of the three disables it.
    button.setEnabled( bEnabled && this._bButtonsEnabled && this._bEnabled );
  }

  /**
   * A method invoked on selection changed event.
   * Available buttons are enabled or disabled depending on a current selection.
   * @param event the current selection changed event
   */
  private void tableSelectionChanged( SelectionChangedEvent event ) {
    ISelection selection = event.getSelection();

    boolean bEditEnabled = false;
    boolean bRemoveEnabled = false;

    // With an empty selection the buttons are disabled.
    if( !selection.isEmpty() ) {
      List<Object> selectedElements = selection.getSelectedElements();
      // A null element list counts as size 0 and leaves both buttons disabled.
      int selectionSize = ( selectedElements != null ) ? selectedElements.size() : 0;
      if( selectionSize == 1 ) {
        // If only one item is selected than the remove and edit buttons are enabled.
        bRemoveEnabled = true;
        bEditEnabled = true;
      } else if( selectionSize > 1 ) {
        // The property says if the given button can handle multi selection.
        bRemoveEnabled = this._bRemoveMultiSelection;
        bEditEnabled = this._bEditMultiSelection;
      }
    }

    setButtonEnabled( this._editButton, bEditEnabled );
    setButtonEnabled( this._removeButton, bRemoveEnabled );
  }

  /**
   * Adds the items from the second list to the first list if they are not existing in the first list yet.
   * If the <code>startIdxToAdd</code> is set to the value >= 0 and < first list size than the new
   * items are added starting from the given index. Otherwise new items are added at the end.
   * The function return the list with added items (new items from the second list).
   * @param itemsList the list to which new items should be added
   * @param itemsToAdd the list of new items to add
   * @param startIdxToAdd the starting index where new items should be added or the value < 0 if
   * new items should be added at the end
   * @return the list of added items (items that didn't exist in the first list before calling the method).
   */
  private static List<String> addNewItems( List<String> itemsList, List<String> itemsToAdd, int startIdxToAdd ) {
    List<String> addedItems = new ArrayList<>();
    int newItemsCount = itemsToAdd.size();
    for( int i = 0; i < newItemsCount; i++ ) {
      String sItem = itemsToAdd.get( i );
      // Duplicates are never added. Only items that were not already present are returned, so the
      // caller can tell whether anything changed.
      if( !itemsList.contains( sItem ) ) {
        // The bound is checked against the current size on each pass. An index equal to the size
        // appends, and each insert moves the index forward so added items keep their order.
        if( startIdxToAdd >= 0 && startIdxToAdd < itemsList.size() ) {
          // add new items at the first selected' item index
          itemsList.add( startIdxToAdd, sItem );
          startIdxToAdd++;
        } else {
          // add new items at the end of the items list
          itemsList.add( sItem );
        }
        addedItems.add( sItem );
      }
    }

    return addedItems;
  }
}
