package com.ellelia.xtest.common.ui.tree;

import com.ellelia.xtest.common.ui.images.IXTestImage;

/**
 * Provides text and image for an element in tree.
 */
public interface ILabelProvider {

  /**
   * Returns the image for the label of the given element.
   * @param element the element for which to provide the label image
   * @return the image for the label or <code>null</code>
   */
  IXTestImage getImage( Object element );

  /**
   * Returns the text for the label of the given element.
   * @param element the element for which to provide the label text
   * @return the text string used to label the element
   */
  String getText( Object element );

  /**
   * Returns tooltip for the given element.
   * @param element the element for which to provide tooltip
   * @return the tooltip for the element
   */
  String getTooltip( Object element );

}
