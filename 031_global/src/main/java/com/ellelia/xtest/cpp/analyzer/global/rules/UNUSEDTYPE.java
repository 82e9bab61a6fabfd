/*
 * Reports types that the analyzer never marked as used. Each accepted outcome message names a type
 * and a status, and processCwcRuleOutcomes folds them into _typeToUseMap. That map is keyed by the
 * type name plus the input and the start and end lines of the reporting range. Its flag becomes
 * true once any message for that key says used. getResults turns every key still false into a
 * violation at its recorded location and sorts the list, and the map persists across calls until
 * cleanup.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.global.GlobalAnalysisViolation;
import com.ellelia.xtest.cpp.analyzer.global.Logger;
import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.cpp.analyzer.global.util.UGlobalStaticRules;
import com.ellelia.xtest.cpp.api.global.IGlobalStaticRule;
import com.ellelia.xtest.results.api.IResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is an implementation of the global rule which reports types
 * which are never used.
 */

public class UNUSEDTYPE implements IGlobalStaticRule {

    private static final String _JAVA_RULE_ID  = "GLOBAL-UNUSEDTYPE";            //$NON-NLS-1$
    private static final String _CWC_RULE_ID_1 = "INTERNAL-GLOBAL-UNUSEDTYPE_1"; //$NON-NLS-1$
    private static final String _CWC_RULE_ID_2 = "INTERNAL-GLOBAL-UNUSEDTYPE_2"; //$NON-NLS-1$

    /**
     * Compared exactly, after trimming, with the status group; any other status text counts as not
     * used.
     */
    private static final String TYPE_USED = "used"; //$NON-NLS-1$

    /**
     * The first group is greedy, so it ends at the last " STATUS=" in the message, and the second
     * group takes the rest of the message.
     */
    private static final Pattern PATTERN_TYPE    = Pattern.compile("TYPE_NAME=(.*) STATUS=(.*)"); //$NON-NLS-1$

    /**
     * The value is true once any message for the key reported the type as used; keys follow Type
     * equality.
     */
    private final Map<Type, Boolean> _typeToUseMap = new HashMap<Type, Boolean>();
    private String                  _ruleId         = null;

    @Override
    public void processCwcRuleOutcomes(String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage ) {
        // Both analyzer rule ids feed the same parsing; messages from any other id are ignored.
        if (!_CWC_RULE_ID_1.equals(sRuleId) && !_CWC_RULE_ID_2.equals(sRuleId)) {
            return;
        }
        handleCwcOutcome(PATTERN_TYPE, input, sourceRange, sMessage, _typeToUseMap );
    }

    @Override
    public List<IResult> getResults(Iterable<ITestableInput> scope) {
        Set<IResult> result = new LinkedHashSet<IResult>();
        calculateViolations(scope, getId(), _typeToUseMap, result);
        List<IResult> resultList = new ArrayList<IResult>(result);
        // The map iterates in no fixed order, so the list is sorted with IResultComparator to give
        // a stable order.
        Collections.sort(resultList, new UGlobalStaticRules.IResultComparator());
        return resultList;
    }

    @Override
    public String getId() {
        return _ruleId == null ? _JAVA_RULE_ID : _ruleId;
    }

    @Override
    public String[] getCwcRuleIds() {
        return new String[] {_CWC_RULE_ID_1, _CWC_RULE_ID_2};
    }

    @Override
    public void cleanup() {
        // Only the map is cleared; a rule id set through setRuleId stays.
        _typeToUseMap.clear();
    }

    public void setRuleId( String ruleId ) {
        _ruleId = ruleId;
    }

    private static void handleCwcOutcome( Pattern pattern, ITestableInput input, SourceRange sourceRange, String sMessage,
                                      Map<Type, Boolean> typeToUseMap ) {
        Matcher typeMatcher = pattern.matcher(sMessage);
        if (typeMatcher.find()) {
            String typeName = typeMatcher.group(1);
            String typeStatus = typeMatcher.group(2);
            if (typeName == null || typeStatus == null) {
                Logger.getLogger().warn("Cannot find pattern '" + pattern.pattern() +  //$NON-NLS-1$
                                        "' in message: " + sMessage); //$NON-NLS-1$
                return;
            }
            typeName = typeName.trim();
            typeStatus = typeStatus.trim();
            // Blank groups are logged and the message is dropped. A status that is merely not
            // "used" still records the type.
            if (typeName.length() == 0 || typeStatus.length() == 0) {
                Logger.getLogger().warn("Empty group from pattern '" + pattern.pattern() +  //$NON-NLS-1$
                                        "' in message: " + sMessage); //$NON-NLS-1$
                return;
            }
            typeName = UGlobalStaticRules.WHOLE_ANALYSIS_STRING_POOL.get(typeName);
            typeStatus = UGlobalStaticRules.WHOLE_ANALYSIS_STRING_POOL.get(typeStatus);

            // sourceRange must be non-null, because Type.hashCode and equals read its lines
            // without a check.
            Location typeLocation = new Location( input, sourceRange );
            Type type = new Type( typeName, typeLocation );
            // Statuses merge by OR for the same key: "unused" then "used" gives true, and "used"
            // then "unused" stays true. put on an existing key keeps the first Type object, so the
            // first recorded location is the one reported.
            if ( typeToUseMap.containsKey( type ) ) {
                if ( !typeToUseMap.get( type ).booleanValue() &&
                      typeStatus.equals( TYPE_USED ) ) {
                    typeToUseMap.put( type, true );
                }
            } else {
                typeToUseMap.put( type, typeStatus.equals( TYPE_USED )  );
            }
        }
    }

    private static void calculateViolations(Iterable<ITestableInput> scope, String ruleId,
                                            Map<Type, Boolean> typeToUseMap,
                                            Collection<IResult> results) {
        // scope is not consulted here; every recorded type whose flag is still false is reported,
        // whatever input it came from.
        for ( Map.Entry<Type, Boolean> typeUsedPair : typeToUseMap.entrySet() ) {
            Type type = typeUsedPair.getKey();
            if ( !typeUsedPair.getValue().booleanValue() ) {
                    Location l = type.location;
                    int iLocationColumn = l.getRange().getStartLineOffset();
                    int iLocationLine = l.getRange().getStartLine();
                    String sMessage = Messages.getFormatted(Messages.UNUSEDTYPE_TYPE_NOT_USED, new Object[] {
                            type.name } );
                    GlobalAnalysisViolation v = new GlobalAnalysisViolation(sMessage, ruleId,
                            iLocationLine, iLocationColumn, l.getInput());
                    results.add(v);
            }
        }
    }

    /**
     * Identity of a reported type is its name, input, and the start and end lines of its range.
     * Columns are ignored, so two reports on the same lines with different offsets share one key.
     * hashCode hashes the same four values that equals compares.
     */
    private static class Type {

        Type(String name, Location location) {
            this.name = name;
            this.location = location;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, location.getInput(), location.getRange().getStartLine(), location.getRange().getEndLine());
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Type)) {
                return false;
            }
            Type objType = (Type)obj;
            ITestableInput objTypeInput = objType.location.getInput();
            SourceRange objTypeRange = objType.location.getRange();
            return objType.name.equals(name)
                && objTypeInput.equals(location.getInput())
                && objTypeRange.getStartLine() == location.getRange().getStartLine()
                && objTypeRange.getEndLine() == location.getRange().getEndLine();
        }

        String name;
        Location location;
    }
}
