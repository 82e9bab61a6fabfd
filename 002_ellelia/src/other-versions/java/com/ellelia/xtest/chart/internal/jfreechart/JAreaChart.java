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
 * Chart generator to create an area chart using JFreeChart library.
 */
class JAreaChart extends AbstractJLineChart
{
  /**
   * Constructor.
   *
   * @param params - chart parameters.
   */
  JAreaChart(JChartParams params)
  {
    // The chart parameters are stored by the superclass as _chartParams.
    super(params);
  }

  @Override
  public JFreeChart getJFreeChart()
  {
    ILineChartData chartData = _chartParams.getChartData();

    // Create the chart
    final JFreeChart chart = ChartFactory.createAreaChart(
      chartData.getTitle(), chartData.getXAxisTitle(),
      chartData.getYAxisTitle(), _chartParams.getCategoryDataset(),
      PlotOrientation.VERTICAL, true, false, false);

    // Title
    chart.setTitle(new TextTitle(chartData.getTitle(), IJFreeChartPreferences.TITLE_FONT));

    // Background color
    chart.setBackgroundPaint(Color.white);

    // Get a reference to the plot for further customization
    final CategoryPlot plot = chart.getCategoryPlot();
    // Half-transparent areas keep overlapping series visible behind one another.
    plot.setForegroundAlpha(0.5f);
    plot.setBackgroundPaint(Color.white);
    plot.setRangeGridlinePaint(Color.lightGray);

    // Set the renderer for areas to use the series colors
    final AreaRenderer renderer = (AreaRenderer)plot.getRenderer();
    renderer.setStroke(new BasicStroke(1.0f));
    String[] asColors = chartData.getSeriesColors();
    // The colors are matched to series by index. Series beyond the color array keep the renderer's
    // default paint. A null or empty array leaves all of them default.
    if (asColors != null && asColors.length > 0) {
      for (int i = 0; i < asColors.length; i++) {
        renderer.setSeriesPaint(i, JChartParams.convertToColor(asColors[i]));
      }
    }

    // Customize X axis rendering
    final CategoryAxis categoryAxis = plot.getDomainAxis();
    categoryAxis.setLabelFont(IJFreeChartPreferences.LABEL_FONT);
    // Category labels are rotated but then hidden. Only the tick marks are shown on the X axis.
    categoryAxis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_90);
    categoryAxis.setTickLabelsVisible(false);
    categoryAxis.setTickMarksVisible(true);

    // Customize Y axis rendering
    final NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
    // The Y axis uses whole-number tick steps, so it never shows fractional ticks such as 0.5.
    rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
    rangeAxis.setAutoRangeIncludesZero(true);
    rangeAxis.setLabelFont(IJFreeChartPreferences.LABEL_FONT);

    return chart;
  }

}
