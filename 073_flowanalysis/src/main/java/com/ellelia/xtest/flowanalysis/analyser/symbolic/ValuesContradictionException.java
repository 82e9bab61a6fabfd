/*
 * Signals that symbolic simulation reached contradictory values, carrying a fixed message plus
 * extra detail.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

public class ValuesContradictionException extends SymbolicSimulationException {

  private static final long serialVersionUID = 6272341695706497590L;

  public ValuesContradictionException( String constantMessage, Object additionalInfo) {
    super( constantMessage, additionalInfo);
  }
  
  /**
   * Builds the assignment case, putting the target region value and the right-hand-side value into
   * the detail.
   */
  public static ValuesContradictionException createAssignmentContradictionException(
      Value sourceValue, Value targetValue) {
    return new ValuesContradictionException( "Assignment contradiction.", "Target region value: "
      + targetValue + ", RHS value: " + sourceValue);
  }
}
