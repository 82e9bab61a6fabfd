package com.ellelia.xtest.common.ui.xeditors;

/**
 * This class is a data storage for margins used in composite controls.
 */
public class Margin {

  /**
   * Values are kept as given, in pixels, with no range check.
   */
  public Margin(int top, int left) {
    _top = top;
    _left = left;
  }

  /**
   * Top margin in pixels.
   * @return top margin
   */
  public int getTop() {
    return _top;
  }

  /**
   * Left margin in pixels.
   * @return left margin
   */
  public int getLeft() {
    return _left;
  }

  /**
   * Top margin.
   */
  private final int _top;

  /**
   * Left margin.
   */
  private final int _left;

}
