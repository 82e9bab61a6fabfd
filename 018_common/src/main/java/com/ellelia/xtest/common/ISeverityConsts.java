/*
 * Defines five severity levels, where a smaller number means a higher severity, plus an ordered
 * list and a marker for an invalid value.
 */
package com.ellelia.xtest.common;

/**
 * Provides severity constants.
 *
 */
public interface ISeverityConsts
{
  int SEVERITY_LOWEST = 5;
  int SEVERITY_LOW = 4;
  int SEVERITY_MEDIUM = 3;
  int SEVERITY_HIGH = 2;
  int SEVERITY_HIGHEST = 1;

  /**
   * Ordered from highest to lowest severity, so the values run upward from 1 to 5.
   */
  int[] SEVERITY_LIST = {SEVERITY_HIGHEST, SEVERITY_HIGH, SEVERITY_MEDIUM, SEVERITY_LOW, SEVERITY_LOWEST};

  int INVALID_SEVERITY = -1;
}
