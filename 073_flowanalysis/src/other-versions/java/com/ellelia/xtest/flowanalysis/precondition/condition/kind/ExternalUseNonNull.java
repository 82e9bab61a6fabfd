/*
 * A condition kind of rank 3 tied to one method call. Two instances are equal exactly when their
 * method calls are equal, and the hash uses that call alone, which keeps equals and hashCode
 * consistent. A null call makes both hashCode and equals throw.
 */
package com.ellelia.xtest.flowanalysis.precondition.condition.kind;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;

public class ExternalUseNonNull extends ConditionKind {

  public ExternalUseNonNull(IMethodCall relatedMethodCall) {
    _relatedMethodCall = relatedMethodCall;
  }

  @Override
  public int getRank() {
    return 3;
  }
  
  public IMethodCall getRelatedMethodCall() {
    return _relatedMethodCall;
  }

  @Override
  public int hashCode() {
    return _relatedMethodCall.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ExternalUseNonNull)) {
      return false;
    }
     
    ExternalUseNonNull other = (ExternalUseNonNull)obj;
    return other._relatedMethodCall.equals(_relatedMethodCall);
  }
  
  private IMethodCall _relatedMethodCall;

}
