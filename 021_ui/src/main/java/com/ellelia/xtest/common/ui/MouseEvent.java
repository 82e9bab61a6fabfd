/*
 * Value object holding an event's source and x/y position; all three are set in the constructor
 * and have getters but no setters.
 */
package com.ellelia.xtest.common.ui;

/**
 * Simple implementation for mouse event.
 */
public class MouseEvent {

  private Object _source = null;
  private int    _x      = -1;
  private int    _y      = -1;

  public MouseEvent( Object source, int x, int y ) {
    _source = source;
    _x = x;
    _y = y;
  }

  public Object getSource() {
    return _source;
  }

  public int getXPos() {
    return _x;
  }

  public int getYPos() {
    return _y;
  }
}
