/*
 * Action contract: receive a LiveAssistContext via setContext, then report through applies()
 * whether the action fits it.
 */
package com.ellelia.xtest.common.ui.testassist.page.status.actions;

import com.ellelia.xtest.common.ui.actions.IAction;
import com.ellelia.xtest.common.ui.testassist.page.status.LiveAssistContext;

public interface ITestAssistAction extends IAction {

  void setContext( LiveAssistContext context );

  boolean applies();

}
