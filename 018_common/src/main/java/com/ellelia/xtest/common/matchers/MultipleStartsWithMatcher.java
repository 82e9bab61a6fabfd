package com.ellelia.xtest.common.matchers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Matches string parameters having one of
 * predefined strings as their prefix.
 * This class uses a prefix tree (a trie)
 * to implement its functionality.
 *
 * @param <A> the type of the attached matched object.
 */
public class MultipleStartsWithMatcher<A> extends AbstractSimpleMatcher<A> {

  private final PrefixMatcher _prefixMatcher;


  ///////////////////////////////////////////////////////////////////////////////
  // Operations
  //

  /**
   * Creates a prefix matcher matching the keys
   * of the given map with their associated values.
   *
   * @param listener the listener to notify about processes running in this matcher.
   */
  @SuppressWarnings( "hiding" )
  public MultipleStartsWithMatcher( Map<String, Object> prefixesMap, IMatchListener<A> listener ) {
    super( listener );
    // The root node has a null association, so a string with no stored prefix finds nothing.
    _prefixMatcher = new PrefixMatcher( listener );
    for( Map.Entry<String, Object> element : prefixesMap.entrySet() ) {
      String asPrefix = element.getKey();
      Object associatedObject = element.getValue();
      // Masking lets a prefix with a null association still be found as a match.
      _prefixMatcher.add( asPrefix, UMatcher.maskNull( associatedObject ) );
    }
  }

  /**
   * Creates a prefix matcher
   * matching the given prefixes.
   *
   * @param listener the listener to notify about processes running in this matcher.
   * @exception NullPointerException if the given array is <code>null</code>.
   */
  @SuppressWarnings( "hiding" )
  public MultipleStartsWithMatcher( String[] asPrefixes, IMatchListener<A> listener ) {
    super( listener );
    _prefixMatcher = new PrefixMatcher( listener );
    for( String asPrefixe : asPrefixes ) {
      // A null prefix here would throw inside the comparator.
      _prefixMatcher.add( asPrefixe, UMatcher.maskNull( null ) );
    }
  }

  @SuppressWarnings( "unchecked" )
  @Override
  public A getMaskedAssociatedObject( String sValue ) {
    // The value is not checked for null; the comparator calls methods on it.
    return _prefixMatcher.getMaskedAssociatedObject( sValue );
  }

  @Override
  protected String getStringRepresentation() {
    return _prefixMatcher.getStringRepresentation();
  }


  ///////////////////////////////////////////////////////////////////////////////
  // Nested Classes
  //

  /**
   * Internal prefix tree.
   */
  private class PrefixMatcher extends AbstractSimpleMatcher<A> {

    private final Object _rootAssociatedObject;
    private Map<String, PrefixMatcher> _prefixTree = null;


    ///////////////////////////////////////////////////////////////////////////////
    // Operations
    //

    public PrefixMatcher( IMatchListener<A> listener ) {
      this( null, listener );
    }

    @SuppressWarnings( "hiding" )
    public PrefixMatcher( Object associatedObject, IMatchListener<A> listener ) {
      super( listener );
      _rootAssociatedObject = associatedObject;
    }

    @SuppressWarnings( "hiding" )
    public void add( final String asPrefix, final Object associatedObject ) {
      // The tree is created lazily, so leaf nodes keep a null map.
      if( _prefixTree == null ) {
        createPrefixTree();
      }
      // With the prefix comparator, this finds an existing key that is a prefix of asPrefix, or
      // that equals it. For example, adding "abc" when "ab" is stored returns the "ab" node, and
      // the call goes down one level.
      final PrefixMatcher treeForShorterPrefix = _prefixTree.get( asPrefix );
      if( treeForShorterPrefix != null ) {
        treeForShorterPrefix.add( asPrefix, associatedObject );
      } else {
        // No stored key is a prefix of asPrefix, so it becomes a new sibling, and any stored keys
        // that extend it move under it.
        PrefixMatcher newTreeEntry = new PrefixMatcher( associatedObject, _listener );
        List<String> keysToRemove = new ArrayList<String>();
        for( String keyToTest : _prefixTree.keySet() ) {
          // For example, "abc" and "abd" become children of a newly added "ab".
          if( keyToTest.startsWith( asPrefix ) ) {
            keysToRemove.add( keyToTest );
          }
        }
        if( keysToRemove.size() != 0 ) {
          newTreeEntry.createPrefixTree();
          // Removal works in reverse order of collection; each removed subtree is reattached
          // unchanged under the new node.
          for( int i = keysToRemove.size() - 1; i >= 0; i-- ) {
            String key = keysToRemove.get( i );
            newTreeEntry._prefixTree.put( key, _prefixTree.remove( key ) );
          }
        }
        // Each level keeps the invariant that no key is a prefix of another, which the comparator
        // relies on.
        _prefixTree.put( asPrefix, newTreeEntry );
      }
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public A getMaskedAssociatedObject( String matchedString ) {
      A result = null;
      // The comparator finds the one key that is a prefix of the input, if any, so each level
      // needs a single lookup.
      PrefixMatcher longerPrefixesTree = _prefixTree == null ? null : _prefixTree.get( matchedString );
      if( longerPrefixesTree != null ) {
        result = longerPrefixesTree.getMaskedAssociatedObject( matchedString );
      }
      // If no longer prefix at a deeper level gives an object, this node's own association
      // answers; at the root that is null, meaning no match.
      if( result == null ) {
        // associated object for any shorter prefix
        result = _listener.getMatchingObject( _rootAssociatedObject );
      }
      return result;
    }

    @Override
    protected String getStringRepresentation() {
      final StringBuilder output = new StringBuilder();
      // The root of the whole tree prints as "*=null", and children follow directly after their
      // key.
      output.append( "*" ).append( "=" ).append( _rootAssociatedObject );
      output.append( ", " );
      if( _prefixTree != null ) {
        for( Map.Entry<String, PrefixMatcher> entry : _prefixTree.entrySet() ) {
          output.append( entry.getKey() ).append( entry.getValue() );
        }
      }
      return output.toString();
    }

    private void createPrefixTree() {
      // keys compare equal when one is a prefix of the other
      _prefixTree = new TreeMap<String, PrefixMatcher>(
        new Comparator<String>() {
          @Override
          public int compare( String s1, String s2 ) {
            int len2 = s2.length();
            // The longer string is cut to the shorter length before comparing, so "ab" and "abc"
            // compare as 0. This keeps the order consistent only while no two keys are prefixes of
            // each other.
            return s1.length() > len2 ? s2.compareTo( s1.substring( 0, len2 ) ) : s2.compareTo( s1 );
          }
        } );
    }

  }

}
