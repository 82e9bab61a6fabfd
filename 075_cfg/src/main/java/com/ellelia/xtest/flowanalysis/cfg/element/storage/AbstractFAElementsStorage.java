/*
 * Base storage that interns element arrays and source locations so that equal content is shared.
 * getElements maps each entry through the subclass's getCFE and then looks the resulting array up
 * by content. Empty arrays are served from a static table with one entry per component type.
 * compact caches one result per location and delegates the actual compaction to the overridable
 * compact0.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.storage;

import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractFAElementsStorage implements IFAElementsStorage {
  /**
   * Keyed by a list view of array contents; one key can hold several arrays of different runtime
   * array types.
   */
  private final MultiMap<List<IControlFlowElement>, IControlFlowElement[]> _elements = new MultiMap<List<IControlFlowElement>, IControlFlowElement[]>();
  private final Map<SourceLocation, SourceLocation> _ranges = new HashMap<SourceLocation, SourceLocation>();

  public AbstractFAElementsStorage() {
    super();
  }

  /**
   * A null location is passed through; otherwise compact0 runs once per distinct location and
   * later equal locations get the cached result.
   */
  public final SourceLocation compact( SourceLocation location ) {
    if( location == null ) {
      return null;
    }
    SourceLocation result = _ranges.get( location );
    if( result == null ) {
      result = compact0( location );
    }
    _ranges.put( location, result );
    return result;
  }

  protected SourceLocation compact0( SourceLocation location ) {
    return location;
  }

  public IControlFlowElement[] getElements( IControlFlowElement[] aSourceElements ) {
    // The component type is kept so that, for example, an IPossibleTerminal[] input yields an
    // IPossibleTerminal[] result.
    final Class<?> componentType = aSourceElements.getClass().getComponentType();
    if( aSourceElements.length == 0 ) {
      // For empty input, the first empty array seen for a component type is stored and returned
      // for every later request of that type.
      IControlFlowElement[] aEmptyArray = (IControlFlowElement[])_CFE_EMPTY_ARRAYS.get( componentType );
      if( aEmptyArray == null ) {
        @SuppressWarnings("cast")
        final IControlFlowElement[] tmp = (IControlFlowElement[])aSourceElements;
        aEmptyArray = tmp;
        _CFE_EMPTY_ARRAYS.put( componentType, aEmptyArray );
      }
      return aEmptyArray;
    }

    final IControlFlowElement[] aResult = (IControlFlowElement[])Array.newInstance( componentType,
                                                                                   aSourceElements.length );
    for( int i = 0; i < aResult.length; i++ ) {
      aResult[i] = getCFE( aSourceElements[i] );
    }
    return getCachedArray( _elements, aResult );
  }

  /**
   * Returns a stored array with the same contents only if its runtime class fits the requested
   * one. A stored IPossibleTerminal[] can answer an IControlFlowElement[] request, but not the
   * reverse; in that case the new array is added alongside the stored one.
   */
  protected static <T> T[] getCachedArray( MultiMap<List<T>, T[]> map, T[] array ) {
    final List<T> key = Arrays.asList( array );
    final Set<T[]> cachedSet = map.get( key );
    if( cachedSet != null ) {
      for( T[] stored : cachedSet ) {
        if( array.getClass().isAssignableFrom( stored.getClass() ) ) {
          return stored;
        }
      }
      cachedSet.add( array );
      return array;
    } else {
      map.add( key, array );
    }
    return array;
  }

  /**
   * Static, so all storage instances share it; it is preloaded with the known empty arrays for the
   * two element types.
   */
  protected static final Map<Class<?>, Object> _CFE_EMPTY_ARRAYS = new IdentityHashMap<Class<?>, Object>();

  static {
    _CFE_EMPTY_ARRAYS.put( IControlFlowElement.class, UControlFlowElement.EMPTY );
    _CFE_EMPTY_ARRAYS.put( IPossibleTerminal.class, IPossibleTerminal.EMPTY );
  }
}
