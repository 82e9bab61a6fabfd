/*
 * Reports parameters of virtual functions that no analyzer outcome marks as used, and passes
 * through ready-made findings from a second analyzer rule. First-rule messages are parsed into a
 * Parameter key made of a position and a mangled function name. Each key keeps the names and
 * locations it was seen at, plus a used flag that turns true once any message for that key says
 * used. Second-rule messages are stored unchanged, keyed by their text. getResults emits one
 * violation per recorded location of each never-used parameter and one per stored second-rule
 * message, then sorts the merged list; state persists until cleanup.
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
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is an implementation of the global rule which reports
 * parameters of virtual functions which are declared but not used.
 */

public class UNUSEDVIRTPARAM implements IGlobalStaticRule {

    private static final String _JAVA_RULE_ID  = "GLOBAL-UNUSEDVIRTPARAM";           //$NON-NLS-1$
    private static final String _CWC_RULE_ID_1 = "INTERNAL-GLOBAL-UNUSEDVIRTPARAM_1"; //$NON-NLS-1$
    private static final String _CWC_RULE_ID_2 = "INTERNAL-GLOBAL-UNUSEDVIRTPARAM_2"; //$NON-NLS-1$

    /**
     * Compared exactly, after trimming, with the PARAM_STATUS group; anything else counts as
     * unused.
     */
    private static final String PARAMETER_USED = "used"; //$NON-NLS-1$

    /**
     * The groups are greedy and unquoted, so each one ends at the last occurrence of the next
     * field marker, and PARAM_NAME takes the rest of the message.
     */
    private static final Pattern PATTERN_FUNCTION    = Pattern.compile("MANGLED_FUN_NAME=(.*) VIRT_FUN_NAME=(.*) PARAM_NUMBER=(.*) PARAM_STATUS=(.*) PARAM_NAME=(.*)"); //$NON-NLS-1$

    /**
     * Every name and location at which a parameter key was reported. It is written together with
     * _parameterToUse, so both maps hold the same keys.
     */
    private final Map<Parameter, Set<NameLocation>> _virtFunctionParametersToLocation = new HashMap<Parameter, Set<NameLocation>>();
    /**
     * True once any report for the key said used.
     */
    private final Map<Parameter, Boolean> _parameterToUse = new HashMap<Parameter, Boolean>();
    /**
     * Second-rule findings keyed by message text, so a repeated text keeps only its last location
     * and yields one violation.
     */
    private final Map<String, Location> _secondRuleViolationToLocation = new HashMap<String, Location>();
    private String                  _ruleId                    = null;

    @Override
    public void processCwcRuleOutcomes( String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage ) {
        // First-rule messages are parsed, second-rule messages are taken verbatim, and messages
        // from any other id are ignored.
        if ( _CWC_RULE_ID_1.equals(sRuleId) ) {
            handleCwcOutcome(PATTERN_FUNCTION, input, sourceRange, sMessage,
                            _virtFunctionParametersToLocation, _parameterToUse);
        }
        else if ( _CWC_RULE_ID_2.equals(sRuleId) ) {
            _secondRuleViolationToLocation.put( sMessage, new Location( input, sourceRange ) );
        }
    }

    @Override
    public List<IResult> getResults(Iterable<ITestableInput> scope) {
        Set<IResult> result = new LinkedHashSet<IResult>();
        // scope is not used; both helpers report every recorded entry regardless of input.
        calculateViolations( getId(), _virtFunctionParametersToLocation, _parameterToUse, result );
        reportSecondRuleViolations( getId(), _secondRuleViolationToLocation, result );
        List<IResult> resultList = new ArrayList<IResult>(result);
        // HashMap iteration order is unspecified, so the merged list is sorted with
        // IResultComparator.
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
        // All three maps are cleared together; the rule id stays.
        _virtFunctionParametersToLocation.clear();
        _parameterToUse.clear();
        _secondRuleViolationToLocation.clear();
    }

    public void setRuleId(String ruleId) {
        _ruleId = ruleId;
    }

    private static void handleCwcOutcome(Pattern pattern, ITestableInput input, SourceRange sourceRange, String sMessage,
                                        Map<Parameter, Set<NameLocation>> virtFunctionParametersToLocation,
                                        Map<Parameter, Boolean> parameterToUse) {
        Matcher functionMatcher = pattern.matcher(sMessage);
        if (functionMatcher.find()) {
            String mangledFunctionName = functionMatcher.group(1);
            String virtualFunctionName = functionMatcher.group(2);
            String parameterStringNumber = functionMatcher.group(3);
            String parameterStatus = functionMatcher.group(4);
            String parameterName = functionMatcher.group(5);
            if (mangledFunctionName == null || virtualFunctionName == null || parameterStringNumber == null
                || parameterStatus == null || parameterName == null) {
                Logger.getLogger().warn("Cannot find pattern '" + pattern.pattern() +  //$NON-NLS-1$
                                        "' in message: " + sMessage); //$NON-NLS-1$
                return;
            }
            mangledFunctionName = mangledFunctionName.trim();
            virtualFunctionName = virtualFunctionName.trim();
            parameterStringNumber = parameterStringNumber.trim();
            parameterStatus = parameterStatus.trim();
            parameterName = parameterName.trim();

            if (mangledFunctionName.length() == 0 || virtualFunctionName.length() == 0
                || parameterStringNumber.length() == 0 || parameterStatus.length() == 0 || parameterName.length() == 0) {
                Logger.getLogger().warn("Empty group from pattern '" + pattern.pattern() +  //$NON-NLS-1$
                                        "' in message: " + sMessage); //$NON-NLS-1$
                return;
            }

            // Integer.parseInt throws NumberFormatException for a non-numeric position, and the
            // exception propagates out of processCwcRuleOutcomes. A value such as 2 appears as 3
            // in messages, because calculateViolations adds one.
            int parameterNumber = Integer.parseInt( parameterStringNumber );

            // Equality ignores virtualFunctionName, so reports with the same position and mangled
            // name share a key even if their virtual names differ.
            Parameter result = new Parameter( parameterNumber, mangledFunctionName, virtualFunctionName );

            Set<NameLocation> nameLocationSet = virtFunctionParametersToLocation.get(result);

            // A new set is created only when the key is absent. An existing set is updated in
            // place and put back, and that put keeps the existing key object and therefore its
            // virtualFunctionName.
            if ( nameLocationSet == null ) {
                nameLocationSet = new LinkedHashSet<NameLocation>();
            }

            nameLocationSet.add( new NameLocation( parameterName, new Location( input, sourceRange ) ) );
            virtFunctionParametersToLocation.put( result, nameLocationSet );

            // OR merge: a later "unused" never clears an earlier "used". For example, reports of
            // unused, used, unused for one key leave the flag true.
            boolean status = parameterStatus.equals( PARAMETER_USED );
            if ( parameterToUse.containsKey( result ) ) {
                if ( status ) {
                    parameterToUse.put( result, Boolean.valueOf( true ) );
                }
            } else {
                parameterToUse.put( result, Boolean.valueOf( status ) );
            }
        }
    }

    private static void calculateViolations(String ruleId,
            Map<Parameter, Set<NameLocation>> virtFunctionParametersToNameLocation,
            Map<Parameter, Boolean> parameterToUse,
            Collection<IResult> results)
    {

        for (Map.Entry<Parameter, Set<NameLocation>> entry : virtFunctionParametersToNameLocation.entrySet() ) {

            Parameter parameter = entry.getKey();
            // The lookup always finds a value, because handleCwcOutcome writes both maps for every
            // key.
            if ( !parameterToUse.get( parameter ).booleanValue() ) {
                Iterator<NameLocation> iter = entry.getValue().iterator();
                while ( iter.hasNext() ) {
                    NameLocation nameLoc = iter.next();
                    String name = nameLoc.name;
                    Location location = nameLoc.location;
                    // Each recorded location needs a non-null range here, since it is read without
                    // a check.
                    int iLocationColumn = location.getRange().getStartLineOffset();
                    int iLocationLine = location.getRange().getStartLine();
                    // Example: number 0 with name "0" gives the unnamed-parameter message for
                    // parameter 1, while number 0 with name "x" gives the named message with x and
                    // 1.
                    String sMessage = "";
                    // a purely numeric name means the parameter has no name
                    if ( name.matches( "\\d+" ) ) {
                        sMessage = Messages.getFormatted(Messages.UNUSEDVIRTPARAM_UNNAMED_PARAM_UNUSED, new Object[] {
                                parameter.number + 1,
                                parameter.virtualFunctionName
                        } );
                    } else {
                        sMessage = Messages.getFormatted(Messages.UNUSEDVIRTPARAM_NAMED_PARAM_UNUSED, new Object[] {
                                        name,
                                        parameter.number + 1,
                                        parameter.virtualFunctionName
                        } );
                    }
                    // Each name and location in the set gives its own violation, so a parameter
                    // seen at several sites is reported at each one.
                    GlobalAnalysisViolation v = new GlobalAnalysisViolation(sMessage, ruleId,
                                                                            iLocationLine, iLocationColumn, location.getInput());
                    results.add(v);
                }
            }

        }
    }

    /**
     * Wraps each stored second-rule message unchanged as a violation, placed at the start line and
     * column of its last recorded range.
     */
    private static void reportSecondRuleViolations(String ruleId,
                                                    Map<String, Location> secondRuleViolationToLocation,
                                                    Collection<IResult> results) {

        for ( Map.Entry<String, Location> entry : secondRuleViolationToLocation.entrySet() ) {
            String sMessage = entry.getKey();
            Location l = entry.getValue();
            int iLocationColumn = l.getRange().getStartLineOffset();
            int iLocationLine = l.getRange().getStartLine();
            GlobalAnalysisViolation v = new GlobalAnalysisViolation( sMessage, ruleId,
                                                                     iLocationLine, iLocationColumn, l.getInput() );
            results.add( v );
        }
    }

    /**
     * Pairs a parameter's reported name with where it was reported. equals compares the name, the
     * input, and the start and end lines, ignoring columns.
     */
    private static class NameLocation {

        NameLocation( String name, Location location ) {
            this.name = name;
            this.location = location;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, location);
        }

        @Override
        public boolean equals(Object obj) {

            if (!(obj instanceof NameLocation)) {
                return false;
            }
            NameLocation nameLoc = (NameLocation)obj;

            return (nameLoc.name.equals(name)
                    && nameLoc.location.getInput().equals( location.getInput() )
                    && nameLoc.location.getRange().getStartLine() == location.getRange().getStartLine()
                    && nameLoc.location.getRange().getEndLine() == location.getRange().getEndLine()
                    );
        }

        String name;
        Location location;
    }

    /**
     * Key for one parameter of one function: its reported position plus the mangled name.
     * virtualFunctionName is carried only for messages and is left out of equals and hashCode.
     */
    private static class Parameter {

        Parameter( int number, String mangledFunctionName, String virtualFunctionName ) {
            this.number = number;
            this.mangledFunctionName = mangledFunctionName;
            this.virtualFunctionName = virtualFunctionName;
        }

        @Override
        public int hashCode() {
            return Objects.hash(number, mangledFunctionName);
        }

        @Override
        public boolean equals(Object obj) {
            if ( !(obj instanceof Parameter) ) {
                return false;
            }
            Parameter objParameter = (Parameter)obj;

            return ( objParameter.number == number
                     && objParameter.mangledFunctionName.equals( mangledFunctionName ) );
        }

        int number;
        String mangledFunctionName;
        String virtualFunctionName;
    }
}
