package com.ellelia.xtest.common.ui.xeditors;

/**
 * Interface that should be implemented by editor which should contain content which is scrollable.
 * Control in this container does not have to fill up whole space.
 */
public interface IXScrollable extends IXBaseContainer {

  /**
   * Sets editor which is scrollable inside this control.
   * 
   * @param content Content to add.
   */
  void setScrollableContent( IXControl content );
  
  /**
   * Returns the scrollable content.
   *
   * @return scrollable content or <code>null</code> if the content wasn't set/added yet.
   */
  IXControl getScrollableContent();
  
  /**
   * Sets flag if the horizontal scrollbar is enabled or disabled.
   *
   * @param enableHBar Sets the horizontal scroll bar enable or disable.
   */
  void setHorizontalScrollbarEnabled( boolean enableHBar );
}
