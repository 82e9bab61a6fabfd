/*
 * Lists string names for language-specific model elements, plus an unknown fallback, as interface
 * constants. Every value equals its constant's name except CppModelProject, whose value is
 * shortened.
 */
package com.ellelia.xtest.flowanalysis.common.json;

/**
 * Language specific constants.
 */
public interface ILangConstants {

   /**
    * UNKNOWN is the only upper-case constant name here, and its value is the only lower-case
    * string.
    */
   String UNKNOWN = "unknown";

   /**
    * AST elements names and keys.
    */
   String CppModelProject = "CppModelProj";
   String CppModelField = "CppModelField";
   String CppModelFile = "CppModelFile";

   /**
    * The names follow the spelling of their values instead of upper-case style; as interface
    * fields they are still public, static and final compile-time constants, copied into using
    * classes at compile time.
    */
   String FakeModelField = "FakeModelField";
   String ModelFieldDecorator = "ModelFieldDecorator";
   String TypedModelFieldDecorator = "TypedModelFieldDecorator";
   String CppMethodDecorator = "CppMethodDecorator";
   String NamedCppMethod = "NamedCppMethod";
   String CppModelTypeDecorator = "CppModelTypeDecorator";
   String CppPointerToMethodModelType = "CppPointerToMethodModelType";
   String CppPointerToFieldModelType = "CppPointerToFieldModelType";
   String TemplateType = "TemplateType";
   String CppModelPackage = "CppModelPackage";
   String CppArrayGeneralType = "CppArrayGeneralType";
   String CppByRefModelGeneralType = "CppByRefModelGeneralType";
   String CppPointerWithDifferentNameGeneralType = "CppPointerWithDifferentNameGeneralType";
   String ConstModelGeneralType = "ConstModelGeneralType";
   String VolatileModelGeneralType = "VolatileModelGeneralType";
   String AtomicModelGeneralType = "AtomicModelGeneralType";
   String TypedefGeneralType = "TypedefGeneralType";

   String CppSimpleGeneralType = "CppSimpleGeneralType";
   String CppMethodRealDecorator = "CppMethodRealDecorator";
   String CppDeclaredMethod = "CppDeclaredMethod";
   String CppFunctionPointerModelType = "CppFunctionPointerModelType";
   String IncompleteType = "IncompleteType";
   String PODType = "PODType";
   String CppType = "CppType";
   String CppFunctionPointerGeneralType = "CppFunctionPointerGeneralType";
   String CppPointerToFieldGeneralType = "CppPointerToFieldGeneralType";
   String CppMemberPointerGeneralType = "CppMemberPointerGeneralType";
   String CppPointerGeneralType = "CppPointerGeneralType";
   String CppEnumType = "CppEnumType";
   String CppFixedPointGeneralType = "CppFixedPointGeneralType";
   String CppVoidPrimitiveGeneralType = "CppVoidPrimitiveGeneralType";
   String CppNullptrPrimitiveGeneralType = "CppNullptrPrimitiveGeneralType";
   String CppEnumDecorator = "CppEnumDecorator";
   String PrimitiveGeneralTypeDecorator = "PrimitiveGeneralTypeDecorator";
   /**
    * Values are plain strings with no enum checking, so a misspelled copy elsewhere compiles yet
    * never matches.
    */
   String CppFakeMutexMethodForWait = "CppFakeMutexMethodForWait";
   String CppFakeStdBadCastType = "CppFakeStdBadCastType";

}
