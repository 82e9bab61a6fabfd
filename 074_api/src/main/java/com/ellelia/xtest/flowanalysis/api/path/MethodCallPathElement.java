package com.ellelia.xtest.flowanalysis.api.path;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
import com.ellelia.xtest.flowanalysis.api.dumping.CfeDumper;
import com.ellelia.xtest.flowanalysis.api.dumping.LocalizedTmpVarDumper;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelMethod;

import java.io.Serializable;

/**
 * Common superclass of <code>MethodEntering</code> and <code>MethodExit</code>
 */
public abstract class MethodCallPathElement
  implements IPathElement, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Identity of the element rests on this call; equals, hashCode and getId dereference it, so it
   * must be non-null there.
   */
  private final IMethodCall _methodCall;
  /**
   * Mutable, so changing it on an element stored in a hash set changes its hash and equality.
   */
  private IModelMethod _targetMethod;
  /**
   * Not part of equals, hashCode or getId; two elements differing only in penalty compare equal.
   */
  private int _penalty;

  /**
   * Initializes method call path element.
   * 
   * @param methodCall called method declaration, could be <code>null</code>.
   * @param targetMethod methods target.
   */
  protected MethodCallPathElement( IMethodCall methodCall,
                                   IModelMethod targetMethod ) {
    _methodCall = methodCall;
    _targetMethod = targetMethod;
    _penalty = 0;
  }

  /**
   * Returns method to be called on method call.
   * 
   * @return method to be called on <code>getMethodCall()</code>; could be <code>null</code>.
   */
  public final IModelMethod getTargetMethod() {
    return _targetMethod;
  }

  /**
   * Overrides <code>_targetMethod</code> by given <code>targetMethod</code> specified on method
   * call.
   * 
   * @param targetMethod target method.
   */
  public final void setTargetMethod( IModelMethod targetMethod ) {
    _targetMethod = targetMethod;
  }

  /**
   * Returns CFE of called method.
   * 
   * @return CFE of called method
   */
  public final IMethodCall getMethodCall() {
    return _methodCall;
  }

  /**
   * Gets penalty associated with this method call.
   * 
   * @return penalty
   */
  public int getPenalty() {
    return _penalty;
  }

  /**
   * Sets penalty associated with this method call.
   * 
   * @param penalty the value to set
   */
  public void setPenalty( int penalty ) {
    _penalty = penalty;
  }

  @Override
  public final IControlFlowElement getCfgElement() {
    return getMethodCall();
  }

  @Override
  public boolean equals( Object other ) {
    if( other == null ) {
      return false;
    }

    // Exact class match, so a MethodEntering never equals a MethodExit for the same call.
    if( other.getClass() == getClass() ) {
      MethodCallPathElement otherMethodCall = (MethodCallPathElement)other;
      return getMethodCall().equals( otherMethodCall.getMethodCall() ) //
             && UObject.equals( getTargetMethod(), //
                                otherMethodCall.getTargetMethod() );
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Must stay consistent with equals: it uses the same two components, and a null target
    // contributes nothing.
    int callHashCode = getMethodCall().hashCode();
    IModelMethod targetMethod = getTargetMethod();
    return ( targetMethod == null ) //
                                   ? callHashCode : callHashCode ^ targetMethod.hashCode();
  }

  @Override
  public int getId() {
    // Differs from hashCode: it mixes in the declaring type's fully qualified name rather than the
    // target method's hash, so targets in the same type share an id.
    int methodCallID = getMethodCall().getId();
    IModelMethod targetMethod = getTargetMethod();
    if( targetMethod == null ) {
      return methodCallID;
    }
    IModelType targetMethodDeclaringType = targetMethod.getDeclaringType();
    if( targetMethodDeclaringType == null ) {
      return methodCallID;
    }
    return methodCallID + targetMethodDeclaringType.getFullyQualifiedName().hashCode();
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Creates a new dumper on every call, so this is costly in hot paths.
    CfeDumper dumper = new CfeDumper( new LocalizedTmpVarDumper() );
    return dumper.dumpAnnotated( this );
  }

  /**
   * Checks whether the other element refers to the same method call with a similar target method.
   * 
   * @return if all components match the requirements
   */
  public boolean isSimilar( Object other ) {
    if( other == null ) {
      return false;
    }

    // Unlike equals, a null own target never matches, even against another null target.
    if( other.getClass() == getClass() ) {
      MethodCallPathElement otherMethodCall = (MethodCallPathElement)other;
      IModelMethod targetMethod = getTargetMethod();
      IModelMethod otherTargetMethod = otherMethodCall.getTargetMethod();
      return getMethodCall().equals( otherMethodCall.getMethodCall() ) && // 
             (targetMethod != null) && //
             UModelMethod.areSimilar( targetMethod, otherTargetMethod );
    }
    return false;
  }

}
