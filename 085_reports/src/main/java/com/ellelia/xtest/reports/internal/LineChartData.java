package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.chart.api.ILineChartData;

/**
 * This class contains data used to generate line charts.
 */
public class LineChartData 
  implements ILineChartData
{

  /**
   * All arrays are kept as given, not copied, so changes made by the caller or by a getter's user
   * show in this object.
   */
  private LineChartData( Number[][] aValuesY, String[] asValuesX, String sTitle, String sXAxisTitle, 
                         String sYAxisTitle, String[] sSeriesNames, String[] asSeriesColors )
    throws ChartException
  {
    // The check runs before any field is set, so a failed build leaves no partial object.
    if( !isDataValid( aValuesY, asValuesX, sSeriesNames, asSeriesColors ) ) {
      throw new ChartException( "Invalid chart params" );
    }
    _aYData = aValuesY;
    _aXData = asValuesX;
    _sTitle = sTitle; 
    _sXAxisTitle = sXAxisTitle; 
    _sYAxisTitle = sYAxisTitle;
    _asSeriesNames = sSeriesNames;
    _asSeriesColors = asSeriesColors;
  }
  
  /**
   * 
   * @param sTitle - the chart's title
   * @param sXAxisTitle - chart's x axis desc 
   * @param sYAxisTitle - chart's y axis desc
   * @param sValuesX - values on x axis
   * @param sValuesY - coded values on y axis
   * @param sSeriesNames - names of series
   * @param sSeriesColors - coded series colors
   * @throws ChartException if the chart data is invalid.
   */
  protected LineChartData( String sTitle, String sXAxisTitle, String sYAxisTitle,
                        String sValuesX, String sValuesY, String sSeriesNames, String sSeriesColors )
  throws ChartException
  {
    // convert2Numbers runs first and throws ChartException on a count or number error, before the
    // null checks below matter.
    this( ChartDataUtil.convert2Numbers( sValuesX, sValuesY, sSeriesNames ),
          sValuesX != null?ChartDataUtil.split( sValuesX ):null,
          sTitle, sXAxisTitle, sYAxisTitle,
          sSeriesNames != null? ChartDataUtil.split( sSeriesNames ):null, 
          sSeriesColors != null ? ChartDataUtil.split( sSeriesColors ) : null );
  }
  
  /** @see com.ellelia.xtest.chart.api.ILineChartData#getSeriesColors() */
  public String[] getSeriesColors()
  {
    return _asSeriesColors;
  }
  
  /** @see com.ellelia.xtest.chart.api.ILineChartData#getSeriesNames() */
  public String[] getSeriesNames()
  {
    return _asSeriesNames;
  }
  
  /** @see com.ellelia.xtest.chart.api.ILineChartData#getTitle() */
  public String getTitle()
  {
    return _sTitle;
  }
  
  /** @see com.ellelia.xtest.chart.api.ILineChartData#getXAxisTitle() */
  public String getXAxisTitle()
  {
    return _sXAxisTitle;
  }
  
  /** @see com.ellelia.xtest.chart.api.ILineChartData#getYAxisTitle() */
  public String getYAxisTitle()
  {
    return _sYAxisTitle;
  }
  
  /** @see com.ellelia.xtest.chart.api.ILineChartData#getAmountSeries() */
  public int getAmountSeries()
  {
    // Validation guarantees the series names are non-null and non-empty once the object exists.
    return _asSeriesNames.length;
  }
  
  /** @see com.ellelia.xtest.chart.api.ILineChartData#getXData() */
  public final String[] getXData()
  {
    return _aXData;
  }
   
  /** @see com.ellelia.xtest.chart.api.ILineChartData#getYData() */
  public final Number[][] getYData()
  {
    return _aYData;
  }
  
  private static boolean isDataValid( Number[][] aYData, String[] asXData, String[] asSeriesNames, String[] asSeriesColors )
  {
    // Series names, X values and Y rows must all be present and non-empty, with one Y row per
    // series name.
    if( asSeriesNames == null || asXData == null || aYData == null || 
        asXData.length == 0 || aYData.length == 0 ||
        asSeriesNames.length == 0 || 
        asSeriesColors != null && asSeriesNames.length != asSeriesColors.length ||
        asSeriesNames.length != aYData.length ) { return false; }
    int xDataLength = asXData.length;
    for( Number[] aySerie:aYData ) {
      // Every series must have exactly one Y value per X value.
      if( aySerie.length != xDataLength ) { return false; }
    }
    return true;
  }
  
  private String[] _asSeriesColors;
  private String[] _asSeriesNames;
  private String   _sTitle;
  private String   _sXAxisTitle;
  private String   _sYAxisTitle;
  private String[] _aXData;
  private Number[][] _aYData;
  
}
