package com.ellelia.xtest.common.preferences;

import java.io.IOException;

/**
 * Storage for properties
 *
 */
public interface IPropertiesStorage {

  /**
   * Returns value of single property from storage.
   *
   * @param key property key.
   *
   * @return property value.
   */
  public String getProperty( String key );

  /**
   * Sets the value of single property in storage.
   *
   * @param key property key.
   * @param value property value.
   */
  public void setProperty( String key, String value );

  /**
   * Restores preferences from storage.
   */
  public void load() throws IOException;

  /**
   * Saves preferences to storage.
   */
  public void save() throws IOException;

  /**
   * Removes preferences from storage.
   */
  public void clean();
}
