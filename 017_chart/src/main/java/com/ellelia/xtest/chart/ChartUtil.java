package com.ellelia.xtest.chart;

import com.ellelia.xtest.chart.api.IChartData;
import com.ellelia.xtest.chart.api.IDualYAxisChartData;
import com.ellelia.xtest.chart.api.ILineChartData;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for calculating and converting chart data.
 *
 */
public final class ChartUtil {


  /**
   *  Private constructor since utility class.
   */
  private ChartUtil(){
  }
  
  /**
   * @return  amount of values in {@link ILineChartData#getXData()}
   */
  public static int getXDataLength( ILineChartData chartData ){
    // A null X array counts as zero values, matching the interface note that X data may be null.
    String[] aXData = chartData.getXData();
    if( aXData == null ){
      return 0;
    }
    return aXData.length;
  }
  
  /**
   * Converts {@link ILineChartData} to the list of {@link DateSeries}
   * @return list of {@link DateSeries}
   */
  public static List<DateSeries> getTimeSeriesData( ILineChartData chartData ){
    String[] asXData = chartData.getXData();
    String[] asSeriesNames = chartData.getSeriesNames();
    String[] asSeriesColor = chartData.getSeriesColors();
    Number[][] aYData = chartData.getYData();
    
    List<DateSeries> seriesList = new ArrayList<DateSeries>();
    try{
      // Color and Y arrays are indexed by series, so each must be at least as long as the series
      // names array, or this throws ArrayIndexOutOfBoundsException.
      for( int i = 0; i < asSeriesNames.length; i++ ) {
        DateSeries series = 
            new DateSeries( asSeriesNames[i], asSeriesColor[i], isSecondAxis( chartData, i ) );
        
        for( int j = 0; j < (asXData == null ? 0 : asXData.length); j++ ){
          // X values must use the "MM-dd-yy" pattern. The first unparseable date ends the whole
          // loop, so the returned list keeps only the series finished before it.
          series.addPoint( new DatePoint( IChartConsts.DATE_FORMAT_REPORT_INPUT.parse( asXData[j] ).getTime(), 
              aYData[i][j] ) );
        }
        
        seriesList.add( series );
      }
    } catch( ParseException pe ) {
      // The error is logged, not rethrown. Callers get a possibly shorter list instead of an
      // exception.
      Logger.getLogger().error( pe );
    }
    
    return seriesList;
  }
  
  /**
   * @param chartData chart data
   * @param curveIndex index of the curve
   * @return true if curve is for the second axis
   */
  public static boolean isSecondAxis( ILineChartData chartData, int curveIndex ){
    if( !(chartData instanceof IDualYAxisChartData) ){
      return false;
    }

    IDualYAxisChartData dualYAxisData = (IDualYAxisChartData)chartData;
    int secondAxisDataStart = dualYAxisData.getSecondAxisDataStart();
    int amountSecondAxisSeries = dualYAxisData.getAmountSecondAxisSeries();
    // The interface index is 1 based, so subtract one. With -1 the last series are used: 5 names
    // and 2 second-axis series give start 3, so curves 3 and 4 go on the second axis.
    int start = 
        secondAxisDataStart == -1 ?
            dualYAxisData.getSeriesNames().length - amountSecondAxisSeries :
            secondAxisDataStart - 1;
    // A curve is on the second axis only if it lies in [start, start + amount).
    if( curveIndex < start || curveIndex - start >= amountSecondAxisSeries ){
      return false;
    }
    
    return true;
  }
  
  /**
   * Translates {@link IChartData} color to rgb.
   * @param sColor {@link IChartData} color 
   * @return  rgb color
   */
  public static int[] convertToColor( String sColor ){
    // Gray is the fallback for null, unknown or malformed colors. The shared constant array is
    // returned, so callers must not modify it.
    int[] rbgColor = IChartConsts.COLOR_RGB_GRAY;
    if( sColor == null ){
      return rbgColor;
    }
    
    // Only the "#rrggbb" form is parsed as hex. "#fff" falls through to the named checks and ends
    // up gray with a warning.
    if( sColor.startsWith( "#" ) && sColor.length() == 7 ) {
      try {
        rbgColor = new int[]{ Integer.valueOf(sColor.substring(1,3), 16), 
                              Integer.valueOf(sColor.substring(3,5), 16),
                              Integer.valueOf(sColor.substring(5,7), 16) };
      } catch( NumberFormatException nfe ){
        // swallow
        Logger.getLogger().warn( "Failed to parse color: " + sColor );
      }
    } else if( IChartData.COLOR_RED.equals( sColor ) ){
      rbgColor = IChartConsts.COLOR_RGB_RED;
    } else if( IChartData.COLOR_YELLOW.equals( sColor ) ){
      rbgColor = IChartConsts.COLOR_RGB_YELLOW;
    } else if( IChartData.COLOR_GREEN.equals( sColor ) ){
      rbgColor = IChartConsts.COLOR_RGB_GREEN;
    } else if( IChartData.COLOR_LGREEN.equals( sColor ) ){
      rbgColor = IChartConsts.COLOR_RGB_LGREEN;
    } else if( IChartData.COLOR_ORANGE.equals( sColor ) ){
      rbgColor = IChartConsts.COLOR_RGB_ORANGE;
    } else if( IChartData.COLOR_BLUE.equals( sColor) ){
      rbgColor = IChartConsts.COLOR_RGB_BLUE;
    } else if( IChartData.COLOR_GRAY.equals( sColor) ){
      rbgColor = IChartConsts.COLOR_RGB_GRAY;
    } else {
      Logger.getLogger().warn( "Unrecognized color value received: " + sColor );
    }
    return rbgColor;
  }
  
  /**
   * Used by {@link DateSeries} for storing series points data.
   *
   */
  public static final class DatePoint {
    
    private long _time;
    private Number _value;
    
    /**
     * Private, so points are only created inside ChartUtil.
     */
    private DatePoint( long time, Number value ){
      _time = time;
      _value = value;
    }

    /**
     * @return time in millis
     */
    public long getTime() {
      return _time;
    }

    /**
     * @return value
     */
    public Number  getValue() {
      return _value;
    }
  }
  
  /**
   * Simple data structure for storing time series data.
   *
   */
  public static final class DateSeries {
    
    /**
     * The point list is mutable and returned directly by getPoints, so callers can change it.
     */
    private List<DatePoint> _points = new ArrayList<DatePoint>();
    private final boolean _bSecondAxis;
    private final String _sName;
    private final String _sColor;
    
    private DateSeries( String sName, String sColor, boolean bSecondAxis ){
      _bSecondAxis = bSecondAxis;
      _sName = sName;
      _sColor = sColor;
    }

    /**
     * @return List of {@link DatePoint} 
     */
    public List<DatePoint> getPoints() {
      return _points;
    }

    /**
     * @return color for series
     */
    public String getColor() {
      return _sColor;
    }

    /**
     * @return series name
     */
    public String getName() {
      return _sName;
    }

    /**
     * Add {@link DatePoint} 
     */
    public void addPoint( DatePoint point ) {
      _points.add(point);
    }

    /**
     * @return true if series is for the second axis
     */
    public boolean isSecondAxis() {
      return _bSecondAxis;
    }
  }
}
