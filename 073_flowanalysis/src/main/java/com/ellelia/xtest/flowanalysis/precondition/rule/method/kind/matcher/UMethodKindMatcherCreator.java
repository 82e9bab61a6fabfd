/*
 * Builds method-kind matchers from the kind names in IMethodKind. Kinds judged relative to a root
 * type get a new matcher bound to that type, and the other model kinds map to shared matcher
 * constants. The three target-object kinds map instead to call-element matchers used on
 * method-call path elements. Names with no mapping yield null, which callers must check.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher;

import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.IMethodKind;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.element.FieldTargetObjectMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.element.IMethodCallElementKindMatcher;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.element.ParameterTargetObjectMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.element.ThisTargetObjectMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.model.CtorOutOfTestTypeMatcher;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.model.CtorUnderTestTypeMatcher;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.model.IModelMethodMatcher;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.model.InaccessibleMethodModelMatcher;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.model.NotLambdaModelMethodMatcher;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.model.StaticMethodOutOfTestTypeMatcher;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.model.StaticMethodUnderTestTypeMatcher;
import com.ellelia.xtest.language.api.IModelType;

public class UMethodKindMatcherCreator {

  /**
   * The root-type matchers are tried first; when rootType is null those kinds fall through to the
   * second switch, have no case there and yield null. A null sKind throws NullPointerException, as
   * switching on a null String does. Example: ctorUnderTestType with a non-null type gives a new
   * CtorUnderTestTypeMatcher, while public gives the shared PUBLIC_METHOD_MATCHER whatever the
   * type.
   */
  public static IModelMethodMatcher createModelMethodKindMatcher(String sKind, IModelType rootType) {
    IModelMethodMatcher result = null;
    if (rootType != null) {
      result = createMethodDeclaringTypeMatcher(sKind, rootType);
    }
    if (result != null) {
      return result;
    }
    switch (sKind) {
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
    // any maps to TRUE_MATCHER, but it is not listed in MODEL_METHOD_KINDS, so
    // UMethodKind.getMethodKinds never adds it.
    case IMethodKind.ANY:
      return IModelMethodMatcher.TRUE_MATCHER;
    case IMethodKind.FINAL:
      return NotLambdaModelMethodMatcher.FINAL_METHOD_MATCHER;
    default:
      return null;
    }
  }

  /**
   * Covers only the kinds whose meaning depends on the type under test, so each call creates a
   * fresh matcher holding rootType; any other name returns null and the caller falls back to the
   * type-independent kinds.
   */
  private static IModelMethodMatcher createMethodDeclaringTypeMatcher(String sKind,
      IModelType rootType) {
    switch (sKind) {
    case IMethodKind.STATIC_METHOD_UNDER_TEST_TYPE:
      return new StaticMethodUnderTestTypeMatcher(rootType);
    case IMethodKind.STATIC_METHOD_OUT_OF_TEST_TYPE:
      return new StaticMethodOutOfTestTypeMatcher(rootType);
    case IMethodKind.CTOR_OUT_OF_TEST_TYPE:
      return new CtorOutOfTestTypeMatcher(rootType);
    case IMethodKind.CTOR_UNDER_TEST_TYPE:
      return new CtorUnderTestTypeMatcher(rootType);
    case IMethodKind.INACCESSIBLE:
      return new InaccessibleMethodModelMatcher(rootType);
    default:
      return null;
    }
  }

  /**
   * Each call returns a new matcher; model method kind names have no case here and return null, as
   * does any unknown name.
   */
  public static IMethodCallElementKindMatcher createMethodCallElementKindMatcher(
      String sMethodCallElementKind) {
    switch (sMethodCallElementKind) {
    case IMethodKind.THIS_TARGET_OBJECT:
      return new ThisTargetObjectMethodCallMatcher();
    case IMethodKind.PARAMETER_TARGET_OBEJCT:
      return new ParameterTargetObjectMethodCallMatcher();
    case IMethodKind.FIELD_TARGET_OBEJCT:
      return new FieldTargetObjectMethodCallMatcher();
    default:
      return null;
    }
  }

}
