/*
 * Holds localized console texts; the static initializer fills these public fields through NLS when
 * the class first loads.
 */
package com.ellelia.xtest.cpp.analyzer.dependency;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages extends NLS {
  static {
    initMessages( Messages.class );
  }

  private Messages() {
  }

  public static String DependencyAnalyzer_ANALYZER_NAME;
  public static String DependencyAnalyzer_NOT_LICENSED;
  public static String DependencyAnalyzer_STARTING;
  public static String DependencyAnalyzer_RESULTS_STORED;
  //0 -name, 1 - location
  public static String DependencyAnalyzer_FILE_RESULTS_STORED;
}
