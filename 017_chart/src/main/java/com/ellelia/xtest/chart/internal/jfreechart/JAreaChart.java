/*
 * Builds a vertical area chart from the line-chart data and category dataset held in the
 * JChartParams given to the constructor, then restyles JFreeChart's default output. getJFreeChart
 * creates the chart through ChartFactory, swaps in a title using the shared title font, sets white
 * backgrounds and half-transparent fills, applies per-series colours and tunes both axes. Each
 * call builds a new chart.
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
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.title.TextTitle;

/**
 * Generates area chart.
 *
 */
class JAreaChart extends AbstractJLineChart {

  /**
   * Creates chart from the specified data.
   * 
   * @param params chart parameters
   */
  JAreaChart( JChartParams params )
  {
    super( params );
  }
  
  /**
   * Creates chart from the specified data.
   * 
   * @return JFreeChart
   */
  @Override
  public JFreeChart getJFreeChart() {
    ILineChartData chartData = _chartParams.getChartData();
    // The three flags request a legend but no tooltips and no URLs.
    JFreeChart chart = ChartFactory.createAreaChart( 
        chartData.getTitle(), 
        chartData.getXAxisTitle(), 
        chartData.getYAxisTitle(), 
        _chartParams.getCategoryDataset(), 
        PlotOrientation.VERTICAL, 
        true, 
        false, 
        false );
    // The factory takes only the title text, so the title is replaced to apply TITLE_FONT.
    chart.setTitle( new TextTitle( chartData.getTitle(), IJFreeChartPreferences.TITLE_FONT ) );
    chart.setBackgroundPaint( Color.white );

    CategoryPlot plot = chart.getCategoryPlot();
    plot.setForegroundAlpha( IJFreeChartPreferences.FOREGROUND_ALPHA );
    plot.setBackgroundPaint( Color.white );
    plot.setRangeGridlinePaint( Color.lightGray );

    AreaRenderer renderer = ( AreaRenderer )plot.getRenderer();
    renderer.setBaseStroke( new BasicStroke( IJFreeChartPreferences.LINE_WIDTH ) );
    
    // set colors for series
    String[] asColors = chartData.getSeriesColors();
    if( asColors != null && asColors.length > 0 ){
      for( int i = 0; i < asColors.length; i++ ){
        // Colour i goes to series i, and series without a colour keep the renderer's default
        // paint.
        renderer.setSeriesPaint( i, JChartParams.convertToColor( asColors[ i ] ) );
      }
    }
    
    CategoryAxis categoryAxis = plot.getDomainAxis(); 
    categoryAxis.setLabelFont( IJFreeChartPreferences.LABEL_FONT );
    categoryAxis.setCategoryLabelPositions( CategoryLabelPositions.DOWN_90 );
    // X labels are hidden, so only tick marks show; the DOWN_90 rotation matters only if labels
    // are re-enabled.
    categoryAxis.setTickLabelsVisible(false);
    categoryAxis.setTickMarksVisible(true);
    
    NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis(); 
    // Integer tick units keep the value axis from showing fractional steps.
    rangeAxis.setStandardTickUnits( NumberAxis.createIntegerTickUnits() );
    rangeAxis.setAutoRangeIncludesZero( true );
    rangeAxis.setLabelFont( IJFreeChartPreferences.LABEL_FONT );

    return chart;
  }
}
