/*
 * Builds a stacked area chart whose date-axis plot takes its data from the table dataset in the
 * shared chart parameters, with a value axis that includes zero. Per-series colours are set on the
 * renderer by index before the plot is assembled, and the chart shows the default legend.
 */
package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.chart.api.ILineChartData;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer;

class JStackedAreaChart extends AbstractJLineChart {

  JStackedAreaChart( JChartParams chartParams_ ) {
    super( chartParams_ );
  }

  /*
   * @see com.ellelia.xtest.chart.internal.jfreechart.IJFreeChart#getJFreeChart()
   */
  public JFreeChart getJFreeChart() {
    ILineChartData chartData = _chartParams.getChartData();

    DateAxis xAxis = new DateAxis( chartData.getXAxisTitle() );
    xAxis.setLabelFont( LABEL_FONT );

    NumberAxis yAxis = new NumberAxis( chartData.getYAxisTitle() );
    yAxis.setAutoRangeIncludesZero( true );
    yAxis.setLabelFont( LABEL_FONT );

    // StackedXYAreaRenderer stacks series at shared x values, which is why the table dataset
    // rather than the time series collection is passed to the plot.
    StackedXYAreaRenderer renderer = new StackedXYAreaRenderer( StackedXYAreaRenderer.AREA );

    String[] asColors = chartData.getSeriesColors();
    if( asColors != null && asColors.length > 0 ) {
      for( int i = 0; i < asColors.length; i++ ) {
        renderer.setSeriesPaint( i, JChartParams.convertToColor( asColors[i] ) );
      }
    }

    XYPlot plot = new XYPlot( _chartParams.getTableXYDataset(), xAxis, yAxis, renderer );

    plot.setBackgroundPaint( Color.white );
    plot.setRangeGridlinePaint( Color.lightGray );

    JFreeChart chart = new JFreeChart( chartData.getTitle(), TITLE_FONT, plot, true );
    chart.setBackgroundPaint( Color.white );

    return chart;
  }

}
