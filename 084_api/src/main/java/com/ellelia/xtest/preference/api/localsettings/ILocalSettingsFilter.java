package com.ellelia.xtest.preference.api.localsettings;

/**
 * Tells which local settings keys are accepted.
 */
public interface ILocalSettingsFilter
{
  /**
   * Result of the filter for a key.
   */
  enum FilterResult
  {
    /** The key is accepted. */
    ACCEPTED,
    /** The key is not accepted. */
    NOTACCEPTED,
    /** The key looks like an accepted one but is not known (e.g. a misspelled key). */
    INVALID
  }

  /**
   * These alias the enum values so implementers can return ACCEPTED unqualified. Interface fields
   * are implicitly public static final.
   */
  FilterResult ACCEPTED = FilterResult.ACCEPTED;

  FilterResult NOTACCEPTED = FilterResult.NOTACCEPTED;

  FilterResult INVALID = FilterResult.INVALID;

  /**
   * @param sLocalSettingsKey the key
   * @return whether the key is accepted
   */
  FilterResult accepts( String sLocalSettingsKey );
}
