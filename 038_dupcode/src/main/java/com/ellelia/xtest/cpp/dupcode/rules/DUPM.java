/*
 * Defines a C++ duplicate-code rule for function bodies: candidate matches begin at tokens flagged
 * as a function scope start. The group implementation counts tokens that match from both starts
 * until both reach a function scope end at the same offset. As with the other group rule, the
 * token handler fills _input2ProjectMap in PROJECT scope, and splitTokenIndices reads it later.
 * Violation messages show an excerpt of up to 60 characters. The excerpt begins at the enclosing
 * declaration start or macro call line found by walking back from the match.
 */
package com.ellelia.xtest.cpp.dupcode.rules;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.cpp.dupcode.CppLightTokenFlags;
import com.ellelia.xtest.cpp.dupcode.IDupCodeConsts;
import com.ellelia.xtest.cpp.util.scope.ProjectFileTestableInput;
import com.ellelia.xtest.dupcode.api.EndOfFileToken;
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

public class DUPM extends AbstractGroupDupCodeRule
{
  /**
   * Maps each file to its project id. The token handler fills it and splitTokenIndices reads it.
   */
  private final Map<File, String> _input2ProjectMap = new HashMap<File, String>();

  /**
   * Caps how many tokens getContent steps back while searching for a declaration start.
   */
  private static final int CONTENT_SEARCH_MAX_DEPTH = 50;

  /**
   * Caps the excerpt length before "..." is appended.
   */
  private static final int CONTENT_MAX_LENGTH = 60;

  private static final String RULE_ID = "CDD-DUPM";

  public DUPM() {
    setRuleId(RULE_ID);
  }

  public IDupCodeViolation[] filterViolations(final IDupCodeViolation[] aViolations){
    return aViolations;
  }

  public List<IDupCodeImpl> getImplementations(final IParasoftServiceContext context, ITokenProvider tokenProvider){
        return Collections.<IDupCodeImpl>singletonList( new DUPMImplementation(tokenProvider));
  }

  public String getLanguageId(){
    return "cpp";
  }

  public IDupCodeTokenHandler getTokenHandler(){
    return new DUPMTokenHandler();
  }

  private class DUPMImplementation implements IGroupDupCodeImpl
  {

    private final ITokenProvider _tokenProvider;

    public DUPMImplementation(ITokenProvider tokenProvider){
      _tokenProvider = tokenProvider;
    }

    public int getLookupID(final long lightToken){
      return DUPM.this.getLookupID(lightToken);
    }

    public boolean isValidDuplication(final long lightToken, final int tokenIdx){
      return true;
    }

    public Map<String, List<Integer>> splitTokenIndices(List<Integer> indices){
      return ScopeUtil.splitTokenIndices(indices, DUPM.this.getScope(), _tokenProvider, _input2ProjectMap);
    }

    public boolean acceptMatch(IDupCodeToken mark1, IDupCodeToken mark2, int dup_token_size, int min_token_size){
      return dup_token_size >= min_token_size;
    }

    public boolean considerDuplicate(final long lightToken){
      return FlagsUtil.LightTokenFlags.isFlagSet(lightToken, CppLightTokenFlags.START_FUNCTION_SCOPE_FLAG);
    }

    private boolean matchEndFile(final long endMark1, final long endMark2){
      int lookup1 = getLookupID(endMark1);
      int lookup2 = getLookupID(endMark2);
      return (lookup1 != lookup2) ||
          (FlagsUtil.LightTokenFlags.isFlagSet(endMark1, FlagsUtil.LightTokenFlags.END_OF_FILE)) ||
          (FlagsUtil.LightTokenFlags.isFlagSet(endMark2, FlagsUtil.LightTokenFlags.END_OF_FILE));
    }

    /**
     * Both marks must carry the function scope start flag, or the result is 0. The walk compares
     * tokens at equal offsets and returns offset plus one as soon as both carry the function end
     * flag. For example, both ending at offset 9 gives 10. A mismatch or a file end reached first
     * returns 0, so a partial body never counts. Unlike the logical scope rule, no scope levels
     * are checked.
     */
    public int countDuplicateTokens(final IDupCodeToken mark1, final IDupCodeToken mark2){
      int stored_index = 0;
      if (mark1 != null && mark2 != null)
      {
        if(FlagsUtil.LightTokenFlags.isFlagSet(mark1.getLightToken(), CppLightTokenFlags.START_FUNCTION_SCOPE_FLAG) &&
            FlagsUtil.LightTokenFlags.isFlagSet(mark2.getLightToken(), CppLightTokenFlags.START_FUNCTION_SCOPE_FLAG)) {
          int mark1startIdx = mark1.getIndex();
          int mark2startIdx = mark2.getIndex();
          int index = 1;
          long lightweightEndMark1 = _tokenProvider.getLightToken(mark1startIdx + index);
          long lightweightEndMark2 = _tokenProvider.getLightToken(mark2startIdx + index);
          while(!(matchEndFile(lightweightEndMark1, lightweightEndMark2))) {
            index++;
            // Both sides must end at the same offset; if only one side ends, the walk goes on to
            // the next pair.
            if((FlagsUtil.LightTokenFlags.isFlagSet(lightweightEndMark1, CppLightTokenFlags.END_FUNCTION_SCOPE_FLAG)) &&
                (FlagsUtil.LightTokenFlags.isFlagSet(lightweightEndMark2, CppLightTokenFlags.END_FUNCTION_SCOPE_FLAG))) {
              stored_index = index;
              break;
            }
            lightweightEndMark1 = _tokenProvider.getLightToken(mark1startIdx + index);
            lightweightEndMark2 = _tokenProvider.getLightToken(mark2startIdx + index);
          }
        }
      }
      return stored_index;
    }

    public String getChildViolationMessage(final IDupCodeToken start, final IDupCodeToken end){
      return Messages.getFormatted(Messages.DUPM_CHILD_VIOLATION_MESSAGE, new Object[]{
          start.getPosition().getStartLine(), start.getInputKey().getFile().getName()} );
    }

    @Override
    public int getMinDuplicatedTokens()
    {
      return DUPM.this.getMinTokens();
    }

    /**
     * sName is not used; the message shows the excerpt from getContent instead.
     */
    public String getViolationMessage(final String sName, final IDupCodeToken start, final IDupCodeToken end){
      return Messages.getFormatted(Messages.DUPM_VIOLATION_MESSAGE, new Object[]{
          getContent(start, end)} );
    }

    /**
     * A start at index 0 has no earlier token, so the excerpt is empty. If the token just before
     * start is a macro call line, the excerpt begins there. Otherwise the search walks backward
     * for up to 50 tokens. A declaration end seen on the way sets bEndDecl, and the next
     * declaration start only clears it again, because that start belongs to a declaration already
     * closed. The first start found with no pending end becomes the excerpt's beginning.
     */
    protected String getContent(final IDupCodeToken start, final IDupCodeToken end)
    {
      if (start.getIndex() == 0)
      {
        return "";
      }
      boolean bEndDecl = false;
      IDupCodeToken t = _tokenProvider.get(start, -1);
      if (FlagsUtil.LightTokenFlags.isFlagSet(t, CppLightTokenFlags.MACRO_CALL_LINE_FLAG)){
        return getContentString(t, end);
      }
      for ( int idx = 0; t != null && idx < CONTENT_SEARCH_MAX_DEPTH; idx++ )
      {
        if ( FlagsUtil.LightTokenFlags.isFlagSet( t, CppLightTokenFlags.END_DECLARATION_FLAG ) ){
          bEndDecl = true;
        }
        if ( FlagsUtil.LightTokenFlags.isFlagSet( t, CppLightTokenFlags.START_DECLARATION_FLAG ) )
        {
          if ( !bEndDecl )
          {
            return getContentString(t, end);
          }
          bEndDecl = false;
        }
        // The walk stops at index 0, where t becomes null, and at an EndOfFileToken.
        t = t.getIndex() > 0 ? _tokenProvider.get( t, -1) : null;
        if ( t instanceof EndOfFileToken)
        {
          break;
        }
      }
      // When no start is found, the excerpt begins where the walk stopped: the last token reached
      // after 50 steps, an EndOfFileToken, or null. A null start gives "".
      return getContentString(t, end);
    }

    /**
     * Joins token texts with single spaces, from start up to but not including end, compared by
     * identity. The walk also stops when the provider returns null. Before each append the length
     * is checked without counting the space: 58 characters so far plus a 5-character token gives
     * 63, which is over 60, so "..." is appended and the walk stops.
     */
    private String getContentString(IDupCodeToken start, final IDupCodeToken end)
    {
      StringBuilder sb = new StringBuilder();
      IDupCodeToken t = start;
      while( t != end && t != null)
      {
        String sTokenTxt = t.getText();
        if ( sb.length() + sTokenTxt.length() > CONTENT_MAX_LENGTH )
        {
          sb.append("...");
          break;
        }
        if (t == start)
        {
          sb.append(sTokenTxt);
        }
        else {
          sb.append(" ").append( sTokenTxt);
        }
        t = _tokenProvider.get(t, 1);
      }
      return sb.toString();
    }
  }
  private class DUPMTokenHandler implements IDupCodeTokenHandler
  {
    public boolean isTokenIgnored(final IFileTestableInput testable, final IDupCodeToken token, final Object node)
    {
      return false;
    }

    /**
     * Works only in PROJECT scope. The first token from each file stores the file's project id,
     * and inputs that are not a ProjectFileTestableInput are skipped.
     */
    public void updateTokenAttributes(final ITokenCollector collector, final IDupCodeToken token, final Object node)
    {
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
