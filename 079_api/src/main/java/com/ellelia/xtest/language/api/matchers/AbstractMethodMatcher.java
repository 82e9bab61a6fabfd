package com.ellelia.xtest.language.api.matchers;

import com.ellelia.xtest.common.matchers.UMatcher;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;

/**
 * Matches methods and gives the object associated with a matched method (for example the model
 * descriptor of a library method).
 * <p>
 * As with the simple matchers, a matched method whose associated object is null gets a masked
 * null from {@link #getMaskedAssociatedObject(IModelMethod, IModelType)}, so that null there
 * always means "no match". Subclasses override either that method or
 * {@link #match(IModelMethod, IModelType)}.
 * 
 * @param <T> type of the associated objects
 */
public abstract class AbstractMethodMatcher<T> {

  /**
   * Returns the (masked) object associated with the method seen in the given type, or null when
   * the method does not match.
   */
  @SuppressWarnings( "unchecked" )
  public T getMaskedAssociatedObject( IModelMethod method, IModelType type ) {
    // The masked null marks a match without an associated object, so null here always means no
    // match.
    return match( method, type ) ? (T)UMatcher.maskNull( null ) : null;
  }

  /**
   * Tells whether the method seen in the given type matches.
   */
  public boolean match( IModelMethod method, IModelType type ) {
    // This and getMaskedAssociatedObject call each other by default, so a subclass must override
    // one of them.
    return getMaskedAssociatedObject( method, type ) != null;
  }

  /**
   * Tells whether the method seen in its declaring type matches.
   */
  public boolean match( IModelMethod method ) {
    // The declaring type is passed as it is, even when null.
    return match( method, method.getDeclaringType() );
  }

  /**
   * Returns the object associated with the method seen in the given type, or null.
   */
  public T getAssociatedObject( IModelMethod method, IModelType type ) {
    // Unmasked, so null means either no match or no object; use getMaskedAssociatedObject to tell
    // them apart.
    return UMatcher.unmaskNull( getMaskedAssociatedObject( method, type ) );
  }

  /**
   * Returns the object associated with the method seen in its declaring type, or null.
   */
  public T getAssociatedObject( IModelMethod method ) {
    return getAssociatedObject( method, method.getDeclaringType() );
  }

  public String getStringRepresentation() {
    return ""; //$NON-NLS-1$
  }

  @Override
  public String toString() {
    return getClass().getName() + ":{" + getStringRepresentation() + '}'; //$NON-NLS-1$
  }
}
