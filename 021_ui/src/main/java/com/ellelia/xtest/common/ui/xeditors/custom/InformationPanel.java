/*
 * Shows a set of message lines in one container, each as a plain label or, when the message
 * carries an action, as a hyperlink that runs that action. createControl must run first, because
 * both setters add lines to and remove lines from the container it creates. Each setter replaces
 * all lines shown before.
 */
package com.ellelia.xtest.common.ui.xeditors.custom;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXControl;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXHyperlink;

import java.util.ArrayList;
import java.util.List;

public class InformationPanel {
	
  private final String  _sId;
  private final IXEditorsFactory _factory;
  /**
   * Tracks the controls now in the container so the next update can remove them.
   */
  private final List<IXControl>  _labels = new ArrayList<>();
  private IXContainer _mainContainer = null;
  
  public InformationPanel( String sId, IXEditorsFactory factory ) {
    _sId = sId;
    _factory = factory;
  }
  
  public IXContainer createControl() {
    _mainContainer = _factory.createContainer( _sId, null );
    _mainContainer.setGrabHorizontalSpace( true );
    _mainContainer.setGrabVerticalSpace( false );
    _mainContainer.setVerticalAlignment( 0 );
    return _mainContainer;
  }
  
  public void setMessages( List<? extends IPanelEntry> messages ) {
    for( IXControl label : _labels ) {
      _mainContainer.remove( label );
    }
    _labels.clear();
    // count rises only for messages actually shown, so ids stay contiguous: entries "a", "", "b"
    // give the prefixes _sId + "0" and _sId + "1".
    int count = 0;
    for( IPanelEntry entry : messages ) {
    	String sMessage = entry.getMessage();
    	// Null or empty messages are skipped and produce no line.
    	if ( UString.isEmpty( sMessage ) ) {
    		continue;
    	}
        Runnable linkAction = entry.getLinkAction();
        IXControl label = createLabelControl( _sId + count, sMessage, linkAction );
        _labels.add( label );
        _mainContainer.add( label );
        count++;
    }
  }
  
  public void setMessage( String sMessage ) {
    for( IXControl label : _labels ) {
      _mainContainer.remove( label );
    }
    _labels.clear();
	// An empty message just clears the panel.
	if ( UString.isEmpty( sMessage ) ) {
		return;
	}
    // The single line uses _sId itself as its id prefix, without a counter.
    IXControl label = createLabelControl( _sId, sMessage, null );
    _labels.add( label );
    _mainContainer.add( label );
  }

  private IXControl createLabelControl( String sIdPrefix, String sMessage, Runnable linkAction ) {
    IXControl labelControl = null;
    // The id suffix follows the control kind: ".link" for a hyperlink, ".label" for a plain label.
    if( linkAction != null ) {
      IXHyperlink linkControl = _factory.createHyperlink( sIdPrefix + ".link", sMessage ); //$NON-NLS-1$
      linkControl.addHyperlinkListener( getHyperlinkListener( linkAction ) );
      labelControl = linkControl;
    } else {
      labelControl = _factory.createLabel( sIdPrefix + ".label", sMessage ); //$NON-NLS-1$
    }
    labelControl.setHorizontalAlignment( 3 );
    labelControl.setVerticalAlignment( 0 );
    labelControl.setGrabHorizontalSpace( true );
    return labelControl;
  }
  
  private static IXHyperlink.IHyperlinkListener getHyperlinkListener( final Runnable action ) {
    return new IXHyperlink.IHyperlinkListener() {
      @Override
      public void linkActivated() {
        action.run();
      }
    };
  }
  
  /**
   * An entry whose link action is null is shown as a plain label.
   */
  public static interface IPanelEntry {
    String getMessage();
    Runnable getLinkAction();
  }
  
}
