/*
 * Flags external-linkage objects whose alignment attribute is written differently in different
 * places. Each CWC outcome message is parsed into an object name and an alignment expression.
 * processCwcRuleOutcomes adds the alignment to a per-name set of distinct values and the source
 * location to a per-name ordered set. getResults then reports every recorded location of each name
 * that gathered more than one distinct alignment, and cleanup empties both maps so the next
 * analysis starts fresh.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ALIGNDECL implements IGlobalStaticRule {

	/**
	 * Null until setRuleId is called; getId falls back to the Java rule ID while it stays null.
	 */
	private String _ruleId = null;
	
	/**
	 * Map of object names to set of unique alignments
	 */
	private Map<String, Set<String>> _object2uniqueAlignments = new HashMap<String, Set<String>>();
	/**
	 * Map of object name to set of locations.
	 */
	private Map<String, Set<Location>> _object2Locations = new HashMap<String, Set<Location>>();

	/**
	 * Rule ID for Java-based test execution.
	 */
	private static final String _JAVA_RULE_ID = "GLOBAL-ALIGNDECL";
	/**
	 * Rule ID for CWC-based test execution.
	 */
	private static final String _CWC_RULE_ID = "INTERNAL-GLOBAL-ALIGNDECL";

	public void processCwcRuleOutcomes(String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage) {
		if (!_CWC_RULE_ID.equals(sRuleId)) {
			return;
		}
		
		// matches() needs the whole message to fit the pattern, so any text before the object-name
		// key makes it fail. Example: "EXTERN_LINKAGE_OBJ_NAME=buf, ALIGN_ATTRIBUTE_EXPR=16" gives
		// name "buf" and alignment "16".
		Matcher matcher = _CWC_OUTPUT_PATTERN.matcher(sMessage);
		if (!matcher.matches()) {
			Logger.getLogger().warn("Cannot find pattern '" + _CWC_OUTPUT_PATTERN.pattern() + "' in message: " + sMessage);
			return;
		}
		String objectName = matcher.group(1);
		String objectAlignment = matcher.group(2);
		if(objectName == null || objectAlignment == null){
			Logger.getLogger().warn("Cannot find pattern '" + _CWC_OUTPUT_PATTERN.pattern() + "' in message: " + sMessage);
			return;
		}
		objectName = objectName.trim();
		objectAlignment = objectAlignment.trim();
		// Only the name is checked for emptiness; an empty alignment is kept and counts as a
		// distinct value of its own.
		if (objectName.isEmpty()) {
			Logger.getLogger().warn("Empty object name (first group) from pattern '" + _CWC_OUTPUT_PATTERN.pattern() + "' in message: " + sMessage);
			return;
		}
		// Both maps are filled in the same call under the same trimmed key, so each name in the
		// alignment map also has a location set. Alignments are compared as text, so "8" and
		// "alignof(double)" count as different.
		_object2uniqueAlignments.computeIfAbsent(objectName, k -> new HashSet<>()).add(objectAlignment);
		
		_object2Locations.computeIfAbsent(objectName, k -> new LinkedHashSet<Location>()).add(new Location(input, sourceRange));
	}

	@Override
	public List<IResult> getResults(Iterable<ITestableInput> scope) {
		Set<IResult> results = new HashSet<IResult>();

		// Example: "buf" seen with {"8", "16"} at two locations gives two violations, one per
		// location; a name only ever seen with "8" gives none.
		for(Map.Entry<String, Set<String>> e : _object2uniqueAlignments.entrySet()){
			// report violations when more than one align attribute is used for the same object
			if(e.getValue().size() > 1){
				Set<Location> locations = _object2Locations.get(e.getKey());
				if(locations == null){
					Logger.getLogger().error("NULL locations for variable: " + e.getKey());
					continue;
				}
				for(Location location : locations ){
					// Line and column both come from the start of the recorded range.
					final int iLocationColumn = location.getRange().getStartLineOffset();
					final int iLocationLine = location.getRange().getStartLine();

					final String sMessage = Messages.getFormatted(Messages.ALIGNDECL_DIFFERENT_SPECIFIERS,new Object[] { e.getKey() });
					final IResult v = new GlobalAnalysisViolation(sMessage, getId(), iLocationLine, iLocationColumn, location.getInput());
					results.add(v);
				}
			} 
		}
		List<IResult> resultList = new ArrayList<IResult>(results);
		// Sorting makes the output order independent of HashMap and HashSet iteration order.
		Collections.sort(resultList, new UGlobalStaticRules.IResultComparator());
		return resultList;
	}
	
	public String getId() {
		return _ruleId == null ? _JAVA_RULE_ID : _ruleId;
	}

	@Override
	public String[] getCwcRuleIds() {
		return new String[]{_CWC_RULE_ID};
	}

	@Override
	public void cleanup() {
		_object2Locations.clear();
		_object2uniqueAlignments.clear();
	}

	public void setRuleId(String ruleId) {
		_ruleId = ruleId;
	}

	//EXTERN_LINKAGE_OBJ_NAME=populationStandardDeviation, ALIGN_ATTRIBUTE_EXPR=__builtin_align_of(double) GNUAttribute Attribute
	private static final Pattern _CWC_OUTPUT_PATTERN = Pattern.compile("EXTERN_LINKAGE_OBJ_NAME=(.*), ALIGN_ATTRIBUTE_EXPR=(.*)");
}
