package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.rule.AbstractNullPointerRule2;
import com.ellelia.xtest.flowanalysis.rules.IMethodVisibilityThreshold;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.npe.NullPointerRuleParametersManager;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.CompositeOrMethodMatcher;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;

import java.util.List;

/**
 * The C/C++ null pointer dereference rule: pointers that may be null (returned by functions that
 * may return null, compared with null, the result of a dynamic_cast) must not be dereferenced.
 */
public class NullPointerDereferenceRule extends AbstractNullPointerRule2 {

  /** Whether the result of a dynamic_cast may be a source of null. */
  public static final String DYNAMIC_CAST_CAN_BE_SOURCE_OF_NULL = "dynamicCastSourceOfNull"; //$NON-NLS-1$
  /** Functions that may return null, beside the models. */
  public static final String POTENTIAL_NULL_RETURNERS = "potentialNullReturners"; //$NON-NLS-1$

  public NullPointerDereferenceRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  protected String getDefaultNullCheckingMethodsValue() {
    return ""; //$NON-NLS-1$
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
    // Each call builds a new enforcer with its own parameter manager over the given parameters.
    return new CppNullPointerRuleEnforcer( new CppNpeParametersManager( params ), this );
  }

  /**
   * The parameters of the C/C++ rule.
   */
  public static class CppNpeParametersManager extends NullPointerRuleParametersManager {

    public CppNpeParametersManager( ParameterizableMap parameterizableMap ) {
      super( parameterizableMap );
    }

    /**
     * A function returns null when the rule lists it or the models say so.
     */
    @Override
    public AbstractMethodMatcher<ModelMethodDescriptor> createNullReturnersMatcher() {
      // The functions named in the rule parameter are combined with the return null models. A
      // function counts as a null returner when either matcher accepts it.
      List<IElementInfo> nullReturners = _parameterizableMap.getListValue( POTENTIAL_NULL_RETURNERS );
      AbstractMethodMatcher<ModelMethodDescriptor> listed = createMatcher( nullReturners, ModelAspectId.POTENTIAL_NULL_RETURNER );
      AbstractMethodMatcher<ModelMethodDescriptor> modeled = UModels.getModeler( ModelAspectId.RETURN_NULL_MODEL, _parameterizableMap );
      return CompositeOrMethodMatcher.create( new AbstractMethodMatcher[] { listed, modeled } );
    }

    /**
     * Functions whose parameters must not be null: the models of non null parameters.
     */
    @Override
    public <T extends IMethodDescriptor> AbstractMethodMatcher<T> createNullNotAcceptors() {
      // Only the models decide this. The rule has no parameter that adds functions here.
      return UModels.getModeler( ModelAspectId.PARAMETER_NON_NULL, _parameterizableMap );
    }

    @Override
    public IMethodVisibilityThreshold createMethodVisibilityTreshold() {
      // The threshold comes from the shared C/C++ strategy, so it follows the same parameter as
      // the other rules that use it.
      return CppCSFARuleStrategy.getNullPointerRuleMethodVisibilityThreshold( _parameterizableMap );
    }

    public boolean isDynamicCastCanSourceOfNull() {
      // When the parameter is not set, the answer is true: a dynamic_cast result is taken as a
      // possible null unless the parameter is explicitly false.
      Boolean value = _parameterizableMap.getBooleanValue( DYNAMIC_CAST_CAN_BE_SOURCE_OF_NULL );
      return value == null || value.booleanValue();
    }

    public boolean shouldSkipChecksInMacro() {
      // When the parameter is not set, the answer is false: checks inside macros are skipped only
      // when the parameter is explicitly true.
      Boolean value = _parameterizableMap.getBooleanValue( CppCSFARuleStrategy.SHOULDNT_SEARCH_FROM_CHECKS_IN_MACRO_PARAM_NAME );
      return value != null && value.booleanValue();
    }
  }
}
