/*
 * Converts one line-chart data object into the JFreeChart datasets the chart builders plot. It
 * builds category datasets keyed by the x labels, XY and table datasets whose x values are the
 * labels parsed as dates in milliseconds, and day-based time series built from ChartUtil's date
 * series. The dual variants split the same series into a left-axis dataset and a right-axis
 * dataset, and return two nulls when the data has no second axis. Every getter builds a new
 * dataset from the held data on each call, and nothing is cached.
 */
package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.chart.ChartUtil;
import com.ellelia.xtest.chart.IChartConsts;
import com.ellelia.xtest.chart.api.IDualYAxisChartData;
import com.ellelia.xtest.chart.api.ILineChartData;

import java.awt.Color;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

class JChartParams {

  /**
   * The data every dataset is built from; it is set once and read again on each getter call.
   */
  private final ILineChartData _chartData;

  JChartParams( ILineChartData chartData ) {
    _chartData = chartData;
  }

  ILineChartData getChartData() {
    return _chartData;
  }

  /**
   * Rows are series names and columns are the x labels in order, with yData[i][j] holding series i
   * at label j. yData therefore needs a row per series name, and each row needs at least as many
   * values as there are labels. A repeated label replaces the earlier value for that series,
   * because DefaultCategoryDataset keys each cell by row and column.
   */
  CategoryDataset getCategoryDataset() {
    DefaultCategoryDataset result = new DefaultCategoryDataset();
    String[] asXData = _chartData.getXData();
    String[] asSeriesNames = _chartData.getSeriesNames();
    Number[][] aYData = _chartData.getYData();
    int length = _chartData.getSeriesNames().length;

    for( int i = 0; i < length; i++ ) {
      for( int j = 0; j < asXData.length; j++ ) {
        result.addValue( aYData[i][j], asSeriesNames[i], asXData[j] );
      }
    }

    return result;
  }

  /**
   * The epoch milliseconds of each label, parsed with the report input date format, become the x
   * values. If a label fails to parse, the error is logged and the list holds only the series
   * finished before it.
   */
  private ArrayList<XYSeries> getXYSeries() {
    String[] asXData = _chartData.getXData();
    String[] asSeriesNames = _chartData.getSeriesNames();
    Number[][] aYData = _chartData.getYData();
    ArrayList<XYSeries> seriesList = new ArrayList<XYSeries>();
    try {
      for( int i = 0; i < asSeriesNames.length; i++ ) {
        // Auto-sort and duplicate x values are switched off, which DefaultTableXYDataset requires
        // of any series it accepts; a repeated date makes add throw.
        XYSeries ts = new XYSeries( asSeriesNames[i], false, false );
        for( int j = 0; j < asXData.length; j++ ) {
          ts.add( IChartConsts.DATE_FORMAT_REPORT_INPUT.parse( asXData[j] ).getTime(), aYData[i][j] );
        }
        seriesList.add( ts );
      }
    } catch( ParseException pe ) {
      Logger.getLogger().error( pe );
    }
    return seriesList;
  }

  DefaultTableXYDataset getTableXYDataset() {
    DefaultTableXYDataset result = new DefaultTableXYDataset();
    ArrayList<XYSeries> seriesList = getXYSeries();
    for( XYSeries series : seriesList ) {
      result.addSeries( series );
    }
    return result;
  }

  /**
   * Builds each series the same way as getXYSeries, then ChartUtil.isSecondAxis chooses which of
   * the two table datasets receives it. A parse failure ends the loop without logging, leaving
   * both datasets with the series added so far.
   */
  DefaultTableXYDataset[] getDualTableXYDataset() {
    DefaultTableXYDataset[] aDatasets = new DefaultTableXYDataset[2];
    if( !(_chartData instanceof IDualYAxisChartData) ) {
      return aDatasets;
    }
    IDualYAxisChartData dualYAxisChartData = (IDualYAxisChartData)_chartData;
    if( dualYAxisChartData.getAmountSecondAxisSeries() == 0 ) {
      return aDatasets;
    }
    aDatasets[0] = new DefaultTableXYDataset();
    aDatasets[1] = new DefaultTableXYDataset();
    String[] asXData = _chartData.getXData();
    String[] asSeriesNames = _chartData.getSeriesNames();
    Number[][] aYData = _chartData.getYData();

    try {
      int length = _chartData.getSeriesNames().length;
      int xDataLength = _chartData.getXData().length;

      for( int i = 0; i < length; i++ ) {
        XYSeries ts = new XYSeries( asSeriesNames[i], false, false );
        for( int j = 0; j < xDataLength; j++ ) {
          ts.add( IChartConsts.DATE_FORMAT_REPORT_INPUT.parse( asXData[j] ).getTime(), aYData[i][j] );
        }
        if( !ChartUtil.isSecondAxis( dualYAxisChartData, i ) ) {
          aDatasets[0].addSeries( ts );
        } else {
          aDatasets[1].addSeries( ts );
        }
      }
    } catch( ParseException e ) { // NOPMD
      // parsing exception
    }
    return aDatasets;
  }

  XYSeriesCollection getXYSeriesCollection() {
    XYSeriesCollection series = new XYSeriesCollection();
    ArrayList<XYSeries> seriesList = getXYSeries();
    for( XYSeries d : seriesList ) {
      series.addSeries( d );
    }
    return series;
  }

  /**
   * Each point is reduced to the Day containing its time in the default time zone, so with
   * addOrUpdate a later point on the same day overwrites the earlier value.
   */
  private static TimeSeries getTimeSeries( ChartUtil.DateSeries seriesData ) {
    TimeSeries series = new TimeSeries( seriesData.getName() );
    for( Iterator<ChartUtil.DatePoint> it2 = seriesData.getPoints().iterator(); it2.hasNext(); ) {
      ChartUtil.DatePoint point = it2.next();
      Day day = new Day( new Date( point.getTime() ) );
      series.addOrUpdate( day, point.getValue() );
    }
    return series;
  }

  TimeSeriesCollection getTimeSeriesCollection() {
    TimeSeriesCollection series = new TimeSeriesCollection();
    for( Iterator<ChartUtil.DateSeries> it = ChartUtil.getTimeSeriesData( _chartData ).iterator(); it.hasNext(); ) {
      ChartUtil.DateSeries seriesData = it.next();
      series.addSeries( getTimeSeries( seriesData ) );
    }
    return series;
  }

  /**
   * Splits by position: the first (series count minus second-axis count) series go to element 0
   * and the rest to element 1. With 5 series and 2 on the second axis, indexes 0 to 2 land left
   * and indexes 3 and 4 land right.
   */
  CategoryDataset[] getDualXYDataset() {
    DefaultCategoryDataset[] aDatasets = new DefaultCategoryDataset[2];

    if( !(_chartData instanceof IDualYAxisChartData) ) {
      return aDatasets;
    }
    IDualYAxisChartData dualYAxisChartData = (IDualYAxisChartData)_chartData;
    if( dualYAxisChartData.getAmountSecondAxisSeries() == 0 ) {
      return aDatasets;
    }
    aDatasets[0] = new DefaultCategoryDataset();
    aDatasets[1] = new DefaultCategoryDataset();

    String[] asXData = dualYAxisChartData.getXData();
    String[] asSeriesNames = dualYAxisChartData.getSeriesNames();
    Number[][] aYData = dualYAxisChartData.getYData();
    for( int i = 0; i < asSeriesNames.length; i++ ) {
      for( int j = 0; j < asXData.length; j++ ) {
        if( i < (dualYAxisChartData.getSeriesNames().length - dualYAxisChartData.getAmountSecondAxisSeries()) ) {
          aDatasets[0].addValue( aYData[i][j], asSeriesNames[i], dualYAxisChartData.getXData()[j] );
        } else {
          aDatasets[1].addValue( aYData[i][j], asSeriesNames[i], dualYAxisChartData.getXData()[j] );
        }
      }
    }
    return aDatasets;
  }

  /**
   * Here the split follows each DateSeries' own isSecondAxis flag rather than its position.
   */
  TimeSeriesCollection[] getDualTimeSeriesCollection() {
    TimeSeriesCollection[] aDatasets = new TimeSeriesCollection[2];

    if( !(_chartData instanceof IDualYAxisChartData) ) {
      return aDatasets;
    }
    IDualYAxisChartData dualYAxisChartData = (IDualYAxisChartData)_chartData;
    if( dualYAxisChartData.getAmountSecondAxisSeries() == 0 ) {
      return aDatasets;
    }
    aDatasets[0] = new TimeSeriesCollection();
    aDatasets[1] = new TimeSeriesCollection();

    for( Iterator<ChartUtil.DateSeries> it = ChartUtil.getTimeSeriesData( dualYAxisChartData ).iterator(); it.hasNext(); ) {
      ChartUtil.DateSeries seriesData = it.next();
      if( seriesData.isSecondAxis() ) {
        aDatasets[1].addSeries( getTimeSeries( seriesData ) );
      } else {
        aDatasets[0].addSeries( getTimeSeries( seriesData ) );
      }
    }
    return aDatasets;
  }

  /**
   * Expects ChartUtil to return red, green and blue at indexes 0 to 2, each in 0 to 255, otherwise
   * the Color constructor throws.
   */
  static Color convertToColor( String sColor ) {
    int[] rgbColor = ChartUtil.convertToColor( sColor );
    return new Color( rgbColor[0], rgbColor[1], rgbColor[2] );
  }

  /**
   * Step in days between x tick labels, keeping about 20 labels at most. Up to 20 labels gives 1,
   * and 45 labels gives ceil(2.25) = 3.
   */
  int getLabelsRange() {
    String[] asXData = _chartData.getXData();
    int range = 1;

    if( asXData == null || asXData.length == 0 ) {
      return range;
    }

    if( asXData.length > 20 ) {
      range = (int)Math.ceil( asXData.length / 20.0 );
    }

    return range;
  }
}
