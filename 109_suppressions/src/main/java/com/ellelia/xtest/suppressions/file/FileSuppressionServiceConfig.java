package com.ellelia.xtest.suppressions.file;

public class FileSuppressionServiceConfig {

  /**
   * The array is stored without copying, so later changes made by the caller become visible here.
   */
  public FileSuppressionServiceConfig(boolean hasBeenEnabled, String[] inFileSuppressionLocationsPatterns, String sSuppressionDateFormat) {
    this.hasBeenEnabled = hasBeenEnabled;
    this.inFileSuppressionLocationsPatterns = inFileSuppressionLocationsPatterns;
    this.sSuppressionDateFormat = sSuppressionDateFormat;
  }


  /**
   * Whether in-file suppressions have been enabled.
   */
  final boolean hasBeenEnabled;

  /**
   * Relative or absolute paths or patterns of files in which suppressions are placed.
   */
  public final String[] inFileSuppressionLocationsPatterns;

  /**
   * Date format for new suppression.
   */
  public final String sSuppressionDateFormat;

}
