package com.ellelia.xtest.share.api;

/**
 * Stores basic information about a share object.
 */
public class ShareAttributes {
  /**
   * Kind of entry reported by getEntryAttributes; Unknown also covers a missing entry.
   */
  public enum ObjectType {
    /** Missing or general file */
    Unknown,
    /** Directory */
    Directory,
    /** Regular file */
    File,
    /** Property */
    Property,
  }

  /**
   * Defaults to Unknown with a zero timestamp until an implementation fills them in.
   */
  public ObjectType type = ObjectType.Unknown;

  /** Last modification timestamp. */
  public long timestamp = 0;

  @Override
  public String toString() {
    // For example, a directory with timestamp 1000 prints as "Directory (1000)".
    return type + " (" + timestamp + ')'; //$NON-NLS-1$
  }
}
