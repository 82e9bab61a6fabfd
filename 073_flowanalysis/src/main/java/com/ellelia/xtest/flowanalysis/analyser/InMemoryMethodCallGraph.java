/*
 * Holds, for each called method, the array of calls that reach it, and answers queries from it.
 * Both maps arrive together through initCallsMap: the calls map is kept here and the
 * calling-methods map is passed to the base class. Until initCallsMap runs, _callsMap is null, so
 * both query methods require it to have been called first.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.collections.IObjectComparator;
import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InMemoryMethodCallGraph extends MethodCallGraph {

  private static final long serialVersionUID = 3213030318314259083L;

  /** Mapa informująca jakie metody wywołują daną metodę */
  private Map<IModelMethod, IMethodCall[]> _callsMap = null;

  /**
   * Constructor.
   * 
   * @param languageElementComparator object comparator
   */
  public InMemoryMethodCallGraph( IObjectComparator languageElementComparator,
      MultiMap<IModelType, IModelType> shallowSubtypesMap ) {
    super( languageElementComparator, shallowSubtypesMap );
  }

  /**
   * A method with no recorded calls gets an immutable empty list. Otherwise Arrays.asList wraps
   * the stored array itself, so the list is fixed-size and is backed by that array.
   */
  @Override
  public synchronized List<IMethodCall> getMethodCallsToMethod( IModelMethod method ) {
    IMethodCall[] methodCalls = _callsMap.get( method );
    if( methodCalls == null ) {
      return Collections.emptyList();
    }
    else {
      return Arrays.asList( methodCalls );
    }
  }

  void initCallsMap( Map<IModelMethod, IMethodCall[]> callsMap,
      Map<IModelMethod, IModelMethod[]> callingMethodsMap ) {
    _callsMap = callsMap;
    initMethodsCallingMethodMap( callingMethodsMap );
  }

  @Override
  public List<IModelMethod> getMethods() {
    // Builds a new list of the map's keys on every call, in the map's iteration order. With the
    // HashMap the builder supplies, that order is unspecified.
    List<IModelMethod> methods = new LinkedList<IModelMethod>();
    for( Iterator<Map.Entry<IModelMethod, IMethodCall[]>> iterator = _callsMap.entrySet().iterator(); iterator
        .hasNext(); ) {
      methods.add( iterator.next().getKey() );
    }
    return methods;
  }

}
