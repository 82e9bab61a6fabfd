/*
 * Shares storage among equal flow-analysis data so that equal content is held once. Source
 * locations are canonicalized through a map, non-empty element arrays through a multimap keyed by
 * their contents, and empty arrays through a static table per component type. getElements converts
 * each element with the subclass's getCFE before looking up a shared array. Subclasses may
 * override compact0 to change how a location is compacted.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.UControlFlowElement;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * FA storage base implementation.
 */
public abstract class AbstractFAElementsStorage implements IFAElementsStorage {

  private final MultiMap<List<IControlFlowElement>,IControlFlowElement[]> _elements = new MultiMap<>();
  private final Map<SourceLocation, SourceLocation> _ranges = new HashMap<>();

  /**{@inheritDoc}*/
  @Override
  public final SourceLocation compact( SourceLocation source ) {

    if( source == null ) {
      return null;
    }

    // On a miss the compacted form is computed and stored, so later calls with an equal location
    // return the same object. A null location returns null.
    SourceLocation result = _ranges.get( source );
    if( result == null ) {
      result = compact0( source );

    }
    _ranges.put( source, result );

    return result;
  }

  /**
   * Creates the compacted form of a location; by default the location itself.
   * */
  protected SourceLocation compact0( SourceLocation source ) {

    return source;
  }

  /**{@inheritDoc}*/
  @Override
  public IControlFlowElement[] getElements( final IControlFlowElement[] aSourceElements ) {

    // The result keeps the input's runtime component type, so an IPossibleTerminal[] comes back as
    // an IPossibleTerminal[]. For an empty input, the first empty array seen for a type becomes
    // the registered one.
    final Class<?> componentType = aSourceElements.getClass().getComponentType();
    if( aSourceElements.length == 0 ) {
      IControlFlowElement[] emptyArray = (IControlFlowElement[])_CFE_EMPTY_ARRAYS.get( componentType );
      if( emptyArray == null ) {
        emptyArray = aSourceElements;
        _CFE_EMPTY_ARRAYS.put( componentType, emptyArray );
      }

      return emptyArray;
    }
    else {

      final IControlFlowElement[] aResult =
        (IControlFlowElement[])Array.newInstance( componentType, aSourceElements.length );

      for( int i = 0; i < aResult.length; i++ ) {
        aResult[i] = getCFE( aSourceElements[i] );
      }

      // Before sharing, each element is first converted through getCFE, so equal-content arrays
      // hold storage representations.
      return getCachedArray( _elements, aResult );
    }
  }

  protected static <T> T[] getCachedArray( final MultiMap<List<T>,T[]> map, final T[] array ) {

    // The key is a list view backed by the array and compares elements in order by equals. A
    // cached array must therefore not be modified after it is passed in.
    final List<T> key = Arrays.asList( array );

    final Set<T[]> cachedSet = map.get( key );
    if( cachedSet != null ) {

      for( T[] stored : cachedSet ) {

        // Returns the first stored array with equal contents whose runtime class fits the
        // requested one. A stored IPossibleTerminal[] can serve a request for
        // IControlFlowElement[], but not the other way round. If none fits, the new array is added
        // and returned.
        if( array.getClass().isAssignableFrom( stored.getClass() ) ) {
          return stored;
        }

      }

      cachedSet.add( array );
    }
    else {
      map.add( key, array );
    }

    return array;
  }

  /**
   * Static and keyed by class identity, so every storage instance shares one empty array per
   * component type. It is seeded with the two known empty arrays.
   */
  protected final static Map<Class<?>, Object> _CFE_EMPTY_ARRAYS = new IdentityHashMap<>();

  static {
    _CFE_EMPTY_ARRAYS.put( IControlFlowElement.class, UControlFlowElement.EMPTY );
    _CFE_EMPTY_ARRAYS.put( IPossibleTerminal.class, IPossibleTerminal.EMPTY );
  }
}
