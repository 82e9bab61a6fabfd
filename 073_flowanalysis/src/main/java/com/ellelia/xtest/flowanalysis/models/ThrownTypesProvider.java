/*
 * Computes the exception types a method may throw by combining types named in a throws model with
 * those of a fallback provider. getThrownTypes first resolves the model's type names through the
 * method's project, then appends the fallback's types unless an override model matches the method.
 * A linked set keeps first-seen order and drops duplicates. The three modelers are looked up once
 * in the constructor. Initialization and the argument-null matcher are handed to the fallback
 * provider.
 */
package com.ellelia.xtest.flowanalysis.models;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.DeclaredThrownTypesProvider;
import com.ellelia.xtest.flowanalysis.analyser.IThrownTypesProvider;
import com.ellelia.xtest.flowanalysis.analyser.InitializationFailedException;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ThrowsDescriptor;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Thrown types provider that uses models to read thrown types and merges them with the types
 * of a default provider unless the throws model is overridden. By default, the
 * {@link DeclaredThrownTypesProvider} is used as the default provider.
 */
public class ThrownTypesProvider implements IThrownTypesProvider {

  /**
   * Fallback provider whose types are merged in, unless an override model matches the method.
   */
  private final IThrownTypesProvider _defaultProvider;

  private final AbstractMethodMatcher<ThrowsDescriptor> _throwsModeler;
  private final AbstractMethodMatcher _overriddenThrowsModeler;
  private final AbstractMethodMatcher _alwaysThrowsModeler;

  /**
   * Times each getThrownTypes call; it is stopped in finally, so an exception does not leave it
   * running.
   */
  private final PerformanceMeter _profiler = UProfiler.getMeter( "ThrownTypesProvider.getThrownTypes" );

  /**
   * Creates thrown types provider that uses throws modelers and
   * {@link DeclaredThrownTypesProvider} as the default provider.
   */
  public ThrownTypesProvider() {
    this( new DeclaredThrownTypesProvider() );
  }

  /**
   * Creates thrown types provider that uses throws modelers and the given default thrown
   * types provider.
   *
   * @param defaultProvider default thrown types provider
   */
  public ThrownTypesProvider( IThrownTypesProvider defaultProvider ) {
    ModelAspectId[] aspects = new ModelAspectId[]{ModelAspectId.THROWS_MODEL,
                                                   ModelAspectId.OVERRIDE_THROWS_MODEL,
                                                   ModelAspectId.ALWAYS_THROWS_MODEL};
    _defaultProvider = defaultProvider;

    @SuppressWarnings({"rawtypes"})
    AbstractMethodMatcher[] matchers = UModels.getModelers( aspects );
    // Matchers are read by position, so the aspects array above must stay in the same order as
    // these indexes.
    _throwsModeler = matchers[0];
    _overriddenThrowsModeler = matchers[1];
    _alwaysThrowsModeler = matchers[2];
  }

  @Override
  public void initialize( IParasoftServiceContext context, IProgressMonitor progress )
    throws InitializationFailedException {
    // Only the fallback provider needs initializing; the modelers were already fetched in the
    // constructor.
    _defaultProvider.initialize( context, progress );
  }

  @Override
  public IModelGeneralType[] getThrownTypes( IModelMethod method ) {
    _profiler.start();
    try {
      // Modeled types come first in model order, and a type the fallback also returns is kept
      // once; e.g. model {A} plus fallback {B, A} gives [A, B].
      Set<IModelGeneralType> thrownTypes = new LinkedHashSet<IModelGeneralType>();
      collectModeledExceptions( thrownTypes, method );
      // When an override model matches, only the modeled types are returned, which is an empty
      // array if the model names none or none resolve.
      if( !_overriddenThrowsModeler.match( method ) ) {
        // merge modeled types with result of default provider
        thrownTypes.addAll( Arrays.asList( _defaultProvider.getThrownTypes( method ) ) );
      }
      return UModelGeneralType.toGeneralTypeArray( thrownTypes );
    }
    finally {
      _profiler.stop();
    }
  }

  @Override
  public boolean isAlwaysThrows( IModelMethod method ) {
    // Only the always-throws model decides; the fallback provider is not asked.
    return _alwaysThrowsModeler.match( method );
  }

  private void collectModeledExceptions( Collection<IModelGeneralType> result, IModelMethod method ) {
    ThrowsDescriptor descriptor = _throwsModeler.getAssociatedObject( method );
    // A method with no throws model adds nothing to the result.
    if( descriptor == null ) {
      return;
    }
    IModelProject project = method.getProject();
    // Without a project the type names cannot be resolved, so the whole model is skipped.
    if( project == null ) {
      Logger.INSTANCE.debug( UFormat.format( "Got null project for method: {0}", new Object[]{method} ) ); //$NON-NLS-1$
      return;
    }
    String[] asThrownTypes = descriptor.getThrownTypes();
    for( int i = 0; i < asThrownTypes.length; i++ ) {
      String sThrownType = asThrownTypes[i];
      IModelGeneralType thrownType;
      try {
        // A name that fails to resolve, whether by exception or by a null result, is logged at
        // debug level and skipped; the remaining names are still added.
        thrownType = project.findGeneralType( sThrownType );
      } catch( com.ellelia.xtest.language.api.LanguageModelException e ) {
        Logger.INSTANCE.debug( e );
        thrownType = null;
      }
      if( thrownType == null ) {
        Logger.INSTANCE.debug( UFormat.format( "Type for name:\"{0}\" was not found", new Object[]{sThrownType} ) );
      }
      else {
        result.add( thrownType );
      }
    }
  }

  /**
   * Taken unchanged from the fallback provider; the throws models play no part here.
   */
  @Override
  public AbstractMethodMatcher<?> getArgumentNullExceptionMatcher() {
    return _defaultProvider.getArgumentNullExceptionMatcher();
  }
}
