/*
 * Does nothing for every validation hook: both phase starts and both path-length adjustments are
 * empty, the time limit is never reported as reached, each path growth gets CONTINUE_PATH and
 * every path is accepted, so analysis is not bounded in time or path length.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;

/**
 * Ta klasa jest wykorzystywana gdy nie potrzeba wykorzystywać {@link com.ellelia.xtest.flowanalysis.analyser.ITimeValidator} 
 * i {@link com.ellelia.xtest.flowanalysis.analyser.IPathLengthValidator} podczas analizy. 
 */
public final class DummyValidator implements IPathLengthValidator, ITimeValidator {
  private DummyValidator()
  {
  }

  public void startViolationSearchPhase( IRuleDescriptor rule, IControlFlowElement point, int maxDistance )
  {
  }
  
  public void startViolationCompletionPhase()
  {
  }

  public boolean isTimeLimitReached()
  {
    return false;
  }
  
  public PathBuildingInstruction pathGrown( PathGrowthEvent growth )
  {
    return PathBuildingInstruction.CONTINUE_PATH;
  }

  public boolean isPathValid( FlowPath path )
  {
    return true;
  }
  
  public void decreaseMaximumPathLength( int numberOfSteps )
  {
  }

  public void increaseMaximumPathLength( int numberOfSteps )
  {
  }
  
  public boolean isNotNull()
  {
    return false;
  }

  /**
   * Single shared instance; the private constructor prevents any other.
   */
  public static final DummyValidator INSTANCE = new DummyValidator();
}
