/*
 * Parameters for the StrNull rule. Its null-not-acceptor matcher is built from non-null parameter
 * models, read from a stream given at construction and interpreted for the PARAMETER_NON_NULL
 * aspect.
 */
package com.ellelia.xtest.flowanalysis.lang.dotnet;

import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.SimpleModelAspectInterpreter;

import java.io.InputStream;

/**
 * Implementation of parameters manager for StrNull rule.
 */
public class DotNetStrNullParametersManager extends DotNetBaseParametersManager {

  /**
   * Stream of model definitions, kept until createNullNotAcceptors passes it to buildModel as the
   * only model source.
   */
  private final InputStream _notNullAceptorModels;

  public DotNetStrNullParametersManager( InputStream notNullAceptorModels,
      ParameterizableMap parameterizableMap ) {
    super( parameterizableMap );
    _notNullAceptorModels = notNullAceptorModels;
  }

  @Override
  public AbstractMethodMatcher<ModelMethodDescriptor> createNullNotAcceptors() {
    // Maps the non-null marker in the models to the PARAMETER_NON_NULL aspect.
    SimpleModelAspectInterpreter notNullAceptorInterpreter =
        new SimpleModelAspectInterpreter( ModelAspectId.PARAMETER_NON_NULL, "non-null" );

    return UModels
        .<ModelMethodDescriptor>buildModel( new InputStream[] { _notNullAceptorModels }, notNullAceptorInterpreter )
        .getModeler( ModelAspectId.PARAMETER_NON_NULL );
  }
}
