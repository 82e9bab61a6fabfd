package com.ellelia.xtest.common.ui;

/**
 * <p>A simple wrapper for an "Accessible Description" used to easily store all the different data
 * associated with such a description in a single object.</p>
 */
public class AccessibleDescription
{
  /**
   * Every field may be null; the fields are assigned only in the constructor and there are no
   * setters, so an instance does not change after creation.
   */
  private String _sName = null;
  private String _sValue = null;
  private String _sHelp = null;
  private String _sDescription = null;
  private String _sShortcut = null;
  
  /**
   * Default constructor which stores no data.
   */
  public AccessibleDescription() {
    // Stores null for all five parts, so every getter returns null.
    this( null, null, null, null, null );
  }
  
  /**
   * Constructor which stores the name data.
   */
  public AccessibleDescription( String sName ) {
    // Only the name is set; value, help, description and shortcut stay null.
    this( sName, null, null, null, null );
  }
  
  /**
   * Constructor which stores all the data.
   * 
   * @param sName The name.
   * @param sValue The value.
   * @param sHelp The help string.
   * @param sDescription The description.
   * @param sShortcut The shortcut (keyboard combination) to access the data this description is for.
   */
  public AccessibleDescription( String sName, String sValue, String sHelp, String sDescription, String sShortcut ) {
    _sName = sName;
    _sValue = sValue;
    _sHelp = sHelp;
    _sDescription = sDescription;
    _sShortcut = sShortcut;
  }
  
  /**
   * Gets the name.
   */
  public String getName() {
    return _sName;
  }
  
  /**
   * Gets the value.
   */
  public String getValue() {
    return _sValue;
  }
  
  /**
   * Gets the help string.
   */
  public String getHelp() {
    return _sHelp;
  }
  
  /**
   * Gets the description.
   */
  public String getDescription() {
    return _sDescription;
  }
  
  /**
   * Gets the shortcut (keyboard combination).
   */
  public String getShortcut() {
    return _sShortcut;
  }
}
