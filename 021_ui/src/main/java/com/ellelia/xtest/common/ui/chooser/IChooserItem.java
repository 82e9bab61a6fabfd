package com.ellelia.xtest.common.ui.chooser;

import com.ellelia.xtest.common.ui.images.IXTestImage;

/**
 * Interface to be implemented by elements shown in chooser dialog.
 */
public interface IChooserItem {

  
  /**
   * Returns short label of this item. It description can be used in places
   * where there is small are for text presentation. Should never return
   * <code>null</code>.
   */
  String getShortLabel();
  
  /**
   * Returns long label of this item. It description can be used in places
   * where there is much bigger are for text presentation. Should never 
   * return <code>null</code>.
   */
  String getLongLabel();

  /**
   * Returns short image of this item. It image can be used in places
   * where there is small area for image presentation. Is should be 16x16 in size.
   * If there is no image for this element, <code>null</code> should be returned.
   */
  IXTestImage getShortImage();
  
  /**
   * Returns long image of this item. It image can be used in places
   * where there is much bigger area for image presentation. Is should be much
   * bigger than 16x16. If there is no image for this element, <code>null</code> 
   * should be returned.
   */
  IXTestImage getLongImage();
  
  /** 
   * Returns identifier (usually and unique) of this item. 
   * Should never return <code>null</code>.
   */
  String getIdentifier();
  
  /**
   * Returns source object (for getting additional details) of this item. Source
   * must be able to use to recreate an item 
   * (e.g. by {@link IChooserItemValidator#validateItem(IChooserItem)}
   * Might return <code>null</code> value. For example for dynamically created 
   * items.
   */
  Object getSource();
}
