/*
 * Builds a menu group whose actions are created once, in the constructor, from configuration
 * templates. Every ITestConfigurationTemplateProvider service found in the current
 * UIServiceContext contributes one NewConfigAction per template, each tied to the given
 * ConfigTreeInput. The group's visibility is not stored but derived on each call from the
 * visibility of its member actions.
 */
package com.ellelia.xtest.common.ui.configs.actions;

import com.ellelia.xtest.common.ui.actions.AbstractSelectionActionGroup;
import com.ellelia.xtest.common.ui.actions.IAction;
import com.ellelia.xtest.common.ui.actions.IMenuItem;
import com.ellelia.xtest.common.ui.actions.ParasoftSelectionAction;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.configs.ConfigTreeInput;
import com.ellelia.xtest.configuration.api.ITestConfigurationTemplateProvider;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.List;

public class NewConfigActionGroup extends AbstractSelectionActionGroup {

  /**
   * Create a new instance of NewConfigActionGroup.
   * 
   * @param input The ConfigTreeInput instance used to
   *              associate with specific ConfigTree.
   */
  public NewConfigActionGroup( ConfigTreeInput input ) {
    setLabel( Messages.ConfigTreeActionProvider_NewActionGroupLabel );
    contributeActions( input );
  }

  /*
   * Contribute actions to this group.
   */
  private void contributeActions( ConfigTreeInput input ) {
    final UIServiceContext context = UIServiceContext.get();
    final List<NewConfigAction> actions = new ArrayList<NewConfigAction>();
    // The nested loops add actions in provider order, then template order, which sets the menu
    // order. With no providers or no templates the group gets an empty array, so isVisible returns
    // false.
    List<ITestConfigurationTemplateProvider> providers = ServiceUtil.getServices(ITestConfigurationTemplateProvider.class,
                                                                                 context);
    for( ITestConfigurationTemplateProvider provider : providers ) {
      for( ITestConfigurationTemplateProvider.ITestConfigurationTemplate template : provider.getTemplates() ) {
        actions.add( new NewConfigAction( input, template ) );
      }
    }
    // The array is created as NewConfigAction[] and stored through the IMenuItem[] type, which
    // Java array covariance allows.
    IMenuItem[] aActions = actions.toArray( new NewConfigAction[ actions.size() ] );
    setActions( aActions );
  }
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.ui.actions.AbstractSelectionActionGroup#isVisible()
   */
  @Override
  public boolean isVisible() {
    IMenuItem[] actions = getActions();
    // A group whose actions were never set is treated as hidden rather than failing in the loop.
    if (actions == null) {
      return false;
    }
    for(IMenuItem item : actions) {
      // Only members implementing IAction count, and the first visible one ends the scan with
      // true.
      if(item instanceof IAction) {
        ParasoftSelectionAction action = (ParasoftSelectionAction)item;
        if(action.isVisible()) {
          return true;
        }
      }
    }
    return false;
  }
}
