package com.ellelia.xtest.lic.client;

/**
 * Interface defines constants used internally by the license module.
 */
public interface ILicenseConsts extends ILocalSettingsConstants
{
  /** Mode of local license activation */
  final static int LOCAL_LICENSE = 0;
  /** Mode of network feature license activation */
  final static int NETWORK_LICENSE = 1;

  /** Network type: DTP */
  final static String NETWORK_DTP = "dtp";
  /** Network type: LicServ */
  final static String NETWORK_LICSERV = "ls";
  
  /** Default timeout for license autoconfiguration */
  final static int DEFAULT_AUTOCONF_TIMEOUT = 20;
  
  final static long DEFAULT_LICENSE_DURATION = 15;
  
  final static int DEFAULT_LICENSE_RELEASE_TIMEOUT = 20;
  
  /**
   * Lower and upper limits for the hours part of a borrow period, 0 to 23.
   */
  final static int MIN_BORROW_HOURS = 0;

  final static int MAX_BORROW_HOURS = 23;

  /**
   * Lower and upper limits for the days part of a borrow period, 0 to 14.
   */
  final static int MIN_BORROW_DAYS = 0;
  
  final static int MAX_BORROW_DAYS = 14;

  
  /**
   * The literal ends in " - ", so any text appended to it follows that separator directly.
   */
  final static String CUSTOM_EDITION_FEATURE_KEY_PREFIX = "license_custom_edition_feature - ";
  
  final static String LICENSE_SERVER_AUTOCONFIGURATION_ATTEMPTED_KEY = "license_server_autoconfigured_key";
  
  final static String LICENSE_AUTOCONF_KEY = "license.pref.autoconf";
  
  final static String LIC_TYPE_PAGEBOOK_ID = "license_type";
}
