package com.ellelia.xtest.cpp.coverageanalyzer.metrics;

import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.cpp.coverage.clog.Event;
import com.ellelia.xtest.cpp.coverage.map.Function;

import java.util.Collection;
import java.util.Map;

/**
 * Interface for metric calculation.
 */
public interface IMetric {

  /**
   * Calculates all static coverage data.<p>
   * Implementation is free to choose if it should calculate them at the method
   * call or to do it lazily and return already calculated objects.
   * 
   * @param functionNameToFunction function name to a function for which the static
   * coverage should be calculated
   */
  Collection<IStaticCoverageInfo> getStaticCoverageInfos( Map<String, Function> functionNameToFunction );
  
  /**
   * Prepares per-file dynamic calculation for the given static data and functions.
   */
  public void initializeDynamicCalculation(String staticDataFileName, Map<String, Function> functionNameToFunction);
  
  /**
   * Called for each event between initialize and finalize.
   */
  public void processCoverageEvent( Event event );
  
  public void finalizeDynamicCalculation();
  
  /**
   * Results gathered by the dynamic calculation.
   */
  public Collection<IDynamicCoverageInfo> getDynamicCoverageInfos();
  
}
