package com.ellelia.xtest.common.ui;

/**
 * A common AWT or SWT key listener interface used to specify keypress event collaborators.
 */
public interface IKeyListener
{
  /**
   * ARROW_UP and ARROW_DOWN are 2^24 + 1 and 2^24 + 2; ENTER_NUMERIC is 2^24 + 80.
   */
  public static final int ARROW_UP = 16777217;
  public static final int ARROW_DOWN = 16777218;
  public static final int SHIFT = 131072;
  public static final int ENTER = 13;
  public static final int ENTER_NUMERIC = 16777296;
  /**
   * A char, so it widens to 32 when compared with the int key.
   */
  public static final char SPACE = ' ';

  /**
   * Callback method invoked when a key is pressed.
   *
   * @param key The key that was pressed.
   */
  public void keyPressed( int key );

  /**
   * Callback method invoked when a key is released.
   *
   * @param key The key that was released.
   */
  public void keyReleased( int key );
}
