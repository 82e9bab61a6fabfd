/*
 * Builds a single-axis category line chart from the category dataset in JChartParams, then styles
 * the title, background, grid lines, series colors and both axes.
 */
package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.chart.api.ILineChartData;

import java.awt.BasicStroke;
import java.awt.Color;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;

class JLineChart extends AbstractJLineChart {

  JLineChart( JChartParams params ) {
    super( params );
  }

  @Override
  public JFreeChart getJFreeChart() {
    ILineChartData chartData = _chartParams.getChartData();
    // Legend is on; tooltips and URLs are off.
    JFreeChart chart = ChartFactory.createLineChart( chartData.getTitle(), chartData.getXAxisTitle(), chartData.getYAxisTitle(), _chartParams.getCategoryDataset(), PlotOrientation.VERTICAL, true, false, false );
    // Replaces the title only to apply the title font.
    chart.setTitle( new TextTitle( chartData.getTitle(), IJFreeChartPreferences.TITLE_FONT ) );
    chart.setBackgroundPaint( Color.white );
    CategoryPlot plot = (CategoryPlot)chart.getPlot();
    plot.setBackgroundPaint( Color.white );
    plot.setRangeGridlinePaint( Color.lightGray );
    LineAndShapeRenderer renderer = (LineAndShapeRenderer)plot.getRenderer();
    renderer.setBaseStroke( new BasicStroke( 1 ) );
    String[] asColors = chartData.getSeriesColors();
    if( asColors != null && asColors.length > 0 ) {
      // Colors map directly to series indexes, so with fewer colors than series the remaining
      // series keep their default paint.
      for( int i = 0; i < asColors.length; i++ ) {
        renderer.setSeriesPaint( i, JChartParams.convertToColor( asColors[i] ) );
      }
    }
    NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
    // The range axis uses integer ticks only and always includes zero.
    rangeAxis.setStandardTickUnits( NumberAxis.createIntegerTickUnits() );
    rangeAxis.setAutoRangeIncludesZero( true );
    rangeAxis.setLabelFont( IJFreeChartPreferences.LABEL_FONT );

    CategoryAxis categoryAxis = plot.getDomainAxis();
    categoryAxis.setLabelFont( IJFreeChartPreferences.LABEL_FONT );
    // Category labels are rotated 90 degrees so that many x values fit.
    categoryAxis.setCategoryLabelPositions( CategoryLabelPositions.DOWN_90 );
    categoryAxis.setTickLabelsVisible( true );
    categoryAxis.setTickMarksVisible( true );

    return chart;
  }

}
