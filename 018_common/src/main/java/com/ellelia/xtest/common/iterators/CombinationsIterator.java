package com.ellelia.xtest.common.iterators;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Enables Sets combination iteration with predefined number of elements.
 *
 * @param <T> the type of iterated elements.
 */
public class CombinationsIterator<T> implements Iterator<Set<T>>
{
  
  // variables ------------------------------------------------------------------------------------
  
  /** The combinations size.*/
  private final int _size;
  /** The input object.*/
  private final Object[] _input;
  /**
   * Indices into _input of the current combination, kept strictly increasing.
   */
  private final int[] _currentIndices;
  
  /** The next combination.*/
  Set<T> _nextCombination = null;
  
  // constructors ---------------------------------------------------------------------------------
  
  /**
   * Creates the {@link CombinationsIterator}.
   * 
   * @param input the iterated elements.
   * @param size the combinations size.
   */
  public CombinationsIterator( Set<T> input, int size )
  {
    // A size of 0 gives one empty combination. A negative size fails when the index array is
    // created.
    if( size > input.size() ) {
      throw new IllegalArgumentException( "Combination size cannot be greater tham input size." );
    }
    // Element order follows the set's iteration order at construction. Later changes to the set
    // are not seen.
    _input = input.toArray();
    _size = size;
    _currentIndices = new int[_size];
    for( int i = 0; i < _currentIndices.length; i++ ) {
      _currentIndices[i] = i;
    }
    // The first combination is built eagerly, so hasNext is true straight after construction.
    _nextCombination = getCurrentCombination();
  }
  
  // methods --------------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  public boolean hasNext()
  {
    if( _nextCombination != null ) {
      return true;
    }
    return false;
  }

  /**
   * {@inheritDoc}
   * @throws NoSuchElementException if there is no more combinations.
   */
  public Set<T> next()
  {
    if( _nextCombination == null ) {
      throw new NoSuchElementException( "No more combinations found." );
    }
    Set<T> nextCombination = _nextCombination;
    _nextCombination = ( moveToNext() ) ? getCurrentCombination() : null;
    return nextCombination;
  }

  /**
   * Returns current combination.
   * @return combination for current index set.
   */
  @SuppressWarnings( "unchecked" )
  private Set<T> getCurrentCombination()
  {
    Set<T> result = new HashSet<T>();
    for( int _currentIndex : _currentIndices ) {
      result.add( (T)_input[_currentIndex] );
    }
    return result;
  }
  
  /**
   * Updates indices for next combination.
   * @return <code>true</code> if index set was successfully updated
   *         <code>false</code> otherwise.
   */
  private boolean moveToNext()
  {
    int maxIdx = _input.length - 1;
    // Position i may reach at most n - k + i, which maxIdx-- supplies as the loop walks backwards.
    // Example n=4, k=2: {0,1},{0,2},{0,3},{1,2},{1,3},{2,3}.
    for( int i = _currentIndices.length - 1; i >= 0; i-- ) {
      if( _currentIndices[i] < maxIdx-- ) {
        _currentIndices[i]++;
        // The positions after the bumped one restart as consecutive indices.
        for( int j = i + 1; j < _currentIndices.length; j++ ) {
          _currentIndices[j] = _currentIndices[j - 1] + 1;
        }
        return true;
      }
    }
    // No position can move, so the last combination has been reached.
    return false;
  }
}
