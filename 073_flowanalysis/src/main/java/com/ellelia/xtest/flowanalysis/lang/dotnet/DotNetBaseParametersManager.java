/*
 * Base parameters for the .NET null rules. The asOperatorIsSourceOfNull flag is read once, at
 * construction. The potential-null-returner matcher is an OR of two matchers: one built from the
 * configured potentialNullReturners list and one from the return-null models.
 */
package com.ellelia.xtest.flowanalysis.lang.dotnet;

import com.ellelia.xtest.flowanalysis.rules.npe.NullPointerRuleParametersManager;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.CompositeOrMethodMatcher;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;

import java.util.List;

public abstract class DotNetBaseParametersManager
    extends NullPointerRuleParametersManager {

  /**
   * Read by DotNetNullReferenceRuleEnforcer to decide whether elements flagged as an as operator
   * count as a source of null.
   */
  private final boolean _bAsOperatorIsSourceOfNull;

  public DotNetBaseParametersManager( ParameterizableMap parameterizableMap ) {
    super( parameterizableMap );

    _bAsOperatorIsSourceOfNull = parameterizableMap.getBooleanValue(
        "asOperatorIsSourceOfNull" );
  }

  public boolean shouldAsOperatorIsSourceOfNull() {
    return _bAsOperatorIsSourceOfNull;
  }

  @Override
  public AbstractMethodMatcher<ModelMethodDescriptor> createNullReturnersMatcher() {
    List<IElementInfo> nullNotAcceptors =
        _parameterizableMap.getListValue( "potentialNullReturners" );
    AbstractMethodMatcher<ModelMethodDescriptor> matcherBasedOnParamList =
        createMatcher( nullNotAcceptors, ModelAspectId.POTENTIAL_NULL_RETURNER );

    AbstractMethodMatcher<ModelMethodDescriptor> matcherBasedOnXmlModels =
        UModels.getModeler( ModelAspectId.RETURN_NULL_MODEL, _parameterizableMap );

    // A method is a potential null returner if either the parameter list matcher or the
    // model-based matcher matches it.
    return CompositeOrMethodMatcher
        .create( new AbstractMethodMatcher[] { matcherBasedOnParamList, matcherBasedOnXmlModels } );
  }
}
