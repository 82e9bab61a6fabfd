package com.ellelia.xtest.dupcode.api;

public interface ITokenProvider {

  int size();

  /**
   * @param index token index in the sequence
   * @return the low-level token representation
   * @see #getTokenKey(int)
   */
  long getLightToken( int index );

  /**
   * @param index token index in the sequence
   * @return the token key
   * @see #getLightToken(int)
   */
  long getTokenKey(int index);

  IDupCodeToken get( int index );

  /**
   * Returns the token found a given number of lines away from the given token.
   */
  IDupCodeToken get( IDupCodeToken token, int iLinesOffset );

  /**
   * Attributes are per index and per lookup id, so implementations do not see each other's marks.
   */
  void addAttribute( int index, String sAttribute, int lookupID );

  boolean hasAttribute( int index, String sAttribute, int lookupID );
}
