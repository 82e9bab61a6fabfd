package com.ellelia.xtest.language.api;

/**
 * A compilation or binary unit.
 */
public interface IModelUnit extends IModelElement {

  IModelType[] getTypes();

  IModelType getType( String sTypeQualifiedName );

  boolean isBinary();
}
