package com.ellelia.xtest.language.api;

/**
 * A type as used in declarations: primitive, array, pointer, reference, typedef, simple (a
 * {@link IModelType}), type parameter, wildcard or intersection.
 */
public interface IModelGeneralType extends IModelAtom {

  /**
   * Shared zero-length array. MethodDescriptorComparator stores it in place of null parameter
   * arrays.
   */
  IModelGeneralType[] EMPTY = new IModelGeneralType[0];

  String getName();

  ILanguageDialect getLanguageDialect();

  IModelProject getProject();

  boolean isPrimitive();

  boolean isArray();

  boolean isIntersectionType();

  boolean isSimple();

  boolean isTypeParameter();

  boolean isWildcard();

  boolean isVoid();

  boolean isByRef();

  boolean isPointer();

  boolean isReference();

  /**
   * Read only when isSimple() is true; UModelAnnotation checks isSimple before calling it.
   */
  IModelType getSimpleType();

  IModelTypeParameter getTypeParameter();

  IModelGeneralType[] getTypeArguments();

  IModelGeneralType getElementType();

  IModelGeneralType getComponentType();

  /**
   * Returns an array type of this element type with the given dimensions.
   */
  IModelGeneralType getArrayType( int[] aDimensions );

  IModelGeneralType getPointerType();

  IModelGeneralType getByRefType();

  IModelGeneralType getReferenceType();

  int[] getDimensions();

  /**
   * Returns the size of the type in bits.
   */
  int getSize();

  IModelGeneralType getConstType();

  IModelGeneralType getNonConstType();

  IModelGeneralType getTypedef( String sName );

  /**
   * Returns the type a typedef names.
   */
  IModelGeneralType getTypedefBaseType();
}
