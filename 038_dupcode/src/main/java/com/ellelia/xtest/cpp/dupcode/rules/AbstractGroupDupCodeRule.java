package com.ellelia.xtest.cpp.dupcode.rules;

import com.ellelia.xtest.cpp.dupcode.IDupCodeConsts;
import com.ellelia.xtest.dupcode.api.util.LightTokenUtil;

/**
 * Base of the rules that report groups of equal token sequences. Parameters: "scope" (file,
 * project or test_scope, the default) and "minTokens", the least number of tokens of a duplicate.
 */
public abstract class AbstractGroupDupCodeRule extends AbstractParametrizedDupCodeRule {

  /**
   * Used when the configuration gives no minTokens value.
   */
  private static final int DEFAULT_MIN_TOKENS = 20;

  public IDupCodeConsts.DupCodeScope getScope() {
    // Read from the configuration on every call; nothing is cached here.
    return IDupCodeConsts.DupCodeScope.getScope( getParameterValue( getId(), "scope" ) );
  }

  public int getMinTokens() {
    return getIntegerParameterValue( getId(), "minTokens", DEFAULT_MIN_TOKENS );
  }

  /**
   * Tokens compare by their text.
   */
  public int getLookupID( long lightToken ) {
    return LightTokenUtil.getLookupId( lightToken );
  }
}
