package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.common.ULocale;

import java.awt.Font;

/**
 * Preferences
 *
 */
interface IJFreeChartPreferences {

  /**
   * Line width for the generated chart lines
   */
  public static final float LINE_WIDTH = 1.0f;
  
  /**
   * Default font name for the generated charts.
   */
  public static final String FONT_NAME = ULocale.isNonEnglishEnv() ? "SansSerif" : "Arial";
  
  /**
   * Default font used for the charts labels.
   */
  public static final Font LABEL_FONT = new Font( FONT_NAME, Font.PLAIN, 12 );
  
  /**
   * Default font used for the charts titles.
   */
  public static final Font TITLE_FONT = new Font( FONT_NAME, Font.BOLD, 14 );
  
  /**
   * The fixed number of labels on generated chart
   */
  public static final int LABELS_NMB = 20;
  
  /**
   * Alpha value used for painting chart.
   */
  public static final float FOREGROUND_ALPHA = 0.5f;
  
  /**
   * Quality of jpeg images for generated charts
   */
  public static final float JPEG_QUALITY = 1.0f;
  
  /**
   * Default height of the {@link #LABEL_FONT}
   */
  public static final int LABEL_HEIGHT = 12;
  
  /**
   * Default height of the {@link #TITLE_FONT}
   */
  public static final int TITLE_HEIGHT = 14;
}
