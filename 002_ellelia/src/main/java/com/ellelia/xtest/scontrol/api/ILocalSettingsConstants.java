package com.ellelia.xtest.scontrol.api;

/**
 * Set of source control specific properties names.
 */
public interface ILocalSettingsConstants
{
  /**
   * Prefix for scontrol local settings.
   */
  String SCONTROL_PREFIX = "scontrol";

  /**
   * Source control repository prefix.
   */
  String SCONTROL_REPOSITORY_PREFIX = SCONTROL_PREFIX + ".rep";

  /**
   * Source control repository vendor.
   */
  String SCONTROL_VENDOR = "type";

  /**
   * Key of the recognizer optimization setting.
   */
  String SCONTORL_OPTIMIZE_RECOGNIZER = SCONTROL_PREFIX + ".optimize_recognizer";

  /**
   * Key of the repository timeout setting.
   */
  String SCONTORL_TIMEOUT = SCONTROL_PREFIX + ".timeout";
}
