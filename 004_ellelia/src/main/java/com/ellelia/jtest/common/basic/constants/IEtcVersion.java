package com.ellelia.jtest.common.basic.constants;

/**
 * Version and build data about this product.
 *
 */
public interface IEtcVersion
{
  /**
   * Returns the version about this product.
   * <p>
   * Examples: <code>"8.0"</code> or <code>"8.0 (beta)"</code> or <code>"6.2.1"</code>
   * </p>
   */
  String getVersion();

  /**
   * Returns version information about this product.
   * <p>
   * An example is <code>"build #300"</code>.
   * </p>
   */
  String getBuildId();

  /////////////////////////////////////////////////////////////////////////////
  // property names for value retrieval
  /////////////////////////////////////////////////////////////////////////////

  /** Property key for version property in versions.properties file. @see getVersion()*/
  String VERSION_PROPERTY = "jtestcli.version";

  /** Property key for build property in versions.properties file. @see getBuildId() */
  String BUILD_ID_PROPERTY = "jtestcli.build";
}
