package com.ellelia.xtest.language.api.matchers;

import com.ellelia.xtest.common.matchers.UMatcher;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;

import java.util.Map;

/**
 * Matches the methods that are keys of the given map; the associated object is the map value.
 * 
 * @param <T> type of the associated objects
 */
public class EqualMethodMatcher<T> extends AbstractMethodMatcher<T> {

  private final Map<IModelMethod, T> _methods;

  public EqualMethodMatcher( Map<IModelMethod, T> methods ) {
    _methods = methods;
  }

  @Override
  @SuppressWarnings( "unchecked" )
  public T getMaskedAssociatedObject( IModelMethod method, IModelType type ) {
    // containsKey tells an absent method from one mapped to null; a null value is masked so the
    // method still counts as matched.
    if( !_methods.containsKey( method ) ) {
      return null;
    }
    return (T)UMatcher.maskNull( _methods.get( method ) );
  }

  @Override
  public String getStringRepresentation() {
    // Lists only the keys, in the map's own iteration order.
    return _methods.keySet().toString();
  }
}
