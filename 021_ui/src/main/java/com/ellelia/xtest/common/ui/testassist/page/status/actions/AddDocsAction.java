/*
 * Assist action that applies to every non-null context and puts the context's current element name
 * in its tooltip.
 */
package com.ellelia.xtest.common.ui.testassist.page.status.actions;

public class AddDocsAction extends AbstractAssistAction {
  @Override
  protected boolean checkIfAppliesImpl() {
    return true;
  }

  @Override
  protected void updatePresentation() {
    setLabel( "Add Docs" );
    setToolTipText( "Add javadoc description of " + _context.getCurrentElementName() );
  }

  public void run() {
    //noop
  }
}
