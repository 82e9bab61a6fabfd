/*
 * A condition kind tied to a particular method call, with the highest rank, 3. Two instances are
 * equal, and hash alike, exactly when their related method calls are equal. NORMAL and
 * DEREFERENCE_NONNULL keep identity equality instead.
 */
package com.ellelia.xtest.flowanalysis.precondition.condition.kind;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;

public class ExternalUseNonNull extends ConditionKind {
  private IMethodCall _relatedMethodCall;

  public ExternalUseNonNull(IMethodCall relatedMethodCall) {
    super();
    _relatedMethodCall = relatedMethodCall;
  }

  @Override
  public int getRank() {
    return ConditionKindRank.EXTERNAL_USE_NON_NULL;
  }

  public IMethodCall getRelatedMethodCall() {
    return _relatedMethodCall;
  }

  public int hashCode() {
    return _relatedMethodCall.hashCode();
  }

  public boolean equals(Object obj) {
    if (obj instanceof ExternalUseNonNull == false) {
      return false;
    }
    ExternalUseNonNull other = (ExternalUseNonNull) obj;
    return other._relatedMethodCall.equals(_relatedMethodCall);
  }
}
