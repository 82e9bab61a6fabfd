/*
 * Builds a three-column editor for picking items: available items on the left, chosen items on the
 * right, and add, remove, up and down buttons between them. createControl must run before any
 * other method that touches the lists, because they all use the lists and buttons it creates. The
 * chosen items are persisted under one preference key as their ids joined by a separator, and load
 * rebuilds both lists from the full item array using that stored string. Every selection change
 * and every button action ends in updateButtonsState, which enables each button from the enabled
 * flag, the current selections, item positions and each item's removable flag.
 */
package com.ellelia.xtest.common.ui.xeditors.custom;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.selection.ISelectionChangedListener;
import com.ellelia.xtest.common.ui.selection.SelectionChangedEvent;
import com.ellelia.xtest.common.ui.xeditors.EditorItem;
import com.ellelia.xtest.common.ui.xeditors.ICustomEditorLoader;
import com.ellelia.xtest.common.ui.xeditors.IXButton;
import com.ellelia.xtest.common.ui.xeditors.IXButtonListener;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXList;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Two-column list of elements with buttons allowing user to move items between the two, move them
 * up and down, remove or add to the second column.
 * 
 */

public class ListChooserControl implements ICustomEditorLoader {

  /**
   * Preference key that store writes and load reads.
   */
  private final String _sId;
  /**
   * Full item set. load starts the left list from it, and moveItems takes moved items from it, so
   * moved items arrive in this array's order rather than selection order.
   */
  private final ListChooserItem[] _aItems;

  private String _sLeftLabel = ""; //$NON-NLS-1$
  private String _sRightLabel = ""; //$NON-NLS-1$

  /**
   * Stays null until createControl finishes, which is what isInitialized tests.
   */
  private IXContainer _mainContainer = null;

  private IXList _leftList = null;
  private IXList _rightList = null;
  private IXButton _addButton = null;
  private IXButton _delButton = null;
  private IXButton _upButton = null;
  private IXButton _downButton = null;

  /**
   * Kept apart from the widgets so a value set before createControl is applied when the widgets
   * are built; while false, updateButtonsState disables all four buttons.
   */
  private boolean _bEnabled = true;
  /**
   * Read only in createControl, so it must be set before that call to have any effect.
   */
  private boolean _bGrabVerticalSpace = false;

  /**
   * Used to join ids in store and to split them in load; String.split treats it as a regular
   * expression.
   */
  private String _sSeparator = DEFAULT_SEPARATOR;
  
  private static final String DEFAULT_SEPARATOR = ","; //$NON-NLS-1$

  /**
   * Constructor.
   * 
   * @param sId ID of the control.
   * @param aItems Items which will be shown in the left list.
   */
  public ListChooserControl( String sId, ListChooserItem[] aItems ) {
    _sId = sId;
    _aItems = aItems;
  }

  /**
   * Toggles the enabled state of the control.
   * 
   * The control performs enabled depending on its state and the states specified for its children.
   * 
   * @param bEnabled The new enabled state for this group and all it's children.
   */
  public void setEnabled( boolean bEnabled ) {
    _bEnabled = bEnabled;
    // Before createControl there are no widgets, so only the flag is recorded; createControl
    // applies it later.
    if( isInitialized() ) {
      _mainContainer.setEnabled( _bEnabled );
      updateButtonsState();
    }
  }

  /**
   * Checks value of control's initialized flag.
   * 
   * @return true if control is initialized, and false otherwise.
   */
  public boolean isInitialized() {
    if( _mainContainer != null ) {
      return true;
    }
    return false;
  }
  
  /**
   * Set separator used to join chosen items.
   * 
   * @param sNewSeparator separator used to join chosen items.
   */
  public void setSeparator( String sNewSeparator ){
    _sSeparator = sNewSeparator;
  }
  
  /**
   * Set grab vertical space flag for the container, left and right lists.
   * 
   * @param bGrab if true, then flag grab vertical space will be set for those elements.
   */
  public void setGrabVerticalSpace( boolean bGrab ) {
    _bGrabVerticalSpace = bGrab;
  }
  
  /**
   * Sets label in the left column.
   * 
   * @param sLeftLabel label in the left column.
   */
  public void setLeftLabel( String sLeftLabel ) {
    _sLeftLabel = sLeftLabel;
  }

  /**
   * Sets label in the right column.
   * 
   * @param sRightLabel label in the right column.
   */
  public void setRightLabel( String sRightLabel ) {
    _sRightLabel = sRightLabel;
  }

  /**
   * Creates the container holding both lists and the buttons.
   * 
   * @param factory factory used to create the editors.
   * @return the main container of the control.
   */
  public IXContainer createControl( IXEditorsFactory factory ) {
    IXContainer container = factory.createContainer( MAIN_CONTAINER_ID, null );
    // Three columns hold the left container, the button column and the right container, added in
    // that order below.
    container.setNumberOfColumns( 3 );
    container.setGrabHorizontalSpace( true );
    container.setGrabVerticalSpace( _bGrabVerticalSpace );	
    container.setCustomLoader( this );
    
    _leftList = factory.createList( LEFT_LIST_ID );
    _leftList.setGrabHorizontalSpace( true );
    _leftList.setGrabVerticalSpace( _bGrabVerticalSpace );
    // Copied into a new list so the left list is not backed by the _aItems array.
    List<EditorItem> items = new ArrayList<EditorItem>();
    items.addAll( Arrays.asList( _aItems ) );
    _leftList.setItems( items );
    _leftList.setMultiSelection( true );

    _rightList = factory.createList( RIGHT_LIST_ID );
    _rightList.setGrabHorizontalSpace( true );
    _rightList.setGrabVerticalSpace( _bGrabVerticalSpace );
    _rightList.setMultiSelection( true );

    // One listener serves both lists, so a selection change on either side recomputes all button
    // states.
    ISelectionChangedListener listListener = new ISelectionChangedListener() {
      @Override
      public void selectionChanged( SelectionChangedEvent event ) {
        updateButtonsState();
      }
    };

    _leftList.addSelectionListener( listListener );
    _rightList.addSelectionListener( listListener );
    
    IXContainer leftContainer = factory.createContainer( LEFT_CONTAINER_ID, null );
    leftContainer.setGrabVerticalSpace( _bGrabVerticalSpace );	
    if( UString.isNonEmpty( _sLeftLabel )) {
      leftContainer.add( factory.createLabel( LEFT_LABEL_ID, _sLeftLabel ) );
    }
    leftContainer.add( _leftList );
    
    IXContainer rightContainer = factory.createContainer( RIGHT_CONTAINER_ID, null );
    if( UString.isNonEmpty( _sRightLabel )) {
      rightContainer.add( factory.createLabel( RIGHT_LABEL_ID, _sRightLabel ) );
    }
    rightContainer.setGrabVerticalSpace( _bGrabVerticalSpace );
    rightContainer.add( _rightList );

    container.add( leftContainer );
    container.add( createButtonsContainer( factory ) );
    container.add( rightContainer );

    // Assigned only after every child and button exists, so the setEnabled call that follows can
    // reach updateButtonsState, which uses the buttons.
    _mainContainer = container;
    setEnabled( _bEnabled );
    return _mainContainer;
  }

  /**
   * Sets label of the left list.
   * 
   * @param sLabel label of the left list.
   */
  public void setLeftListLabel( String sLabel ) {
    _sLeftLabel = sLabel;
  }

  /**
   * Sets label of the right list.
   * 
   * @param sLabel label of the right list.
   */
  public void setRightListLabel( String sLabel ) {
    _sRightLabel = sLabel;
  }

  /**
   * @return copy of the items in the right list.
   */
  public List<EditorItem> getChosenItems() {
    // Requires createControl to have run; the returned list is a new list, but the items in it are
    // the same objects.
    return new ArrayList<EditorItem>( _rightList.getItems() );
  }

  /**
   * @return copy of the items in the left list.
   */
  public List<EditorItem> getAvailableItems() {
    return new ArrayList<EditorItem>( _leftList.getItems() );
  }

  @Override
  public void load( IParasoftPreferenceStore store ) {
    load( store, false );
  }

  @Override
  public void loadDefault( IParasoftPreferenceStore store ) {
    load( store, true );
  }

  @Override
  public void store( IParasoftPreferenceStore store ) {
    // With no chosen items the initial value is stored unchanged. Otherwise ids are joined in
    // right-list order, so chosen items a then b with the default separator give "a,b".
    String sValue = ""; //$NON-NLS-1$
    List<EditorItem> items = _rightList.getItems();
    EditorItem[] aItems = items.toArray( new EditorItem[items.size()] );
    String[] asItems = EditorItem.getIds( aItems );
    if( !UArrays.isEmpty( asItems ) ) {
      sValue = StringUtil.join( _sSeparator, asItems );
    }
    store.setValue( _sId, sValue );
  }

  /**
   * Rebuilds both lists from _aItems, whatever they currently hold. Right-list order follows the
   * stored order, and unknown or repeated ids are skipped because removeItem finds no match for
   * them. With items a, b, c and stored "c,a,c", the right list becomes c, a and the left list b.
   */
  private void load( IParasoftPreferenceStore store, boolean bDefaultValue ) {
    List<EditorItem> leftItems = new ArrayList<EditorItem>( Arrays.asList( _aItems ) );
    List<EditorItem> rightItems = new ArrayList<EditorItem>();
    
    String sValue = bDefaultValue ? store.getDefaultString( _sId ) : store.getString( _sId );
    if( !UString.isEmpty( sValue ) ) {
      String[] asValues = sValue.split( _sSeparator );
      for( String sId : asValues ) {
        EditorItem selected = removeItem( leftItems, sId );
        if( selected != null ) {
          rightItems.add( selected );
        }
      }
    }

    _leftList.setItems( leftItems );
    _rightList.setItems( rightItems );
  }

  private IXContainer createButtonsContainer( IXEditorsFactory factory ) {
    IXContainer container = factory.createContainer( BUTTONS_CONTAINER_ID, null );
    container.setGrabHorizontalSpace( false );
    _addButton = factory.createButton( ADD_BUTTON_ID, Messages.ADD_BUTTON_LABEL );
    _delButton = factory.createButton( DEL_BUTTON_ID, Messages.REMOVE_BUTTON_LABEL );
    _upButton = factory.createButton( UP_BUTTON_ID, Messages.UP_BUTTON_LABEL );
    _downButton = factory.createButton( DOWN_BUTTON_ID, Messages.DOWN_BUTTON_LABEL );

    _addButton.setGrabHorizontalSpace( true );
    _delButton.setGrabHorizontalSpace( true );
    _upButton.setGrabHorizontalSpace( true );
    _downButton.setGrabHorizontalSpace( true );

    _addButton.registerButtonListener( new IXButtonListener() {
      @Override
      public String changePressed() {
        addItems();
        return null;
      }
    } );
    _delButton.registerButtonListener( new IXButtonListener() {
      @Override
      public String changePressed() {
        removeItems();
        return null;
      }
    } );
    _upButton.registerButtonListener( new IXButtonListener() {
      @Override
      public String changePressed() {
        moveUp();
        return null;
      }
    } );
    _downButton.registerButtonListener( new IXButtonListener() {
      @Override
      public String changePressed() {
        moveDown();
        return null;
      }
    } );
    container.add( _addButton );
    container.add( _delButton );
    container.add( _upButton );
    container.add( _downButton );
    return container;
  }

  /**
   * Selection is set by item id, not by index.
   */
  protected void setLeftSelection( EditorItem... items ) {
    _leftList.setSelection( EditorItem.getIds( items ) );
  }

  protected void setRightSelection( EditorItem... items ) {
    _rightList.setSelection( EditorItem.getIds( items ) );
  }

  protected void addItems() {
    moveItems( _leftList, _rightList );
  }

  /**
   * Removed items are appended to the end of the left list, not put back at their original
   * positions.
   */
  protected void removeItems() {
    moveItems( _rightList, _leftList );
  }

  protected void moveUp() {
    List<EditorItem> items = new ArrayList<EditorItem>( _rightList.getItems() );
    // Ids are saved before reordering so the same items can be selected again afterwards, since
    // their indices change.
    String[] asSelected = _rightList.getSelection();
    int[] selected = _rightList.getSelectionIndices();
    if( UArrays.isEmpty( selected ) ) {
      return;
    }
    // Ascending order keeps adjacent selected items in order. For a, b, c with indices 1 and 2
    // selected, b moves to 0, giving b, a, c, then c moves to 1, giving b, c, a.
    Arrays.sort( selected );
    // If the top item is selected, nothing moves at all.
    if( selected[0] <= 0 ) {
      return;
    }
    for( int index : selected ) {
      if( index > 0 ) {
        EditorItem item = items.remove( index );
        items.add( index - 1, item );
      }
    }
    _rightList.setItems( items );
    _rightList.setSelection( asSelected );
    updateButtonsState();
  }

  protected void moveDown() {
    List<EditorItem> items = new ArrayList<EditorItem>( _rightList.getItems() );
    String[] asSelected = _rightList.getSelection();
    int[] selected = _rightList.getSelectionIndices();
    if( UArrays.isEmpty( selected ) ) {
      return;
    }
    Arrays.sort( selected );
    // If the bottom item is selected, nothing moves at all.
    if ( selected[selected.length - 1] >= items.size() - 1) {
      return;
    }
    
    // Walks from the highest index down so each moved item does not run into the next one. For a,
    // b, c, d with indices 0 and 2 selected, c moves to 3, then a moves to 1, giving b, a, d, c.
    for (int i = selected.length - 1; i >= 0; i--) {
      int index = selected[i];
      if ( index < items.size() - 1 ) {
        EditorItem item = items.remove( index );
        items.add( index + 1, item );
      }
    }
    _rightList.setItems( items );
    _rightList.setSelection( asSelected );
    updateButtonsState();
  }

  private void moveItems( IXList fromList, IXList toList ) {
    String[] asSelectedIds = fromList.getSelection();
    if( UArrays.isEmpty( asSelectedIds ) ) {
      return;
    }
    // A set gives constant-time lookups while scanning _aItems.
    Set<String> selectedIds = new HashSet<String>( Arrays.asList( asSelectedIds ) );
    List<EditorItem> items = new ArrayList<EditorItem>();
    for( EditorItem editorItem : _aItems ) {
      if( selectedIds.contains( editorItem.getId() ) ) {
        items.add( editorItem );
      }
    }
    // removeAll matches items by equals, and the moved items are appended to the end of the target
    // list.
    List<EditorItem> leftItems = new ArrayList<EditorItem>( fromList.getItems() );
    leftItems.removeAll( items );
    fromList.setItems( leftItems );
    List<EditorItem> rightItems = new ArrayList<EditorItem>( toList.getItems() );
    rightItems.addAll( items );
    toList.setItems( rightItems );

    updateButtonsState();
  }

  /**
   * Removes and returns only the first item whose id equals sId, or null when none does; load
   * relies on this to drop unknown and repeated ids.
   */
  private static EditorItem removeItem( List<EditorItem> items, String sId ) {
    for( Iterator<EditorItem> iterator = items.iterator(); iterator.hasNext(); ) {
      EditorItem item = iterator.next();
      if( sId.equals( item.getId() ) ) {
        iterator.remove();
        return item;
      }
    }
    return null;
  }

  /**
   * Add needs a left selection. Delete needs a right selection in which every selected item is
   * removable. Up is disabled when the first right item is selected, and down when the last one
   * is. For right items a, b, c, selecting b enables both up and down, while selecting a and c
   * disables both.
   */
  private void updateButtonsState() {
    boolean bAdd = _bEnabled;
    boolean bDelete = _bEnabled;
    boolean bMoveUp = _bEnabled;
    boolean bMoveDown = _bEnabled;

    if( _bEnabled ) {
      String[] aLeftSelection = _leftList.getSelection();
      bAdd = !UArrays.isEmpty( aLeftSelection );
      String[] aRightSelection = _rightList.getSelection();
      if( !UArrays.isEmpty( aRightSelection ) ) {
        Set<String> rightSelection = new HashSet<String>();
        rightSelection.addAll( Arrays.asList( aRightSelection ) );
        List<EditorItem> rightItems = _rightList.getItems();
        bDelete = true;
        for( int i = 0; i < rightItems.size(); ++i ) {
          // Assumes every right-list item is a ListChooserItem, which holds for items taken from
          // _aItems.
          ListChooserItem item = (ListChooserItem)rightItems.get( i );
          boolean bSelected = rightSelection.contains( item.getId() );
          if( bSelected ) {
            bDelete = bDelete && item.isRemovable();
          }
          if( i == 0 ) {
            bMoveUp = !bSelected;
          }
          if( i == rightItems.size() - 1 ) {
            bMoveDown = !bSelected;
          }
        }
      } else {
        // With nothing selected on the right, none of the right-side actions can apply.
        bDelete = false;
        bMoveUp = false;
        bMoveDown = false;
      }
    }
    _addButton.setEnabled( bAdd );
    _delButton.setEnabled( bDelete );
    _upButton.setEnabled( bMoveUp );
    _downButton.setEnabled( bMoveDown );
  }
  
  //------------------------------------------------------
  // Control ids
  //------------------------------------------------------
  
  private static final String MAIN_CONTAINER_ID = "main.container"; //$NON-NLS-1$
  private static final String LEFT_CONTAINER_ID = "left.container"; //$NON-NLS-1$
  private static final String RIGHT_CONTAINER_ID = "right.container"; //$NON-NLS-1$
  private static final String BUTTONS_CONTAINER_ID = "buttons.container"; //$NON-NLS-1$

  private static final String ADD_BUTTON_ID = "add.button"; //$NON-NLS-1$
  private static final String DEL_BUTTON_ID = "del.button"; //$NON-NLS-1$
  private static final String UP_BUTTON_ID = "up.button"; //$NON-NLS-1$
  private static final String DOWN_BUTTON_ID = "down.button"; //$NON-NLS-1$

  private static final String LEFT_LIST_ID = "left.list"; //$NON-NLS-1$
  private static final String RIGHT_LIST_ID = "right.list"; //$NON-NLS-1$
  
  private static final String LEFT_LABEL_ID = "left.label"; //$NON-NLS-1$
  private static final String RIGHT_LABEL_ID = "right.label"; //$NON-NLS-1$
}
