package com.ellelia.xtest.testassist.api.model;

import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.testassist.api.syntaxtree.IXCompilationUnit;

/**
 * Gives access to parsed compilation units and the constructor choices used for a model. None of
 * these calls may be used after dispose().
 */
public interface IModelContext {
  /**
   * May return null if the content for the XCompilationUnit couldn't be loaded 
   */
  IXCompilationUnit getXCompilationUnit( IProjectFileTestableInput input, boolean resolveBindings );
  
  /**
   * May return null if the content for the XCompilationUnit couldn't be loaded 
   */
  IXCompilationUnit getXCompilationUnit( IModelCompilationUnit cu, boolean resolveBindings );

  /**
   * Returns <code>null</code> if the specified <code>type</code> is interface
   * or has no usable default constructor.
   */
  IModelMethod getDefaultConstructor(IModelType type, boolean includes_ctors);
  
  /**
   * Canonical method for selecting the super constructor to delegate to. Returns null if no super constructor
   * available, e.g. in interfaces (and Object type itself).
   */
  IModelMethod getDefaultSuperConstructor( IModelType forTypeAbove ) throws ModelException;

  /**
   * Dispose this context. The context becomes unusable and XCompilationUnits in this context become invalid.
   */
  void dispose();
}
