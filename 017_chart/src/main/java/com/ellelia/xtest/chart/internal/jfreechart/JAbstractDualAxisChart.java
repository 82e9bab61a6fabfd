/*
 * Base for charts with two y axes: keeps the dual-axis data and builds the common chart shell and
 * the secondary y axis from its titles, while subclasses build the plot and pass it to getChart.
 */
package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.chart.api.IDualYAxisChartData;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.title.TextTitle;

abstract class JAbstractDualAxisChart extends JAbstractJFreeChart {

  private final IDualYAxisChartData _chartData;

  protected JAbstractDualAxisChart( JChartParams params, IDualYAxisChartData chartData ) {
    super( params );
    _chartData = chartData;
  }

  IDualYAxisChartData getDualAxisChartData() {
    return _chartData;
  }

  JFreeChart getChart( Plot plot ) {
    JFreeChart chart = new JFreeChart( _chartData.getTitle(), plot );
    // The constructor already set a title from the same string; replacing it with a TextTitle
    // applies the shared title font.
    chart.setTitle( new TextTitle( _chartData.getTitle(), IJFreeChartPreferences.TITLE_FONT ) );
    chart.setBackgroundPaint( Color.white );

    return chart;
  }

  NumberAxis getNumberAxis( double shift ) {
    NumberAxis y2Axis = new NumberAxis( _chartData.getY2AxisTitle() );
    y2Axis.setLabelFont( IJFreeChartPreferences.LABEL_FONT );
    y2Axis.setAutoRangeIncludesZero( true );
    y2Axis.setStandardTickUnits( NumberAxis.createIntegerTickUnits() );
    // The shift is a fraction of the axis range left empty above the highest value, so 0.1 adds
    // ten percent headroom.
    y2Axis.setUpperMargin( shift );
    return y2Axis;
  }
}
