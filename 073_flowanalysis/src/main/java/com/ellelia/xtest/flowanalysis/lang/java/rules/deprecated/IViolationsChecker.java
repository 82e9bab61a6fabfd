package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;

/**
 * The violation checker interface.<br>
 * Violation checker processes given growth event and decides if this event 
 * is a violation of specified rule or whether other built-in conditions 
 * are satisfied. 
 */
public interface IViolationsChecker extends IMethodAnalysisGuide
{

  /**
   * Returns ViolationCheckResult instance for event specified.
   * @param growthEvent the event to process
   * @return ViolationCheckResult instance for event specified
   */
  public ViolationCheckResult isViolation( PathGrowthEvent growthEvent );

  /**
   * Status constants used in results
   */
  public final static class Status
  {
    /**
     * Type-safe constants with a private constructor, so compare them by reference; toString gives
     * only the display name.
     */
    static public final Status INVALID = new Status( "Invalid" );
    static public final Status VALID = new Status( "Valid" );
    static public final Status VIOLATION = new Status( "Violation" );

    private String _sName = null;

    private Status( String sName )
    {
      _sName = sName;
    }

    @Override
    public String toString()
    {
      return _sName;
    }
  }
}
