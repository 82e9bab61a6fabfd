package com.ellelia.xtest.common.ui.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Provides the common implementation for all action providers.
 */
public abstract class AbstractActionProvider implements IExtendableActionProvider {

  /**
   * Stays null until the first selectionChanged call, so subclasses must expect a null selection.
   */
  private Object[]               _aSelectedElements      = null;

  /**
   * Only the context list may be replaced by performInitialization with a sorted list.
   */
  private List<IMenuItem>        _contextMenuActions     = null;
  private List<IMenuItem>        _menuBarActions         = null;
  private List<IMenuItem>        _toolbarMenuActions     = null;
  private List<IMenuItem>        _selectionSensitiveActions = null;
  private ParasoftSelectionAction               _defaultOpenAction                           = null;

  /**
   * Set before performInitialization runs, so a nested initialize call from initializeActions does
   * not run initialization twice.
   */
  private boolean                _bInitialized  = false;
  private MenuItemSorter         _contextMenuSorter = null;

  /** Constant for providing external actions order in the context menu. */
  public static final String     EXTERNAL_ACTIONS_GROUP = "group.external"; //$NON-NLS-1$

  protected AbstractActionProvider(){
    _selectionSensitiveActions= new ArrayList<IMenuItem>();
    _contextMenuActions       = new ArrayList<IMenuItem>();
    _menuBarActions           = new ArrayList<IMenuItem>();
    _toolbarMenuActions       = new ArrayList<IMenuItem>();
  }


  /**
  * Clears all actions created in {@link #initializeActions()}
  */
  protected void clearActions() {
    // The default open action stays set; only the lists are emptied.
    _selectionSensitiveActions.clear();
    _contextMenuActions.clear();
    _menuBarActions.clear();
    _toolbarMenuActions.clear();
  }

  /**
   * Creates the actions of this provider.
   */
  protected abstract void initializeActions();  

  protected IMenuItem[] getContextMenuActionsInternal() {
    IMenuItem[] aActions = new IMenuItem[_contextMenuActions.size()];
    _contextMenuActions.toArray(aActions );
    return aActions;
  }

  /** 
   * Gets the array of visible actions for context menu depending on the selected items.
   *
   */
  @Override
  public IMenuItem[] getContextMenuActions() {
    initialize();
    // Without a selection no context item is offered, even ones that ignore the selection.
    if ((getCurrentSelection()!=null) && (getCurrentSelection().length != 0)) {
      return getVisibleContextMenuActions();
    } else {
      return new IMenuItem[0];
    }
  }
  
  protected IMenuItem[] getVisibleContextMenuActions() {
    List<IMenuItem> actionsList = new ArrayList<IMenuItem>();
    int size = _contextMenuActions.size();
    for(int i = 0; i < size; i++) { 
      IMenuItem item = _contextMenuActions.get(i);
      // Items of other types are always shown; a separator shows even when every action of its
      // group is hidden.
      if ((!(item instanceof ParasoftSelectionAction))
            || (((ParasoftSelectionAction)item).isVisible())) {
        if ((!(item instanceof ISelectionActionGroup))
            || (((ISelectionActionGroup)item).isVisible())) {
          actionsList.add(item);
        }
      } 
    }
    return actionsList.toArray(new IMenuItem[actionsList.size()]);
  }
  
  /** 
   * Responsible for providing actions to be displayed in the IDE menu bar.
   * 
   */
  @Override
  public IMenuItem[] getMenuActions() {
    initialize();
    return _menuBarActions.toArray(new IMenuItem[_menuBarActions.size()]);
  }

  /**
   * Returns an action for the specified global action id if it's supported by the action provider.
   * This implementation supports none and returns <code>null</code>.
   */
  @Override
  public IAction getGlobalAction(String sActionId) {
    return null;
  }

  /** 
   * Responsible for providing an action to be either invoked by double clicking 
   * on a tree node or by pressing the 'enter' key.
   */ 
  @Override
  public IAction getOpenAction() {
    initialize();
    return _defaultOpenAction;
  }

  /** 
   * Responsible for providing actions to be displayed in the IDE toolbar. 
   */ 
  @Override
  public IMenuItem[] getToolbarMenuActions() {
    initialize();
    return _toolbarMenuActions.toArray(new IMenuItem[_toolbarMenuActions.size()]);
  }

  /** 
   * Notifies the receiver that the underlying tree viewer selection has changed.
   * @param aSelectedElements - selected objects that represents the new selection of a tree viewer nodes.
   */ 
  @Override
  public void selectionChanged(Object[] aSelectedElements){
    // Runs initialization first so that the actions exist to receive the selection.
    initialize();
    this._aSelectedElements = aSelectedElements;

    // Listeners are called in registration order; one registered twice is notified twice.
    for(int i= 0, size= _selectionSensitiveActions.size(); i < size; i++){
      Object item= _selectionSensitiveActions.get(i);
      if (item instanceof IActionSelectionChangeListener) {
        ((IActionSelectionChangeListener)item).selectionChanged(aSelectedElements);
      }
    }
  }


  /** 
   * Adds a new context menu action. 
   * @param contextAction - action to be added to the context menu.
   * @param bSelectionSensitive - if true the action is selection sensitive.
   */
  public void addContextMenuAction(IMenuItem contextAction, boolean bSelectionSensitive) {
    addContextMenuAction(contextAction, EXTERNAL_ACTIONS_GROUP, bSelectionSensitive);
  }  

  /**
   * Adds a separator for the group the first time the group is seen, then appends the action after
   * the last item in the list, not after that group's other items.
   */
  @Override
  public void addContextMenuAction(IMenuItem contextAction, String sActionGroup,
      boolean bSelectionSensitive) {
    if (contextAction== null) {
      return;
    }
    boolean bActionGroupFound= false;
    // The loop keeps scanning after a match; only the flag matters.
    for(int i= 0, size= _contextMenuActions.size(); i< size; i++) {
      IMenuItem item = _contextMenuActions.get(i);
      if (item instanceof IActionSeparator &&
        sActionGroup.equals(((IActionSeparator)item).getCategoryName())) {
          bActionGroupFound= true;
      }                        
    }
    // The category is set before adding, so the sorter and the menu see the item's group.
    contextAction.setCategoryName(sActionGroup);
    if (!bActionGroupFound) {
      _contextMenuActions.add(new ParasoftActionSeparator(sActionGroup));
    }
    _contextMenuActions.add(contextAction);
    if (bSelectionSensitive) {
      markAsSelectionSensitive(contextAction);
    }
  }  

  /**
   * Sets the order of Context Menu Actions within Context Menu Groups 
   */
  protected void setContextMenuSorter(MenuItemSorter contextMenuSorter) {
    _contextMenuSorter = contextMenuSorter;
  }

  /** 
   * Adds a new toolbar action menu action.
   * @param toolbarAction - action to be added to the toolbar.
   * @param bSelectionSensitive - if true the action is selection sensitive.
   */
  public void addToolbarMenuAction(IMenuItem toolbarAction, boolean bSelectionSensitive) {
    addMenuActionInternal(_toolbarMenuActions, toolbarAction, bSelectionSensitive);
  }

  /** 
   * Adds a new menu bar action menu action.
   * @param menuBarAction - action to be added to the menu bar.
   * @param bSelectionSensitive - if true the action is selection sensitive.
   */
  public void addMenubarAction(IMenuItem menuBarAction, boolean bSelectionSensitive) {
    addMenuActionInternal(_menuBarActions, menuBarAction, bSelectionSensitive);
  }

  /**
   * Add the specified action to the list of actions.
   */
  private void addMenuActionInternal(List<IMenuItem> menuActions, IMenuItem action,
      boolean bSelectionSensitive) {
    // Null actions are not filtered here, unlike in addContextMenuAction.
    menuActions.add(action);
    if (bSelectionSensitive) {
      markAsSelectionSensitive(action);
    }
  }

  /**
   * Mark the passed item as selection sensitive, so that it is notified by
   * {@link #selectionChanged(Object[])}. Items which are not
   * {@link IActionSelectionChangeListener}s are ignored.
   */
  public void markAsSelectionSensitive(IMenuItem item) {        
    // Non-listeners are dropped silently, so no notification reaches them even when the caller
    // asked for one.
    if (!(item instanceof IActionSelectionChangeListener)) {
      return;
    }
    this._selectionSensitiveActions.add(item);
  }

  /** 
   * Sets the default open action to be used on double click or when pressing the Enter key. 
   * The specified action is also marked as selection sensitive. 
   */
  protected void setDefaultOpenAction(ParasoftSelectionAction openAction) {
    this._defaultOpenAction= openAction;
    markAsSelectionSensitive(this._defaultOpenAction);
  }

  /** 
   * Gets the selection that was valid when {@link #selectionChanged(Object[]) selectionChanged()} was 
   * last called.
   */
  protected Object[] getCurrentSelection(){
    return _aSelectedElements; 
  }  

  /** Returns <code>true</code> if {@link #initialize()} was called before; <code>false</code> otherwise. 
   */
  protected synchronized boolean isInitialized() {
    return _bInitialized;
  }
  
  /** Initializes the action provider.  Calls {@link #performInitialization()} during initialization. */  
  protected synchronized void initialize() {
    if (!_bInitialized) {
      _bInitialized = true;
      performInitialization();
    }
  }
  
  /**
   * Used to initialize menu actions. 
   * <br>
   * This method is called by {@link #initialize()} method.
   */
  protected void performInitialization() {
    initializeActions();
    if (_contextMenuSorter!=null) {
      IMenuItem[] aItems = _contextMenuActions.toArray(new IMenuItem[_contextMenuActions.size()]);
      // Arrays.sort is stable, so items with equal order keep their insertion order, which keeps
      // each action after its separator only when orders match.
      Arrays.sort(aItems, _contextMenuSorter);
      _contextMenuActions = new ArrayList<IMenuItem>(Arrays.asList(aItems));
    }
  }   
  
  /**
   * Orders items by category-independent rank; separators all precede actions, so groups are not
   * kept together when a sorter is set.
   */
  public static class MenuItemSorter implements Comparator<IMenuItem> {
    
    private final int _defaultMenuItemOrder;
    
    public MenuItemSorter(int defaultMenuItemOrder) {
      _defaultMenuItemOrder = defaultMenuItemOrder;  
    }
  
    /**
     * Separators are placed before other items; the remaining items are ordered by
     * their order, or the default order if they do not implement ISortableMenuItem.
     */
    @Override
    public int compare(IMenuItem o1, IMenuItem o2) {
      if (o1 instanceof IActionSeparator && !(o2 instanceof IActionSeparator)) {
        return -1;
      }
      if (!(o1 instanceof IActionSeparator) && o2 instanceof IActionSeparator) {
        return 1;
      }
      int orderItem1 = _defaultMenuItemOrder;
      int orderItem2 = _defaultMenuItemOrder;
      if (o1 instanceof ISortableMenuItem) {
        orderItem1 = ((ISortableMenuItem)o1).getOrder();
      }
      if (o2 instanceof ISortableMenuItem) {
        orderItem2 = ((ISortableMenuItem)o2).getOrder(); 
      }
      // Subtraction can overflow for orders near the int limits, e.g. Integer.MIN_VALUE minus 1
      // turns positive.
      return orderItem1 - orderItem2;
    }  
  }  
}
