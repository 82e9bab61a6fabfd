package com.ellelia.xtest.testassist.api.testgen;

import com.ellelia.xtest.testassist.api.model.IModelType;

/**
 * Records changes in imports of source file which was or will be generated.
 */
public interface IImportChanges {

  /**
   * Adds new import.
   */
  String addImport( String qName );

  /**
   * Adds new import.
   */
  String addImport( IModelType type );

  /**
   * Adds new static import.
   * @param qTypeName - fully qualified name of imported type
   * @param method - name of static member
   */
  void addStaticMethodImport( String qTypeName, String method );

  /**
   * Adds new static import of type but with overridden name.
   * @param qTypeName - fully qualified name of imported type
   * @param override - new type name
   */
  void addStaticImportTypeOverride( String qTypeName, String override );

}
