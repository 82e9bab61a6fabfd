/*
 * Base for path elements tied to one method call and, optionally, the method it resolves to.
 * equals, hashCode and getId all combine the call with the target method, and only elements of
 * exactly the same class can be equal.
 */
package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.cfg.dumper.CfeDumper;
import com.ellelia.xtest.flowanalysis.cfg.dumper.LocalizedTmpVarDumper;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelMethod;

import java.io.Serializable;

/**
 * Common class for all path elements associated with certain method.<br>
 * Those elements usually represent special edges on a control flow graph
 * (like {@link MethodEntering} or {@link MethodExit}) that contain information
 * about their second end (target method).
 * 
 *
 */
public abstract class MethodCallPathElement implements IPathElement, Serializable {

  private static final long serialVersionUID = 1L;

  private final IMethodCall _methodCall;

  /**
   * Mutable after construction; because equals and hashCode depend on it, changing it while the
   * element sits in a hash-based collection breaks lookups.
   */
  private IModelMethod _targetMethod;
  /**
   * Starts at 0 and is only stored and returned here; it plays no part in equality or ids.
   */
  private int _penalty;

  protected MethodCallPathElement( IMethodCall methodCall, IModelMethod targetMethod ) {
    _methodCall = methodCall;
    _targetMethod = targetMethod;
    _penalty = 0;
  }

  public final IModelMethod getTargetMethod() {
    return _targetMethod;
  }

  public final void setTargetMethod( IModelMethod targetMethod ) {
    _targetMethod = targetMethod;
  }

  public final IMethodCall getMethodCall() {
    return _methodCall;
  }

  public int getPenalty() {
    return _penalty;
  }

  public void setPenalty( int penalty ) {
    _penalty = penalty;
  }

  @Override
  public final IControlFlowElement getCfgElement() {
    return getMethodCall();
  }

  @Override
  public boolean equals( Object other ) {
    // Comparing exact classes keeps, for example, a MethodEntering and a MethodExit for the same
    // call unequal.
    if( other != null && other.getClass() == getClass() ) {
      MethodCallPathElement otherMethodCall = (MethodCallPathElement)other;
      return getMethodCall().equals( otherMethodCall.getMethodCall() ) &&
             UObject.equals( getTargetMethod(), otherMethodCall.getTargetMethod() );
    }
    return false;
  }

  @Override
  public int hashCode() {
    int callHashCode = getMethodCall().hashCode();
    IModelMethod targetMethod = getTargetMethod();
    // A null target leaves the call's hash unchanged; otherwise the two hashes are XORed.
    return targetMethod == null ? callHashCode : callHashCode ^ targetMethod.hashCode();
  }

  @Override
  public int getId() {
    int methodCallID = getMethodCall().getId();
    IModelMethod targetMethod = getTargetMethod();
    if( targetMethod == null ) {
      return methodCallID;
    }
    else {
      IModelType targetMethodDeclaringType = targetMethod.getDeclaringType();
      if( targetMethodDeclaringType == null ) {
        return methodCallID;
      }
      else {
        // Example: call id 10 and a declaring type whose qualified name hashes to 5 give 15; int
        // overflow wraps silently.
        return methodCallID + targetMethodDeclaringType.getFullyQualifiedName().hashCode();
      }
    }
  }

  @Override
  public String toString() {
    return new CfeDumper( new LocalizedTmpVarDumper() ).dumpAnnotated( this );
  }

  public boolean isSimilar( Object other ) {
    if( other != null && other.getClass() == getClass() ) {
      MethodCallPathElement otherMethodCall = (MethodCallPathElement)other;
      IModelMethod targetMethod = getTargetMethod();
      IModelMethod otherTargetMethod = otherMethodCall.getTargetMethod();
      return getMethodCall().equals( otherMethodCall.getMethodCall() ) &&
             targetMethod != null && UModelMethod.areSimilar( targetMethod,
                                                              otherTargetMethod );
    }
    return false;
  }

}
