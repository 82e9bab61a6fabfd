package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind;

/**
 * Method kind identifiers used by precondition rules.
 */
public interface IMethodKind {

   /** 
    * Identifies file scope initializer method
    */
   String FILE_SCOPE_INITIALIZER = "fileInit";
   /** 
    * Identifies method declared as private method 
    */
   String PRIVATE = "private";
   /** 
    * Identifies method declared as protected method
    */
   String PROTECTED = "protected";
   /** 
    * Identifies method declared as public method
    */
   String PUBLIC = "public";
   /** 
    * Identifies method with default access method (not private, protected, public)
    */
   String DEFAULT_ACCESS = "defaultAccess";
   /** 
    * Identifies lambda method
    */
   String LAMBDA = "lambda";
   /** 
    * Identifies static method
    */
   String STATIC = "static";
   /** 
    * Identifies constructor
    */
   String CTOR = "ctor";
   /** 
    * Identifies constructor related to the type under test
    */
   String CTOR_UNDER_TEST_TYPE = "ctorUnderTestType";
   /**
    * Identifies constructor not related to the type under test
    */
   String CTOR_OUT_OF_TEST_TYPE = "ctorOutOfTestType";
   /** 
    * Identifies destructor
    */
   String DTOR = "dtor";
   /** 
    * Identifies method of abstract type
    */
   String ABSTRACT_TYPE = "abstractType";
   /** 
    * Identifies methods of anonymous types
    */
   String ANONYMOUS_TYPE = "anonType";
   /**
    * Identifies method call whose target object is a parameter of the calling method
    */
   String PARAMETER_TARGET_OBEJCT = "parameterTargetObject";
   /**
    * Identifies method call whose target object is a field of the calling object
    */
   String FIELD_TARGET_OBEJCT = "fieldTargetObject";
   /**
    * Identifies method call whose target object is 'this' reference
    */
   String THIS_TARGET_OBJECT = "thisTargetObject";
   /** 
    * Identifies static method related to the type under test
    */
   String STATIC_METHOD_UNDER_TEST_TYPE = "staticMethodUnderTestType";
   /** 
    * Identifies static method not related to the type under test
    */
   String STATIC_METHOD_OUT_OF_TEST_TYPE = "staticMethodOutOfTestType";
   /** 
    * Identifies final qualified methods
    */
   String FINAL = "final";
   /** 
    * Identifies inaccessible methods
    */
   String INACCESSIBLE = "inaccessible";
   /** 
    * Matches any method
    */
   String ANY = "any";

   /** 
    * Kinds checked when computing the kinds of a model method
    */
   String[] MODEL_METHOD_KINDS = new String[] {
         FILE_SCOPE_INITIALIZER
         , PRIVATE
         , PROTECTED
         , PUBLIC
         , DEFAULT_ACCESS
         , LAMBDA
         , CTOR
         , DTOR
         , ABSTRACT_TYPE
         , ANONYMOUS_TYPE
         , STATIC
         , FINAL };
}
