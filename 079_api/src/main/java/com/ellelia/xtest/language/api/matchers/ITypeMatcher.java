package com.ellelia.xtest.language.api.matchers;

import com.ellelia.xtest.language.api.IModelType;

/**
 * Matches types and gives the object associated with a matched type.
 * 
 * @param <T> type of the associated objects
 */
public interface ITypeMatcher<T> {

  /**
   * Matches no type.
   */
  @SuppressWarnings( "rawtypes" )
  ITypeMatcher FALSE_MATCHER = new ITypeMatcher() {
    @Override
    public boolean match( IModelType type ) {
      return false;
    }

    @Override
    public Object getAssociatedObject( IModelType type ) {
      return null;
    }
  };

  /**
   * Matches every type; the associated object is the type itself.
   */
  @SuppressWarnings( "rawtypes" )
  ITypeMatcher TRUE_MATCHER = new ITypeMatcher() {
    // A null type matches too, and its associated object is then null.
    @Override
    public boolean match( IModelType type ) {
      return true;
    }

    @Override
    public Object getAssociatedObject( IModelType type ) {
      return type;
    }
  };

  /**
   * Composites call match first and only then take the object, so both must agree on the same
   * type.
   */
  boolean match( IModelType type );

  /**
   * Returns the object associated with the type, or null when it does not match.
   */
  T getAssociatedObject( IModelType type );
}
