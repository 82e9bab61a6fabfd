package com.ellelia.xtest.preference.api;

/**
 * <code>ITeamSharedPreferenceStore</code> is a preference store whose properties are shared by a team.
 */
public interface ITeamSharedPreferenceStore extends IParasoftPreferenceStore
{
  /**
   * Sentinel returned by getPropertyTime when no time is known. It is 1, not 0, so callers must
   * compare with this constant rather than test for zero.
   */
  public static long UNKNOWN_TIME = 1L;

  /**
   * @return <code>true</code> if this store supports saving locally first and sharing later, <code>false</code>
   *         otherwise.
   */
  public boolean canStore();

  /**
   * @return Returns the I/O status message.
   */
  public String getIOStatusMessage();

  /**
   * @param string -
   *          a property name managed by this instance of <code>ITeamSharedPreferenceStore</code>
   * @return Time in ms of of string property since January 1, 1970, 00:00:00 GMT.
   *         <code>UNKNOWN_TIME</code> is returned if the time cannot be determined.
   */
  public long getPropertyTime( String string );
}
