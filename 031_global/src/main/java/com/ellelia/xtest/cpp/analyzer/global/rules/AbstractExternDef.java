package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.cpp.analyzer.global.util.UGlobalStaticRules;
import com.ellelia.xtest.cpp.api.global.IGlobalStaticRule;
import com.ellelia.xtest.results.api.IResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** 
 * Implementation of GLOBAL-EXTERNDEF rule.
 * 
 */
public abstract class AbstractExternDef implements IGlobalStaticRule {

	/**
	 * Every message is matched against all definition and declaration patterns, since one message
	 * may carry any of these entries. Inline declarations are collected only when the subclass
	 * enables inline checking.
	 */
	public void processCwcRuleOutcomes(String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage) {
		if (!_CWC_RULE_ID.equals(sRuleId)) {
			return;
		}
		
		// Each call records name to locations and file to names for its own pattern; the helper's
		// exact handling of unmatched messages lives in UGlobalStaticRules.
		UGlobalStaticRules.handleCwcOutcome(_PATTERN_OBJECT, sMessage, input, sourceRange, _extObjDefs2Location, _files2extObjDefs);
		UGlobalStaticRules.handleCwcOutcome(_PATTERN_FUNCTION, sMessage, input, sourceRange, _extFuncDefs2Location, _files2extFuncDefs);

		UGlobalStaticRules.handleCwcOutcome(_PATTERN_OBJECT_DECL, sMessage, input, sourceRange, _extObjDecls2Location, _files2extObjDecls);
		UGlobalStaticRules.handleCwcOutcome(_PATTERN_FUNCTION_DECL, sMessage, input, sourceRange, _extFuncDecls2Location, _files2extFuncDecls);
		
		UGlobalStaticRules.handleCwcOutcome(_PATTERN_INLINE_FUNCTION, sMessage, input, sourceRange, _inlineFuncDefs2Location, _files2inlineFuncDefs);
		if(isCheckInlineFunctionDefinitions()){
			UGlobalStaticRules.handleCwcOutcome(_PATTERN_INLINE_FUNCTION_DECL, sMessage, input, sourceRange, _inlineFuncDecls2Location, _files2inlineFuncDecls);
		}
	}

	public List<IResult> getResults(Iterable<ITestableInput> scope) {
		
		// Function definitions checked include inline ones: both maps are merged into a copy so
		// the stored maps stay unchanged across calls.
		Map<String, Set<Location>> _extFuncDefs2LocationWithInline = new HashMap<String, Set<Location>>();
		_extFuncDefs2LocationWithInline.putAll(_extFuncDefs2Location);
		for (Map.Entry<String, Set<Location>> e : _inlineFuncDefs2Location.entrySet()){
			// On a name present in both maps a fresh set is built rather than adding to either
			// stored set, keeping regular locations first and then inline ones.
			_extFuncDefs2LocationWithInline.merge(e.getKey(), 
					e.getValue(), 
					(sl1, sl2) -> {Set<Location> result1 = new LinkedHashSet<Location>(); 
					result1.addAll(sl1); 
					result1.addAll(sl2); 
					return result1;
			});
		}
		
		// Object, function and optional inline results share one set, so a violation produced by
		// two passes is reported once.
		Set<IResult> result = new LinkedHashSet<IResult>();
		calculateViolations(scope, false, getId(), _files2extObjDefs, _extObjDefs2Location, _files2extObjDecls, _extObjDecls2Location, result);
		// The function pass pairs the merged definition locations with files2extFuncDefs, which
		// holds only non-inline definitions per file.
		calculateViolations(scope, true, getId(), _files2extFuncDefs, _extFuncDefs2LocationWithInline, _files2extFuncDecls, _extFuncDecls2Location, result);
		if(isCheckInlineFunctionDefinitions()){
			// The inline pass reuses the same calculation on inline definitions and their inline
			// declarations only.
			calculateViolations(scope, true, getId(), _files2inlineFuncDefs, _inlineFuncDefs2Location, _files2inlineFuncDecls, _inlineFuncDecls2Location, result);
		}
		
		return new ArrayList<IResult>(result);
	}

	
	@Override
	public String[] getCwcRuleIds() {
		return new String[]{_CWC_RULE_ID};
	}

	/**
	 * Clears all twelve maps so data from one analysis cannot leak into the next.
	 */
	@Override
	public void cleanup() {
		_extObjDefs2Location.clear();
		_files2extObjDefs.clear();
		_extFuncDefs2Location.clear();
		_files2extFuncDefs.clear();
		_extObjDecls2Location.clear();
		_files2extObjDecls.clear();
		_extFuncDecls2Location.clear();
		_files2extFuncDecls.clear();
		_inlineFuncDefs2Location.clear();
		_files2inlineFuncDefs.clear();
		_inlineFuncDecls2Location.clear();
		_files2inlineFuncDecls.clear();
	}


	/**
	 * Override this method to enable/disable detection of inline function definitions violations.
	 * <code>true</code> performs analysis to detect definitions.
	 * <code>false</code> ignores inline function definitions violations.
	 * @return whether inline function definitions are checked.
	 */
	protected abstract boolean isCheckInlineFunctionDefinitions();
	
	/**
	 * Calculates the violations based on the data.
	 */
	protected abstract void calculateViolations(
			Iterable<ITestableInput> scope,
			boolean isFunctionRule,
			String ruleId,
			Map<ITestableInput, Set<String>> files2extDefs,
			Map<String, Set<Location>> extDefs2Location,
			Map<ITestableInput, Set<String>> files2extDecls,
			Map<String, Set<Location>> extDecls2Location,
			Collection<IResult> result);

	// hold data gathered from CWC runner

	/** Map of external object definitions to set of their locations. */
	private final Map<String, Set<Location>> _extObjDefs2Location = new HashMap<String, Set<Location>>(); 
	/** Map of files to set of external object definitions. */
	private final Map<ITestableInput, Set<String>> _files2extObjDefs = new HashMap<ITestableInput, Set<String>>(); 
	/** Map of external function definitions to set of their locations. */
	private final Map<String, Set<Location>> _extFuncDefs2Location = new HashMap<String, Set<Location>>(); 
	/** Map of files to set of external function definitions. */
	private final Map<ITestableInput, Set<String>> _files2extFuncDefs = new HashMap<ITestableInput, Set<String>>();
	
	/** Map of external object declaration to set of their locations */
	private final Map<String, Set<Location>> _extObjDecls2Location = new HashMap<String, Set<Location>>(); 
	/** Map of files to set of external object declarations. */
	private final Map<ITestableInput, Set<String>> _files2extObjDecls = new HashMap<ITestableInput, Set<String>>();
	/** Map of external function declarations to set of their locations. */
	private final Map<String, Set<Location>> _extFuncDecls2Location = new HashMap<String, Set<Location>>(); 
	/** Map of files to set of external function declarations. */
	private final Map<ITestableInput, Set<String>> _files2extFuncDecls = new HashMap<ITestableInput, Set<String>>();
	
	/** Map of external inline function definitions to set of their locations. */
	private final Map<String, Set<Location>> _inlineFuncDefs2Location = new HashMap<String, Set<Location>>(); 
	/** Map of files to set of external inline function definitions. */
	private final Map<ITestableInput, Set<String>> _files2inlineFuncDefs = new HashMap<ITestableInput, Set<String>>();
	/** Map of external inline function declarations to set of their locations. */
	private final Map<String, Set<Location>> _inlineFuncDecls2Location = new HashMap<String, Set<Location>>(); 
	/** Map of files to set of external inline function declarations. */
	private final Map<ITestableInput, Set<String>> _files2inlineFuncDecls = new HashMap<ITestableInput, Set<String>>();

	/** Pattern for parsing the message output for object *definitions* */
	private static final Pattern _PATTERN_OBJECT = Pattern.compile(".*EXTERN_LINKAGE_OBJ=\'(.*)\'.*");
	/** Pattern for parsing the message output for function *definitions* */
	private static final Pattern _PATTERN_FUNCTION = Pattern.compile(".*EXTERN_LINKAGE_FUNCTION=\'(.*)\'.*");

	/** Pattern for parsing the message output for object *declarations* */
	private static final Pattern _PATTERN_OBJECT_DECL = Pattern.compile(".*EXTERN_LINKAGE_OBJ_DECL=\'(.*)\'.*");
	/** Pattern for parsing the message output for function *declarations* */
	private static final Pattern _PATTERN_FUNCTION_DECL = Pattern.compile(".*EXTERN_LINKAGE_FUNCTION_DECL=\'(.*)\'.*");

	/** Pattern for parsing the message output for inline function *definitions* */
	private static final Pattern _PATTERN_INLINE_FUNCTION = Pattern.compile(".*EXTERN_LINKAGE_FUNCTION_INLINE=\'(.*)\'.*");
	/** Pattern for parsing the message output for inline function *declarations* */
	private static final Pattern _PATTERN_INLINE_FUNCTION_DECL = Pattern.compile(".*EXTERN_LINKAGE_FUNCTION_INLINE_DECL=\'(.*)\'.*");

	/** Rule id for CWC rules */
	private static final String _CWC_RULE_ID = "INTERNAL-GLOBAL-EXTERNDEF";
	
}
