/*
 * Base for assist actions bound to a LiveAssistContext: setContext caches whether the subclass
 * applies and refreshes the presentation only when it does.
 */
package com.ellelia.xtest.common.ui.testassist.page.status.actions;

import com.ellelia.xtest.common.ui.actions.ParasoftAction;
import com.ellelia.xtest.common.ui.testassist.page.status.LiveAssistContext;

public abstract class AbstractAssistAction extends ParasoftAction implements ITestAssistAction {
  protected LiveAssistContext _context = null;
  private boolean _bApplies = false;

  public void setContext( LiveAssistContext context_ ) {
    _context = context_;
    // A null context short-circuits, so checkIfAppliesImpl is never called here without a context.
    _bApplies = _context != null && checkIfAppliesImpl();
    if( _bApplies ) {
      updatePresentation();
    }
  }

  public final boolean applies() {
    return _bApplies;
  }

  protected abstract boolean checkIfAppliesImpl();

  protected abstract void updatePresentation();
}
