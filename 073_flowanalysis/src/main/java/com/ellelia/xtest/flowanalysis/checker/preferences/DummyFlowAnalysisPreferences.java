/*
 * Supplies a flow-analysis terminators provider built from fixed, hard-coded preference data
 * instead of a real preference store. getTerminators parses one descriptor string into method
 * patterns and hands them to TerminatorsProvider together with the caller's model streams and a
 * static Properties table. The Properties table is filled once, at class initialization, so every
 * instance shares the same three entries.
 */
package com.ellelia.xtest.flowanalysis.checker.preferences;

import com.ellelia.xtest.flowanalysis.checker.standards.TerminatorsProvider;
import com.ellelia.xtest.flowanalysis.checker.standards.UTableViewer;
import com.ellelia.xtest.flowanalysis.rules.ITerminatorsProvider;
import com.ellelia.xtest.language.api.models.MatchedMethodPattern;

import java.io.InputStream;
import java.util.Properties;

public class DummyFlowAnalysisPreferences
{
  /**
   * Semicolon-separated entries, one active and one inactive, parsed on every getTerminators call
   * into extra method patterns.
   */
  private static final String _TERMINATORS_STRING =
      "active=true:paramsn=:name=activeCustomTerminator;" +
      "active=false:paramsn=:name=inactiveCustomTerminator;";

  protected DummyFlowAnalysisPreferences()
  {
  }

  /**
   * Each call builds a new provider, and the model streams are passed through unchanged.
   */
  public ITerminatorsProvider getTerminators( InputStream[] aModelInputStreams )
  {
    MatchedMethodPattern[] additionalMethods =
        UTableViewer.createMatchedMethodPatternsFromPrefStoreDescriptor( _TERMINATORS_STRING );

    return new TerminatorsProvider( aModelInputStreams, _STORE_VALUES, additionalMethods );
  }

    /**
     * Static and shared by all instances; the static block below fills it before any instance can
     * exist.
     */
    private static final Properties _STORE_VALUES = new Properties();
    static
    {
        _STORE_VALUES.setProperty( "com.ellelia.xtest.checker.flowanalysis.terminators",
            "active=true:paramsn=:name=activeCustomTerminator;" +
            "active=false:paramsn=:name=inactiveCustomTerminator;" );
        _STORE_VALUES.setProperty( "com.ellelia.xtest.checker.flowanalysis.terminators.apis",
            "active=true|___id=custom_0|name=Custom1;" );
        // The key comes from UFlowAnalysisPreferences for index 0, so these patterns differ from
        // the ones under the plain terminators key above.
        _STORE_VALUES.setProperty( UFlowAnalysisPreferences.getTerminatorsMethodsPreferencesKey( 0 ),
            "active=true:paramsn=:name=newActiveCustomTerminator;" +
            "active=false:paramsn=:name=newInactiveCustomTerminator;" );
  }
}
