/*
 * Builds a JFreeChart ring (donut) chart from a list of SeriesInfo, with the title at the top left
 * and a custom legend on the right. getJFreeChart does all the work: it builds the dataset, the
 * ExtendedRingPlot, the title and the legend, then colours each section. The chart height sets
 * every default font size. Set the padding and legend font size before calling getJFreeChart,
 * since their values are read only then. When no series has a value above zero, a single
 * light-gray placeholder section fills the ring.
 */
package com.ellelia.selenic.report;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.Arrangement;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.plot.RingPlot;
import org.jfree.chart.title.CompositeTitle;
import org.jfree.chart.title.LegendGraphic;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.VerticalAlignment;

@SuppressWarnings("nls")
public class RingChart {

	private final String title;
	private final List<SeriesInfo> data;
	private static final String FONT_NAME = "Arial"; //$NON-NLS-1$
	private int leftTitlePadding = 0;
	/**
	 * -1 is a sentinel meaning "derive from height" (height / 15). For example, a height of 300
	 * gives a legend font size of 20.
	 */
	private int legendFontSize = -1;
	private final int height;

	public RingChart(List<SeriesInfo> data, String title, int height) {
		// A null list becomes an empty one, so the stream filters and loops never see null. An
		// empty list then falls into the placeholder branches.
		this.data = data == null ? Collections.emptyList() : data;
		this.title = title;
		this.height = height;
	}

	public int getLeftTitlePadding() {
		return leftTitlePadding;
	}

	public void setLeftTitlePadding(int leftTitlePadding) {
		this.leftTitlePadding = leftTitlePadding;
	}

	public void setLegendFontSize(int legendFontSize) {
		this.legendFontSize = legendFontSize;
	}

	public JFreeChart getJFreeChart() {
		PieDataset dataset = createDataset();
		int centerTextFontFactor = 8;
		// The centre text size is height / 8 in integer division, e.g. a height of 300 gives 37.
		RingPlot plot = new ExtendedRingPlot(dataset, "", //$NON-NLS-1$
				FONT_NAME, height / centerTextFontFactor);
		Font titleFont = new Font(FONT_NAME, Font.PLAIN, height / 10);
		// The last argument turns off JFreeChart's built-in legend, because createLegend adds its
		// own as a subtitle.
		JFreeChart chart = new JFreeChart(formatChartText(this.title), titleFont, plot, false);
		chart.setBackgroundPaint(Color.WHITE);
		Title legend = createLegend();
		chart.addSubtitle(legend);
		TextTitle title = chart.getTitle();
		title.setHorizontalAlignment(HorizontalAlignment.LEFT);
		title.setVerticalAlignment(VerticalAlignment.BOTTOM);
		title.setPadding(0, leftTitlePadding, 0, 0);
		title.setPosition(RectangleEdge.TOP);
		title.setPaint(Color.BLACK);
		title.setFont(titleFont);

		if (hasData()) {
			int index = 0;
			for (SeriesInfo info : data) {
				// Indexes are counted in the same order as createDataset, so each paint key equals
				// the key of its dataset section; the two loops must stay in step.
				plot.setSectionPaint(new DatasetKey(index++, info.getName()),
						ReportUtil.convertToColor(info.getColor()));
			}
		} else {
			// This matches the placeholder key (0, "") that createDataset uses when there is no
			// positive data.
			plot.setSectionPaint(new DatasetKey(0, ""), Color.LIGHT_GRAY); //$NON-NLS-1$
		}

		plot.setBackgroundPaint(null);
		plot.setOutlineVisible(false);
		plot.setOutlinePaint(null);
		plot.setLabelGenerator(null);

		// The ring's thickness as a fraction of the radius, so 30% of it is filled.
		plot.setSectionDepth(.3);
		plot.setAutoPopulateSectionOutlinePaint(false);
		plot.setShadowPaint(null);

		// remove outlines around each ring section
		plot.setSectionOutlinesVisible(false);

		// handle rings with more than one section
		if (hasMultiData()) {
			// White 2-pixel separators are drawn only when at least two series have positive
			// values.
			plot.setBaseSectionOutlinePaint(Color.WHITE);
			plot.setSeparatorsVisible(true);
			plot.setSeparatorStroke(new BasicStroke(2));
			plot.setSeparatorPaint(Color.WHITE);
		} else {
			plot.setSeparatorsVisible(false);
		}
		return chart;
	}

	private Title createLegend() {

		int fontsize = legendFontSize == -1 ? height / 15 : legendFontSize;
		List<SeriesInfo> filtered = data.stream()
				.filter(info -> info.showLegend())
				.collect(Collectors.toList());
		// With three series that show a legend, this gives 4 rows by 2 columns. The loop below
		// adds blocks in pairs, swatch then label, to fill each row.
		int rows = filtered.size() + 1;
		int columns = 2; // color and name label
		Arrangement grid = new ExtendedGridArrangement(rows, columns);
		BlockContainer container = new BlockContainer(grid);
		CompositeTitle legend = new CompositeTitle(container);
		legend.setPosition(RectangleEdge.RIGHT);
		legend.setVerticalAlignment(VerticalAlignment.CENTER);

		Font legendFont = new Font(FONT_NAME, Font.PLAIN, fontsize);

		for (SeriesInfo info : filtered) {
			// The swatch is a square whose side equals the legend font size, so it scales with the
			// text.
			Rectangle legendShape = new Rectangle(0, 0, fontsize, fontsize);
			LegendGraphic colorGraphic = new LegendGraphic(legendShape, ReportUtil.convertToColor(info.getColor()));
			colorGraphic.setPadding(3, 1, 3, 1);
			container.add(colorGraphic);

			TextTitle nameText = new TextTitle(formatChartText(info.getLabel()), legendFont);
			nameText.setPaint(Color.BLACK);
			nameText.setPadding(3, 4, 3, 4);
			nameText.setVerticalAlignment(VerticalAlignment.CENTER);
			nameText.setHorizontalAlignment(HorizontalAlignment.LEFT);
			container.add(nameText);
		}

		return legend;
	}

	/**
	 * True only if at least one series value is strictly positive. Zero and negative values do not
	 * count.
	 */
	private boolean hasData() {
		List<SeriesInfo> filtered = data.stream()
				.filter(info -> info.getValue() > 0)
				.collect(Collectors.toList());
		return !filtered.isEmpty();

	}

	private boolean hasMultiData() {
		List<SeriesInfo> filtered = data.stream()
				.filter(info -> info.getValue() > 0)
				.collect(Collectors.toList());
		return filtered.size() > 1;

	}

	/**
	 * Turns null into an empty string and leaves any other text unchanged.
	 */
	private static String formatChartText(String sText) {
		sText = sText != null ? sText : ""; //$NON-NLS-1$
		return sText;
	}

	private PieDataset createDataset() {
		DefaultPieDataset dataset = new DefaultPieDataset();
		if (hasData()) {
			int index = 0;
			for (SeriesInfo info : data) {
				// Once any value is positive, every series is added, including those with zero
				// values. Putting the index in the key keeps two series with the same name as
				// separate sections instead of one overwriting the other.
				dataset.setValue(new DatasetKey(index++, info.getName()), info.getValue());
			}
		} else {
			// The placeholder value is arbitrary, since a single section always fills the whole
			// ring.
			dataset.setValue(new DatasetKey(0, ""), 1.0); //$NON-NLS-1$
		}
		return dataset;
	}

	/**
	 * Key identifying a series section in the dataset
	 */
	private static class DatasetKey implements Comparable<DatasetKey> {
		/**
		 * Keys are equal only when both the index and the name match. Ordering uses the index
		 * alone, and the hash uses the name alone, which still agrees with equals.
		 */
		private final int _index;
		private final String _sName;

		/**
		 * Constructor
		 * @param index series index
		 * @param sName series name
		 */
		DatasetKey(int index, String sName) {
			_index = index;
			_sName = sName;
		}

		@Override
		public int compareTo(DatasetKey key) {
			return Integer.valueOf(_index).compareTo(key._index);
		}

		@Override
		public String toString() {
			return _sName;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof DatasetKey)) {
				return false;
			}
			DatasetKey key = (DatasetKey) obj;
			return _index == key._index && Objects.equals(_sName, key._sName);
		}

		@Override
		public int hashCode() {
			return _sName == null ? 0 : _sName.hashCode();
		}
	}

}
