package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.flowanalysis.analyser.ITerminatorsMap;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import java.io.IOException;

/**
 * Stores, for each analysed method, whether it is a terminator (a method that never returns) or a
 * possible terminator, so a later run can see whether this changed.
 */
final class TerminatorsMapTracker {

  static final String TERMINATORS_STORAGE_NAME = "terminators"; //$NON-NLS-1$

  private final ITerminatorsMap _terminatorsMap;
  private TerminatorsStorage _storage;

  TerminatorsMapTracker( JcsRepositoryFactory repositoryFactory, ElementSerializer serializer,
                         IPersistentLocatorProvider locatorProvider, ITerminatorsMap terminatorsMap )
    throws IOException {
    _terminatorsMap = terminatorsMap;
    // The storage is opened here; an IOException leaves no tracker.
    _storage = new TerminatorsStorage( repositoryFactory, serializer, locatorProvider );
  }

  void store( IModelMethod method ) {
    if( _storage != null ) {
      // Does nothing after close.
      _storage.store( new Object[] { method } );
    }
  }

  boolean shouldRerunAnalysis( IModelMethod method ) {
    // Without storage, for example after close, every method is reported as needing a rerun.
    return _storage == null || _storage.changed( new Object[] { method } );
  }

  void close() {
    if( _storage != null ) {
      _storage.close();
      // Null marks the tracker as closed, so a second close does nothing.
      _storage = null;
    }
  }

  private final class TerminatorsStorage extends AbstractMethodPropertiesStorage {
    TerminatorsStorage( JcsRepositoryFactory repositoryFactory, ElementSerializer serializer,
                        IPersistentLocatorProvider locatorProvider ) throws IOException {
      super( repositoryFactory, TERMINATORS_STORAGE_NAME, serializer, locatorProvider );
    }

    @Override
    protected Object[] getProperties( IModelMethod method ) {
      // Without a map, every method has the same empty properties.
      if( _terminatorsMap == null ) {
        return new Object[0];
      }
      // The order is the terminator flag, then the possible-terminator flag. Stored arrays are
      // compared in this order, so it must not change.
      return new Object[] { Boolean.valueOf( matches( _terminatorsMap.getTerminatorsMatcher(), method ) ),
                            Boolean.valueOf( matches( _terminatorsMap.getPossibleTerminatorMatcher(), method ) ) };
    }
  }

  private static boolean matches( AbstractMethodMatcher<IModelDescriptor> matcher, IModelMethod method ) {
    // A missing matcher counts as no match.
    return matcher != null && matcher.match( method );
  }
}
