/*
 * Holds the rules the precondition method guide uses to decide which calls to step into. The
 * constructor reads the global properties once: two sets of method kinds become an unlimited and a
 * limited matcher pack, a depth limit is stored, and not-entered patterns become a composite of
 * constructor-or-static signature wildcard matchers. Whether code-model methods are entered is
 * asked of the settings on each call instead.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule.method;

import com.ellelia.xtest.flowanalysis.api.dumping.Logger;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.UMethodKindMatcherCreator;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.element.CompositeMethodCallElementKindMatcher;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.element.IMethodCallElementKindMatcher;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.model.CompositeModelMethodKindMatcher;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.model.ConstructorOrStaticMethodSignatureWildcardMatcher;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.matcher.model.IModelMethodMatcher;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;

import java.util.HashSet;
import java.util.Set;

public class MethodCallStrategy {
  /**
   * Kinds whose calls are entered with no depth count.
   */
  private final MethodKindMatcherPack _unlimitedMethodKindMatcherPack;
  /**
   * Kinds whose calls are entered only while the rule state's limited count is within _limitDepth.
   */
  private final MethodKindMatcherPack _limitedMethodKindMatcherPack;
  private final int _limitDepth;
  /**
   * Built from the not-enter-static-method patterns; a match means the call is not entered.
   */
  private final IModelMethodMatcher _excludedStaticMethodPatterns;
  private final IPreconditionSettings _settings;

  /**
   * rootType is only passed through to the model-method matcher creation for each kind.
   */
  public MethodCallStrategy( IModelType rootType, IPreconditionSettings settings ) {
    _settings = settings;
    _unlimitedMethodKindMatcherPack = new MethodKindMatcherPack(
        FAGlobalProperties.INSTANCE.getUtaUnlimitedEnterMethodKinds(),
        rootType );
    _limitedMethodKindMatcherPack = new MethodKindMatcherPack(
        FAGlobalProperties.INSTANCE.getUtaLimitedEnterMethodKinds(),
        rootType );
    _limitDepth = FAGlobalProperties.INSTANCE.getLimitedMethodCallDepth();
    _excludedStaticMethodPatterns = createNonEtneredMethodMatcher();
  }

  /**
   * Read from the settings at each call rather than cached, so it follows the current settings.
   */
  public boolean shouldEnterToCodeModelMethod() {
    return _settings.shouldEnterToCodeModel();
  }

  /**
   * Uses the shared CODE_MODEL_MATCHER and no instance state.
   */
  public boolean isCodeModelMethod( IModelMethod method ) {
    return IModelMethodMatcher.CODE_MODEL_MATCHER.match( method );
  }

  public boolean matchNotEnteredMethod( IModelMethod method ) {
    return _excludedStaticMethodPatterns.match( method );
  }

  public boolean matchUnlimitedMethodCallEnter( MethodCallPathElement methodCallPathElement,
      PreconditionRuleState ruleState ) {
    return _unlimitedMethodKindMatcherPack.matchMethodCall( methodCallPathElement, ruleState );
  }

  /**
   * Delegates to the limited pack only; the depth check is left to the caller.
   */
  public boolean matchLimitedMethodCallEnter( MethodCallPathElement methodCallPathElement,
      PreconditionRuleState ruleState ) {
    return _limitedMethodKindMatcherPack.matchMethodCall( methodCallPathElement, ruleState );
  }

  public int getLimitDepth() {
    return _limitDepth;
  }

  /**
   * Each configured pattern becomes one wildcard matcher, and all of them are wrapped in one
   * composite that is queried as a single matcher.
   */
  private IModelMethodMatcher createNonEtneredMethodMatcher() {
    final Set<IModelMethodMatcher> modelMethodKindMatchers = new HashSet<>();
    final Set<String> notEnteredMethodsPatterns = FAGlobalProperties.INSTANCE.getUtaNotEnterStaticMethod();
    for( String pattern : notEnteredMethodsPatterns ) {
      modelMethodKindMatchers.add( new ConstructorOrStaticMethodSignatureWildcardMatcher( pattern ) );
    }
    return new CompositeModelMethodKindMatcher( modelMethodKindMatchers );
  }

  /**
   * Splits one list of kind names between two matchers: kinds that resolve to a model-method
   * matcher judge the target method alone, while the rest become call-element matchers that also
   * see the rule state.
   */
  private static class MethodKindMatcherPack {
    private final CompositeModelMethodKindMatcher _modelMethodKindMatcher;
    private final IMethodCallElementKindMatcher _methodCallElementKindMatcher;

    public MethodKindMatcherPack( Set<String> methodKinds, IModelType rootType ) {
      final Set<IModelMethodMatcher> modelMethodKindMatchers = new HashSet<>();
      final Set<IMethodCallElementKindMatcher> methodCallElementKindMatchers = new HashSet<>();
      for( String methodKind : methodKinds ) {
        IModelMethodMatcher modelMethodKindMatcher = null;
        IMethodCallElementKindMatcher methodCallElementKindMatcher = null;
        // The model-method form wins: the call-element creator is tried only when this returns
        // null, so a kind never lands in both sets.
        modelMethodKindMatcher = UMethodKindMatcherCreator.createModelMethodKindMatcher(
            methodKind,
            rootType );
        if( modelMethodKindMatcher == null ) {
          methodCallElementKindMatcher = UMethodKindMatcherCreator.createMethodCallElementKindMatcher( methodKind );
        }
        if( modelMethodKindMatcher != null ) {
          modelMethodKindMatchers.add( modelMethodKindMatcher );
        }
        else if( methodCallElementKindMatcher != null ) {
          methodCallElementKindMatchers.add( methodCallElementKindMatcher );
        }
        else {
          // A kind that neither creator understands is logged and dropped, and construction goes
          // on with the remaining kinds.
          Logger.INSTANCE.warn( "Cannot create matcher for kind: " + methodKind ); //$NON-NLS-1$
        }
      }
      // Both composites are built even when their sets are empty.
      _modelMethodKindMatcher = new CompositeModelMethodKindMatcher( modelMethodKindMatchers );
      _methodCallElementKindMatcher = new CompositeMethodCallElementKindMatcher( methodCallElementKindMatchers );
    }

    private boolean matchMethodCall( MethodCallPathElement methodCallPathElement, PreconditionRuleState ruleState ) {
      // The call-element matcher runs first; the target method is fetched and checked only when it
      // does not match.
      return _methodCallElementKindMatcher.match( methodCallPathElement, ruleState )
          || matchModelMethod( methodCallPathElement.getTargetMethod() );
    }

    private boolean matchModelMethod( IModelMethod modelMethod ) {
      return _modelMethodKindMatcher.match( modelMethod );
    }
  }
}
