/*
 * Reports extern inline functions that are defined in more than one file. processCwcRuleOutcomes
 * passes each EXTERNDEF outcome, together with the inline-function pattern and the two maps, to
 * UGlobalStaticRules.handleCwcOutcome. The maps persist until cleanup. getResults walks the
 * requested scope and reports each location in the current input of a function seen at several
 * locations in different files. It then sorts the results with the shared comparator.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.global.GlobalAnalysisViolation;
import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.cpp.analyzer.global.util.UGlobalStaticRules;
import com.ellelia.xtest.cpp.api.global.IGlobalStaticRule;
import com.ellelia.xtest.results.api.IResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * An extern inline function has a single definition. 
 */
public class ONEDEFINLINE implements IGlobalStaticRule {

	private static final String _JAVA_RULE_ID = "GLOBAL-ONEDEFINLINE";
	private static final String _CWC_RULE_ID_EXTERNDEF = "INTERNAL-GLOBAL-EXTERNDEF";
	/**
	 * Group 1 is the function name between the quotes.
	 */
	private static final Pattern _PATTERN_INLINE_FUNCTION = Pattern.compile(".*EXTERN_LINKAGE_FUNCTION_INLINE='(.*)'.*");

	private final Map<String, Set<Location>> _extInlineFuncToLocation = new HashMap<String, Set<Location>>();
	private final Map<ITestableInput, Set<String>> _filesToExtInlineFunc = new HashMap<ITestableInput, Set<String>>();

	private String _ruleId = null;

	public void processCwcRuleOutcomes(String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage) {
		if (!_CWC_RULE_ID_EXTERNDEF.equals(sRuleId)) {
			return;
		}

		UGlobalStaticRules.handleCwcOutcome(_PATTERN_INLINE_FUNCTION, sMessage, input, sourceRange, _extInlineFuncToLocation,
				_filesToExtInlineFunc);
	}

	public List<IResult> getResults(Iterable<ITestableInput> scope) {
		Set<IResult> result = new LinkedHashSet<IResult>();

		calculateViolations(scope, getId(), _filesToExtInlineFunc, _extInlineFuncToLocation, result);

		List<IResult> resultList = new ArrayList<IResult>(result);
		Collections.sort(resultList, new UGlobalStaticRules.IResultComparator());

		return resultList;
	}

	public String getId() {
		return _ruleId != null ? _ruleId : _JAVA_RULE_ID;
	}

	public String[] getCwcRuleIds() {
		return new String[]{_CWC_RULE_ID_EXTERNDEF};
	}

	public void cleanup() {
		_extInlineFuncToLocation.clear();
		_filesToExtInlineFunc.clear();
	}

	public void setRuleId(String ruleId) {
		_ruleId = ruleId;
	}

	private static void calculateViolations(final Iterable<ITestableInput> scope, final String ruleId, 
			final Map<ITestableInput, Set<String>> file2extSymbolDef, final Map<String, Set<Location>> extSymbolDef2Location,
			Collection<IResult> results) {

		for (ITestableInput input : scope) {
			Set<String> extSymbolDefs = file2extSymbolDef.get(input);
			if (extSymbolDefs == null) {
				continue;
			}
			for (String extSymbolDef : extSymbolDefs) {
				Set<Location> locations = extSymbolDef2Location.get(extSymbolDef);
				// A single recorded location is one definition and is never a violation.
				if (locations == null || locations.size() <= 1) {
					continue;
				}
				
				// Holds the distinct files of all locations; if any location's input is not
				// file-based, the set is left partial and the same-file exemption below is turned
				// off.
				Set<File> files = new HashSet<File>();
				boolean allFilesInputs = true;
				for (Location l : locations) {
					ITestableInput i = l.getInput();
					if (i instanceof IFileTestableInput) {
						files.add(((IFileTestableInput) i).getFileLocation());
					} else {
						allFilesInputs = false;
						break;
					}
				}
				
				for (Location l : locations) {
					if (input.equals(l.getInput())) {
						
						if (input instanceof IFileTestableInput) {
							// Removing the current file leaves only other files. For example,
							// locations a.cpp:10 and a.cpp:20 leave nothing and are not reported,
							// while a.cpp:10 and b.cpp:5 leave b.cpp, so a.cpp:10 is reported in
							// a.cpp's pass.
							files.remove(((IFileTestableInput) input).getFileLocation());
						}
						// When a non-file input is involved, every location in the current input
						// is reported.
						if (allFilesInputs && files.size() <= 0) {
							continue;
						}
						
						int iLocationColumn = l.getRange().getStartLineOffset();
						int iLocationLine = l.getRange().getStartLine();
						String sMessage = Messages.getFormatted(Messages.EXTERNDEF_FUNCTION_WITH_MULTIPLE_DEFINITIONS,
								new Object[] { extSymbolDef });
						GlobalAnalysisViolation v = new GlobalAnalysisViolation(sMessage, ruleId, iLocationLine, iLocationColumn, input);
						results.add(v);
					}
				}
			}
		}
	}
}
