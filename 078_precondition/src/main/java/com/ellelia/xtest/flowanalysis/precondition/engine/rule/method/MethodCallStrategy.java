/*
 * Holds the rules that decide which called methods precondition analysis may enter, built once
 * from global properties when the strategy is created. There are two packs of matchers: one for
 * kinds entered without limit and one for kinds entered only up to a depth cap. Each pack combines
 * matchers on the model method with matchers on the call element. A separate composite matcher
 * lists the constructors or static methods that must not be entered, while the settings decide
 * whether code-model methods are entered.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method;

import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.common.Logger;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.UMethodKindMatcherCreator;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.element.CompositeMethodCallElementKindMatcher;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.element.IMethodCallElementKindMatcher;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model.CompositeModelMethodKindMatcher;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model.ConstructorOrStaticMethodSignatureWildcardMatcher;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model.IModelMethodMatcher;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;

import java.util.HashSet;
import java.util.Set;

public class MethodCallStrategy {

  private final MethodKindMatcherPack _unlimitedMethodKindMatcherPack;
  private final MethodKindMatcherPack _limitedMethodKindMatcherPack;
  /**
   * Read once at construction, so later changes to the global property do not affect this
   * instance.
   */
  private final int _limitDepth;
  private final IModelMethodMatcher _excludedStaticMethodPatterns;
  private final IPreconditionSettings _settings;

  public MethodCallStrategy(IModelType rootType, IPreconditionSettings settings) {
    _settings = settings;
    _unlimitedMethodKindMatcherPack =
        new MethodKindMatcherPack(FAGlobalProperties.INSTANCE.getUtaUnlimitedEnterMethodKinds(), rootType);
    _limitedMethodKindMatcherPack =
        new MethodKindMatcherPack(FAGlobalProperties.INSTANCE.getUtaLimitedEnterMethodKinds(), rootType);
    _limitDepth = FAGlobalProperties.INSTANCE.getLimitedMethodCallDepth();
    _excludedStaticMethodPatterns = createNonEtneredMethodMatcher();
  }

  /**
   * Consults the settings object on each call, unlike the global values that are read only in the
   * constructor.
   */
  public boolean shouldEnterToCodeModelMethod() {
    return _settings.shouldEnterToCodeModel();
  }

  public boolean isCodeModelMethod(IModelMethod method) {
    return IModelMethodMatcher.CODE_MODEL_MATCHER.match(method);
  }

  public boolean matchNotEnteredMethod(IModelMethod method) {
    return _excludedStaticMethodPatterns.match(method);
  }

  public boolean matchUnlimitedMethodCallEnter(MethodCallPathElement methodCallPathElement,
                                               PreconditionRuleState ruleState) {
    return _unlimitedMethodKindMatcherPack.matchMethodCall(methodCallPathElement, ruleState);
  }

  public boolean matchLimitedMethodCallEnter(MethodCallPathElement methodCallPathElement,
                                             PreconditionRuleState ruleState) {
    return _limitedMethodKindMatcherPack.matchMethodCall(methodCallPathElement, ruleState);
  }

  public int getLimitDepth() {
    return _limitDepth;
  }

  /**
   * Each configured pattern string becomes a wildcard matcher over constructor or static method
   * signatures, and all of them are joined in one composite.
   */
  private IModelMethodMatcher createNonEtneredMethodMatcher() {
    Set<IModelMethodMatcher> modelMethodKindMatchers = new HashSet<IModelMethodMatcher>();
    Set<String> notEnteredMethodsPatterns = FAGlobalProperties.INSTANCE.getUtaNotEnterStaticMethod();
    for (String pattern : notEnteredMethodsPatterns) {
      modelMethodKindMatchers.add(new ConstructorOrStaticMethodSignatureWildcardMatcher(pattern));
    }

    return new CompositeModelMethodKindMatcher(modelMethodKindMatchers);
  }

  /**
   * Pairs a model-method matcher with a call-element matcher for one group of configured kind
   * names.
   */
  private static class MethodKindMatcherPack {

    private final CompositeModelMethodKindMatcher _modelMethodKindMatcher;
    private final IMethodCallElementKindMatcher _methodCallElementKindMatcher;

    public MethodKindMatcherPack(Set<String> methodKinds, IModelType rootType) {
      Set<IModelMethodMatcher> modelMethodKindMatchers = new HashSet<IModelMethodMatcher>();
      Set<IMethodCallElementKindMatcher> methodCallElementKindMatchers =
          new HashSet<IMethodCallElementKindMatcher>();
      // Each kind is tried first as a model-method matcher, and only when that creator returns
      // null is it tried as a call-element matcher, so a kind never lands in both sets.
      for (String methodKind : methodKinds) {
        IModelMethodMatcher modelMethodKindMatcher = null;
        IMethodCallElementKindMatcher methodCallElementKindMatcher = null;
        modelMethodKindMatcher = UMethodKindMatcherCreator.createModelMethodKindMatcher(methodKind, rootType);
        if (modelMethodKindMatcher == null) {
          methodCallElementKindMatcher = UMethodKindMatcherCreator.createMethodCallElementKindMatcher(methodKind);
        }

        if (modelMethodKindMatcher != null) {
          modelMethodKindMatchers.add(modelMethodKindMatcher);
        } else if (methodCallElementKindMatcher != null) {
          methodCallElementKindMatchers.add(methodCallElementKindMatcher);
        } else {
          // A kind that neither creator recognises is logged and dropped, which narrows what is
          // entered rather than failing construction.
          Logger.INSTANCE.warn("Cannot create matcher for kind: " + methodKind);
        }
      }
      _modelMethodKindMatcher = new CompositeModelMethodKindMatcher(modelMethodKindMatchers);
      _methodCallElementKindMatcher = new CompositeMethodCallElementKindMatcher(methodCallElementKindMatchers);
    }

    /**
     * The call-element matcher, which also sees the rule state, is tried first; the model matcher
     * on the target method runs only when it fails.
     */
    private boolean matchMethodCall(MethodCallPathElement methodCallPathElement, PreconditionRuleState ruleState) {
      return _methodCallElementKindMatcher.match(methodCallPathElement, ruleState) ||
          matchModelMethod(methodCallPathElement.getTargetMethod());
    }

    private boolean matchModelMethod(IModelMethod modelMethod) {
      return _modelMethodKindMatcher.match(modelMethod);
    }

  }

}
