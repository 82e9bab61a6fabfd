package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.AddPathInstruction;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;

/**
 * Class representing results of a violation check.
 *
 */
public final class ViolationCheckResult implements Cloneable{

  /**
   * The violation detected during the paths analysis.
   */
  private IViolation _violation = null;
  
  /**
   * The path building instruction for next paths.
   */
  private PathBuildingInstruction _pathBuildingInstruction = _DEFAULT_PATH_BUILDING_INSTRUCTION;

  /**
   * Returns the violation.
   */
  public IViolation getViolation(){
    return _violation;
  }

  /**
   * Returns the path building instruction.
   */
  public PathBuildingInstruction getPathBuildingInstruction(){
    return _pathBuildingInstruction;
  }

  /**
   * Sets the violation.
   */
  public void setViolation(Violation violation){
    _violation = violation;
    // If there is a default path building instruction then we allow to report 
    // a violation and break a path.
    if(_DEFAULT_PATH_BUILDING_INSTRUCTION.equals(_pathBuildingInstruction)){
      _pathBuildingInstruction = PathBuildingInstruction.FINISH;
    }
  }

  /**
   * Sets the path building instruction.
   */
  public void setPathBuildingInstruction(PathBuildingInstruction pathBuildingInstruction){
    // Cloned paths from the earlier add instruction are merged into the new one so they are not
    // lost when it replaces the old one.
    if (_pathBuildingInstruction instanceof AddPathInstruction && 
        pathBuildingInstruction instanceof AddPathInstruction){
      ((AddPathInstruction)pathBuildingInstruction).mergeClonedPaths(((AddPathInstruction)_pathBuildingInstruction).getClonedPath());
    }
    _pathBuildingInstruction = pathBuildingInstruction;
  }

  /**
   * Rests the stored results to initial ones.
   */
  public void reset(){
    _violation = null;
    _pathBuildingInstruction = _DEFAULT_PATH_BUILDING_INSTRUCTION;
  }

  @Override
  public ViolationCheckResult clone(){
    try{
      // A shallow copy: the violation and instruction objects are shared with the original.
      return (ViolationCheckResult)super.clone();
    }catch(CloneNotSupportedException e){
      throw new ParasoftRuntimeException(e);
    }
  }

  private static final PathBuildingInstruction _DEFAULT_PATH_BUILDING_INSTRUCTION = PathBuildingInstruction.CONTINUE_PATH;
}
