/*
 * Builds a two-column row holding an image label and a text control, which is either a plain label
 * or a hyperlink. Settings are kept in fields so they can be given before or after the widgets
 * exist. Each setter stores its value and pushes it to any widget already created. The create
 * methods build the text control, and createContainerBase then makes the image label and applies
 * the stored values.
 */
package com.ellelia.xtest.common.ui.xeditors.custom;

import com.ellelia.xtest.common.XColor;
import com.ellelia.xtest.common.ui.IMouseListener;
import com.ellelia.xtest.common.ui.MouseEvent;
import com.ellelia.xtest.common.ui.images.IXTestImage;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXHyperlink;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.common.ui.xeditors.LayoutOptions;
import com.ellelia.xtest.common.ui.xeditors.Margin;

public class ImageLabelControl {

  private final String     _sId;
  private String           _sLabel     = null;
  private String           _sTooltip   = null;
  private IXTestImage      _xImage     = null;
  /**
   * A negative value means no font style was set; applyInitialOptions applies only values of zero
   * or more.
   */
  private int              _fontStyle  = -1;
  private XColor           _foreground = null;
  private IXLabel          _image      = null;
  private IXLabel          _text       = null;

  public ImageLabelControl( String sId ) {
    super();
    _sId = sId;
  }
  
  public void setImage( IXTestImage image ) {
    _xImage = image;
    // Before a create method runs, _image is null and the value is only stored until
    // applyInitialOptions uses it.
    if( _image != null ) {
      _image.setImage( image );
      // Passing null hides the image label instead of leaving an empty cell.
      _image.setVisible( _xImage != null );
    }
  }

  public void setLabelText( String sLabel ) {
    _sLabel = sLabel;
    if( _text != null ) {
      _text.setLabelText( sLabel );
      _text.setVisible( _sLabel != null && _sLabel.length() > 0 );
    }
  }

  public void setToolTipText( String sTooltip ) {
    _sTooltip = sTooltip;
    if( _image != null ) {
      _image.setToolTipText( _sTooltip );
    }
    if( _text != null ) {
      _text.setToolTipText( _sTooltip );
    }
  }

  public void setForeground( XColor color ) {
    _foreground = color;
    if( _text != null ) {
      _text.setForeground( color );
    }
  }

  public void setFontStyle( int style ) {
    _fontStyle = style;
    if( _text != null ) {
      _text.setFontStyle( style );
    }
  }

  public IXContainer createLinkControl( IXEditorsFactory factory, final IXHyperlink.IHyperlinkListener hyperlinkTarget ) {
    // The text control gets the id suffix "Link" whether it is a hyperlink here or a plain label
    // in createLabelControl.
    final IXHyperlink link = factory.createHyperlink( _sId + "Link", _sLabel );
    link.addHyperlinkListener( hyperlinkTarget );
    _text = link;
    // _text must be assigned before this call, which sets its margin and adds it to the row; the
    // call also creates _image, which the listener below needs.
    final IXContainer result = createContainerBase( factory );
    // Releasing a click on the image fires the same listener as the link, so both parts of the row
    // act as one link.
    _image.addMouseListener( new IMouseListener() {
      @Override
      public void mouseUp( MouseEvent event ) {
        hyperlinkTarget.linkActivated();
      }
      @Override
      public void mouseDown( MouseEvent event ) {}
      @Override
      public void mouseDoubleClick( MouseEvent event ) {}
    } );
    return result;
  }

  public IXContainer createLabelControl( IXEditorsFactory factory ) {
    _text = factory.createLabel( _sId + "Link", _sLabel ); 
    return createContainerBase( factory );
  }

  private IXContainer createContainerBase( IXEditorsFactory factory ) {
    final IXContainer container = factory.createContainer( _sId + "Container", null ); 
    container.setNumberOfColumns( 2 );
    container.setColumnsEqualWidth( false );
    container.setGrabHorizontalSpace( false );
    container.setLayoutOptions( new LayoutOptions( 0, 0 ) ); 
    _image = factory.createLabel( _sId + "Image", "" );
    container.add( _image );
    _text.setMargin( new Margin( 0, 4 ) );
    container.add( _text );
    // Replays the values set before the widgets existed; without it, earlier setter calls would
    // have no visible effect.
    applyInitialOptions();
    return container;
  }

  private void applyInitialOptions() {
    _text.setGrabHorizontalSpace( true );
    // Text is hidden when the label is null or empty, the same rule setLabelText uses.
    _text.setVisible( _sLabel != null && _sLabel.length() > 0 );
    _image.setVisible( _xImage != null );
    _image.setImage( _xImage );
    if( _foreground != null ) {
      _text.setForeground( _foreground );
    }
    if( _fontStyle >= 0 ) {
      _text.setFontStyle( _fontStyle );
    }
    if( _sTooltip != null ) {
      _image.setToolTipText( _sTooltip );
      _text.setToolTipText( _sTooltip );
    }
  }
}
