package com.ellelia.xtest.common.matchers;

/**
 * Matches a string parameter
 * and associates some object with the string parameter.
 *
 * @param <A> the type of the attached matched object.
 */
public interface ISimpleMatcher<A> {

  /**
   * Tells whether the string parameter matches.
   *
   * @param sValue the string parameter to match.
   * @return <code>true</code> if the <code>sValue</code> matches;
   *    <code>false</code> otherwise.
   */
  public boolean matches( String sValue );

  /**
   * If the given string parameter matches
   * then returns the object associated with this string parameter.
   *
   * @param sValue the string parameter to match.
   * @return the object associated with the
   *    string parameter if the matching succeeds;
   *    otherwise, <code>null</code>.
   */
  public A getAssociatedObject( String sValue );

}
