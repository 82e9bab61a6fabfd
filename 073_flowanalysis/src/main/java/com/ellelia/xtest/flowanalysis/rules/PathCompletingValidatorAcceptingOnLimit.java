/*
 * Keeps only violations whose path building stopped on a limit: such a violation gets a clone of
 * its own flow path as its completed path, is announced to the enforcer, and is kept. Every other
 * violation is hidden.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;

import java.util.Set;

public final class PathCompletingValidatorAcceptingOnLimit extends PathCompletingValidator{

  public
  PathCompletingValidatorAcceptingOnLimit( SimulationBasedRuleEnforcer originalEnforcer_ )
  {
    super( originalEnforcer_ );
  }
  
  @Override
  protected
  boolean
  shouldHideInvalid( Violation violation_, Set<PathBuildingInstruction> statuses_ )
  {
    // Every status is scanned, and CANCEL_PATH_INVALID only sets the completed path without ending
    // the scan. The violation is therefore kept exactly when some status is a limit.
    for ( final PathBuildingInstruction instruction: statuses_ )
    {
      if ( instruction.isLimit() || PathBuildingInstruction.CANCEL_PATH_INVALID.equals( instruction ) )
      {
        FlowPath clonePath = violation_.getPath().getFlowPath().clone();
        violation_.setCompletedPath( clonePath, clonePath.getViolationBeginningPointer() );
      }
      if( instruction.isLimit() )
      {
        getEnforcer().notifyViolationFound( violation_ );
        return false;
      }
    }
    return true;
  }
}
