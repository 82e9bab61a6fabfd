/*
 * Default dialect for subclasses to extend: the boolean, string, primitive-list and this-reference
 * queries throw UnsupportedOperationException until overridden.
 */
package com.ellelia.xtest.language.api;

public abstract class LanguageDialect implements ILanguageDialect {

  @Override
  public IModelGeneralType findPrimitive(String primitiveName) {
    return null;
  }

  @Override
  public IModelGeneralType getPrimitiveBoolean() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IModelGeneralType getStringType() {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public IModelGeneralType[] getPrimitives() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getThisReferenceName() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getSizeOfByte() {
    return 8;
  }
}
