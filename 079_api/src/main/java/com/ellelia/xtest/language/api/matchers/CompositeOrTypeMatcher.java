package com.ellelia.xtest.language.api.matchers;

import com.ellelia.xtest.language.api.IModelType;

/**
 * Matches a type when one of its matchers does; the associated object is the one of the first
 * matching matcher.
 */
@SuppressWarnings( { "rawtypes", "unchecked" } )
public class CompositeOrTypeMatcher implements ITypeMatcher<Object> {

  // The array is kept as given, not copied, so later changes by the caller change what matches.
  private final ITypeMatcher[] _aMatchers;

  public CompositeOrTypeMatcher( ITypeMatcher[] aMatchers ) {
    _aMatchers = aMatchers;
  }

  @Override
  public boolean match( IModelType type ) {
    for( ITypeMatcher matcher : _aMatchers ) {
      if( matcher.match( type ) ) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Object getAssociatedObject( IModelType type ) {
    // The first matcher that matches supplies the object, even when it gives null; later matchers
    // are not tried then.
    for( ITypeMatcher matcher : _aMatchers ) {
      if( matcher.match( type ) ) {
        return matcher.getAssociatedObject( type );
      }
    }
    return null;
  }
}
