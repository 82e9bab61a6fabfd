package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.NotInitializedUsageRuleEnforcerNew;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SingleAffectedValueInterpreter;

import java.io.InputStream;

/**
 * Base of the C/C++ rules reporting reads of memory not initialized: the model tells the functions
 * storing scalar (atomic) values into the memory their parameter points to ("store_atomic"), which
 * initialize that memory.
 */
public abstract class CppAbstractNotInitializedUsageRuleEnforcer extends NotInitializedUsageRuleEnforcerNew {

  private final IMethodCallMatcher<ModelMethodDescriptor> _storeAtomicMatcher;

  protected CppAbstractNotInitializedUsageRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor,
                                                        InputStream storeAtomicModelStream ) {
    super( parameters, descriptor );
    // Only the "store_atomic" entries of the model are read, under INITIALIZER_MODEL.
    IModelInterpreter[] aModelInterpreters = { new SingleAffectedValueInterpreter( ModelAspectId.INITIALIZER_MODEL, "store_atomic" ) }; //$NON-NLS-1$
    IModelersBuilder<ModelMethodDescriptor> builder =
      UModels.buildModel( storeAtomicModelStream == null ? new InputStream[0] : new InputStream[] { storeAtomicModelStream },
                          aModelInterpreters );
    _storeAtomicMatcher = new MethodCallMatcher<ModelMethodDescriptor>( builder.getModeler( ModelAspectId.INITIALIZER_MODEL ) );
  }

  /**
   * Tells whether the call stores a scalar value through a pointer parameter (the model says so).
   */
  protected boolean isStoreAtomicCall( IMethodCall call ) {
    // The match is made on the call together with its target method.
    return _storeAtomicMatcher.match( call, call.getTargetMethod() );
  }

  /**
   * Subclasses decide whether reads of scalar memory are reported.
   */
  @Override
  protected abstract boolean shouldReportOnAtomicType();

  /**
   * Subclasses decide whether reads of non-scalar memory are reported.
   */
  @Override
  protected abstract boolean shouldReportOnNonAtomicType();
}
