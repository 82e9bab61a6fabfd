/*
 * Detects repeated C++ string literals in three stages. A token handler drops tokens that are not
 * string literals, that are shorter than a configured length once their quotes are stripped, or
 * that match an ignore regexp. In project scope the same handler also records each file's project
 * id. The single implementation marks string-literal tokens as duplicate candidates and splits
 * index groups by scope, using the shared file-to-project map. Violations with too few path
 * elements are then removed, and initializePreferences must run first because both inner classes
 * read the thresholds, scope and patterns it sets.
 */
package com.ellelia.xtest.cpp.dupcode.rules;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.cpp.dupcode.CppLightTokenFlags;
import com.ellelia.xtest.cpp.dupcode.IDupCodeConsts;
import com.ellelia.xtest.cpp.util.scope.ProjectFileTestableInput;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * <p>Duplication of string literals</p>
 * 
 * 
 * <p>Uses "token" grouping</p> Specifies the minimum number of string literal occurrence for reporting
 * duplications. (can be changed in XTest Configuration)
 * 
 * <p>Properties</p>
 * <li> Minimum number of occurrence (Min. duplicated elements in a group) -- minOccurrences</li>
 * <li> Minimum string length -- minStringLength</li>
 * <li> Regular expressions -- ignore_regexp</li>
 * <li> Scope -- scope</li>
 */
public class DUPS extends AbstractParametrizedDupCodeRule {

  private int _minNumStringLiteralDuplication = DEFAULT_MIN_NUM_STR_LITERAL_DUP;
  private int _ignoreStringLiteralSize        = DEFAULT_IGNORE_STRING_SIZE;
  private IDupCodeConsts.DupCodeScope _scope  = IDupCodeConsts.DupCodeScope.TEST_SCOPE;
  /**
   * Stays null when the property is absent or every entry fails to compile;
   * isIgnoredByRegexpPattern treats null as "no patterns".
   */
  private List<Pattern> _matchers = null;
  /**
   * Filled by updateTokenAttributes only in PROJECT scope and read by splitTokenIndices through
   * ScopeUtil, so token handling must populate it before indices are split.
   */
  private final Map<File, String>  _input2ProjectMap = new HashMap<>();

  private static final int DEFAULT_MIN_NUM_STR_LITERAL_DUP = 5;
  private static final int DEFAULT_IGNORE_STRING_SIZE      = 2;
  
  private static final String DUPS_MIN_NUMBER_OF_OCCURENCES_PROPERTY_NAME = "minOccurrences";
  private static final String DUPS_MIN_STRING_LENGTH_PROPERTY_NAME        = "minStringLength";
  private static final String DUPS_IGNORE_REGEXP_LIST_PROPERTY_NAME       = "ignore_regexp";
  
  private static final String RULE_ID                     = "CDD-DUPS";

  /**
   * Constructor
   */
  public DUPS()
  {
    setRuleId(RULE_ID);
  }
  
  @Override
  public IDupCodeViolation[] filterViolations(final IDupCodeViolation[] aViolations )
  {
    List<IDupCodeViolation> filtered = new ArrayList<>();
    
    for(IDupCodeViolation violation : aViolations) {
      // With the default of 5, a violation holding four path elements is dropped and one holding
      // five is kept.
      if(violation.getPathElements().length >= _minNumStringLiteralDuplication) {
        filtered.add(violation);
      }
    }
    return filtered.toArray(new IDupCodeViolation[filtered.size()]);
  }

  @Override
  public List<IDupCodeImpl> getImplementations( IParasoftServiceContext context, ITokenProvider tokenProvider ) {
    return Collections.singletonList(new DUPSImplementation(tokenProvider));
  }

  @Override
  public String getLanguageId()
  {
    return "cpp";
  }

  @Override
  public IDupCodeTokenHandler getTokenHandler()
  {
    return new DupCodeTokenHandler();
  }

  @Override
  public void initializePreferences( IParasoftServiceContext context, Map<String, String> defaults )
  {
    super.initializePreferences(context, defaults);

    // minNumOccurrences
    _minNumStringLiteralDuplication = getIntegerParameterValue(getId(), DUPS_MIN_NUMBER_OF_OCCURENCES_PROPERTY_NAME, DEFAULT_MIN_NUM_STR_LITERAL_DUP);
    // ignoreSize
    _ignoreStringLiteralSize = getIntegerParameterValue(getId(), DUPS_MIN_STRING_LENGTH_PROPERTY_NAME, DEFAULT_IGNORE_STRING_SIZE);

    // scope
    _scope = IDupCodeConsts.DupCodeScope.getScope(getParameterValue(getId(), "scope"));

    // ignoreregexp
    final String sRegexpTable = getParameterValue(getId(), DUPS_IGNORE_REGEXP_LIST_PROPERTY_NAME);
    if (sRegexpTable != null) {
      // Entries are separated by ';', so "abc;x.*" yields two patterns.
      final String[] asDecoded = sRegexpTable.split(";");

      Pattern p = null;
      for (final String s : asDecoded) {

        p = null;
        try {
          p = Pattern.compile(s);
        } catch (final PatternSyntaxException e) {
          // A bad entry is logged and skipped; the remaining entries are still compiled and used.
          Logger.getLogger().warn("Invalid regexp syntax: " + s);
        }

        if (p != null) {
          // Created lazily and sized to the entry count, so the list exists only once at least one
          // pattern compiles.
          if (_matchers == null) {
            _matchers = new ArrayList<>(asDecoded.length);
          }

          _matchers.add(p);
        }
      }
    }
  }

  private boolean isIgnoredByRegexpPattern(final String s)
  {
    if (_matchers == null || _matchers.size() == 0) {
      return false;
    }

    for (final Pattern p : _matchers) {
      // matches() requires the whole cleaned literal to match, not just a substring of it.
      if (p.matcher(s).matches()) {
        return true;
      }
    }
    return false;
  }

  private static String cleanUpString(String s)
  {
    // A text of two characters or fewer, such as a bare pair of quotes, yields an empty result,
    // which then fails any positive length threshold.
    if (s == null || s.length() <= 2) {
      return "";
    }

    // A wide literal such as L"abc" drops the prefix and the opening quote, giving abc; an
    // ordinary "abc" drops only the quotes.
    if (s.charAt(0) == 'L') {
      return s.substring(2, s.length() - 1);
    }

    return s.substring(1, s.length() - 1);
  }
  
  private class DUPSImplementation implements ISingleDupCodeImpl {

    private final ITokenProvider _tokenProvider;
    
    public DUPSImplementation( final ITokenProvider tokenProvider ) {
      _tokenProvider = tokenProvider;
    }

    @Override
    public int getLookupID( long lightToken ) {
      return LightTokenUtil.getLookupId(lightToken);
    }

    @Override
    public boolean isValidDuplication( long lightToken, int tokenIndex ) {
      // Every candidate is accepted here; selection happens in considerDuplicate and in the token
      // handler.
      return true;
    }

    @Override
    public Map<String, List<Integer>> splitTokenIndices( List<Integer> indices ) {
      return ScopeUtil.splitTokenIndices(indices, _scope, _tokenProvider, _input2ProjectMap);
    }

    @Override
    public boolean considerDuplicate( long lightToken, int tokenIndex ) {
      // Only tokens carrying the string-literal flag take part in duplicate detection.
      return FlagsUtil.LightTokenFlags.isFlagSet(lightToken, CppLightTokenFlags.STRING_LITERAL_FLAG);
    }

    @Override
    public String getChildViolationMessage( IDupCodeToken token ) {
      // Identifies one repeated occurrence by its start line and its input file name.
      return Messages.getFormatted(Messages.DUPS_CHILD_VIOLATION_MESSAGE, token.getPosition().getStartLine(), token.getInputKey().getInput().getName());
    }

    @Override
    public String getViolationMessage( String clazzName, IDupCodeToken token ) {
      return Messages.getFormatted(Messages.DUPS_VIOLATION_MESSAGE, clazzName);
    }
  }
  
  private class DupCodeTokenHandler implements IDupCodeTokenHandler {

    @Override
    public boolean isTokenIgnored( IFileTestableInput input, IDupCodeToken token, Object node ) {

      final String s = cleanUpString(token.getText());
      // The length test applies to the stripped text, so with the default of 2, "a" is ignored
      // while "ab" is kept unless a pattern matches it.
      final boolean bIgnored =
          !FlagsUtil.LightTokenFlags.isFlagSet(token.getLightToken(), CppLightTokenFlags.STRING_LITERAL_FLAG)
              || s.length() < _ignoreStringLiteralSize || isIgnoredByRegexpPattern(s);
      
      return bIgnored;
    }

    @Override
    public void updateTokenAttributes( ITokenCollector collector, IDupCodeToken token, Object node ) {
      
      // Other scopes never read the project map, so nothing is recorded for them.
      if(!_scope.equals(IDupCodeConsts.DupCodeScope.PROJECT)) {
        return;
      }
      
      // Each file is looked up once; inputs that are not ProjectFileTestableInput get no entry in
      // the map.
      if( !_input2ProjectMap.containsKey(token.getInputKey().getFile()) ) {
        final IFileTestableInput fileTestableInput = token.getInputKey().getInput();
        if(fileTestableInput instanceof ProjectFileTestableInput) {
          _input2ProjectMap.put(token.getInputKey().getFile(),((ProjectFileTestableInput)fileTestableInput).getProjectId());
        }
      }
    }
  }
}
