package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.chart.api.IDualYAxisChartData;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.title.TextTitle;

/**
 * Generates dual axis line chart.
 *
 */
abstract class AbstractJDualAxisChart extends AbstractJLineChart {

  private final IDualYAxisChartData _chartData;
  
  /**
   * Creates chart from the specified data.
   * 
   * @param params chart parameters
   * @param chartData chart data
   */
  protected AbstractJDualAxisChart( JChartParams params, IDualYAxisChartData chartData ){
    // The base class keeps the params. The typed dual-axis data is held here separately.
    super( params );
    _chartData = chartData;
  }
  
  /**
   * @return chart data
   */
  IDualYAxisChartData getDualAxisChartData(){
    return _chartData;
  }
  
  /**
   * Returns the chart with dates axis and two value axis
   * @param plot combined plot for dual axis
   * @return JFreeChart
   */
  JFreeChart getChart( Plot plot ){
    JFreeChart chart = new JFreeChart( _chartData.getTitle(), plot );
    // Replaces the default title so the preferred title font is used.
    chart.setTitle( new TextTitle( _chartData.getTitle(), IJFreeChartPreferences.TITLE_FONT ) );
    chart.setBackgroundPaint( Color.white );
    
    return chart;
  }
  
  /**
   * Creates second axis.
   * @param shift maximal possible shift up for the values on the curves of data series
   * @return number axis for the second axis
   */
  NumberAxis getNumberAxis( double shift ) {
    NumberAxis y2Axis = new NumberAxis( _chartData.getY2AxisTitle() ); 
    y2Axis.setLabelFont( IJFreeChartPreferences.LABEL_FONT );
    // Zero is kept in the range, so the second axis never starts above zero.
    y2Axis.setAutoRangeIncludesZero( true );
    y2Axis.setStandardTickUnits( NumberAxis.createIntegerTickUnits() );
    // The upper margin is a fraction of the axis range. It makes room so values shifted up by at
    // most this amount stay visible.
    y2Axis.setUpperMargin( shift );
    
    return y2Axis;
  }
}
