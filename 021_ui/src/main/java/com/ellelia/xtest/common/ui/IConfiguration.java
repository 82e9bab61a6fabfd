package com.ellelia.xtest.common.ui;

import java.util.Map;

/**
 * Extends the basic configuration data available for non-plugin programs with 
 * supporting UI elements.  An IConfiguration can provide the information needed
 * to create display elements used to change the underlying configuration.
 */
public interface IConfiguration
{
  /**
   * If implementations fall back to these for absent keys, a stored false or -1 looks the same,
   * and containsKey is what tells them apart.
   */
  public static final boolean DEFAULT_BOOLEAN = false;
  public static final int DEFAULT_INT = -1;

  public String getId();
  public String getString( String sName );
  public boolean getBoolean( String sName );
  public int getInt( String sName );
  /**
   * Answers if this configuration contains a value associated with the particular key.
   * @return <code>true</code> if the key is contained in the configuration and
   * <code>false</code> otherwise.
   */
  public boolean containsKey( String sName );
  /**
   * Raw Map, so key and value types are unchecked and callers must cast.
   */
  public Map getAttributes();
}
