/*
 * Assist action that applies to every non-null context, with a fixed label and tooltip set on each
 * such assignment.
 */
package com.ellelia.xtest.common.ui.testassist.page.status.actions;

public class RunTestsAction extends AbstractAssistAction {
  @Override
  protected boolean checkIfAppliesImpl() {
    return true;
  }

  @Override
  protected void updatePresentation() {
    setLabel( "Run / Verify Coverage" );
    setToolTipText( "Run tests to obtain data for flow tree analysis" );
  }

  public void run() {
    // noop
  }
}
