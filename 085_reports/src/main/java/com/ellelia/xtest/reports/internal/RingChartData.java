package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.chart.api.IRingChartData;

/**
 * Ring chart data used as data source for rendering ring charts.
 */
public class RingChartData implements IRingChartData {
  private final String _sTitle;
  private final String _sCentralText;
  private final String _sBottomText;
  private final String[] _asSeriesNames;
  private final String[] _asSeriesColors;
  private final Number[] _aData;
  private final boolean _bLegendTable;
  private final String _sSeriesNamesTitle;
  private final String _sDataTitle;

  /**
   * Creates ring chart data from String-type data.
   * 
   * @param sTitle
   *          ring chart title
   * @param sCentralText
   *          central text
   * @param sBottomText
   *          bottom text
   * @param sSeriesNames
   *          names of series which correspond to data values
   * @param sSeriesColors
   *          colors of series which correspond to data values
   * @param sData
   *          numerical values of series
   * @throws ChartException
   *           when chart data are not valid
   */
  RingChartData(String sTitle, String sCentralText, String sBottomText, String sSeriesNames, String sSeriesColors, String sData)
    throws ChartException
  {
    this(sTitle, sCentralText, sBottomText, sSeriesNames, sSeriesColors, sData, false, null, null);
  }

  /**
   * Creates ring chart data with legend table.
   * 
   * @param sTitle
   *          ring chart title
   * @param sCentralText
   *          central text
   * @param sBottomText
   *          bottom text
   * @param sSeriesNames
   *          names of series which correspond to data values
   * @param sSeriesColors
   *          colors of series which correspond to data values
   * @param sData
   *          numerical values of series
   * @param sSeriesNamesTitle
   *          title of series names
   * @param sDataTitle
   *          title of data
   * @throws ChartException
   *           when chart data are not valid
   */
  RingChartData( String sTitle,
                 String sCentralText,
                 String sBottomText,
                 String sSeriesNames,
                 String sSeriesColors,
                 String sData,
                 String sSeriesNamesTitle,
                 String sDataTitle )
    throws ChartException
  {
    this(sTitle, sCentralText, sBottomText, sSeriesNames, sSeriesColors, sData, true, sSeriesNamesTitle, sDataTitle);
  }

  private RingChartData(String sTitle,
                        String sCentralText,
                        String sBottomText,
                        String sSeriesNames,
                        String sSeriesColors,
                        String sData,
                        boolean bLegendTable,
                        String sSeriesNamesTitle,
                        String sDataTitle) 
    throws ChartException
  {
    _sTitle = sTitle;
    _sCentralText = sCentralText;
    _sBottomText = sBottomText;

    _asSeriesNames = ChartDataUtil.split(sSeriesNames);
    _asSeriesColors = ChartDataUtil.split(sSeriesColors);
    // Values are parsed together with the series names, and the lengths are checked below.
    _aData = ChartDataUtil.convert2Numbers(sData, sSeriesNames);

    // Names must be non-empty, and colors and data must match the names in count. For example,
    // names "a;b" need exactly two colors and two values, where ";" stands for whatever separator
    // ChartDataUtil.split uses.
    if (!isDataValid(_asSeriesNames, _asSeriesColors, _aData)) {
      throw new ChartException("Invalid ring chart data.");
    }

    // The legend fields are set only after validation, so a ChartException leaves no partly built
    // instance.
    _bLegendTable = bLegendTable;
    _sSeriesNamesTitle = sSeriesNamesTitle;
    _sDataTitle = sDataTitle;
  }

  @Override
  public String getTitle() {
    return _sTitle;
  }

  @Override
  public String getCentralText() {
    return _sCentralText;
  }

  @Override
  public String getBottomText() {
    return _sBottomText;
  }

  @Override
  public String[] getSeriesNames() {
    // The arrays are returned directly, so callers can change this object's contents through them.
    return _asSeriesNames;
  }

  @Override
  public String[] getSeriesColors() {
    return _asSeriesColors;
  }

  @Override
  public Number[] getData() {
    return _aData;
  }

  @Override
  public boolean showLegendTable() {
    return _bLegendTable;
  }

  @Override
  public String getSeriesNamesTitle() {
    return _sSeriesNamesTitle;
  }

  @Override
  public String getDataTitle() {
    return _sDataTitle;
  }

  private static boolean isDataValid(String[] asSeriesNames, String[] asSeriesColors, Number[] aData) {
    if (asSeriesNames == null || asSeriesNames.length == 0) {
      return false;
    }
    else if (asSeriesColors == null || asSeriesColors.length != asSeriesNames.length) {
      return false;
    }
    else if (aData == null || aData.length != asSeriesNames.length) {
      return false;
    }
    return true;
  }
}
