/*
 * Holds this package's localized texts. The static block hands the class to NLS.initMessages on
 * first load, before any of these public fields is read.
 */
package com.ellelia.xtest.results.rules;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS
{
  public static String ANALYZED_REMOVED_PATTERN;

  public static String APPLYING_LIMIT;

  public static String LIMIT_REACHED;

  public static String LIMIT_REACHED_SETUP_PROBLEM_TITLE;

  public static String RULE_SERVICE_NOT_AVAILABLE;

  public static String RULE_LIMIT_PROCESOR_NAME;

  public static String RULES_PROCESOR_NAME;

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages()
  {}
}
