/*
 * Template matcher that rejects lambdas and methods without a declaring type, then requires two
 * hooks, one on the method and one on its declaring type, both true by default. Each static
 * instance overrides one hook to test a single flag, so a subclass that overrides neither hook
 * accepts every non-lambda method that has a declaring type.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model;

import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;

public abstract class NotLambdaModelMethodMatcher implements IModelMethodMatcher {

  protected boolean match(IModelType type) {
    return true;
  };

  protected boolean matchNotNullDeclaringTypeModelMethod(IModelMethod meth) {
    return true;
  };

  @Override
  public boolean match(IModelMethod meth) {
    // The lambda check comes first, so no hook ever sees a lambda.
    if (LAMBDA_MATCHER.match(meth)) {
      return false;
    }
    IModelType methType = meth.getDeclaringType();
    if (methType == null) {
      return false;
    }
    // The method hook runs before the type hook and short-circuits it.
    return matchNotNullDeclaringTypeModelMethod(meth) && match(methType);
  }
  
  ////////////////////////////////////////////////////////////////
  // Static members
  ////////////////////////////////////////////////////////////////

  public final static IModelMethodMatcher ABSTRACT_METHOD_MATCHER = new NotLambdaModelMethodMatcher() {
    // Tests the declaring type's abstract flag, not the method's own, so every non-lambda method
    // of an abstract type matches.
    @Override
    protected boolean match(IModelType type) {
      return UFlags.isAbstract(type.getFlags());
    }
  };

  public final static IModelMethodMatcher ANONYMOUS_METHOD_MATCHER = new NotLambdaModelMethodMatcher() {

    @Override
    protected boolean match(IModelType type) {
      // A type with an empty name counts as anonymous even when its anonymous flag is clear.
      return UFlags.isAnonymous(type.getFlags()) || type.getName().isEmpty();
    }
  };

  public final static IModelMethodMatcher PRIVATE_METHOD_MATCHER = new NotLambdaModelMethodMatcher() {
    @Override
    public boolean matchNotNullDeclaringTypeModelMethod(IModelMethod meth) {
      return UFlags.isPrivate(meth.getFlags());
    }
  };

  public final static IModelMethodMatcher PROTECTED_METHOD_MATCHER = new NotLambdaModelMethodMatcher() {
    @Override
    public boolean matchNotNullDeclaringTypeModelMethod(IModelMethod meth) {
      return UFlags.isProtected(meth.getFlags());
    }
  };

  public final static IModelMethodMatcher PUBLIC_METHOD_MATCHER = new NotLambdaModelMethodMatcher() {
    @Override
    public boolean matchNotNullDeclaringTypeModelMethod(IModelMethod meth) {
      return UFlags.isPublic(meth.getFlags());
    }
  };

  public final static IModelMethodMatcher DEFAULT_ACCESS_METHOD_MATCHER = new NotLambdaModelMethodMatcher() {
    @Override
    public boolean matchNotNullDeclaringTypeModelMethod(IModelMethod meth) {
      // Default access here means none of the private, protected or public flags is set.
      return !UFlags.isPrivate(meth.getFlags()) && !UFlags.isProtected(meth.getFlags())
             && !UFlags.isPublic(meth.getFlags());
    }
  };

  public final static IModelMethodMatcher CTOR_MATCHER = new NotLambdaModelMethodMatcher() {
    @Override
    public boolean matchNotNullDeclaringTypeModelMethod(IModelMethod meth) {
      return UFlags.isConstructor(meth.getFlags());
    }
  };

  public final static IModelMethodMatcher DTOR_MATCHER = new NotLambdaModelMethodMatcher() {
    @Override
    public boolean matchNotNullDeclaringTypeModelMethod(IModelMethod meth) {
      return UFlags.isDestructor(meth.getFlags());
    }
  };

  public final static IModelMethodMatcher STATIC_METHOD_MATCHER = new NotLambdaModelMethodMatcher() {
    @Override
    public boolean matchNotNullDeclaringTypeModelMethod(IModelMethod meth) {
      return UFlags.isStatic(meth.getFlags());
    }
  };

  /**
   * Overrides match itself, so the lambda and declaring-type checks do not apply here; only the
   * method's final flag decides.
   */
  public final static IModelMethodMatcher FINAL_METHOD_MATCHER = new NotLambdaModelMethodMatcher() {
    @Override
    public boolean match(IModelMethod meth) {
      return UFlags.isFinal(meth.getFlags());
    }
  };
}
