/*
 * Builds a category line chart with two range axes. Series are split by position between a left
 * and a right dataset, each drawn by its own line renderer, and each color goes to whichever
 * renderer owns that series.
 */
package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.chart.api.IDualYAxisChartData;

import java.awt.BasicStroke;
import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;

class JDualAxisChart extends AbstractJDualAxisChart {

  private final static double SHIFT = 0.1D;

  JDualAxisChart( JChartParams params, IDualYAxisChartData chartData ) {
    super( params, chartData );
  }

  @Override
  public JFreeChart getJFreeChart() {
    IDualYAxisChartData chartData = getDualAxisChartData();
    // Both elements are null when the data has no second-axis series, and the plot then starts
    // with no left dataset.
    CategoryDataset[] aDatasets = _chartParams.getDualXYDataset();

    CategoryAxis categoryAxis = new CategoryAxis( chartData.getXAxisTitle() );
    categoryAxis.setLabelFont( IJFreeChartPreferences.LABEL_FONT );
    categoryAxis.setCategoryLabelPositions( CategoryLabelPositions.DOWN_90 );
    categoryAxis.setTickLabelsVisible( true );
    categoryAxis.setTickMarksVisible( true );

    NumberAxis y1Axis = new NumberAxis( chartData.getYAxisTitle() );
    y1Axis.setStandardTickUnits( NumberAxis.createIntegerTickUnits() );
    y1Axis.setAutoRangeIncludesZero( true );
    y1Axis.setLabelFont( IJFreeChartPreferences.LABEL_FONT );

    CategoryPlot plot = new CategoryPlot( aDatasets[0], categoryAxis, y1Axis, getLineRenderer() );
    plot.setBackgroundPaint( Color.white );
    plot.setRangeGridlinePaint( Color.lightGray );

    //
    // Create the chart
    //
    JFreeChart chart = getChart( plot );

    //
    // Create the second axis and set it to the second series (line renderer).
    //
    NumberAxis y2Axis = getNumberAxis( SHIFT );
    // Dataset 1 is bound to range axis 1 so the right-hand series scale against y2Axis, not
    // y1Axis. The chart already wraps this plot, so these later additions still appear in it.
    plot.setDataset( 1, aDatasets[1] );
    plot.mapDatasetToRangeAxis( 1, 1 );
    plot.setRangeAxis( 1, y2Axis );
    plot.setRenderer( 1, getLineRenderer() );

    //
    // Set the series colors
    //
    LineAndShapeRenderer rendererY1 = (LineAndShapeRenderer)plot.getRenderer( 0 );
    LineAndShapeRenderer rendererY2 = (LineAndShapeRenderer)plot.getRenderer( 1 );
    String[] asColors = chartData.getSeriesColors();
    if( asColors == null || asColors.length <= 0 ) {
      return chart;
    }
    // Colors come in overall series order, but each renderer numbers its own series from 0, so si1
    // and si2 count separately. With 4 colors and 4 series, 1 of them on the second axis, colors 0
    // to 2 paint left series 0 to 2 and color 3 paints right series 0.
    for( int i = 0, si1 = 0, si2 = 0; i < asColors.length; i++ ) {
      if( i < (chartData.getSeriesNames().length - chartData.getAmountSecondAxisSeries()) ) {
        rendererY1.setSeriesPaint( si1, JChartParams.convertToColor( asColors[i] ) );
        si1++;
      } else {
        rendererY2.setSeriesPaint( si2, JChartParams.convertToColor( asColors[i] ) );
        si2++;
      }
    }

    return chart;
  }

  private static LineAndShapeRenderer getLineRenderer() {
    // Lines are drawn and shapes hidden, with a stroke width of 1.
    LineAndShapeRenderer renderer = new LineAndShapeRenderer( true, false );
    renderer.setBaseStroke( new BasicStroke( 1 ) );
    return renderer;
  }

}
