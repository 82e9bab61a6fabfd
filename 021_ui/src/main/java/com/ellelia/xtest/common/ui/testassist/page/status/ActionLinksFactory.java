/*
 * Builds one clickable hyperlink per assist action, labelled and tooltipped from the action,
 * coloured blue and given a small margin. Activating the link runs the action while the shared
 * synchronizer is in blocking mode, so UI updates the synchronizer controls can wait until the
 * action ends.
 */
package com.ellelia.xtest.common.ui.testassist.page.status;

import com.ellelia.xtest.common.XColor;
import com.ellelia.xtest.common.ui.testassist.page.status.actions.ITestAssistAction;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXHyperlink;
import com.ellelia.xtest.common.ui.xeditors.Margin;

/**
 * Factory creating action links based on their TestAssistAction model.
 */
class ActionLinksFactory {

  ActionLinksFactory( IXEditorsFactory factory_, IUIOperationsSynchronizer synch_ ) {
    _factory = factory_;
    _synchronizer = synch_;
  }

  public IXHyperlink createActionItem( final ITestAssistAction action_ ) {
    String sLabel = action_.getLabel();
    String sTooltip = action_.getToolTipText();

    // The control id is the action's class name plus "-Button", so two actions of the same class
    // get the same id.
    IXHyperlink link = _factory.createHyperlink( (action_.getClass().getName() + "-Button"), sLabel ); //$NON-NLS-1$
    link.setToolTipText( sTooltip );

    link.setForeground( LINK_COLOR );
    link.setMargin( new Margin( 0, 8 ) );

    link.addHyperlinkListener( new IXHyperlink.IHyperlinkListener() {
      public void linkActivated() {
        try {
          // The flag is raised before the action runs and lowered in the finally block, so it is
          // cleared even if run() throws; if it stayed set, the synchronizer would keep treating
          // blocking work as in progress.
          _synchronizer.setBlockingOperationsPerformed( true );
          action_.run();
        } finally {
          _synchronizer.setBlockingOperationsPerformed( false );
        }
      }
    } );
    return link;
  }

  private final IXEditorsFactory _factory;
  private final IUIOperationsSynchronizer _synchronizer;

  private final static XColor LINK_COLOR = new XColor( 20, 20, 255 );
}
