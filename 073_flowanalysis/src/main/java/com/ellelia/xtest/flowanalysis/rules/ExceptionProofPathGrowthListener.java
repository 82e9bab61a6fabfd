/*
 * Wraps path-growth handling so that any Throwable thrown by a subclass's pathGrown0 cancels only
 * the current path. The error is logged in full under verbose debug logging and as its message
 * alone otherwise.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthListener;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FALoggingOptions;

public abstract class ExceptionProofPathGrowthListener extends PathGrowthListener {
  
  /**
   * This method overrides <code>PathGrowthListener.pathGrown</code> method
   * adding exception handling. Internally {@link #pathGrown0(PathGrowthEvent)}
   * should be called.
   */
  @Override
  public final PathBuildingInstruction pathGrown(PathGrowthEvent event) {
    PathBuildingInstruction result;
    try{
      result = pathGrown0(event);
    }
    catch(Throwable t){
      if(FALoggingOptions.INSTANCE.isDebugVerboseLogging()){
        ParasoftRuntimeException.handleException(Logger.INSTANCE, t);
      } else{
        Logger.INSTANCE.warn(t.getMessage());
      }
      // Returning a cancel instruction instead of rethrowing lets path building go on with the
      // other paths.
      result = PathBuildingInstruction.CANCEL_PATH_CAUGHT_EXCEPTION;
    }
    return result;
  }
  
  /**
   * 
   * @param event
   *            path growth event
   * @return a path building instruction
   */
  protected abstract PathBuildingInstruction pathGrown0(PathGrowthEvent event);
  
}
