/*
 * Builds a ring chart image from ring chart data. createDataset turns each series name and value
 * into a slice keyed by its index. getJFreeChart wraps that dataset in an ExtendedRingPlot, adds
 * the title, optional bottom text and an optional legend table, and colors each section using the
 * same keys. When no value is positive, a single light gray slice is drawn instead, so the ring
 * still appears. Font sizes are fractions of the image height, and non-empty text gets a leading
 * newline under Visual Studio.
 */
package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.chart.api.IRingChartData;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.text.UString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.Arrangement;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.title.CompositeTitle;
import org.jfree.chart.title.LegendGraphic;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.VerticalAlignment;

public class JRingChart implements IJFreeChart
{
  private final IRingChartData _chartData;
  /** Image height, in pixels. */
  private final int _imgHeight;

  /**
   * Slice key that sorts by index and prints as the series name. equals compares both index and
   * name, so two series with the same name still give separate slices. hashCode uses only the
   * name, which stays consistent with equals.
   */
  private class DatasetKey implements Comparable<DatasetKey>
  {
    private final int _index;
    private final String _sName;

    DatasetKey(int index, String sName)
    {
      _index = index;
      _sName = sName;
    }

    @Override
    public int compareTo(DatasetKey key)
    {
      // The name plays no part in ordering; keys sort by position only.
      return Integer.valueOf(this._index).compareTo(key._index);
    }

    @Override
    public String toString()
    {
      return _sName;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (!(obj instanceof DatasetKey)) {
        return false;
      }
      DatasetKey key = (DatasetKey)obj;
      if (this._index != key._index || !UString.equals(this._sName, key._sName)) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode()
    {
      return _sName == null ? 0 : _sName.hashCode();
    }
  }

  JRingChart(IRingChartData chartData, int imgHeight)
  {
    _chartData = chartData;
    _imgHeight = imgHeight;
  }

  @Override
  public JFreeChart getJFreeChart()
  {
    PieDataset dataset = createDataset();
    // The center text height is imgHeight/10 under Visual Studio and imgHeight/8 otherwise. For
    // example, a 400-pixel image gives 40- or 50-pixel text.
    int centerTextFontFactor = USystem.isVStudio() ? 10 : 8;
    final ExtendedRingPlot plot = new ExtendedRingPlot(dataset, _chartData.getCentralText(),
      IJFreeChartPreferences.FONT_NAME, _imgHeight / centerTextFontFactor);
    Font titleFont = new Font(IJFreeChartPreferences.FONT_NAME, Font.PLAIN, _imgHeight / 10);
    // Passing false suppresses the default legend; the legend table built by createLegend is added
    // instead when requested.
    JFreeChart chart = new JFreeChart(formatChartText(_chartData.getTitle()), titleFont, plot, false);
    chart.setBackgroundPaint(Color.WHITE);

    String sBottomText = _chartData.getBottomText();
    if (sBottomText != null) {
      Font subtitleFont = new Font(IJFreeChartPreferences.FONT_NAME, Font.PLAIN, _imgHeight / 15);
      TextTitle bottomText = new TextTitle(formatChartText(sBottomText), subtitleFont);
      bottomText.setHorizontalAlignment(HorizontalAlignment.CENTER);
      bottomText.setPosition(RectangleEdge.BOTTOM);
      bottomText.setPaint(Color.BLACK);
      chart.addSubtitle(bottomText);
    }

    if (_chartData.showLegendTable()) {
      Title legend = createLegend();
      chart.addSubtitle(legend);
    }

    TextTitle title = chart.getTitle();
    title.setHorizontalAlignment(HorizontalAlignment.CENTER);
    title.setVerticalAlignment(VerticalAlignment.BOTTOM);
    title.setPosition(RectangleEdge.TOP);
    title.setPaint(Color.BLACK);
    title.setFont(titleFont);

    // add sections
    if (hasAnyData()) {
      // Section paints must use keys equal to those built in createDataset, so index and name are
      // paired the same way here. The colors array is read at every name index, so it needs at
      // least as many entries as the names array.
      String[] asNames = _chartData.getSeriesNames();
      String[] asColors = _chartData.getSeriesColors();
      for (int i = 0; i < asNames.length; i++) {
        plot.setSectionPaint(new DatasetKey(i, asNames[i]), JChartParams.convertToColor(asColors[i]));
      }
    }
    else {
      // This key equals the one createDataset uses for its single slice when there is no data, so
      // that slice is painted gray.
      plot.setSectionPaint(new DatasetKey(0, ""), Color.LIGHT_GRAY);
    }

    // no background, outline, labels, shadow or section outlines
    plot.setBackgroundPaint(null);
    plot.setOutlineVisible(false);
    plot.setLabelGenerator(null);
    plot.setSectionDepth(0.3);
    plot.setAutoPopulateSectionOutlinePaint(false);
    plot.setShadowPaint(null);
    plot.setSectionOutlinesVisible(false);

    // Separators are drawn only when two or more values are positive. A single nonzero slice fills
    // the whole ring and needs no dividing line.
    if (hasMultipleData()) {
      plot.setBaseSectionOutlinePaint(Color.WHITE); // separator line between sections
      plot.setSeparatorsVisible(true); // separator line colored like background
      plot.setSeparatorStroke(new BasicStroke(2.0f));
      plot.setSeparatorPaint(Color.WHITE);
    }
    else {
      plot.setSeparatorsVisible(false);
    }

    return chart;
  }

  private Title createLegend()
  {
    // The table has one header row plus one row per series, in three columns: color swatch, name
    // and value. ExtendedGridArrangement fills cells row by row, so the blocks must be added
    // header cells first, then exactly three per series.
    int rows = _chartData.getSeriesNames().length + 1;
    int columns = 3;

    Arrangement grid = new ExtendedGridArrangement(rows, columns);
    BlockContainer container = new BlockContainer(grid);

    CompositeTitle legend = new CompositeTitle(container);
    legend.setPadding(5d, 5d, 5d, 5d);
    legend.setPosition(RectangleEdge.RIGHT);
    legend.setVerticalAlignment(VerticalAlignment.CENTER);

    Font legendFont = new Font(IJFreeChartPreferences.FONT_NAME, Font.PLAIN, _imgHeight / 23);

    // create header
    LegendGraphic colorHeader = new LegendGraphic(
      new Rectangle(0, 0, _imgHeight / 23, _imgHeight / 23), Color.WHITE);
    // Each header cell gets a thin bottom border that sets it apart from the series rows.
    colorHeader.setBorder(0.0, 0.0, 0.2, 0.0);
    colorHeader.setPadding(1.0, 1.0, 1.0, 1.0);
    container.add(colorHeader);

    String sSeriesNamesTitle = _chartData.getSeriesNamesTitle() == null ?
      "" : _chartData.getSeriesNamesTitle();
    TextTitle namesHeader = new TextTitle(formatChartText(sSeriesNamesTitle), legendFont);
    namesHeader.setPaint(Color.BLACK);
    namesHeader.setBorder(0.0, 0.0, 0.2, 0.0);
    namesHeader.setPadding(1.0, 4.0, 1.0, 4.0);
    namesHeader.setVerticalAlignment(VerticalAlignment.CENTER);
    container.add(namesHeader);

    String sDataTitle = _chartData.getDataTitle() == null ? "" : _chartData.getDataTitle();
    TextTitle dataHeader = new TextTitle(formatChartText(sDataTitle), legendFont);
    dataHeader.setPaint(Color.BLACK);
    dataHeader.setBorder(0.0, 0.0, 0.2, 0.0);
    dataHeader.setPadding(1.0, 4.0, 1.0, 4.0);
    dataHeader.setVerticalAlignment(VerticalAlignment.CENTER);
    container.add(dataHeader);

    String[] asNames = _chartData.getSeriesNames();
    String[] asColors = _chartData.getSeriesColors();
    Number[] aNumbers = _chartData.getData();
    for (int i = 0; i < asNames.length; i++) {
      // color column for legend table
      Rectangle legendShape = new Rectangle(0, 0, _imgHeight / 25, _imgHeight / 25);
      LegendGraphic colorGraphic = new LegendGraphic(legendShape, JChartParams.convertToColor(asColors[i]));
      colorGraphic.setPadding(3.0, 1.0, 3.0, 1.0);
      container.add(colorGraphic);

      TextTitle nameText = new TextTitle(formatChartText(asNames[i]), legendFont);
      nameText.setPaint(Color.BLACK);
      nameText.setPadding(3.0, 4.0, 3.0, 4.0);
      nameText.setVerticalAlignment(VerticalAlignment.CENTER);
      container.add(nameText);

      // The data array is read at every name index, so it must be at least as long as the names
      // array. Values are shown as Number.toString gives them, for example 3 or 2.5.
      TextTitle dataText = new TextTitle(formatChartText(aNumbers[i].toString()), legendFont);
      dataText.setPaint(Color.BLACK);
      dataText.setPadding(3.0, 4.0, 3.0, 4.0);
      dataText.setVerticalAlignment(VerticalAlignment.CENTER);
      container.add(dataText);
    }

    return legend;
  }

  private static String formatChartText(String sText)
  {
    // Null becomes an empty string. Empty text never gets the newline prefix.
    sText = sText != null ? sText : "";
    if (!UString.isEmpty(sText) && USystem.isVStudio()) {
      sText = "\n" + sText;
    }
    return sText;
  }

  private PieDataset createDataset()
  {
    DefaultPieDataset dataset = new DefaultPieDataset();
    if (hasAnyData()) {
      String[] asNames = _chartData.getSeriesNames();
      Number[] aValues = _chartData.getData();
      for (int i = 0; i < asNames.length; i++) {
        dataset.setValue(new DatasetKey(i, asNames[i]), aValues[i]);
      }
    }
    else {
      // With no positive value, one slice of weight 1.0 fills the ring so the plot is not empty.
      dataset.setValue(new DatasetKey(0, ""), 1.0);
    }
    return dataset;
  }

  private boolean hasMultipleData()
  {
    int num = 0;
    for (Number aValue : _chartData.getData()) {
      // Only strictly positive values count, so zeros and negatives are ignored. The loop returns
      // as soon as a second positive value is found.
      if (aValue.doubleValue() > 0.0) {
        num++;
        if (num > 1) return true;
      }
    }
    return false;
  }

  private boolean hasAnyData()
  {
    // Shares the positive-value rule with hasMultipleData. Both the dataset and the section colors
    // switch to the gray placeholder when this returns false.
    for (Number aValue : _chartData.getData()) {
      if (aValue.doubleValue() > 0.0) {
        return true;
      }
    }
    return false;
  }
}
