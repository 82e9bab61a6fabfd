/*
 * A fixed condition holding a preformatted presentation string, a file name and a line. It always
 * reports itself as correct and of NORMAL kind, with no variable descriptions. copy rebuilds it
 * from the same three values.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.precondition.json.VariableDescription;

import java.util.Collections;
import java.util.Set;

/**
 * Condition consisting of three parts: presentation of the condition as a string, file name and line.
 */
public class StringCondition implements ICondition {

  private String _sPresentation;
  private String _sLocationFile;
  private int _locationLine;

  public StringCondition(String sPresentation, String sLocationFile, int locationLine) {
    _sPresentation = sPresentation;
    _sLocationFile = sLocationFile;
    _locationLine = locationLine;
  }

  public Set<VariableDescription> getVariableDescriptions() {
    return Collections.emptySet();
  }

  public String getPresentation() {
    return _sPresentation;
  }

  public String getLocationFileName() {
    return _sLocationFile;
  }

  public int getLocationLine() {
    return _locationLine;
  }

  public boolean isCorrect() {
    return true;
  }

  public ConditionKind getKind() {
    return ConditionKind.NORMAL;
  }

  public StringCondition copy() {
    return new StringCondition(_sPresentation, _sLocationFile, _locationLine);
  }

  @Override
  public int hashCode() {
    // Only the presentation is hashed. This stays consistent with equals, because equal objects
    // share a presentation. Conditions with the same text at different locations share a hash but
    // remain unequal.
    return _sPresentation.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof StringCondition)) {
      return false;
    }
    StringCondition other = (StringCondition)obj;
    return other._sPresentation.equals(_sPresentation) && other._sLocationFile.equals(_sLocationFile) &&
           other._locationLine == _locationLine;
  }
}
