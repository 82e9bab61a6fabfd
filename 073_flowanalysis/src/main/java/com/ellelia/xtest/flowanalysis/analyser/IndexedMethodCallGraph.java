/*
 * Answers which calls reach a method, but stores CfeIdentifier arrays instead of the calls
 * themselves. Elements are resolved from the repository of the IncrementalAnalysisManager instance
 * each time a returned list is read. Both maps arrive through initCallsMap: the calls map is kept
 * here and the calling-methods map goes to the base class. Queries therefore require initCallsMap
 * to have been called first.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.collections.IObjectComparator;
import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.incremental.IncrementalAnalysisManager;
import com.ellelia.xtest.flowanalysis.repository.CfeIdentifier;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class IndexedMethodCallGraph extends MethodCallGraph {

  private static final long serialVersionUID = -5362697646856331378L;

  /** Mapa informująca jakie metody wywołują daną metodę */
  private Map<IModelMethod, CfeIdentifier<IMethodCall>[]> _callsMap = null;

  /**
   * Constructor.
   * 
   * @param languageElementComparator object comparator
   */
  public IndexedMethodCallGraph( IObjectComparator languageElementComparator,
      MultiMap<IModelType, IModelType> shallowSubtypesMap ) {
    super( languageElementComparator, shallowSubtypesMap );
  }

  @Override
  public synchronized List<IMethodCall> getMethodCallsToMethod( IModelMethod method ) {
    // A method with no entry gets an immutable empty list. Otherwise the list wraps the identifier
    // array without resolving anything yet.
    CfeIdentifier<IMethodCall>[] methodCallIds = _callsMap.get( method );
    if( methodCallIds == null ) {
      return Collections.emptyList();
    }
    else {
      return new MethodCallsList( methodCallIds );
    }
  }

  void initCallsMap( Map<IModelMethod, CfeIdentifier<IMethodCall>[]> callsMap,
      Map<IModelMethod, IModelMethod[]> callingMethodsMap ) {
    _callsMap = callsMap;
    initMethodsCallingMethodMap( callingMethodsMap );
  }

  @Override
  public List<IModelMethod> getMethods() {
    List<IModelMethod> methods = new LinkedList<IModelMethod>();
    // A new list of the map's keys is built on every call, in the HashMap's unspecified order.
    for( Iterator<Map.Entry<IModelMethod, CfeIdentifier<IMethodCall>[]>> iterator = _callsMap.entrySet()
        .iterator(); iterator.hasNext(); ) {
      methods.add( iterator.next().getKey() );
    }
    return methods;
  }

  /**
   * Read-only list view over an identifier array: size is the array length, and set, add and
   * remove fall back to AbstractList, which throws UnsupportedOperationException.
   */
  private static class MethodCallsList extends AbstractList<IMethodCall> {

    private final CfeIdentifier<IMethodCall>[] _identifiers;

    MethodCallsList( CfeIdentifier<IMethodCall>[] identifiers ) {
      _identifiers = identifiers;
    }

    @Override
    public IMethodCall get( int index ) {
      // Each get resolves the identifier again through the current graphs repository. Nothing is
      // cached, so repeated reads of one index repeat the lookup.
      return _identifiers[index].getCfe( IncrementalAnalysisManager.getInstance().getGraphsRepository() );
    }

    @Override
    public int size() {
      return _identifiers.length;
    }
  }

}
