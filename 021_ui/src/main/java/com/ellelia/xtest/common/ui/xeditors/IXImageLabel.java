package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.common.ui.images.IXTestImage;

/**
 * Extension of <code>IXLabel</code> which can contain picture as a label.
 *
 */
public interface IXImageLabel extends IXLabel {

  /**
   * Returns image which is currently set for this label.
   *
   * @return image set for this label.
   */
  public IXTestImage getImage();
}
