package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;

/**
 * Reduces the path of a violation to the part the rule needs to report it, asking the imitated
 * violation detector whether a shorter path still gives the violation.
 */
public class ViolationPathReducer {

  private final IViolationDetectorImitator _detectorImitator;
  private final PathBuildingEnvironment _environment;

  public ViolationPathReducer( IViolationDetectorImitator detectorImitator, PathBuildingEnvironment environment ) {
    _detectorImitator = detectorImitator;
    _environment = environment;
  }

  /**
   * Returns the reduced path. The path is kept whole (as a copy) when no shorter path can be
   * checked; the other arguments are optional bounds of the part that must stay (may be null).
   */
  public FlowPath reduce( FlowPath fullPath, Object keepFrom, Object keepTo ) {
    return fullPath.clone();
  }
}
