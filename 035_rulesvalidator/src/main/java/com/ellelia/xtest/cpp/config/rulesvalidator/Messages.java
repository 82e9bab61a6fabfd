/*
 * Declares the public message fields used by the rules validator; they have no initializer here,
 * and the static block passes the class to NLS.initMessages once, when it first loads.
 */
package com.ellelia.xtest.cpp.config.rulesvalidator;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages extends NLS {

  public static String TestConfigRulesValidator_NO_RULES_IN_TEST_CONFIG;

  public static String TestConfigRulesValidator_RULE_LICENSE_SETUP_PROBLEM_FEATURES;
  public static String TestConfigRulesValidator_RULE_LICENSE_SETUP_PROBLEM_TYPE;
  public static String TestConfigRulesValidator_RULE_LICENSE_CONSOLE_FEATURES_BREAK;
  public static String TestConfigRulesValidator_RULE_LICENSE_CONSOLE_FEATURES_CONTINUE;

  private Messages() {}

  static {
    NLS.initMessages(Messages.class);
  }

}
