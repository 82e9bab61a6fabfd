package com.ellelia.jtest.parser.api.java.binding;

/**
 * A resolved method or constructor.
 */
public interface IXMethodBinding extends IXBinding {

  IXTypeBinding getDeclaringClass();

  String getFullyQualifiedName();

  /** @return the qualified name with the erasures of the parameter types */
  String getFullyQNErasure();

  String getParameterListSignature( boolean bQualified );

  /**
   * Method ids use this, so generic parameters compare by erasure; true asks for qualified type
   * names.
   */
  String getParameterListSignatureErasure( boolean bQualified );

  boolean isConstructor();

  boolean isDefaultConstructor();
}
