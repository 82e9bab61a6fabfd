package com.ellelia.xtest.dupcode.api;

import com.ellelia.xtest.common.api.ISourceRange;

public interface IDupCodeToken extends Comparable<IDupCodeToken> {
  /**
   * @return String representation of token.
   */
  String getText();
  /**
   * @return Index of token, indicating its position in the sequential order of all analyzed tokens.
   */
  int getIndex();
    
  /**
   * The index orders tokens, and compareTo in DupCodeToken relies on it.
   */
  void setIndex( int index );
    
  /**
   * Gets the token key uniquely constructed from token string and token location.<br/>
   * @return Token key.
   */
  long getTokenKey();
  
  /**
   * The low 32 bits hold the token hash and the high 32 bits hold the file hash; see TokenKeyUtil.
   */
  void setTokenKey(long tokenKey);
  
  /**
   * @return The token flags.
   */
  int getFlags();
  
  /**
   * Sets node flags.
   * @param nodeFlags  Flags value.
   */
  void setFlags( int nodeFlags );

  /**
   * Layout matches setLightToken and LightTokenUtil: flags in the low 32 bits, lookup id in the
   * high 32 bits.
   */
  long getLightToken();

  /**
   * Sets attributes in one place - lowest 32 bits represent flags and highest 32 bits the lookup ID.
   * @param lightToken new value of light token attributes
   */
  void setLightToken( long lightToken );

  /**
   * @return Position on which a single unit of information begins.
   */
  ISourceRange getPosition();

  /**
   * @return Testable Input which represents token owner.
   */
  TestableInputKey getInputKey();

  /**
   * Used by filters to determine if a token is a part of a filtered area.
   *
   * @param sRuleId rule id to check if filtered
   * @return true if rule is ignored in current token
   */
  boolean isIgnored( String sRuleId );

  /**
   * Used by filters to set ignored rules.
   * @param asRuleIds all rules ignored at this token
   */
  void setIgnoredRules( String[] asRuleIds );

  /**
   * @return ignored rule IDs or null if no rules are ignored.
   */
  String[] getIgnoredRules();
  
}
