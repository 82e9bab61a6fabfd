package com.ellelia.xtest.common.ui.xeditors;

/**
 * Listens for events if one of preferred sizes of some controls have changed.
 */
public interface IPreferredSizeChangeListener {
  
  /**
   * Called when preferred size of {@link IXEditor} changed, for example when caused by modification some 
   * of it's data. Reasoning for this event is to notify about preferred size changes so if needed it 
   * can relayout it's internal components. 
   *
   * @param editor {@link IXEditor} which preferred size has changed.
   */
  void preferredSizeChanged( IXControl editor );

}
