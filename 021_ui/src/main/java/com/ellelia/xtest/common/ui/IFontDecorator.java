package com.ellelia.xtest.common.ui;

/**
 * Common API for providing font style decorations using various UI components.
 */
public interface IFontDecorator
{
  /**
   * Returns the style of font that should be used to display the given element.
   */
  public int getFontStyle( Object element );
}
