/*
 * Declares the report preferences: the reports output directory, plus the custom formatter's file
 * extension and its XSL file, all under the id constant.
 */
package com.ellelia.xtest.reports.preferences;

import com.ellelia.xtest.common.preferences.IPreferences;

import java.io.File;

public interface IReportPreferences extends IPreferences {

  public static final String PREFERENCES_ID  = "report.preferences.id"; //$NON-NLS-1$
  
  File getReportsDirectory();
  
  String getCustomFormatterFileExtension();
  
  String getCustomFormatterXslFile();
  
}
