/*
 * Assist action that applies to any non-null context; its label offers the tested item inside a
 * test class, otherwise the test class.
 */
package com.ellelia.xtest.common.ui.testassist.page.status.actions;

public class SwitchContextAction extends AbstractAssistAction {
  @Override
  protected boolean checkIfAppliesImpl() {
    return true;
  }

  @Override
  protected void updatePresentation() {
    String sLabel = _context.isInTestClass() ? "Open tested item" : "Open test class";
    setLabel( sLabel );
    setToolTipText( "Open associated element in editor" );
  }

  public void run() {
    // NOOP
  }
}
