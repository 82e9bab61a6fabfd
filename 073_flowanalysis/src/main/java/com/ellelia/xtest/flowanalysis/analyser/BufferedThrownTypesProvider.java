/*
 * Caches per-method thrown-type results from a wrapped provider in a map created with size 5000.
 * Initialization, always-throws checks and the argument-null matcher are passed straight through
 * uncached.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.MaxSizeMap;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Map;

/**
 * Class used to cache an {@link IThrownTypesProvider} results.
 *
 */
public class BufferedThrownTypesProvider implements IThrownTypesProvider {

  private final Map<IModelMethod, IModelGeneralType[]> _thrownTypesMap;
  private final IThrownTypesProvider _thrownTypesProvider;

  public BufferedThrownTypesProvider( IThrownTypesProvider aThrownTypesProvider ) {
    _thrownTypesMap = new MaxSizeMap<IModelMethod, IModelGeneralType[]>( 5000 );
    _thrownTypesProvider = aThrownTypesProvider;
  }

  @Override
  public void initialize( final IParasoftServiceContext aContext,  
                          final IProgressMonitor aMonitor ) 
    throws InitializationFailedException 
  {
    _thrownTypesProvider.initialize( aContext, aMonitor );
  }
  
  @Override
  public synchronized IModelGeneralType[] getThrownTypes( IModelMethod aMethod ) {
    // A null result from the wrapped provider is stored as null, so that method is looked up again
    // on every call.
    IModelGeneralType[] aThrownTypes = _thrownTypesMap.get( aMethod );
    if( aThrownTypes == null ) {
      // The wrapped provider is called while this object's lock is held, so concurrent lookups run
      // one at a time.
      aThrownTypes = _thrownTypesProvider.getThrownTypes( aMethod );
      _thrownTypesMap.put( aMethod, aThrownTypes );
    }
    return aThrownTypes;
  }

  @Override
  public boolean isAlwaysThrows( IModelMethod aMethod ) {
    return _thrownTypesProvider.isAlwaysThrows(aMethod);
  }

  @Override
  public AbstractMethodMatcher<?> getArgumentNullExceptionMatcher() {
    return _thrownTypesProvider.getArgumentNullExceptionMatcher();
  }

}
