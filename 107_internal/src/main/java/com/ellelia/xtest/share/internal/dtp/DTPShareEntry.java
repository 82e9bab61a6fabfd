package com.ellelia.xtest.share.internal.dtp;

/**
 * Light representation of a Share entry retrieved from remote Share representation for a project or
 * globally.
 */
final class DTPShareEntry {

  /** Group of possible entry types. */
  static enum EntryTypes {
    File,
    Directory
  };
  
  /** Name of the file or directory relative to the parent path retrieved from the remote 
   * representation */
  private final String _sName;
  /** Type of the entry retrieved from the remote representation */
  private final EntryTypes _type;
  
  /**
   * Constructs an immutable entry class object with the specified parameters.
   * 
   * @param sName Base name of the file or directory relative to the parent path
   * @param type Type of the entry
   */
  DTPShareEntry(String sName, EntryTypes type) {
    // The name and type are stored as given; nothing here checks them for null.
    _sName = sName;
    _type = type;
  }

  /** Entry name */
  public String getName() {
    return _sName;
  }
  
  /** Entry type */
  public EntryTypes getType() {
    return _type;
  }
  
}
