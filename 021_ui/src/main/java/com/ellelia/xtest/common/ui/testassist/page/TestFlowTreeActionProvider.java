/*
 * Supplies the context menu, toolbar and open action for the test flow tree. Three selection
 * actions are created once in the constructor, and selectionChanged passes every selection to
 * them. getContextMenuActions and getOpenAction then ask those actions for visibility, so
 * selectionChanged must run first for their answers to match the current selection. The toolbar
 * holds a single UnfocusAction, which ignores the selection.
 */
package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.ui.UCommonImageProvider;
import com.ellelia.xtest.common.ui.actions.ChangeExpandStateAction;
import com.ellelia.xtest.common.ui.actions.IAction;
import com.ellelia.xtest.common.ui.actions.IActionProvider;
import com.ellelia.xtest.common.ui.actions.IActionSeparator;
import com.ellelia.xtest.common.ui.actions.IMenuItem;
import com.ellelia.xtest.common.ui.actions.ParasoftActionSeparator;
import com.ellelia.xtest.common.ui.actions.ParasoftSelectionAction;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;

import java.util.ArrayList;
import java.util.List;

public class TestFlowTreeActionProvider implements IActionProvider {
  
  /**
   * Kept only so it can be handed to ChangeExpandStateAction when the actions are created.
   */
  private ITreeViewer     _viewer = null;
  
  /**
   * Last selection received; it stays null until selectionChanged is first called, and while it is
   * null the context menu is empty.
   */
  private Object[]        _aSelectedElements = null;
  
  private ParasoftSelectionAction _goToAction = null;
  private ParasoftSelectionAction _goToCallerAction = null;
  private ParasoftSelectionAction _changeExpandState = null;
  
  private IActionSeparator       _goToSeparator = null;
  
  /**
   * Built once in initializeActions and returned as is by getToolbarMenuActions.
   */
  private IMenuItem[]       _aToolbarActions = null;
  
  // group identifiers
  public static final String GROUP_GO_TO = "testflow.goto"; //$NON-NLS-1$
   
  //////////////////////////////////////////////////////////////////////
  // Public Methods - (TestFlowTreeActionProvider)
  //////////////////////////////////////////////////////////////////////
  
  /**
   * Creates an instance of the class.
   * @param treeViewer tree viewer to which the provider is attached.
   */
  public TestFlowTreeActionProvider( ITreeViewer treeViewer ) {
    _viewer = treeViewer;
    
    initializeActions();
  }  
  
  //////////////////////////////////////////////////////////////////////
  // IActionProvider implementation
  //////////////////////////////////////////////////////////////////////
  
  /**
   * @see IActionProvider#getGlobalAction(String)
   */
  public IAction getGlobalAction( String sActionId ) {    
    // no global actions to be handled for this tree
    return null;
  }

  /**
   * @see IActionProvider#getContextMenuActions()
   */
  public IMenuItem[] getContextMenuActions() {
    // No selection has been delivered yet, so an empty array is returned rather than null.
    if( _aSelectedElements == null ) {
      return new IMenuItem[0];
    }
    
    List<IMenuItem> actionsList = new ArrayList<IMenuItem>();
    
    // The separator is always added first, even when neither go-to action is visible, so the menu
    // can hold only the separator.
    actionsList.add( _goToSeparator );
    if( _goToCallerAction.isVisible() ) {
      // The category is copied from the separator so that the action groups under it; it is the
      // same GROUP_GO_TO value already set when the action was created.
      _goToCallerAction.setCategoryName( _goToSeparator.getCategoryName() );
      actionsList.add( _goToCallerAction );
    }
    if( _goToAction.isVisible() ) {
      _goToAction.setCategoryName( _goToSeparator.getCategoryName() );
      actionsList.add( _goToAction );
    }
    
    IMenuItem[] aActions = new IMenuItem[ actionsList.size() ];
    return actionsList.toArray( aActions );
  }

  /**
   * @see IActionProvider#getToolbarMenuActions()
   */
  public IMenuItem[] getToolbarMenuActions() {
    return _aToolbarActions;
  }

  /**
   * @see IActionProvider#getMenuActions()
   */
  public IMenuItem[] getMenuActions() {
    return null;
  }
  
  /**
   * @see IActionProvider#getOpenAction()
   */
  public IAction getOpenAction() {
    // Priority order: the caller location first, then the plain go-to, and finally expand or
    // collapse, so opening a node with no location still toggles it in the tree.
    if( _goToCallerAction.isVisible() ) {
      return _goToCallerAction;
    }
    if( _goToAction.isVisible() ) {
      return _goToAction;
    }
    return _changeExpandState;
  }
  
  /**
   * @see IActionProvider#selectionChanged(Object[])
   */
  public void selectionChanged( Object[] aSelectedElements ) {
    // Each action keeps its own view of the selection, so forwarding to all three keeps their
    // isVisible answers consistent with the stored array.
    _aSelectedElements = aSelectedElements;
    
    _goToAction.selectionChanged( aSelectedElements );
    _goToCallerAction.selectionChanged( aSelectedElements );
    _changeExpandState.selectionChanged( aSelectedElements );
  }
  
  //////////////////////////////////////////////////////////////////////
  // Private Methods
  //////////////////////////////////////////////////////////////////////  
  
  private void initializeActions() {
    // create actions
    _goToAction = createGoToAction();
    _goToCallerAction = createGoToCallerAction();
    _changeExpandState = createChangeExpandStateAction();
    
    // create separators
    _goToSeparator = new ParasoftActionSeparator( GROUP_GO_TO );

    // The toolbar array is created once and shared by every call to getToolbarMenuActions.
    _aToolbarActions = new IMenuItem[1];
    _aToolbarActions[0] = new UnfocusAction();
  }
  
  private ParasoftSelectionAction createGoToAction() {
    // Both go-to actions share the same image and category, so they appear side by side under one
    // separator.
    TestFlowGoToAction action = new TestFlowGoToAction();
    action.setImage( UCommonImageProvider.getInstance().getImage( "actions/goto.gif" ) );
    action.setCategoryName( GROUP_GO_TO );
    return action;
  }

  private ParasoftSelectionAction createGoToCallerAction() {
    TestFlowGoToCallerAction action = new TestFlowGoToCallerAction();
    action.setImage( UCommonImageProvider.getInstance().getImage( "actions/goto.gif" ) );
    action.setCategoryName( GROUP_GO_TO );
    return action;
  }
  
  private ParasoftSelectionAction createChangeExpandStateAction() {
    // Gets the viewer so it can expand or collapse nodes in this tree.
    ChangeExpandStateAction action = new ChangeExpandStateAction( _viewer );
    return action;
  }
}
