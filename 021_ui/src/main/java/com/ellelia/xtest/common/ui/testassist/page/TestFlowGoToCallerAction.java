/*
 * Offers a "Go To" action for a flow tree selection that is a MethodCall with a known call
 * location, and opens a text editor at that location's file and source range. isVisible reuses
 * isEnabled, so the menu item is hidden rather than greyed out. run repeats the same checks and
 * logs a warning instead of failing when they do not hold.
 */
package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.ui.actions.ParasoftSelectionAction;
import com.ellelia.xtest.common.ui.editors.text.TextEditorsUtil;
import com.ellelia.xtest.common.ui.testassist.flow.LocationInfo;
import com.ellelia.xtest.common.ui.testassist.flow.MethodCall;

public class TestFlowGoToCallerAction extends ParasoftSelectionAction {
  public TestFlowGoToCallerAction() {
    setLabel( "Go To" );
  }

  @Override
  public boolean isVisible() {
    return isEnabled();
  }


  @Override
  public boolean isEnabled() {
    // Enabled only when the single selection is a MethodCall whose getCallLocation is non-null;
    // any other selection, including none, gives false.
    Object selectedNode = getSingleSelection();
    if( ! (selectedNode instanceof MethodCall) ) {
      return false;
    }
    MethodCall flowTreeNode = (MethodCall)selectedNode;
    LocationInfo locationInfo = flowTreeNode.getCallLocation();
    if( locationInfo != null ) {
      return true;
    }
    return false;
  }

  @Override
  public void run() {
    Object selectedNode = getSingleSelection();
    if( ! (selectedNode instanceof MethodCall) ) {
      Logger.getLogger().warn( "Go To Caller action on flow tree node failed. Null or unrecognized " + //$NON-NLS-1$
                               "selection. Instance of MethodCall expected." );      //$NON-NLS-1$
      return;
    }

    MethodCall methodCall = (MethodCall)selectedNode;
    LocationInfo location = methodCall.getCallLocation();
    if( location == null ) {
      Logger.getLogger().warn( "Go To Caller action on flow tree node failed." + //$NON-NLS-1$
                               " Location information not available for node." );//$NON-NLS-1$
      return;
    }

    // Both the file and the source range come from the same LocationInfo, so the editor opens at
    // the call site rather than at the called method.
    TextEditorsUtil.openLocation( location.getFile(), location.getSourceRange() );
  }
}
