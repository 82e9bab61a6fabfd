package com.ellelia.xtest.common.ui;

/**
 * Provides remember some parameters between session, which allow us get more usable tool.
 */
public interface IUIStateStorage {
  /**
   * Stores an int under the key; the matching getter returns an Integer, so absence can be
   * reported as null.
   */
  public void putInteger( String key, int value );

  public void putString( String key, String value );

  public Integer getInteger( String key );

  public String getString( String key );
}
