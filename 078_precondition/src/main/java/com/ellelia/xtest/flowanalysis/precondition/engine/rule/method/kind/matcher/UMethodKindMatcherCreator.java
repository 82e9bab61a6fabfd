/*
 * Maps method-kind strings from IMethodKind to matcher objects of two families: model-method
 * matchers that test a declared method, and method-call element matchers that test a call on a
 * simulated path. Kinds judged relative to a root type get a new matcher bound to that type, while
 * the others are served from static matcher fields. A kind it does not know yields null, so
 * callers must check the result before using it.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher;

import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.IMethodKind;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.element.FieldTargetObjectMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.element.IMethodCallElementKindMatcher;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.element.ParameterTargetObjectMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.element.ThisTargetObjectMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model.CtorOutOfTestTypeMatcher;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model.CtorUnderTestTypeMatcher;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model.IModelMethodMatcher;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model.InaccessibleMethodModelMatcher;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model.NotLambdaModelMethodMatcher;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model.StaticMethodOutOfTestTypeMatcher;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model.StaticMethodUnderTestTypeMatcher;
import com.ellelia.xtest.language.api.IModelType;

/**
 * Creates matcher for method kind.
 */
public class UMethodKindMatcherCreator {

   /**
    * Tries the root-type kinds first and falls through to the general switch only when that gives
    * null, so a root-type kind such as staticMethodUnderTestType ends as null when rootType is
    * null. A null sKind throws NullPointerException from the string switch.
    */
   public static IModelMethodMatcher createModelMethodKindMatcher( String sKind, IModelType rootType ) {
      IModelMethodMatcher result = null;
      // kinds relative to the root type need a root type
      if( rootType != null ) {
         result = createMethodDeclaringTypeMatcher( sKind, rootType );
      }

      if( result != null ) {
         return result;
      }

      // The general kinds ignore rootType. For example "private" returns the shared
      // PRIVATE_METHOD_MATCHER, and "any" maps to TRUE_MATCHER even though it is not in
      // MODEL_METHOD_KINDS.
      switch( sKind ) {
         case IMethodKind.FILE_SCOPE_INITIALIZER:
            return IModelMethodMatcher.FILE_SCOPE_INIT_MATCHER;
         case IMethodKind.LAMBDA:
            return IModelMethodMatcher.LAMBDA_MATCHER;
         case IMethodKind.PRIVATE:
            return NotLambdaModelMethodMatcher.PRIVATE_METHOD_MATCHER;
         case IMethodKind.PROTECTED:
            return NotLambdaModelMethodMatcher.PROTECTED_METHOD_MATCHER;
         case IMethodKind.PUBLIC:
            return NotLambdaModelMethodMatcher.PUBLIC_METHOD_MATCHER;
         case IMethodKind.DEFAULT_ACCESS:
            return NotLambdaModelMethodMatcher.DEFAULT_ACCESS_METHOD_MATCHER;
         case IMethodKind.STATIC:
            return NotLambdaModelMethodMatcher.STATIC_METHOD_MATCHER;
         case IMethodKind.ABSTRACT_TYPE:
            return NotLambdaModelMethodMatcher.ABSTRACT_METHOD_MATCHER;
         case IMethodKind.ANONYMOUS_TYPE:
            return NotLambdaModelMethodMatcher.ANONYMOUS_METHOD_MATCHER;
         case IMethodKind.CTOR:
            return NotLambdaModelMethodMatcher.CTOR_MATCHER;
         case IMethodKind.DTOR:
            return NotLambdaModelMethodMatcher.DTOR_MATCHER;
         case IMethodKind.ANY:
            return IModelMethodMatcher.TRUE_MATCHER;
         case IMethodKind.FINAL:
            return NotLambdaModelMethodMatcher.FINAL_METHOD_MATCHER;
         default:
            return null;
      }
   }

   /**
    * Handles the five kinds whose meaning depends on the type under test, building a new matcher
    * around rootType on each call; any other kind returns null so the caller can go on to the
    * general kinds.
    */
   private static IModelMethodMatcher createMethodDeclaringTypeMatcher( String sKind, IModelType rootType ) {
      switch( sKind ) {
         case IMethodKind.STATIC_METHOD_UNDER_TEST_TYPE:
            return new StaticMethodUnderTestTypeMatcher( rootType );
         case IMethodKind.STATIC_METHOD_OUT_OF_TEST_TYPE:
            return new StaticMethodOutOfTestTypeMatcher( rootType );
         case IMethodKind.CTOR_OUT_OF_TEST_TYPE:
            return new CtorOutOfTestTypeMatcher( rootType );
         case IMethodKind.CTOR_UNDER_TEST_TYPE:
            return new CtorUnderTestTypeMatcher( rootType );
         case IMethodKind.INACCESSIBLE:
            return new InaccessibleMethodModelMatcher( rootType );
         default:
            return null;
      }
   }

   /**
    * Builds a new matcher on each call for the three call-target kinds; every other kind,
    * including all model-method kinds, returns null.
    */
   public static IMethodCallElementKindMatcher createMethodCallElementKindMatcher( String sKind ) {
      switch( sKind ) {
         case ( IMethodKind.THIS_TARGET_OBJECT ):
            return new ThisTargetObjectMethodCallMatcher();
         case ( IMethodKind.PARAMETER_TARGET_OBEJCT ):
            return new ParameterTargetObjectMethodCallMatcher();
         case ( IMethodKind.FIELD_TARGET_OBEJCT ):
            return new FieldTargetObjectMethodCallMatcher();
         default:
            return null;
      }
   }
}
