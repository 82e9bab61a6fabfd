package com.ellelia.xtest.language.api.matchers;

import com.ellelia.xtest.common.matchers.AbstractSimpleMatcher;
import com.ellelia.xtest.common.matchers.UMatcher;
import com.ellelia.xtest.language.api.IModelType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Matches types by their fully qualified names. The names are patterns as in
 * {@link UModelMatching#createSimpleMatcher(String, Object)}, each associated with a description
 * (the associated object of a matched type). Optionally a type also matches when one of its
 * supertypes does.
 */
public class TypeRange implements ITypeMatcher<String> {

  /**
   * Filled in the iteration order of the given map; the first matcher matching a name wins, so
   * overlapping patterns depend on that order.
   */
  private final List<AbstractSimpleMatcher<String>> _matchers = new ArrayList<AbstractSimpleMatcher<String>>();
  private final boolean _bMatchSuperTypes;

  public TypeRange( Map<String, String> typeDescriptions, boolean bMatchSuperTypes ) {
    for( Map.Entry<String, String> entry : typeDescriptions.entrySet() ) {
      _matchers.add( UModelMatching.<String>createSimpleMatcher( entry.getKey(), entry.getValue() ) );
    }
    _bMatchSuperTypes = bMatchSuperTypes;
  }

  @Override
  public boolean match( IModelType type ) {
    // Tests the masked result, so a pattern whose description is null still matches.
    return getMaskedAssociatedObject( type ) != null;
  }

  @Override
  public String getAssociatedObject( IModelType type ) {
    return UMatcher.unmaskNull( getMaskedAssociatedObject( type ) );
  }

  private Object getMaskedAssociatedObject( IModelType type ) {
    // A null type never matches.
    if( type == null ) {
      return null;
    }
    Object result = getMaskedAssociatedObject( type.getFullyQualifiedName() );
    // The type's own name takes precedence; supertypes are only tried without a direct match, in
    // the order getAllSupertypes gives them.
    if( result == null && _bMatchSuperTypes ) {
      for( IModelType supertype : type.getAllSupertypes() ) {
        result = getMaskedAssociatedObject( supertype.getFullyQualifiedName() );
        if( result != null ) {
          break;
        }
      }
    }
    return result;
  }

  private Object getMaskedAssociatedObject( String sTypeName ) {
    for( AbstractSimpleMatcher<String> matcher : _matchers ) {
      Object result = matcher.getMaskedAssociatedObject( sTypeName );
      if( result != null ) {
        return result;
      }
    }
    return null;
  }
}
