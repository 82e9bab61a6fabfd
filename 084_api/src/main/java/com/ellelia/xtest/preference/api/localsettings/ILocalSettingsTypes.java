package com.ellelia.xtest.preference.api.localsettings;

/**
 * Types used by the local settings.
 */
public interface ILocalSettingsTypes
{
  /**
   * Type of the value of a local settings key.
   */
  enum KeyType
  {
    /** A text value. */
    NORMAL,
    /** A boolean value ("true" or "false"). */
    BOOLEAN
  }

  /**
   * Set of the keys which are imported or exported.
   */
  enum ExportImportType
  {
    /** All the keys. */
    FULL,
    /** Only the keys which may be shared with others. */
    PUBLIC
  }
}
