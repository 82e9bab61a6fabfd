package com.ellelia.xtest.reports.internal.history;

/**
 * An interface for holding history data with categories implemented.
 */
public interface IReportsHistoryInfo {

  /**
   * Adds data info to the current XY space.
   * @param sCategory     category name to which to add data
   * @param xValue        x value to which to add data
   * @param yValue        y value to add
   */
  public void addInfo( String sCategory, String xValue, String yValue );
  
  /**
   * Replaces current info.
   * @param sCategory  category name to which value info is to replaced
   * @param xValue     xValue to which value 
   * @param yValue     value to replace with 
   */
  public void replaceInfo( String sCategory, String xValue, String yValue );

  /**
   * Returns Stirng list of all categories 
   * @return -- all categories
   */  
  public String[] getCategories();  
  
  /**
   * Returns String list of all x values (date format)
   * @return -- all dates
   */  
  public String[] getXValues();
  
  /**
   * Returns value for certain category a xValue
   * @param sCategory         category name
   * @param sXValue           x value for returned value
   * @param bReturnDefaultVal --  if true and there is no xValue associated with category, 
   *                              then default value will be returned, otherwise null
   */
  public String getYValue( String sCategory, String sXValue, boolean bReturnDefaultVal ); 
  
  /**
   * Return the differnece between the value for xValue and value for the x value
   * @param sCategory category name
   * @param sXValue1  first xValue used in difference
   * @param sXValue2  second xValue used in difference
   * @return             -- the delta between
   */                  
  public String getYValuesDelta( String sCategory, String sXValue1, String sXValue2 ); 
  
}
