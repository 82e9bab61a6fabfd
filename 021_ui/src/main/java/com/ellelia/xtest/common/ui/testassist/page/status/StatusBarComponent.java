/*
 * Builds the live assist status area and fills it from a LiveAssistContext. The area is an outer
 * container holding a two-column row of labels, a border line and an action bar.
 * AssistActionsManager fills the action bar. The first label shows the current element, and the
 * second shows text for its paired test or tested code. createControl must run before getActionBar
 * or updateLabels, since both use the controls it creates.
 */
package com.ellelia.xtest.common.ui.testassist.page.status;

import com.ellelia.xtest.common.XColor;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.ui.testassist.model.IModelElement;
import com.ellelia.xtest.common.ui.testassist.model.IModelMethod;
import com.ellelia.xtest.common.ui.testassist.model.IModelUnit;
import com.ellelia.xtest.common.ui.testassist.model.ModelException;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.common.ui.xeditors.LayoutOptions;
import com.ellelia.xtest.common.ui.xeditors.Margin;
import com.ellelia.xtest.common.ui.xeditors.custom.BorderControl;

import java.util.List;

/**
 * Component of the live assist page that visualizes status for the current context.
 */
class StatusBarComponent {

  IXContainer createControl( IXEditorsFactory factory ) {
    IXContainer statusContainer = factory.createContainer( "statusContainer", null ); //$NON-NLS-1$
    statusContainer.setGrabHorizontalSpace( true );
    statusContainer.setGrabVerticalSpace( false );
    statusContainer.setBackground( BACKGROUND_COLOR );
    statusContainer.setBorderVisible( true );
    statusContainer.setLayoutOptions( new LayoutOptions( 0, 0 ) );

    IXContainer statusBar = factory.createContainer( "statusBar", null ); //$NON-NLS-1$
    statusBar.setNumberOfColumns( 2 );
    statusBar.setColumnsEqualWidth( true );
    statusBar.setGrabHorizontalSpace( true );
    statusContainer.add( statusBar );

    _locationLabel = factory.createLabel( "locationHeading", "" ); //$NON-NLS-1$ //$NON-NLS-2$
    _locationLabel.setMargin( new Margin( 2, 4 ) );
    _locationLabel.setGrabHorizontalSpace( true );
    _locationLabel.setFontStyle( 1 );
    statusBar.add( _locationLabel );

    _pairedLocationLabel = factory.createLabel( "pairedLocationHeading", "" ); //$NON-NLS-1$ //$NON-NLS-2$
    _pairedLocationLabel.setGrabHorizontalSpace( true );
    _pairedLocationLabel.setMargin( new Margin( 2, 4 ) );
    statusBar.add( _pairedLocationLabel );

    statusContainer.add( new BorderControl( true ).createControl( factory ) );

    _actionBar = factory.createContainer( "actionBar", null ); //$NON-NLS-1$
    _actionBar.setLayoutOptions( new LayoutOptions( 4, 2 ) );
    _actionBar.setMargin( new Margin( 0, 4 ) );
    // The bar starts with one column; AssistActionsManager raises the count as it adds each link.
    _actionBar.setNumberOfColumns( 1 );
    statusContainer.add( _actionBar );

    return statusContainer;
  }

  void updateLabels( LiveAssistContext context_ ) throws ModelException {
    String sLabel = null;
    String sPairedLabel = null;

    IModelElement currentElement = context_.getCurrentElement();
    // The cases are checked in order: no element, then no paired name (for example a test class
    // whose name lacks "Test"), then test code, then other code.
    if( currentElement == null ) {
      sLabel = "No element found in current selection.";
      sPairedLabel = "";
    } else if( context_.getPairedElementName() == null ) {
      sLabel = currentElement.getQName();
      sPairedLabel = "No associated UT item found";
    } else if( context_.isInTestClass() ) {
      sLabel = currentElement.getQName();
      List<IModelUnit> pairedUnits = context_.getPairedUnits();
      if( pairedUnits != null && pairedUnits.size() > 0 ) {
        // A non-zero size in test code means one tested method was found and stored under the
        // single paired unit, so looking it up by the first unit finds it.
        if( context_.getPairedMethodsSize() > 0 ) {
          sPairedLabel = "Test method for " + context_.getPairedMethods()
            .get( pairedUnits.get( 0 ) )
            .iterator()
            .next()
            .getQName();
        } else {
          sPairedLabel = "Tests for " + context_.getPairedUnits().get( 0 ).getName();
        }
      } else {
        sPairedLabel = "Tested class could not be located";
      }
    } else {
      sLabel = currentElement.getQName();
      List<IModelUnit> pairedUnits = context_.getPairedUnits();
      int pairedUnitsSize = pairedUnits.size();
      // An empty list of test classes gives this message.
      if( pairedUnitsSize <= 0 ) {
        sPairedLabel = "No tests could be found for current element";
      } else if( pairedUnitsSize == 1 ) {
        // {0} is the test class name and {1} is the method count, giving for example "3 test(s) in
        // FooTest".
        sPairedLabel = NLS.getFormatted( "{1} test(s) in {0}", //$NON-NLS-1$
          new Object[]{ pairedUnits.get( 0 ).getName(), context_.getPairedMethodsSize() } );
      } else {
        // Here {0} is the number of test classes, not a name: 2 classes with 4 matching methods
        // give "4 tests in 2 files".
        sPairedLabel = NLS.getFormatted( "{1} tests in {0} files", //$NON-NLS-1$
          new Object[]{ pairedUnits.size(), context_.getPairedMethodsSize() } );
      }
    }

    _locationLabel.setLabelText( sLabel, true );
    _pairedLocationLabel.setLabelText( sPairedLabel, true );
  }

  IXContainer getActionBar() {
    return _actionBar;
  }

  private IXContainer _actionBar = null;
  private IXLabel _locationLabel = null;
  private IXLabel _pairedLocationLabel = null;

  private final static XColor BACKGROUND_COLOR = new XColor( 235, 244, 180 );
}
