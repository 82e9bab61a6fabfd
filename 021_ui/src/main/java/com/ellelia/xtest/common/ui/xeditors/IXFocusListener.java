package com.ellelia.xtest.common.ui.xeditors;

/**
 * Interface of focus listener for controls, listeners should implement this interface and register to a control instance
 * for which focus changes should be observed.
 */
public interface IXFocusListener {

  /**
   * Method invoked on control's focused gained.
   * 
   * @param control Instance of object which gained focus.
   */
  void focusGained( IXControl control );

  /**
   * Method invoked on control's lost focus.
   * 
   * @param control Instance of object which lost focus.
   */
  void focusLost( IXControl control );
}
