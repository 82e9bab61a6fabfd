package com.ellelia.xtest.common.ui;

import com.ellelia.xtest.common.XColor;

/**
 * <p>Labeling service interface for displaying elements with colors.</p>
 */
public interface IColorProvider
{
  /**
   * <p>Answers the color used for the <b>foreground</b> of the parameter element's text.</p>
   * <p><strong>NOTE:</strong> Implementors of this interface must not change the color object
   *   returned by this method.</p>
   *
   * @param element Element the color shall be retrieved for.
   * @return XColor object for the element's text
   */
  public XColor getForeground( Object element );

  /**
   * <p>Answers the color used for the <b>background</b> of the parameter element.</p>
   * <p><strong>NOTE:</strong> Implementors of this interface must not change the color object
   *   returned by this method.</p>
   *
   * @param element Element the color shall be retrieved for.
   * @return XColor object for the element's background
   */
  public XColor getBackground( Object element );
}
