/*
 * Detection variant that works on pairs of tokens: it sets a minimum run length, counts and
 * accepts matches between two tokens and their lines, and builds messages naming both.
 */
package com.ellelia.xtest.dupcode.api;

/**
 * <strong>Grouping duplicated code detection</strong>
 */
public interface IGroupDupCodeImpl extends IDupCodeImpl {

  int getMinDuplicatedTokens();
  
  boolean considerDuplicate( long tokenKey );
  
  int countDuplicateTokens( IDupCodeToken a, IDupCodeToken b );

  boolean acceptMatch( IDupCodeToken a, IDupCodeToken b, int line1, int line2 );
  
  String getViolationMessage( String sDuplicatedText, IDupCodeToken origin, IDupCodeToken other );

  String getChildViolationMessage( IDupCodeToken parentNode, IDupCodeToken node );
}
