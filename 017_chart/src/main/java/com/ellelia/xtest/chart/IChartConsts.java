package com.ellelia.xtest.chart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Contains constant values.
 *
 */
public interface IChartConsts {

  /**
   * Format String for date values on generated charts.
   */
  public static final String DATE_FORMAT_XAXIS_OUTPUT_PATTERN = "MMM d, yy"; //$NON-NLS-1$

  /**
   * Format String for date values passed to the chart service.
   */
  public static final String DATE_FORMAT_REPORT_INPUT_PATTERN = "MM-dd-yy";   //$NON-NLS-1$

  /**
   * Format for date values passed to the chart service.
   */
  public static final DateFormat DATE_FORMAT_REPORT_INPUT = 
      new SimpleDateFormat( DATE_FORMAT_REPORT_INPUT_PATTERN );

  /**
   * Format for date values on generated charts.
   */
  public static final DateFormat DATE_FORMAT_XAXIS_OUTPUT = 
      new SimpleDateFormat( DATE_FORMAT_XAXIS_OUTPUT_PATTERN );
  
  /**
   * Chart type identifiers.
   */
  public static final String CHART_DUAL_Y_AXIS = "daxis"; //$NON-NLS-1$

  public static final String CHART_LINE = "line"; //$NON-NLS-1$
  
  /**
   * Available colors
   */
  public static final int[] COLOR_RGB_YELLOW = createYellowRgb();
  /**
   * The factory methods rely on new int arrays defaulting to 0. Red is {255, 0, 0}.
   */
  public static final int[] COLOR_RGB_RED = createRedRgb();
  public static final int[] COLOR_RGB_GREEN = createGreenRgb();
  public static final int[] COLOR_RGB_LGREEN = {192, 255, 192};
  public static final int[] COLOR_RGB_BLUE = createBlueRgb();
  public static final int[] COLOR_RGB_ORANGE = createOrangeRgb();
  /**
   * This is also the fallback color in convertToColor, so changing it changes every unrecognized
   * color.
   */
  public static final int[] COLOR_RGB_GRAY = new int[] { 128, 128, 128 };
  
  /**
   * @return rgb color for yellow
   */
  static int[] createYellowRgb(){
    int[] rgb = new int[3];
    // Blue stays 0, which gives {255, 255, 0}.
    rgb[0] = 255; rgb[1] = 255;
    return rgb;
  }
  
  /**
   * @return rgb color for red
   */
  static int[] createRedRgb(){
    int[] rgb = new int[3];
    rgb[0] = 255;
    return rgb;
  }
  
  /**
   * @return rgb color for green
   */
  static int[] createGreenRgb(){
    int[] rgb = new int[3];
    rgb[1] = 255;
    return rgb;
  }
  
  /**
   * @return rgb color for blue
   */
  static int[] createBlueRgb(){
    int[] rgb = new int[3];
    rgb[2] = 255; 
    return rgb;
  }
  
  /**
   * @return rgb color for orange
   */
  static int[] createOrangeRgb(){
    int[] rgb = new int[3];
    // Gives {255, 200, 0}.
    rgb[0] = 255; rgb[1] = 200;
    return rgb;
  }
}
