/*
 * Path builder listener that, only while switched on, writes each cancelled and each finished flow
 * path to the debug log. For cancelled paths it also logs the cancelling instruction. There is a
 * single shared instance and the constructor is private. The package-private setEnabled lets code
 * in this package, such as the rule listener, turn the trace on and off around hot spots of
 * interest.
 */
package com.ellelia.xtest.flowanalysis.dev;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;

public final class DebugPathBuilderListener extends PathBuilderListener {

  /**
   * @see com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener#pathCancelled(com.ellelia.xtest.flowanalysis.analyser.FlowPath,
   *      com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener,
   *      com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction)
   */
  @Override
  public void pathCancelled( FlowPath path,
                             IPathGrowthListener cancellingValidator,
                             PathBuildingInstruction cancellingStatus ) {
    // Returns before any string is built, so a disabled listener costs only this check.
    if( !_enabled ) {
      return;
    }
    Logger.getLogger().debug(
      "Path cancelled (" + cancellingStatus + "):" + IStringConstants.LINE_SEPARATOR + path ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener#pathFinished(com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath)
   */
  @Override
  public void pathFinished( FinishedFlowPath path ) {
    if( !_enabled ) {
      return;
    }
    Logger.getLogger().debug( "Path finished:" + IStringConstants.LINE_SEPARATOR + path ); //$NON-NLS-1$
  }

  /**
   * Package-private, so only code in this package can switch this trace.
   */
  void setEnabled( boolean enabled ) {
    _enabled = enabled;
  }

  public static DebugPathBuilderListener INSTANCE = new DebugPathBuilderListener();

  /**
   * Per-instance flag on the single shared instance; it starts off.
   */
  private boolean _enabled = false;

  private DebugPathBuilderListener() {}
}
