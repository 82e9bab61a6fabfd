package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;

import java.io.Serializable;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Serializable identifier of a control flow element: the identifier of its graph and its index in
 * the graph, so the element can be found again in a graph repository after the graph was swapped
 * out of memory.
 */
public final class CfeIdentifier<T extends IControlFlowElement> implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Identifiers already made, so one element gets one identifier object. */
  private static final Map<IControlFlowElement, CfeIdentifier<?>> _CACHE = new WeakHashMap<IControlFlowElement, CfeIdentifier<?>>();

  private final ICfgIdentifier _cfgIdentifier;
  private final int _index;

  private CfeIdentifier( ICfgIdentifier cfgIdentifier, int index ) {
    _cfgIdentifier = cfgIdentifier;
    _index = index;
  }

  /**
   * Returns the identifier of the element; the element's graph must have an identifier.
   */
  @SuppressWarnings( "unchecked" )
  public static <T extends IControlFlowElement> CfeIdentifier<T> get( T cfe ) {
    // Synchronized because WeakHashMap is not thread-safe.
    synchronized( _CACHE ) {
      CfeIdentifier<T> result = (CfeIdentifier<T>)_CACHE.get( cfe );
      if( result == null ) {
        IMethodCfg cfg = cfe.getCfg();
        // Precondition: the element belongs to a graph. The identifier pairs the graph's
        // identifier with the element's index in it.
        result = new CfeIdentifier<T>( cfg.getIdentifier(), cfg.getCfeIndex( cfe ) );
        _CACHE.put( cfe, result );
      }
      return result;
    }
  }

  /**
   * Forgets the identifiers made so far (at the end of an analysis session).
   */
  public static void cleanUp() {
    synchronized( _CACHE ) {
      // Identifiers made after this call are new objects but equal to the old ones.
      _CACHE.clear();
    }
  }

  public ICfgIdentifier getCfgIdentifier() {
    return _cfgIdentifier;
  }

  public int getIndex() {
    return _index;
  }

  /**
   * Finds the element in the graph read from the repository, or null when the graph is missing.
   */
  @SuppressWarnings( "unchecked" )
  public T getCfe( IAggregatedGraphsRepository repository ) {
    IMethodCfg cfg = repository.retrieve( _cfgIdentifier );
    // The element is found by index, so a graph read back must keep the element order it was
    // stored with.
    return cfg == null ? null : (T)cfg.getCfe( _index );
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( !( obj instanceof CfeIdentifier ) ) {
      return false;
    }
    CfeIdentifier<?> other = (CfeIdentifier<?>)obj;
    // Equality uses the graph identifier and index, not object identity. The graph identifier must
    // not be null.
    return _index == other._index && _cfgIdentifier.equals( other._cfgIdentifier );
  }

  @Override
  public int hashCode() {
    // Consistent with equals: it uses the same two fields.
    return _cfgIdentifier.hashCode() * 31 + _index;
  }

  @Override
  public String toString() {
    // For example, graph G and index 5 give "G#5".
    return _cfgIdentifier + "#" + _index; //$NON-NLS-1$
  }
}
