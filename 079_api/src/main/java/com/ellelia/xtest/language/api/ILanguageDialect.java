package com.ellelia.xtest.language.api;

import com.ellelia.xtest.common.api.ITestableInput;

/**
 * A dialect of a language ("cpp", "java", "dotnet", ...): its primitive types and the way its
 * elements are presented.
 */
public interface ILanguageDialect extends ILanguageId {

  /**
   * Returns the primitive type of the given name, or null.
   */
  IModelGeneralType findPrimitive( String sPrimitiveName );

  /**
   * Returns the dialect's boolean primitive.
   */
  IModelGeneralType getPrimitiveBoolean();

  IModelGeneralType getStringType();

  /**
   * Returns every primitive type of the dialect; findPrimitive looks names up among these.
   */
  IModelGeneralType[] getPrimitives();

  /**
   * Returns the name of the implicit receiver variable ("this").
   */
  String getThisReferenceName();

  /**
   * Returns the number of bits in a byte.
   */
  int getSizeOfByte();

  /**
   * Returns the text shown to users for the method in this dialect.
   */
  String getMethodNameToDisplay( IModelMethod method );

  String getTestableInputNameToDisplay( ITestableInput input );
}
