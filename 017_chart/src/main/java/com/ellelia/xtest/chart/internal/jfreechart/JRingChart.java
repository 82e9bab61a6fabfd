/*
 * Renders a ring (donut) chart from IRingChartData: a pie dataset keyed by DatasetKey feeds an
 * ExtendedRingPlot, and the title, an optional bottom text and an optional legend table are added
 * as titles. Font and swatch sizes are derived from the image height given at construction.
 * Section colours are set with keys equal to the dataset keys, so createDataset and getJFreeChart
 * must build keys from the same index and name. When no value is positive, both switch to a single
 * placeholder section with an empty name, drawn as a full light grey ring.
 */
package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.chart.api.IRingChartData;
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
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.VerticalAlignment;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

public class JRingChart implements IJFreeChart, IJFreeChartPreferences {

  private final IRingChartData _chartData;
  private final int _imgHeight;

  /**
   * Section key pairing a series index with its name, so two series with the same name still get
   * separate sections. Ordering follows the index only, and toString supplies the name wherever a
   * key is shown as text.
   */
  private class DatasetKey implements Comparable<DatasetKey> {

    private final int _index;
    private final String _sName;

    DatasetKey( int nIndex_, String sName_ ) {
      _index = nIndex_;
      _sName = sName_;
    }

    public int compareTo( DatasetKey other_ ) {
      return Integer.valueOf( _index ).compareTo( Integer.valueOf( other_._index ) );
    }

    @Override
    public String toString() {
      return _sName;
    }

    @Override
    public boolean equals( Object obj_ ) {
      if( !(obj_ instanceof DatasetKey) )
        return false;
      DatasetKey other = (DatasetKey)obj_;
      // Keys are equal only when both index and name match; this is what lets the paint keys built
      // in getJFreeChart find the dataset sections.
      if( _index != other._index || !UString.equals( _sName, other._sName ) )
        return false;
      return true;
    }

    @Override
    public int hashCode() {
      // Hashes the name only, which stays consistent with equals because equal keys share a name.
      return (_sName == null) ? 0 : _sName.hashCode();
    }
  }

  /**
   * Constructor
   * @param chartData_ chartData
   * @param nImgHeight_ chart height
   */
  JRingChart( IRingChartData chartData_, int nImgHeight_ ) {
    _chartData = chartData_;
    _imgHeight = nImgHeight_;
  }

  /*
   * @see com.ellelia.xtest.chart.internal.jfreechart.IJFreeChart#getJFreeChart()
   */
  public JFreeChart getJFreeChart() {

    // dataset
    PieDataset dataset = createDataset();

    // plot
    ExtendedRingPlot plot = new ExtendedRingPlot( dataset, _chartData.getCentralText(), FONT_NAME, _imgHeight / 8 );

    // jfreechart
    Font oTitleFont = new Font( FONT_NAME, Font.PLAIN, _imgHeight / 10 );
    // Sizes scale with the image height by integer division: for a height of 400 the central text
    // gets 50, this title 40, the bottom text 26 and the legend font 17. Passing false suppresses
    // the default legend, since the legend table is added as a subtitle instead.
    JFreeChart chart = new JFreeChart( formatChartText( _chartData.getTitle() ), oTitleFont, plot, false );
    chart.setBackgroundPaint( Color.WHITE );
    // bottom text
    String sBottomText = _chartData.getBottomText();
    // The bottom text is added only when non-null; an empty string still adds an empty subtitle.
    if( sBottomText != null ) {
      Font oBottomFont = new Font( FONT_NAME, Font.PLAIN, _imgHeight / 15 );
      TextTitle bottomText = new TextTitle( formatChartText( sBottomText ), oBottomFont );
      bottomText.setHorizontalAlignment( HorizontalAlignment.CENTER );
      bottomText.setPosition( RectangleEdge.BOTTOM );
      bottomText.setPaint( Color.BLACK );
      chart.addSubtitle( bottomText );
    }
    // legend table
    if( _chartData.showLegendTable() ) {
      Title oLegend = createLegend();
      chart.addSubtitle( oLegend );
    }
    // center title
    TextTitle title = chart.getTitle();
    title.setHorizontalAlignment( HorizontalAlignment.CENTER );
    title.setVerticalAlignment( VerticalAlignment.BOTTOM );
    title.setPosition( RectangleEdge.TOP );
    title.setPaint( Color.BLACK );
    title.setFont( oTitleFont );

    // plot setting
    if( hasAnyData() ) {
      String[] asNames = _chartData.getSeriesNames();
      String[] asColors = _chartData.getSeriesColors();
      // Assumes the colours array is at least as long as the names array; each key built here
      // equals the one createDataset built for the same index, so the paint lands on that section.
      for( int nIndex = 0; nIndex < asNames.length; nIndex++ ) {
        plot.setSectionPaint( new DatasetKey( nIndex, asNames[nIndex] ),
                              JChartParams.convertToColor( asColors[nIndex] ) );
      }
    }
    else {
      // Matches the placeholder key from createDataset, so the single full ring is grey when no
      // value is positive.
      plot.setSectionPaint( new DatasetKey( 0, "" ), Color.LIGHT_GRAY );
    }
    plot.setBackgroundPaint( null );
    plot.setOutlineVisible( false );
    plot.setLabelGenerator( null );
    plot.setSectionDepth( 0.3 );
    plot.setAutoPopulateSectionOutlinePaint( false );
    plot.setShadowPaint( null );
    plot.setSectionOutlinesVisible( false );

    // White 2-pixel separators are drawn only when at least two values are positive: data [0, 3,
    // 5] gets them, while [0, 3, 0] has one visible section and gets none.
    if( hasMultipleData() ) {
      plot.setBaseSectionOutlinePaint( Color.WHITE );
      plot.setSeparatorsVisible( true );
      plot.setSeparatorStroke( new BasicStroke( 2 ) );
      plot.setSeparatorPaint( Color.WHITE );
    }
    else {
      plot.setSeparatorsVisible( false );
    }

    return chart;
  }

  private Title createLegend() {
    // Arrangement
    int rows = (_chartData.getSeriesNames().length) + 1;
    int colos = 3;
    Arrangement oGrid = new ExtendedGridArrangement( rows, colos );

    BlockContainer oTable = new BlockContainer( oGrid );
    CompositeTitle compositeTitle = new CompositeTitle( oTable );
    compositeTitle.setPadding( 5, 5, 5, 5 );
    compositeTitle.setPosition( RectangleEdge.RIGHT );
    compositeTitle.setVerticalAlignment( VerticalAlignment.CENTER );

    Font oLegendFont = new Font( FONT_NAME, Font.PLAIN, _imgHeight / 23 );

    // table header
    LegendGraphic colorHeader = new LegendGraphic( new Rectangle( 0, 0,
                                                                  ( _imgHeight / 23 ), ( _imgHeight / 23 ) ),
                                                   Color.WHITE );
    // The header swatch is white, so it only reserves the first column; the 0.2 bottom border on
    // each header cell draws a thin line under the header row.
    colorHeader.setBorder( 0.0, 0.0, 0.2, 0.0 );
    colorHeader.setPadding( 1.0, 1.0, 1.0, 1.0 );
    oTable.add( colorHeader );
    String sSeriesNamesTitle = ( _chartData.getSeriesNamesTitle() == null ) ? "" : _chartData.getSeriesNamesTitle();
    TextTitle nameHeader = new TextTitle( formatChartText( sSeriesNamesTitle ), oLegendFont );
    nameHeader.setPaint( Color.BLACK );
    nameHeader.setBorder( 0.0, 0.0, 0.2, 0.0 );
    nameHeader.setPadding( 1.0, 4.0, 1.0, 4.0 );
    nameHeader.setVerticalAlignment( VerticalAlignment.CENTER );
    oTable.add( nameHeader );
    String sDataTitle = ( _chartData.getDataTitle() == null ) ? "" : _chartData.getDataTitle();
    TextTitle dataHeader = new TextTitle( formatChartText( sDataTitle ), oLegendFont );
    dataHeader.setPaint( Color.BLACK );
    dataHeader.setBorder( 0.0, 0.0, 0.2, 0.0 );
    dataHeader.setPadding( 1.0, 4.0, 1.0, 4.0 );
    dataHeader.setVerticalAlignment( VerticalAlignment.CENTER );
    oTable.add( dataHeader );

    // legend shape
    String[] asNames = _chartData.getSeriesNames();
    String[] asColors = _chartData.getSeriesColors();
    Number[] aNumbers = _chartData.getData();
    // Every series gets a legend row, including those whose value is zero or negative; the loop
    // assumes the colours and data arrays are at least as long as the names array.
    for( int i = 0; i < asNames.length; i++ ) {
      Rectangle shape = new Rectangle( 0, 0, ( _imgHeight / 25 ), ( _imgHeight / 25 ) );
      LegendGraphic shapeGraphic = new LegendGraphic( shape, JChartParams.convertToColor( asColors[i] ) );
      shapeGraphic.setPadding( 3.0, 1.0, 3.0, 1.0 );
      oTable.add( shapeGraphic );

      // legend name
      TextTitle nameTitle = new TextTitle( formatChartText( asNames[i] ), oLegendFont );
      nameTitle.setPaint( Color.BLACK );
      nameTitle.setPadding( 3.0, 4.0, 3.0, 4.0 );
      nameTitle.setVerticalAlignment( VerticalAlignment.CENTER );
      oTable.add( nameTitle );

      // legend data
      TextTitle dataTitle = new TextTitle( formatChartText( aNumbers[i].toString() ), oLegendFont );
      dataTitle.setPaint( Color.BLACK );
      dataTitle.setPadding( 3.0, 4.0, 3.0, 4.0 );
      dataTitle.setVerticalAlignment( VerticalAlignment.CENTER );
      oTable.add( dataTitle );
    }

    return compositeTitle;
  }

  private static String formatChartText( String sText_ ) {
    return (sText_ != null) ? sText_ : "";
  }

  //  Create and return a simple pie dataset. 
  private PieDataset createDataset() {

    DefaultPieDataset dataset = new DefaultPieDataset();
    // Zero and negative values stay in the dataset as long as at least one value is positive.
    if( hasAnyData() ) {
      String[] asNames = _chartData.getSeriesNames();
      Number[] aValues = _chartData.getData();
      for( int i = 0; i < asNames.length; i++ ) {
        dataset.setValue( new DatasetKey( i, asNames[i] ), aValues[i] );
      }
    }
    else {
      // A single placeholder section of value 1 fills the whole ring when no value is positive.
      dataset.setValue( new DatasetKey( 0, "" ), 1d );
    }
    return (PieDataset)dataset;
  }

  // at least two type of data
  private boolean hasMultipleData() {
    int nType = 0;
    Number[] aValues = _chartData.getData();
    for( Number aValue : aValues ) {
      if( aValue.doubleValue() > 0 ) {
        nType++;
        if( nType > 1 ) {
          return true;
        }
      }
    }
    return false;
  }

  // at least one positive value
  private boolean hasAnyData() {
    Number[] aValues = _chartData.getData();
    for( Number aValue : aValues ) {
      if( aValue.doubleValue() > 0 ) {
        return true;
      }
    }
    return false;
  }
}
