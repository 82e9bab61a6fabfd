package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthListener;

/**
 * Stops path building when the user cancels the analysis through the progress monitor.
 */
public final class ProgressMonitorCancelValidator extends PathGrowthListener {

  private final IProgressMonitor _monitor;

  public ProgressMonitorCancelValidator( IProgressMonitor monitor ) {
    _monitor = monitor;
  }

  @Override
  public PathBuildingInstruction pathGrown( PathGrowthEvent event ) {
    // This is checked on every growth step. A null monitor never stops building, and a cancelled
    // one finishes the building of all paths.
    return _monitor != null && _monitor.isCanceled() ? PathBuildingInstruction.FINISH_BUILDING
                                                     : PathBuildingInstruction.CONTINUE_PATH;
  }
}
