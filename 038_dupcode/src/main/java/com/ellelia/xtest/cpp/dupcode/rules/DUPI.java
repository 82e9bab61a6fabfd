/*
 * Defines a C++ duplicate rule for include headers, built on the parametrized base so its
 * parameters come from the test configuration. The token handler drops every token that lacks
 * INCLUDE_HEADER_DUPLICATE. The single-token implementation treats only flagged tokens as
 * duplicates. Token indices are always split at FILE scope, whatever scope the rule is set to.
 */
package com.ellelia.xtest.cpp.dupcode.rules;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.cpp.dupcode.CppLightTokenFlags;
import com.ellelia.xtest.cpp.dupcode.IDupCodeConsts;
import com.ellelia.xtest.dupcode.api.IDupCodeImpl;
import com.ellelia.xtest.dupcode.api.IDupCodeToken;
import com.ellelia.xtest.dupcode.api.IDupCodeTokenHandler;
import com.ellelia.xtest.dupcode.api.ISingleDupCodeImpl;
import com.ellelia.xtest.dupcode.api.ITokenCollector;
import com.ellelia.xtest.dupcode.api.ITokenProvider;
import com.ellelia.xtest.dupcode.api.util.FlagsUtil;
import com.ellelia.xtest.dupcode.api.util.LightTokenUtil;
import com.ellelia.xtest.results.api.IDupCodeViolation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DUPI extends AbstractParametrizedDupCodeRule{

  private static final String RULE_ID = "CDD-DUPI";

  public DUPI() {
    setRuleId(RULE_ID);
  }

  public IDupCodeViolation[] filterViolations(final IDupCodeViolation[] aViolations)
  {
    return aViolations;
  }

  public List<IDupCodeImpl> getImplementations(final IParasoftServiceContext context, ITokenProvider tokenProvider)
  {
    return Collections.<IDupCodeImpl>singletonList( new DUPIImplementation(tokenProvider));
  }

  public String getLanguageId()
  {
    return "cpp";
  }

  public IDupCodeTokenHandler getTokenHandler()
  {
    return new DupCodeTokenHandler();
  }

  /**
   * Static, so it holds no link to the rule and never reads its scope or settings.
   */
  private static class DUPIImplementation implements ISingleDupCodeImpl
  {
    private final ITokenProvider _tokenProvider;

    public DUPIImplementation(ITokenProvider tokenProvider)
    {
      _tokenProvider = tokenProvider;
    }

    /**
     * The lookup id comes from the light token alone through LightTokenUtil, not from the rule's
     * own getLookupID.
     */
    public int getLookupID(final long lightToken){
      return LightTokenUtil.getLookupId(lightToken);
    }

    public boolean isValidDuplication(final long lightToken, final int tokenIndex)
    {
      return true;
    }

    /**
     * The scope is fixed to FILE and no project map is passed.
     */
    public Map<String, List<Integer>> splitTokenIndices(List<Integer> indices){
      return ScopeUtil.splitTokenIndices(indices, IDupCodeConsts.DupCodeScope.FILE, _tokenProvider);
    }

    public boolean considerDuplicate(final long lightToken, final int tokenIndex)
    {
      return FlagsUtil.LightTokenFlags.isFlagSet(lightToken, CppLightTokenFlags.INCLUDE_HEADER_DUPLICATE);
    }

    public String getChildViolationMessage(final IDupCodeToken token)
    {
      // Reports only the token's start line.
      return Messages.getFormatted(Messages.DUPI_CHILD_VIOLATION_MESSAGE, new Object[]{token.getPosition().getStartLine()} );
    }

    public String getViolationMessage(final String s, final IDupCodeToken token)
    {
      // The text s is passed through unchanged.
      return Messages.getFormatted(Messages.DUPI_VIOLATION_MESSAGE, new Object[]{s} );
    }

  }

  private static class DupCodeTokenHandler implements IDupCodeTokenHandler
  {

    /**
     * The test is negated, so only tokens carrying the include-header flag are kept.
     */
    public boolean isTokenIgnored(final IFileTestableInput input, final IDupCodeToken token, final Object node){
      return !FlagsUtil.LightTokenFlags.isFlagSet(token.getLightToken(), CppLightTokenFlags.INCLUDE_HEADER_DUPLICATE);
    }

    /**
     * Records nothing for any token.
     */
    public void updateTokenAttributes(final ITokenCollector collector, final IDupCodeToken token, final Object node){
    }

  }

}
