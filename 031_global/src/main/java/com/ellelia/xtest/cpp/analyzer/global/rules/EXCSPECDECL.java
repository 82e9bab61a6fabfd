/*
 * Finds functions whose declarations carry different exception specifications across the analysed
 * inputs. processCwcRuleOutcomes parses each matching internal-rule message into a name and
 * specification pair and records it in two maps: one from pair to source locations, and one from
 * input to pairs. Both maps accumulate across calls until cleanup empties them. getResults walks
 * the requested scope, compares each recorded pair of an input with every recorded pair of the
 * same name, reports mismatches, and returns the violations sorted by input name.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.global.GlobalAnalysisViolation;
import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.cpp.api.global.IGlobalStaticRule;
import com.ellelia.xtest.results.api.IResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EXCSPECDECL implements IGlobalStaticRule {

	private static final String _JAVA_RULE_ID = "GLOBAL-EXCSPECDECL";
	private static final String _CWC_RULE_ID = "INTERNAL-GLOBAL-EXCEPTSPECDECL";
	/**
	 * Both groups are greedy, so for a message with EXTERN_LINKAGE_FUNCTION_DECL='f',
	 * EXCEPTION_SPECIFICATION='throw()' group 1 is f and group 2 is throw(); a message lacking
	 * either key does not match and is ignored.
	 */
	private static final Pattern _PATTERN_FUNCTION_DECL = Pattern.compile(".*EXTERN_LINKAGE_FUNCTION_DECL='(.*)', EXCEPTION_SPECIFICATION='(.*)'.*");

	/**
	 * Each name and specification pair maps to every place it was seen, in insertion order.
	 */
	private final Map<Function, Set<Location>> _functionDeclToLocation = new HashMap<Function, Set<Location>>();
	/**
	 * Per input, the pairs it contributed; calculateViolations uses this to start checks only from
	 * inputs in the requested scope.
	 */
	private final Map<ITestableInput, Set<Function>> _filesToFunctionDecl = new HashMap<ITestableInput, Set<Function>>();

	/**
	 * Set through setRuleId; while null, getId falls back to the built-in identifier.
	 */
	private String _ruleId = null;

	public void processCwcRuleOutcomes(String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage) {
		// Outcomes of any other internal rule are dropped here.
		if (!_CWC_RULE_ID.equals(sRuleId)) {
			return;
		}
		handleCwcOutcome(_PATTERN_FUNCTION_DECL, input, sourceRange, sMessage, _functionDeclToLocation, _filesToFunctionDecl);
	}

	public List<IResult> getResults(Iterable<ITestableInput> scope) {
		// A LinkedHashSet keeps first-insertion order, and Collections.sort is stable, so results
		// from the same input keep that order after sorting by name.
		Set<IResult> result = new LinkedHashSet<IResult>();

		calculateViolations(scope, getId(), _filesToFunctionDecl, _functionDeclToLocation, result, Messages.ONEFILEDECL_OBJECT_DECLARATION);

		List<IResult> resultList = new ArrayList<IResult>(result);
		Collections.sort(resultList, new IResultComparator());

		return resultList;
	}

	public String getId() {
		return _ruleId != null ? _ruleId : _JAVA_RULE_ID;
	}

	public String[] getCwcRuleIds() {
		return new String[]{_CWC_RULE_ID};
	}

	public void cleanup() {
		_functionDeclToLocation.clear();
		_filesToFunctionDecl.clear();
	}

	public void setRuleId(String ruleId) {
		_ruleId = ruleId;
	}

	/**
	 * Parses one message and, on a match, records the trimmed pair in both maps, creating each set
	 * on first use.
	 */
	private static void handleCwcOutcome(final Pattern pattern, 
								  		final ITestableInput input, 
								  		final SourceRange sourceRange, 
								  		final String sMessage, 
								  		Map<Function, Set<Location>> functionDeclToLocation, 
								  		Map<ITestableInput, Set<Function>> filesToFunctionDecl) {
		
		Matcher m = pattern.matcher(sMessage);
		if (m.find()) {
			String functionName = m.group(1);
			String exceptionSpec = m.group(2);
			
			if (functionName == null || exceptionSpec == null) {
				com.ellelia.xtest.cpp.analyzer.global.Logger.getLogger().warn("Cannot find pattern '" + pattern.pattern() + "' in message: " + sMessage);
				return;
			} else {
				functionName = functionName.trim();
				exceptionSpec = exceptionSpec.trim();
				// A name that is blank after trimming is logged and skipped, while a blank
				// specification is still recorded.
				if (functionName.length() == 0) {
					com.ellelia.xtest.cpp.analyzer.global.Logger.getLogger().warn("Empty group from pattern '" + pattern.pattern() + "' in message: " + sMessage);
					return;
				}
			}
			
			Function function = new Function(functionName, exceptionSpec);
			Set<Location> locationSet = functionDeclToLocation.get(function);
			if (locationSet == null) {
				functionDeclToLocation.put(function, locationSet = new LinkedHashSet<Location>());
			}
			// The same pair can gain several locations, one per outcome reported for it.
			locationSet.add(new Location(input, sourceRange));
			
			Set<Function> functionObjects = filesToFunctionDecl.get(input);
			if (functionObjects == null) {
				filesToFunctionDecl.put(input, functionObjects = new LinkedHashSet<Function>());
			}
			functionObjects.add(function);
		}
	}

	private static void calculateViolations(final Iterable<ITestableInput> scope, 
											final String ruleId, 
											final Map<ITestableInput, Set<Function>> filesToFunctionDecl, 
											final Map<Function, Set<Location>> functionDeclToLocation, 
											Collection<IResult> results, 
											final String message) {
		
		// Only pairs contributed by inputs in scope start a check, but they are compared against
		// pairs recorded from every input.
		for (ITestableInput input: scope) {
			Set<Function> functionSet = filesToFunctionDecl.get(input);
			if (functionSet == null) {
				continue;
			}
			for (Function function: functionSet) {
				// Linear scan over all recorded pairs; a same-name pair whose specification text
				// differs triggers a report, e.g. f with throw() against f with an empty
				// specification.
				for (Function otherFunction: functionDeclToLocation.keySet()) {
					if (!function.name.equals(otherFunction.name)) {
						continue;
					}
					if (!function.exception.equals(otherFunction.exception)) {
						// Every location stored for this pair is reported, including ones that
						// another input contributed.
						Set<Location> locations = functionDeclToLocation.get(function);
						for (Location l : locations) {
							int iLocationColumn = l.getRange().getStartLineOffset();
							int iLocationLine = l.getRange().getStartLine();
							String sMessage = Messages.getFormatted(Messages.EXCSPECDECL_DIFFERENT_TYPE_IDS, new Object[]{function.name});
							GlobalAnalysisViolation v = new GlobalAnalysisViolation(sMessage, ruleId, iLocationLine, iLocationColumn, l.getInput());
							results.add(v);
						}
					}
				}
			}
		}
	}

	/**
	 * Orders results by the name of their testable input; every result built here is a
	 * GlobalAnalysisViolation, which the casts rely on.
	 */
	static class IResultComparator implements Comparator<IResult> {

		public int compare(IResult object1, IResult object2) {
			return ((GlobalAnalysisViolation) object1).getTestableInput().getName().compareTo(
					((GlobalAnalysisViolation) object2).getTestableInput().getName());
		}
	}

	/**
	 * Key pairing a function name with its exception-specification text, both trimmed and non-null
	 * when created by handleCwcOutcome.
	 */
	static class Function {
		String name;
		String exception;
		
		public Function(String name, String exception) {
			super();
			this.name = name;
			this.exception = exception;
		}
		
		public int hashCode() {
			return name.hashCode() ^ exception.hashCode();
		}
		
		public boolean equals(Object obj) {
			if (!(obj instanceof Function)) {
				return false;
			}
			Function objFunction = (Function) obj;
			return name.equals(objFunction.name);
		}
		
	}
}
