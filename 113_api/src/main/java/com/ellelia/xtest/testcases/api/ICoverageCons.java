/*
 * Suite separator token in literal and regex-escaped forms.
 */
package com.ellelia.xtest.testcases.api;

public interface ICoverageCons
{
  String SUITE_SEPARATOR       = "|+|";
  /**
   * Escaped because | and + are regex metacharacters in String.split.
   */
  String SUITE_SEPARATOR_SPLIT = "\\|\\+\\|";
}
