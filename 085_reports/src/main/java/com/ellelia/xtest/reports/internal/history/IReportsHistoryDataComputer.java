package com.ellelia.xtest.reports.internal.history;

import java.util.Comparator;

/**
 * An interface provides utility method for processing data section of a report history file. Including formatting, computing, comparing.
 * @see IReportsHistoryDataProvider
 *
 */
public interface IReportsHistoryDataComputer {
  /**
   * Gets formatted date string from a value in data section of a history file.
   * @param sXValue X value in history file
   * @return Formatted date string
   */
  String getFormattedXValue( String sXValue );

  /**
   * Gets data comparator for sorting data in a history file.
   * @return Comparator for sorting history data
   */
  Comparator getXValuesComaparator();

  /**
   * Computes Y value to be represented in  a history graph, due to different graph requirement, summation, subtraction or other operations.
   * @param sXValue X value in history file
   * @param sYValue Y value in history file
   * @return Value to be represented in graph
   */
  String computeYValue( String sXValue, String sYValue );

  /**
   * Computes difference between two values in history file.
   * @param sFirstValue first Y value in history file
   * @param sSecondValue second Y value in history file
   * @return Difference between two values
   */
  String computeDifference( String sFirstValue, String sSecondValue );
  
  /**
   * Gets the default value for a Y axis.
   * @return default Y value
   */
  String getDefaultYValue();
}
