/*
 * Base for all condition operators: it holds a text label and declares invert for the opposite
 * operator. By default the label is padded, so "instanceof" is presented as " instanceof ".
 */
package com.ellelia.xtest.flowanalysis.precondition.condition.operator;

public abstract class ConditionOperator {
  private String _sPresentation;

  public ConditionOperator(String sPresentation) {
    _sPresentation = sPresentation;
  }

  public abstract ConditionOperator invert();

  public String getPresentation() {
    if (shouldAppendSpaceToPresentation()) {
      return getPresentationWithSpace();
    }
    return _sPresentation;
  }

  protected boolean shouldAppendSpaceToPresentation() {
    return true;
  }

  private String getPresentationWithSpace() {
    StringBuilder sb = new StringBuilder();
    sb.append(" ");
    sb.append(_sPresentation);
    sb.append(" ");
    return sb.toString();
  }

  public String toString() {
    return getPresentation();
  }
}
