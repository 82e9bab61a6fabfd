package com.ellelia.xtest.results.api.suppressions;

/**
 * Source code in-File (comment) suppressions.
 */
public interface ICommentSuppressions {

  /**
   * Checks whether the rule is suppressed at the specified line
   * 
   * @param iLine Line number.
   * @param sRuleOrCategory Rule or category name.
   * @return <b>true</b> when rule is suppressed at the specified line
   */
  public boolean isRuleSupressed( int iLine, String sRuleOrCategory );
  
  /**
   * Returns the suppression message (if associated with the suppression).
   * 
   * @param iLine The line number for the suppression
   * @param sRuleOrCategory Rule or category name.
   * @return The suppressions message or <b>null</b>.
   */
  public String getSuppressMessage(int iLine, String sRuleOrCategory);
}
