package com.ellelia.xtest.chart.api;

/**
 * Abstract common chart data.
 *
 */
public interface IChartData {

  /**
   * Available colors
   */
  public final static String COLOR_BLUE = "blue";        //$NON-NLS-1$
  
  /**
   * Named colors recognized by ChartUtil.convertToColor. Any other name maps to gray with a
   * warning.
   */
  public final static String COLOR_GREEN = "green";      //$NON-NLS-1$

  public final static String COLOR_LGREEN = "lgreen";    //$NON-NLS-1$

  public final static String COLOR_RED = "red";          //$NON-NLS-1$

  public final static String COLOR_YELLOW = "yellow";    //$NON-NLS-1$

  public final static String COLOR_ORANGE = "orange";    //$NON-NLS-1$
  
  /**
   * Series colors may instead be given as "#rrggbb" hex strings.
   */
  public final static String COLOR_GRAY = "gray";        //$NON-NLS-1$
  
  /**
   * @return title for chart
   */
  public String getTitle();
  
  /**
   * @return array of series names
   */
  public String[] getSeriesNames();
  
  /**
   * @return array of series colors;  
   * empty string - default values are used
   */
  public String[] getSeriesColors();
}
