/*
 * Detection variant that judges one token at a time by its key and flags, with messages naming
 * that token only.
 */
package com.ellelia.xtest.dupcode.api;

/**
 * <strong>Single duplicated code detection</strong>
 */
public interface ISingleDupCodeImpl extends IDupCodeImpl {

  public boolean considerDuplicate( long tokenKey, int flags );
  
  public String getViolationMessage( String sDuplicatedText, IDupCodeToken origin );
  
  public String getChildViolationMessage( IDupCodeToken node );
}
