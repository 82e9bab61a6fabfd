package com.ellelia.xtest.testassist.api.model;

import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.testassist.api.syntaxtree.IXCompilationUnit;

/**
 * Represents a Java compilation unit.
 */
public interface IModelCompilationUnit extends IModelElement {

  /**
   * Gets all the import declarations of this compilation unit, if there were any.
   * 
   * @return all the imports or an empty array if no imports were defined.
   */
  IModelImport[] getImports() throws ModelException;

  /**
   * Gets all the units defined within this compilation unit.
   *
   * @return all the type definitions within the given unit or an empty array if
   *         there are no types.
   */
  IModelUnit[] getUnits();

  /**
   * Returns the primary unit defined within this compilation unit. This method
   * returns <code>null</code> if a primary type is not defined within the CU.
   *
   * @return the primary type defined within this compilation unit or
   *         <code>null</code> if no primary type is defined.
   */
  IModelUnit getPrimaryUnit();

  /**
   * Returns the parsed XCompilationUnit that can be used for AST traversal.
   *
   * @param  resolve  <code>true</code> to initialize the bindings or
   *                  <code>false</code> otherwise.
   * @return the parsed compilation unit.
   */
  IXCompilationUnit getXCompilationUnit( boolean resolve );

  /**
   * Returns the file of this compilation unit.
   *
   * @return the file of this compilation unit.
   */
  IFile getFile();

}
