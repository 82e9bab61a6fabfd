package com.ellelia.xtest.language.api.matchers;

import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;

/**
 * Matches no method.
 */
@SuppressWarnings( "rawtypes" )
public final class FalseMethodMatcher<T> extends AbstractMethodMatcher<T> {

  /**
   * Raw instance shared for any T; it never gives an object, so any T fits.
   */
  public static final FalseMethodMatcher INSTANCE = new FalseMethodMatcher();

  /**
   * Typed instance for descriptor matchers, sparing callers an unchecked cast.
   */
  public static final FalseMethodMatcher<IMethodDescriptor> INSTANCE_IMODEL_METHOD_DESC = new FalseMethodMatcher<IMethodDescriptor>();

  private FalseMethodMatcher() {
  }

  @Override
  public T getMaskedAssociatedObject( IModelMethod method, IModelType type ) {
    return null;
  }

  @Override
  public boolean match( IModelMethod method, IModelType type ) {
    return false;
  }
}
