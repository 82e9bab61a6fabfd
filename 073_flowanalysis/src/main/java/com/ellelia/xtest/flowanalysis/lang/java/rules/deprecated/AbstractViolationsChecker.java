/*
 * Turns violation checks into path-building instructions. On every path growth it asks the
 * subclass's isViolation. An INVALID status cancels the path as invalid, and a VIOLATION status is
 * handed to the reporter. In every other case, including after a report, the path keeps growing.
 * Unknown virtual-call targets are requested in exclusive mode.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthListener;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolationReporter;

public abstract class AbstractViolationsChecker extends PathGrowthListener implements IViolationsChecker {
  private IViolationReporter _violationsReporter = null;

  protected AbstractViolationsChecker(IViolationReporter violationsReporter) {
    super();
    _violationsReporter = violationsReporter;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener#pathGrown(PathGrowthEvent)
   */
  public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
    ViolationCheckResult result = isViolation(event);
    Status status = result.getStatus();
    if (status == Status.INVALID) {
      return PathBuildingInstruction.CANCEL_PATH_INVALID;
    }
    else if (status == Status.VIOLATION) {
      // Reporting does not stop growth, so later extensions of the same path are still checked.
      _violationsReporter.reportViolation(result.getViolation());
    }

    return PathBuildingInstruction.CONTINUE_PATH;
  }

  public IMethodAnalysisGuide.VirtualCallTargetsAnalysisType getVirtualCallTargetsAnalysisType (FlowPath path) {
    return IMethodAnalysisGuide.VirtualCallTargetsAnalysisType.EXCLUSIVE_UNKNOWN_TARGETS;
  }
}
