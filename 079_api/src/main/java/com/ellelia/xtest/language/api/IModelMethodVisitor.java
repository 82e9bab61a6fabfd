package com.ellelia.xtest.language.api;

/**
 * Visitor of methods.
 */
public interface IModelMethodVisitor {

  /**
   * Callback that receives each method handed to the visitor.
   */
  void visit( IModelMethod method );
}
