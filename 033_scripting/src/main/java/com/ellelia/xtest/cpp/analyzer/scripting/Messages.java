/*
 * Declares the scripting analyzer's user-visible message strings as public static fields, which
 * the static block passes to NLS.initMessages when the class loads.
 */
package com.ellelia.xtest.cpp.analyzer.scripting;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages extends NLS {
  
  static {
    NLS.initMessages( Messages.class );
  }

  public static String ScriptingAnalyzer_ANALYZER_NAME;
  /**
   * Formatted with one argument, the test configuration's name.
   */
  public static String ScriptingAnalyzer_STARTING;
  /**
   * Formatted with one argument, the script value being run.
   */
  public static String ScriptingAnalyzer_EXECUTING_SCRIPT;
  public static String ScriptingAnalyzer_SCRIPT_ERROR;

  private Messages() { }

}
