package com.ellelia.xtest.flowanalysis.ruleengine;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.common.containers.SerializablePair;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;

import java.util.List;
import java.util.Set;

/**
 * Violation of a rule found on a path.
 */
public interface IViolation {

  /**
   * Distinguishes violations; Violation takes it from a shared counter.
   */
  int getId();

  IRuleEnforcer getRuleEnforcer();

  /**
   * @return the path of the violation
   */
  FinishedFlowPath getPath();

  /**
   * @return the element of the path where the violation begins (its cause)
   */
  IFlowPathElementPointer getBeginning();

  /**
   * @return the last element of the path
   */
  IFlowPathElementPointer getEnd();

  /**
   * A pattern, not the final message text.
   */
  String getErrorMessagePattern();

  /**
   * @return the kind of the element the violation header refers to: 'P' point, 'C' cause
   */
  char getViolationHeaderLocationDescriptorType();

  /**
   * @return numbers of the path elements important for the violation
   */
  Set<Integer> getImportantPoints();

  /**
   * Comments are keyed by the number of the path element they belong to.
   */
  ViolationPathComments getComments();

  /**
   * @return additional named paths shown with the violation (empty when there are none)
   */
  List<SerializablePair<String, FlowPath>> getNamedPaths();

  /**
   * Tells whether named paths sharing their beginning are shown with a common part.
   */
  boolean isMergeNamedPaths();

  /**
   * @return other paths leading to the same violation
   */
  FlowPath[] getExtraPaths();

  /**
   * @return the validation mark of the violation (for example an infeasibility mark), or
   *         <code>null</code> for a valid violation
   */
  String getValidationString();

  /**
   * Null clears the mark and makes the violation valid again.
   */
  void setValidationString( String sValidationString );

  /**
   * True when the violation path has exactly one element.
   */
  boolean isOneElementPathViolation();

  /**
   * Replaces the path of the violation by the completed one.
   */
  void setCompletedPath( FinishedFlowPath path, IFlowPathElementPointer beginning );

  /**
   * @return depth (number of elements) of the violation shown to the user
   */
  int getViolationDepth();
}
