/*
 * Finds functions with external linkage that some input defines but no input in the analysed scope
 * uses, built from two kinds of analyzer outcome messages. processCwcRuleOutcomes runs every
 * accepted message against both patterns. Use records go into _externFuncUse. Definition records
 * fill _externFuncDef, _externFuncDefLocation and _externFuncDefName. getResults unions the uses
 * over the scope and reports each definition site whose symbol is not in that union. The maps keep
 * growing across calls until cleanup empties them, so all outcomes must be processed before
 * getResults is called.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.global.GlobalAnalysisViolation;
import com.ellelia.xtest.cpp.analyzer.global.Logger;
import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.cpp.analyzer.global.util.UGlobalStaticRules;
import com.ellelia.xtest.cpp.api.global.IGlobalStaticRule;
import com.ellelia.xtest.logging.api.ParasoftLogger;
import com.ellelia.xtest.results.api.IResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is an implementation of the global rule which reports unused
 * functions.
 */
public class UNUSEDFUNC implements IGlobalStaticRule {

    /**
     * Symbols reported as used, grouped by the input whose message carried them; only inputs in
     * the scope passed to getResults are counted.
     */
    private final Map<ITestableInput, Set<String>>  _externFuncUse             = new HashMap<ITestableInput, Set<String>>();
    /**
     * Every site where a symbol was reported as defined. It is written in the same call that adds
     * the symbol to _externFuncDef, so the lookup in calculateViolations finds a set for any
     * defined symbol.
     */
    private final Map<String, Set<Location>>        _externFuncDefLocation     = new HashMap<String, Set<Location>>();
    /**
     * Display name for each defined symbol; a later definition message for the same symbol
     * replaces the earlier name.
     */
    private final Map<String, String>               _externFuncDefName         = new HashMap<String, String>();
    private final Map<ITestableInput, Set<String>>  _externFuncDef             = new HashMap<ITestableInput, Set<String>>();
    /**
     * Null makes getId fall back to _JAVA_RULE_ID; cleanup does not reset it.
     */
    private String                                _ruleId                    = null;

    /**
     * The group is greedy, so it runs to the last single quote in the message that still lets the
     * closing quote match.
     */
    private static final Pattern _PATTERN_FUNCTION_USE =
        Pattern.compile("EXTERN_LINKAGE_FUN_USED='(.*)'");
    private static final Pattern _PATTERN_FUNCTION_DEF =
        Pattern.compile("EXTERN_FUNC_DEF='(.*)' EXTERN_FUNC_NAME='(.*)' IS_TEMPLATE='[FT]'");

    private static final String _JAVA_RULE_ID = "GLOBAL-UNUSEDFUNC"; //$NON-NLS-1$

    private static final String _CWC_RULE_ID_1 = "INTERNAL-GLOBAL-EXTFUNCDEF"; //$NON-NLS-1$
    private static final String _CWC_RULE_ID_2 = "INTERNAL-GLOBAL-UNUSEDFUNC"; //$NON-NLS-1$

    @Override
    public void processCwcRuleOutcomes(String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage) {
        // Messages from any other analyzer rule are ignored; the two accepted ids are not told
        // apart below.
        if (!_CWC_RULE_ID_1.equals(sRuleId) && !_CWC_RULE_ID_2.equals(sRuleId)) {
            return;
        }

        // Both patterns are tried on every accepted message. A message matching neither adds
        // nothing, and one matching both is recorded as a use and as a definition.
        handleCwcOutcome(_PATTERN_FUNCTION_USE, sMessage, input, sourceRange, _externFuncUse);
        handleCwcOutcome(_PATTERN_FUNCTION_DEF, sMessage, input, sourceRange, _externFuncDef, _externFuncDefLocation, _externFuncDefName);
    }

    private static void handleCwcOutcome(Pattern pattern, String sMessage,
                                         ITestableInput input, SourceRange sourceRange,
                                         Map<ITestableInput, Set<String>> funcUseMap) {
        // find, not matches, so the pattern may sit anywhere inside a longer message.
        Matcher matcher = pattern.matcher(sMessage);
        if (matcher.find()) {
            String extSymbol = matcher.group(1);
            extSymbol = handleCwc(extSymbol, pattern, sMessage);
            handleFuncDef(extSymbol, funcUseMap, input);
        }
    }

    private static void handleCwcOutcome(Pattern pattern, String sMessage,
                                         ITestableInput input, SourceRange sourceRange,
                                         Map<ITestableInput, Set<String>> funcDefMap,
                                         Map<String, Set<Location>> locationFuncDefMap,
                                         Map<String, String> funcDefName ) {
        Matcher matcher = pattern.matcher(sMessage);
        if (matcher.find()) {
            String extSymbol = matcher.group(1);
            extSymbol = handleCwc(extSymbol, pattern, sMessage);
            // The same normalised symbol keys the location and name maps, so they line up with the
            // per-input definition set.
            extSymbol = handleFuncDef(extSymbol, funcDefMap, input);

            // Location
            Set<Location> locations = locationFuncDefMap.get(extSymbol);
            if ( locations == null ) {
                locationFuncDefMap.put(extSymbol, locations = new LinkedHashSet<Location>());
            }
            // Every reporting input and range is kept, so a symbol defined in several places keeps
            // all its sites, and calculateViolations picks out the ones for the input it is
            // visiting.
            locations.add( new Location( input, sourceRange ) );

            String extSymbolName = matcher.group(2);
            extSymbolName = handleCwc( extSymbolName, pattern, sMessage );

            funcDefName.put(extSymbol, extSymbolName );
        }
    }


    /**
     * Normalises one captured group by trimming it and replacing it with the
     * WHOLE_ANALYSIS_STRING_POOL result. A null group is logged and returned as null. A group that
     * is blank after trimming is logged and returned as the empty string. In both of those cases
     * the pool lookup is skipped, and callers still record whatever comes back.
     */
    private static String handleCwc(String funcDef, Pattern pattern, String sMessage) {
        ParasoftLogger logger = Logger.getLogger();
        if (funcDef == null) {
            logger.warn("Cannot find pattern '" + pattern.pattern() +  //$NON-NLS-1$
                    "' in message: " + sMessage); //$NON-NLS-1$
            return funcDef;
        }
        funcDef = funcDef.trim();
        if (funcDef.length() == 0) {
            logger.warn("Empty group from pattern '" + pattern.pattern() +  //$NON-NLS-1$
                    "' in message: " + sMessage); //$NON-NLS-1$
            return funcDef;
        }
        funcDef = UGlobalStaticRules.WHOLE_ANALYSIS_STRING_POOL.get(funcDef);
        return funcDef;
    }

    /**
     * Adds the symbol to the given input's set, creating an insertion-ordered set the first time
     * that input is seen; a repeated symbol is kept once. Returns the symbol unchanged so callers
     * can reuse it as a key.
     */
    private static String handleFuncDef(String funcDef, Map<ITestableInput, Set<String>> funcDefMap, ITestableInput input) {
        Set<String> funcDefSet = funcDefMap.get(input);
        if (funcDefSet == null) {
            funcDefMap.put(input, funcDefSet = new LinkedHashSet<String>());
        }
        funcDefSet.add(funcDef);
        return funcDef;
    }

    @Override
    public List<IResult> getResults(Iterable<ITestableInput> scope) {
        // The LinkedHashSet drops results equal to one already collected and keeps discovery
        // order; no sort is applied here.
        Set<IResult> result = new LinkedHashSet<IResult>();
        calculateViolations(scope, getId(), _externFuncUse, _externFuncDef, _externFuncDefLocation, _externFuncDefName, result, Messages.UNUSEDFUNC_FUNCTION_USED);
        return new ArrayList<IResult>(result);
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
        // All four maps are emptied together, so the next analysis starts with no uses and no
        // definitions; the rule id stays.
        _externFuncUse.clear();
        _externFuncDefLocation.clear();
        _externFuncDefName.clear();
        _externFuncDef.clear();
    }

    public void setRuleId(String ruleId) {
        _ruleId = ruleId;
    }

    private static void calculateViolations(Iterable<ITestableInput> scope, String ruleId,
                                Map<ITestableInput, Set<String>> filesExternFuncUse,
                                Map<ITestableInput, Set<String>> filesExternFuncDef,
                                Map<String, Set<Location>> externFuncDefLocation,
                                Map<String, String> funcDefName,
                                Collection<IResult> results,
                                String message) {

        // Pass one builds the union of uses over the scope. A symbol used in any scope input
        // counts as used for every definition, and uses recorded only for inputs outside the scope
        // are ignored.
        Set<String> extFuncUseSet = new HashSet<String>();
        // Fill set of extern funcs used
        for (ITestableInput input : scope) {
            Set<String> extFuncUseLocalSet = filesExternFuncUse.get(input);
            if (extFuncUseLocalSet != null) {
                extFuncUseSet.addAll(extFuncUseLocalSet);
            }
        }

        // compare definitions with set of used
        for (ITestableInput input : scope) {
            // Pass two example: if input A defines f and g and input B uses only f, then g is
            // unused, and one violation is made for each recorded location of g that belongs to A.
            Set<String> extFuncDefinitionSet = filesExternFuncDef.get(input);
            if (extFuncDefinitionSet != null) {
                for (String extFuncDefinition : extFuncDefinitionSet) {
                    if (!extFuncUseSet.contains(extFuncDefinition)) {
                        Set<Location> LocationSet = externFuncDefLocation.get( extFuncDefinition );
                        for( Location extFuncLocation : LocationSet ) {
                            // Locations from other inputs are skipped here; they are reported when
                            // the loop reaches their own input, if that input is in scope.
                            if( input.equals( extFuncLocation.getInput() ) ) {
                                SourceRange range = extFuncLocation.getRange();

                                if( range == null ) {
                                    Logger.getLogger().error("SourceRange is NULL while creating UNUSEDFUNC violation"); //$NON-NLS-1$
                                }

                                int iLocationColumn = range != null ? range.getStartLineOffset() : 1;
                                int iLocationLine = range != null ? range.getStartLine() : 1;
                                String funcName = funcDefName.get(extFuncDefinition);
                                // Without a name there is nothing to put in the message, so this
                                // location is skipped.
                                if (funcName == null){
                                    Logger.getLogger().warn("Function name is NULL while creating UNUSEDFUNC violation"); //$NON-NLS-1$
                                    continue;
                                }
                                // The display name, not the symbol key, fills the message
                                // placeholder.
                                String sMessage = Messages.getFormatted( message, new Object[]{funcName} );
                                GlobalAnalysisViolation v = new GlobalAnalysisViolation( sMessage, ruleId, iLocationLine, iLocationColumn, input );
                                results.add(v);
                            }
                        }
                    }
                }
            }
        }
    }
}
