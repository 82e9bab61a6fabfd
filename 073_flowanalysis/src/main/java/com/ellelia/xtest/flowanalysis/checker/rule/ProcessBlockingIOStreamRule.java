/*
 * A create-and-call rule for process objects, built from the process XML models. A matched
 * open-resource method call starts tracking, and every close-resource method defined in those
 * models must then be called. The modelers builder is created once in the constructor and serves
 * both the initial matchers and the expected-call matchers.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CreateAndCallRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.UMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.MatchedMethodPattern;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.ResourceModelInterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ProcessBlockingIOStreamRule extends CreateAndCallRule {

  /**
   * Built once per rule instance from the process models; both matcher methods read from it.
   */
  private final IModelersBuilder<ModelMethodDescriptor> _builder;

  public ProcessBlockingIOStreamRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );

    // The interpreter gets an empty filter, so the builder keeps the process models as they are.
    _builder = UModels.buildModel(
        UModels.getXmlModels( ModelAspectId.PROCESS_MODEL ),
        new ResourceModelInterpreter( ResourceModelInterpreter.EMPTY_FILTER ) );
  }

  @Override
  protected Collection<IMethodCallMatcher<? extends Object>> getInitialMethodCallMatchers() {
    ArrayList<IMethodCallMatcher<? extends Object>> initialCallsMatchers = new ArrayList<IMethodCallMatcher<? extends Object>>();

    // Only one initial matcher is created, covering every open-resource method in the process
    // models.
    initialCallsMatchers.add( new MethodCallMatcher( _builder.getModeler(
        ModelAspectId.OPEN_RESOURCE_MODEL ) ) );
    return initialCallsMatchers;
  }

  @Override
  protected CreateAndCallRuleEnforcer.ExpectedCallPointMatcher getExpectedCallsMatcher() {
    List<CreateAndCallRuleEnforcer.MatcherAndMethodName> matchers = new ArrayList<CreateAndCallRuleEnforcer.MatcherAndMethodName>();
    // Each defined close-resource pattern gets its own matcher, so each expected call can be
    // checked and named on its own.
    MatchedMethodPattern[] patterns = _builder
        .getDefinedModelMethods( ModelAspectId.CLOSE_RESOURCE_MODEL );
    for( MatchedMethodPattern pattern : patterns ) {
      // A one-entry map for each pattern keeps each matcher limited to that pattern and tags its
      // match with the pattern's name.
      HashMap<MatchedMethodPattern, String> map = new HashMap<MatchedMethodPattern, String>();
      map.put( pattern, pattern.getName() );
      AbstractMethodMatcher<String> methodMatcher = UMethodMatcher.createMethodMatcher( map );
      matchers.add( new CreateAndCallRuleEnforcer.MatcherAndMethodName( new MethodCallMatcher<String>( methodMatcher ),
          pattern.getName() ) );
    }

    // With no close-resource patterns, the expected-call matcher is built from an empty list.
    CreateAndCallRuleEnforcer.ExpectedCallPointMatcher expectedCallsMatchers = new CreateAndCallRuleEnforcer.ExpectedCallPointMatcher( matchers );
    return expectedCallsMatchers;
  }

  @Override
  protected boolean allExpectedCallsNeedToBeReached() {
    // Every close method in the list must be reached; calling only one of them is not enough.
    return true;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // Two patterns are given, one for a message that names several methods and one for a message
    // that names a single method.
    return new String[]{ Messages.PBIOS_MESSAGE_0_MULTIPLE, Messages.PBIOS_MESSAGE_0_SINGLE };
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.PBIOS_CAUSE;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.PBIOS_POINT;
  }
}
