package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.common.XColor;
import com.ellelia.xtest.common.ui.IMouseListener;
import com.ellelia.xtest.common.ui.images.IXTestImage;

/**
 * Label control.
 *
 */
public interface IXLabel extends IXControl {

  /**
   * Sets label text.
   *
   * @param labelText The label text.
   * @param trimLongName If text is long, text will be trimmed
   * and "..." will be added at end of text indicating that there is more to read.
   */
  public void setLabelText( String labelText, boolean trimLongName );

  /**
   * Sets whether the text in the label should be wrapped, if it doesn't fit in the component's bounds.
   * 
   * @param wrap if the text needs to be wrapped.
   */
  public void setWrap( boolean wrap );

  /**
   * Sets image in the label. Label text can be displayed together with image (aligned next to
   * each other).
   *
   * @param image The image for the label.
   */
  public void setImage( IXTestImage image );

  /**
   * Changes text foreground color to provided.
   *
   * @param color Color to set.
   */
  public void setForeground( XColor color );

  /**
   * Sets font style on this label.
   *
   * @param fontStyle A style that should be applied, see font style constants in {@link IXStyle}.
   */
  public void setFontStyle( int fontStyle );

  /**
   * Sets font size.
   *
   * @param fontSize Size of font that should be applied for this label.
   */
  public void setFontSize( int fontSize );

  /**
   * Adds a UI mouse listener.
   * 
   * @param listener Listener for mouse events.
   */
  void addMouseListener( IMouseListener listener );
  
  /**
   * Removes a previously added UI mouse listener.
   * 
   * @param listener Listener for mouse events.
   */
  void removeMouseListener( IMouseListener listener );

}
