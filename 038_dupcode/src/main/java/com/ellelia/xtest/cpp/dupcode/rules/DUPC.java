/*
 * Defines a C++ duplicate-code rule whose candidate matches begin at tokens flagged as the start
 * of a logical scope. Its group implementation measures how many tokens two such sites share,
 * counting only whole scopes. The token handler records each file's project id in
 * _input2ProjectMap when the scope is PROJECT, and splitTokenIndices later passes that same map to
 * ScopeUtil. Token collection must therefore come before splitting for project grouping to see any
 * entries. Violation messages come from Messages, with the name cut to 60 characters.
 */
package com.ellelia.xtest.cpp.dupcode.rules;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.cpp.dupcode.CppDupCodeToken;
import com.ellelia.xtest.cpp.dupcode.CppLightTokenFlags;
import com.ellelia.xtest.cpp.dupcode.IDupCodeConsts;
import com.ellelia.xtest.cpp.util.scope.ProjectFileTestableInput;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.dupcode.api.IDupCodeImpl;
import com.ellelia.xtest.dupcode.api.IDupCodeToken;
import com.ellelia.xtest.dupcode.api.IDupCodeTokenHandler;
import com.ellelia.xtest.dupcode.api.IGroupDupCodeImpl;
import com.ellelia.xtest.dupcode.api.ITokenCollector;
import com.ellelia.xtest.dupcode.api.ITokenProvider;
import com.ellelia.xtest.dupcode.api.util.FlagsUtil;
import com.ellelia.xtest.results.api.IDupCodeViolation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DUPC extends AbstractGroupDupCodeRule{

  /**
   * Maps each source file to its project id. It is written only by the token handler and read only
   * in splitTokenIndices, and every implementation and handler this rule creates shares it.
   */
  private final Map<File, String> _input2ProjectMap = new HashMap<File, String>();

  private static final int CONTENT_MAX_LENGTH = 60;

  private static final String RULE_ID = "CDD-DUPC";

  public DUPC() {
    setRuleId(RULE_ID);
  }

  /**
   * The array is returned unchanged.
   */
  public IDupCodeViolation[] filterViolations(final IDupCodeViolation[] aViolations){
    return aViolations;
  }

  public List<IDupCodeImpl> getImplementations(final IParasoftServiceContext context, ITokenProvider tokenProvider){
    return Collections.<IDupCodeImpl>singletonList(new DUPCImplementation(tokenProvider));
  }

  public String getLanguageId(){
    return "cpp";
  }

  public IDupCodeTokenHandler getTokenHandler(){
    // Each call makes a new handler, but all of them fill the same outer map.
    return new DUPMTokenHandler();
  }

  /**
   * An inner class so that it can reach the rule's getScope, getMinTokens, getLookupID and the
   * shared project map.
   */
  private class DUPCImplementation implements IGroupDupCodeImpl
  {

    private final ITokenProvider _tokenProvider;

    public DUPCImplementation(ITokenProvider tokenProvider){
      _tokenProvider = tokenProvider;
    }

    public int getLookupID(final long lightToken) {
      return DUPC.this.getLookupID(lightToken);
    }

    public boolean isValidDuplication(final long lightToken, final int tokenIdx){
      return true;
    }

    public Map<String, List<Integer>> splitTokenIndices(List<Integer> indices) {
      return ScopeUtil.splitTokenIndices(indices, DUPC.this.getScope(), _tokenProvider, _input2ProjectMap);
    }

    /**
     * Only the length is checked and the two marks are ignored: with a minimum of 25, a 30-token
     * match is accepted.
     */
    public boolean acceptMatch(IDupCodeToken mark1, IDupCodeToken mark2, int dup_token_size, int min_token_size){
      return dup_token_size >= min_token_size;
    }

    public boolean considerDuplicate(final long lightToken) {
      return FlagsUtil.LightTokenFlags.isFlagSet(lightToken, CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG);
    }

    /**
     * True means the walk must stop: the two tokens differ by lookup id, or either one is the end
     * of a file.
     */
    private boolean matchEndFile(final long endMark1, final long endMark2) {
      int lookup1 = getLookupID(endMark1);
      int lookup2 = getLookupID(endMark2);
      return (lookup1 != lookup2) ||
          (FlagsUtil.LightTokenFlags.isFlagSet(endMark1, FlagsUtil.LightTokenFlags.END_OF_FILE)) ||
          (FlagsUtil.LightTokenFlags.isFlagSet(endMark2, FlagsUtil.LightTokenFlags.END_OF_FILE));
    }

    /**
     * Steps from both marks at the same offsets until the tokens differ, a file ends, or mark1's
     * side drops to a shallower scope than its start. mark1's side is read as full tokens to get
     * scope levels; mark2's side is read as light tokens only. Each logical scope end at the
     * starting level records the count so far, so the result covers whole scopes only. It is 0 if
     * no such end was reached, if only mark1 is checked for the start flag and lacks it, or if
     * either mark is not a CppDupCodeToken.
     */
    public int countDuplicateTokens(final IDupCodeToken mark1, final IDupCodeToken mark2) {
      int stored_index = 0;
      if (mark1 != null && mark2 != null)
      {
        if(FlagsUtil.LightTokenFlags.isFlagSet(mark1, CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG)) {
          if(mark1 instanceof CppDupCodeToken && mark2 instanceof CppDupCodeToken){
            CppDupCodeToken token1 = (CppDupCodeToken)mark1;
            CppDupCodeToken token2 = (CppDupCodeToken)mark2;
            int mark2startIdx = token2.getIndex();
            int index = 1;
            CppDupCodeToken endMark1 = getCppDupCodeToken(token1, index);
            if(endMark1 == null) {
              return stored_index;
            }
            // A light token is enough for mark2's side because matchEndFile compares only lookup
            // ids and flags.
            long lightweightEndMark2 = _tokenProvider.getLightToken(mark2startIdx + index);

            int scope1 = token1.getScopeLevel();
            while(!(matchEndFile(endMark1.getLightToken(), lightweightEndMark2))
                && !((scope1) > endMark1.getScopeLevel()) ) {
              index++;
              // index has already advanced, so the stored count includes the closing token: a
              // scope end at offset 5 stores 6, covering offsets 0 through 5.
              if((FlagsUtil.LightTokenFlags.isFlagSet(endMark1, CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG)) &&
                  (scope1 == endMark1.getScopeLevel()) ){
                stored_index = index;
              }
              endMark1 = getCppDupCodeToken(token1, index);
              // A missing or non-C++ token ends the walk, keeping the count of the last complete
              // scope.
              if(endMark1 == null) {
                break;
              }
              lightweightEndMark2 = _tokenProvider.getLightToken(mark2startIdx + index);
            }
          }
        }
      }
      return stored_index;
    }
    /**
     * Anything that is not a CppDupCodeToken, including null from the provider, becomes null, and
     * callers treat null as the end of the walk.
     */
    private CppDupCodeToken getCppDupCodeToken(final IDupCodeToken token, final int index) {
      IDupCodeToken endToken = _tokenProvider.get(token, index);
      if (endToken instanceof CppDupCodeToken) {
        return (CppDupCodeToken)endToken;
      } else {
        return null;
      }
    }

    /**
     * Formats the start line and the file's short name.
     */
    public String getChildViolationMessage(final IDupCodeToken start, final IDupCodeToken end){
      return Messages.getFormatted(Messages.DUPC_CHILD_VIOLATION_MESSAGE, new Object[]{
          start.getPosition().getStartLine(), start.getInputKey().getFile().getName()} );
    }

    @Override
    public int getMinDuplicatedTokens()
    {
      return DUPC.this.getMinTokens();
    }

    /**
     * A 75-character name becomes its first 60 characters plus "...". A null name passes through
     * UString.getNotNullString before formatting.
     */
    public String getViolationMessage(final String sName, final IDupCodeToken start, final IDupCodeToken end){
      String strName = sName;
      if ( strName != null && sName.length() > CONTENT_MAX_LENGTH )
      {
        strName = sName.substring(0, CONTENT_MAX_LENGTH) + "...";
      }
      return Messages.getFormatted(Messages.DUPC_VIOLATION_MESSAGE, new Object[]{
          UString.getNotNullString(strName)} );
    }
  }

  private class DUPMTokenHandler implements IDupCodeTokenHandler
  {

    public boolean isTokenIgnored(final IFileTestableInput testable, final IDupCodeToken token, final Object node){
      return false;
    }

    /**
     * Works only in PROJECT scope. The first token seen from a file records that file's project
     * id, and later tokens from the same file skip the lookup. Files whose input is not a
     * ProjectFileTestableInput get no entry.
     */
    public void updateTokenAttributes(final ITokenCollector collector, final IDupCodeToken token, final Object node){
      if(!getScope().equals(IDupCodeConsts.DupCodeScope.PROJECT)) {
        return;
      }
      if(!_input2ProjectMap.containsKey(token.getInputKey().getFile())) {
        IFileTestableInput fileTestableInput = token.getInputKey().getInput();
        if(fileTestableInput instanceof ProjectFileTestableInput) {
          _input2ProjectMap.put(token.getInputKey().getFile(), ((ProjectFileTestableInput) fileTestableInput).getProjectId());
        }
      }
    }

  }

}
