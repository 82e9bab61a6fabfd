package com.ellelia.xtest.suppressions.comment;

import java.util.Collection;

/**
 * Interface for getting informations about rules. 
 */
public interface IRuleInfoProvider {
  
  /**
   * Maps a rule pattern from a suppression comment to the matching rule ids.
   */
  Collection<String> getRuleIds( String sRulePattern );

}
