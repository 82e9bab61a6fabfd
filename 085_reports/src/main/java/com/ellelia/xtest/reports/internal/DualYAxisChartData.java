package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.chart.api.IDualYAxisChartData;

/**
 * This class contains data used to generate charts with one x axis and two y axis.
 */
public class DualYAxisChartData extends LineChartData
  implements IDualYAxisChartData
{
  /**
   * Creates the DualYAxisChartData object with specified data.
   * The data is checked in method <code>isDataValid</code>.
   * @param sTitle - chart's title
   * @param sXAxisTitle - chart's x axis desc 
   * @param aYAxisTitle - chart's y first axis desc 
   * @param sValuesX - values on x axis
   * @param sValuesY - the first y values
   * @param sSeriesNames - series names
   * @param sSeriesColors - series colors
   * @param sY2AxisTitle - chart's y second axis desc 
   * @param amountSecondAxisSeries - how many series should be painted using second axis. All series
   * from second axis are painted as last (second axis data start is -1).
   * @throws ChartException if any of the specified data is invalid.
   */
  public DualYAxisChartData( String sTitle, String sXAxisTitle, String aYAxisTitle,
                             String sValuesX, String sValuesY, String sSeriesNames,
                             String sSeriesColors, String sY2AxisTitle, int amountSecondAxisSeries )
    throws ChartException
  {
    // A start of -1 places the second-axis series at the end of the series list.
    this( sTitle, sXAxisTitle, aYAxisTitle, sValuesX, sValuesY, sSeriesNames, sSeriesColors,
      sY2AxisTitle, amountSecondAxisSeries, -1 );
  }
  
  /**
   * Creates the DualYAxisChartData object with specified data.
   * The data is checked in method <code>isDataValid</code>.
   * @param sTitle - chart's title
   * @param sXAxisTitle - chart's x axis desc 
   * @param sYAxisTitle - chart's y first axis desc 
   * @param sValuesX - values on x axis
   * @param sValuesY - first y values
   * @param sSeriesNames - series names
   * @param sSeriesColors - series colors
   * @param sAxisY2Title - chart's y second axis desc 
   * @param amountSecondAxisSeries - how many series should be painted using second axis
   * @param secondAxisDataStart - (1-based) start of series which are painted using second axis, -1 - last amountSecondAxisSeries 
   * @throws ChartException if any of the specified data is invalid.
   */
  public DualYAxisChartData( String sTitle, String sXAxisTitle, String sYAxisTitle,
                             String sValuesX, String sValuesY, 
                             String sSeriesNames, String sSeriesColors, 
                             String sAxisY2Title, int amountSecondAxisSeries, 
                             int secondAxisDataStart ) 
    throws ChartException
  {
    super( sTitle, sXAxisTitle, sYAxisTitle, sValuesX, sValuesY, sSeriesNames, sSeriesColors );
    // The base class has already parsed and checked the series, so the series-name count is known
    // here.
    if( !isDataValid( amountSecondAxisSeries, secondAxisDataStart ) ) {
      throw new ChartException( "Invalid chart params" );
    }
    else {
      _amountSecondAxisSeries = amountSecondAxisSeries;
      _sY2AxisTitle = sAxisY2Title;
      _secondAxisDataStart = secondAxisDataStart;
    }
  }

  /** @see com.ellelia.xtest.chart.api.IDualYAxisChartData#getY2AxisTitle() */
  public String getY2AxisTitle()
  {
    return _sY2AxisTitle;
  }

  /** @see com.ellelia.xtest.chart.api.IDualYAxisChartData#getSecondAxisDataStart() */
  public int getSecondAxisDataStart()
  {
    return _secondAxisDataStart;
  }

  /** @see com.ellelia.xtest.chart.api.IDualYAxisChartData#isSecondAxis(int) */
  public boolean isSecondAxis( int curveIndex )
  {
    // With start -1 and 5 series, 2 of them on the second axis, the 0-based start is 3; an
    // explicit 1-based start of 4 also gives 3.
    int start = _secondAxisDataStart == -1 
        ? (getSeriesNames().length - _amountSecondAxisSeries)
        : _secondAxisDataStart - 1;
    // An index is on the second axis only inside the window of amountSecondAxisSeries series from
    // the start.
    if( curveIndex >= start && curveIndex - start < _amountSecondAxisSeries) {
      return true;
    }
    return false;
  }
  
  /** @see com.ellelia.xtest.chart.api.IDualYAxisChartData#getAmountSecondAxisSeries() */
  public final int getAmountSecondAxisSeries()
  {
    return _amountSecondAxisSeries;
  }
  
  private boolean isDataValid( int amountSecondAxisSeries, int secondAxisDataStart )
  {
    // At least one series must stay on the first axis; an explicit start must leave the whole
    // window inside the list: start 4 with 2 of 5 series gives 4-2+2 = 4 < 5.
    if( amountSecondAxisSeries < getSeriesNames().length && 
       ( secondAxisDataStart == -1 || (secondAxisDataStart - 2 + amountSecondAxisSeries) < getSeriesNames().length)) {
      return true;
    }
    return false;
  }
  
  private final int _amountSecondAxisSeries;
  private final String _sY2AxisTitle;
  private final int _secondAxisDataStart;
}
