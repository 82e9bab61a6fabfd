/*
 * Supplies the variables tree's context menu: a separator for the focus group, followed by
 * VariablesFocusAction when that action is visible. selectionChanged stores each selection and
 * forwards it to the action, and the menu stays empty until the first call. Global, toolbar, menu
 * and open actions are not provided; those getters return null.
 */
package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.ui.actions.IAction;
import com.ellelia.xtest.common.ui.actions.IActionProvider;
import com.ellelia.xtest.common.ui.actions.IActionSeparator;
import com.ellelia.xtest.common.ui.actions.IMenuItem;
import com.ellelia.xtest.common.ui.actions.ParasoftActionSeparator;
import com.ellelia.xtest.common.ui.actions.ParasoftSelectionAction;

import java.util.ArrayList;
import java.util.List;

public class VariablesTreeActionProvider implements IActionProvider {

   private Object[] _aSelectedElements = null;

   /**
    * Created once in the constructor and reused for every selection.
    */
   private ParasoftSelectionAction _focusAction = null;
   private IActionSeparator _focusSeparator = null;

   public static final String GROUP_FOCUS = "variables.focus";

   public VariablesTreeActionProvider() {
      initializeActions();
   }

   public IAction getGlobalAction( String sActionId ) {
      return null;
   }

   public IMenuItem[] getContextMenuActions() {
      // Null until selectionChanged is first called, so no menu is built before a selection
      // arrives.
      if( _aSelectedElements == null ) {
         return new IMenuItem[0];
      }

      List<IMenuItem> actionsList = new ArrayList<IMenuItem>();

      // focus
      actionsList.add( _focusSeparator );
      if( _focusAction.isVisible() ) {
         // The action's category is reset to the separator's category each time so the action is
         // grouped under it.
         _focusAction.setCategoryName( _focusSeparator.getCategoryName() );
         actionsList.add( _focusAction );
      }

      IMenuItem[] aActions = new IMenuItem[actionsList.size()];
      return actionsList.toArray( aActions );
   }

   public IMenuItem[] getToolbarMenuActions() {
      return null;
   }

   public IMenuItem[] getMenuActions() {
      return null;
   }

   public IAction getOpenAction() {
      return null;
   }

   public void selectionChanged( Object[] aSelectedElements ) {
      _aSelectedElements = aSelectedElements;
      _focusAction.selectionChanged( aSelectedElements );
   }

   private void initializeActions() {
      _focusAction = new VariablesFocusAction();
      _focusAction.setCategoryName( GROUP_FOCUS );
      _focusSeparator = new ParasoftActionSeparator( GROUP_FOCUS );
   }

}
