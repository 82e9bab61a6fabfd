package com.ellelia.xtest.common.matchers;

/**
 * A listener that can be notified about processes running in a matcher.
 */
public interface IMatchListener<T> {

  /** Listener which returns the matching object. */
  @SuppressWarnings("rawtypes")
  public static final IMatchListener TRUE_LISTENER = new IMatchListener() {
    @Override
    public Object getMatchingObject( Object object ) {
      // Passes the masked object through unchanged, so matching depends only on the lookup.
      return object;
    }
  };

  /** Listener which doesn't allow matching object to be used. */
  @SuppressWarnings("rawtypes")
  public static final IMatchListener FALSE_LISTENER = new IMatchListener() {
    @Override
    public Object getMatchingObject( @SuppressWarnings("unused") Object object ) {
      // Always null, so any matcher using it never matches.
      return null;
    }
  };

  /**
   * Converts the matching object.
   *
   * @param object the object associated with the matched string to convert if necessary.
   * @return converted object.
   */
  public T getMatchingObject( Object object );

}
