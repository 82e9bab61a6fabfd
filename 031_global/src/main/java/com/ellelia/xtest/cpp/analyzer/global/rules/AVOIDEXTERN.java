/*
 * Reports external-linkage objects and functions that are referenced from only one translation
 * unit, the same unit that holds their definition. Definition outcomes fill symbol-to-location
 * maps and usage outcomes fill file-to-symbol-name maps, with one pair of maps for objects and one
 * for functions. getResults runs calculateViolations once per pair. Each run groups every source
 * file in the scope with its headers into a translation unit and counts how many units use each
 * symbol. Names pass through the shared string pool before being stored, and cleanup clears all
 * four maps between analyses.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.global.GlobalAnalysisViolation;
import com.ellelia.xtest.cpp.analyzer.global.Logger;
import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.cpp.analyzer.global.util.UGlobalStaticRules;
import com.ellelia.xtest.cpp.api.global.IGlobalStaticRule;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.results.api.IResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * Implementation of GLOBAL-AVOIDEXTERN rule.
 * 
 */
public class AVOIDEXTERN implements IGlobalStaticRule {

	/**
	 * Symbol name to its definition locations in arrival order; the first of them is where a
	 * violation is reported.
	 */
	private final Map<String, Set<Location>> _externalObjs2Location = new HashMap<String, Set<Location>>();
	private final Map<String, Set<Location>> _externalFoos2Location = new HashMap<String, Set<Location>>();
	/**
	 * File, source or header, to the external object names it uses; function usages go into the
	 * parallel map below.
	 */
	private final Map<ITestableInput, Set<String>> _files2extObjsUsages = new HashMap<ITestableInput, Set<String>>();
	private final Map<ITestableInput, Set<String>> _files2extFoosUsages = new HashMap<ITestableInput, Set<String>>();
	private String _ruleId = null;

	public void processCwcRuleOutcomes(String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage) {
		// Both patterns are tried against the same definition message, so one message can register
		// an object, a function or neither.
		if (_CWC_RULE_ID_8_6.equals(sRuleId)) {
			handleExternalDefinitionCwcOutcome(_EXTERN_LINKAGE_OBJ_PATTERN, input, sourceRange, sMessage, _externalObjs2Location);
			handleExternalDefinitionCwcOutcome(_EXTERN_LINKAGE_FUNCTION_PATTERN, input, sourceRange, sMessage, _externalFoos2Location);
			
		} else if (_CWC_RULE_ID_8_7.equals(sRuleId)) {
			// The object list and the function list are parsed independently from the same usage
			// message.
			handleExternalUsageCwcOutcome(_EXTERN_OBJ_USE_PATTERN, input, sMessage, _files2extObjsUsages);
			handleExternalUsageCwcOutcome(_EXTERN_FUNCTION_USE_PATTERN, input, sMessage, _files2extFoosUsages);
		}
	}

	public List<IResult> getResults(Iterable<ITestableInput> scope) {
		final Set<IResult> result = new LinkedHashSet<IResult>();
		// Objects are computed before functions, and the LinkedHashSet keeps that order in the
		// returned list.
		calculateViolations( scope, result, _files2extObjsUsages, _externalObjs2Location, true, getId() );
		calculateViolations( scope, result, _files2extFoosUsages, _externalFoos2Location, false, getId());
		return new ArrayList<IResult>(result);
	}

	public String getId() {
		return _ruleId == null ? _JAVA_RULE_ID : _ruleId;
	}

	@Override
	public String[] getCwcRuleIds() {
		// processCwcRuleOutcomes dispatches on either of these IDs and ignores all others.
		return new String[] { _CWC_RULE_ID_8_7, _CWC_RULE_ID_8_6 };
	}

	@Override
	public void cleanup() {
		_externalObjs2Location.clear();
		_externalFoos2Location.clear();
		_files2extObjsUsages.clear();
		_files2extFoosUsages.clear();
	}

	public void setRuleId(String ruleId) {
		_ruleId = ruleId;
	}

	/**
	 * Handles CWC outcome for external symbol definitions
	 */
	private static void handleExternalDefinitionCwcOutcome(Pattern pattern,
			ITestableInput input, SourceRange sourceRange, String sMessage,
			Map<String, Set<Location>> external2Location) {
		Matcher extObjMatcher = pattern.matcher(sMessage);
		// find() looks for the key anywhere in the message; a message without it is normal and is
		// dropped silently, whereas a blank name is logged.
		if (!extObjMatcher.find()) {
			// no external symbol defined
			return;
		}
		
		String extSymbol = extObjMatcher.group(1);
		if (extSymbol == null) {
			Logger.getLogger().warn("Cannot find pattern '" + pattern.pattern() + "' in message: " + sMessage);
			return;
		}
		extSymbol = extSymbol.trim();
		if (extSymbol.length() == 0) {
			Logger.getLogger().warn("Empty group from pattern '" + pattern.pattern() + "' in message: " + sMessage);
			return;
		}
		
		// Pooling makes equal names from different messages share one String instance for the
		// whole analysis.
		extSymbol = UGlobalStaticRules.WHOLE_ANALYSIS_STRING_POOL.get(extSymbol);
		Set<Location> extSymbols = external2Location.get(extSymbol);
		if (extSymbols == null) {
			extSymbols = new LinkedHashSet<Location>();
			external2Location.put(extSymbol, extSymbols);
		}
		extSymbols.add(new Location(input, sourceRange));
	}

	/**
	 * Handles CWC outcome for external symbols usages
	 */
	private static void handleExternalUsageCwcOutcome(Pattern pattern, ITestableInput input, String sMessage, Map<ITestableInput, Set<String>> files2Usages) {
		Matcher extObjMatcher = pattern.matcher(sMessage);
		if (!extObjMatcher.find()) {
			// no external object (or function) used
			return;
		}
		
		String extSymbolsUsagesList = extObjMatcher.group(1);
		if (extSymbolsUsagesList == null) {
			Logger.getLogger().warn("Cannot find pattern '" + pattern.pattern() + "' in message: " + sMessage);
			return;
		}
		
		extSymbolsUsagesList = extSymbolsUsagesList.trim();
		if (extSymbolsUsagesList.length() == 0) {
			// An empty list, as in "set([])", records nothing for this file.
			return;
		}
		
		// Example: a capture of "'x', 'y'" splits on ", " into "'x'" and "'y'", and stripping the
		// quotes stores "x" and "y" for this file.
		String[] aExtSymbolsUsages = extSymbolsUsagesList.split(_SEPARATOR);
		for (String symbol : aExtSymbolsUsages) {
			symbol = symbol.trim();
			if (symbol.startsWith("\'") && symbol.endsWith("\'")) {
				symbol = symbol.substring(1, symbol.length() - 1);
			}
			symbol = UGlobalStaticRules.WHOLE_ANALYSIS_STRING_POOL.get(symbol);
			// Names repeated across several messages for the same file collapse into one set
			// entry.
			Set<String> extSymbolsUsages = files2Usages.get(input);
			if (extSymbolsUsages == null) {
				extSymbolsUsages = new LinkedHashSet<String>();
				files2Usages.put(input, extSymbolsUsages);
			}
			extSymbolsUsages.add(symbol);
		}
	}

	/**
	 * Calculates violations for external symbols that are used in only one translation unit
	 * which also contains their definition.
	 */
	private static void calculateViolations(Iterable<ITestableInput> scope, Set<IResult> result, Map<ITestableInput, Set<String>> files2extSymbolUsages,
			Map<String, Set<Location>> extSymbol2Location, boolean isObject, String ruleID) {

		Map<String, ISourceFileScope> symbol2usingTranslationUnitSource = new HashMap<String, ISourceFileScope>();
		Map<String, ITestableInput> symbol2usingTranslationUnitFile = new HashMap<String, ITestableInput>();
		// Counts distinct using units per symbol. A symbol used in several files of one unit still
		// counts once, because the unit's names are first gathered into a set.
		Map<String, Integer> symbol2usingUnitsCount = new HashMap<String, Integer>();

		for (ITestableInput input : scope) {
			// Headers are not units of their own; they are only counted through the sources that
			// list them.
			if (!(input instanceof ISourceFileScope)) {
				continue;
			}
			
			final ISourceFileScope translationUnitSourceFile = (ISourceFileScope) input;
			List<ITestableInput> translationUnit = new ArrayList<ITestableInput>();
			translationUnit.add(translationUnitSourceFile);
			for (IHeaderFileScope header : translationUnitSourceFile.getHeaderFiles()) {
				translationUnit.add(header);
			}
			
			final Set<String> unitExtSymbolsUsages = new LinkedHashSet<String>();
			for (ITestableInput translationUnitFile : translationUnit) {
				final Set<String> fileExtSymbolsUsages = files2extSymbolUsages.get(translationUnitFile);
				if (fileExtSymbolsUsages != null) {
					for (String symbol : fileExtSymbolsUsages) {
						unitExtSymbolsUsages.add(symbol);
						// Later files overwrite earlier ones, so for a symbol used in a single
						// unit this keeps the last file of that unit that uses it, checking the
						// source first and then the headers in getHeaderFiles order.
						symbol2usingTranslationUnitFile.put(symbol, translationUnitFile);
						symbol2usingTranslationUnitSource.put(symbol, translationUnitSourceFile);
					}
				}
			}
			
			// Example: a header included by two sources and using "g" gives "g" a count of 2, so
			// no violation is reported for it.
			for (String extSymbol : unitExtSymbolsUsages) {
				Integer count = symbol2usingUnitsCount.get(extSymbol);
				if (count == null) {
					count = 1;
				} else {
					count++;
				}
				symbol2usingUnitsCount.put(extSymbol, count);
			}
		}
		
		// Symbols that are defined but never used never enter the count map, so they are not
		// reported.
		for (Map.Entry<String, Integer> e : symbol2usingUnitsCount.entrySet()) {
			if (e.getValue() == 1) {
				String extSymbol = e.getKey();
				Set<Location> definitions = extSymbol2Location.get(extSymbol);
				
				if (definitions == null || definitions.size() < 1) {
					// no definition of the external symbol
					Logger.getLogger().debug("Single usage but no definition found of external symbol: " + extSymbol);
					continue;
				}
				
				if (definitions.size() > 1) {
					// multiple definition of the external symbol
					Logger.getLogger().warn("Reporting violation on first definition, however multiple definitions of external symbol found: " + extSymbol);
				}
				
				// there is a single usage and one (or more...) definition of the external symbol, usage and definition is in the same translation unit?
				Location definitionLocation = definitions.iterator().next();
				final ITestableInput definitionFile = definitionLocation.getInput();
				// With a count of 1, this is the only source file whose unit uses the symbol.
				ISourceFileScope usageSourceFile = symbol2usingTranslationUnitSource.get(extSymbol);
				boolean usedAndDefinedInSameUnit = false;
				// The definition belongs to the unit when it sits in the using source file itself
				// or in one of that source's headers.
				if (definitionFile.equals(usageSourceFile)) {
					usedAndDefinedInSameUnit = true;
				}
				if (!usedAndDefinedInSameUnit) {
					for (IHeaderFileScope header : usageSourceFile.getHeaderFiles()) {
						if (definitionFile.equals(header)) {
							usedAndDefinedInSameUnit = true;
							break;
						}
					}
				}
				
				if (usedAndDefinedInSameUnit) {
					// violation to report
					final int iLocationColumn = definitionLocation.getRange().getStartLineOffset();
					final int iLocationLine = definitionLocation.getRange().getStartLine();
					
					String sMessage = Messages.getFormatted(
							isObject ? Messages.EXTERNOBJ_OBJECT_REFERENCED_ONCE : Messages.EXTERNOBJ_FUNCTION_REFERENCED_ONCE,
							new Object[] { extSymbol });
					
					// Example: "x" is used only in h.h, which a.c includes, and a.c defines it.
					// The count is 1 and the definition lies in the unit, so the message gets the
					// name of h.h appended in parentheses.
					final ITestableInput usageFile = symbol2usingTranslationUnitFile.get(extSymbol);
					if (usageFile != null && !definitionFile.equals(usageFile)) {
						// external symbol is used in a different file of the translation unit than the definition
						sMessage = sMessage + ' ' + '(' + usageFile.getName() + ')';
					}
					
					final IResult v = new GlobalAnalysisViolation(sMessage, ruleID, iLocationLine, iLocationColumn, definitionFile);
					result.add(v);
				}
			}
		}
	}

	/** Pattern for parsing the message output for object definitions */
	private static final Pattern _EXTERN_LINKAGE_OBJ_PATTERN = Pattern.compile(".*EXTERN_LINKAGE_OBJ=\'(.*)\'.*");
	/** Pattern for parsing the message output for object usages */
	private static final Pattern _EXTERN_OBJ_USE_PATTERN = Pattern.compile(".*EXT_OBJ_USE_SET=set\\(\\[(.*)\\]\\);.*");
	/** Pattern for parsing the message output for function definitions */
	private static final Pattern _EXTERN_LINKAGE_FUNCTION_PATTERN = Pattern.compile(".*EXTERN_LINKAGE_FUNCTION=\'(.*)\'.*");
	/** Pattern for parsing the message output for function usages */
	private static final Pattern _EXTERN_FUNCTION_USE_PATTERN = Pattern.compile(".*EXT_FUN_USE_SET=set\\(\\[(.*)\\]\\).*");
	/**
	 * Must match how names are separated inside the set([...]) list that the usage patterns
	 * capture.
	 */
	private static final String _SEPARATOR = ", ";
	/** The rule id for Java-based test execution */
	private static final String _JAVA_RULE_ID = "GLOBAL-AVOIDEXTERN";
	/** Rule id for CWC rules */
	private static final String _CWC_RULE_ID_8_7 = "INTERNAL-GLOBAL-EXTERNAL-USAGE";
	private static final String _CWC_RULE_ID_8_6 = "INTERNAL-GLOBAL-EXTERNAL-DEFINITION";
}
