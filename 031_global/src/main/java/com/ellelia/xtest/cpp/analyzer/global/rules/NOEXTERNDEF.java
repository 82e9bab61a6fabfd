/*
 * Reports external objects and functions that are declared but never defined. The base class
 * supplies the maps of declarations and definitions per input and per symbol. This override walks
 * the scope, and for each declared symbol with no recorded definition it reports the declaration
 * locations that lie in the input being walked. It picks the function or object template from
 * bFunctionOrObject.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.analyzer.global.GlobalAnalysisViolation;
import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.results.api.IResult;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class NOEXTERNDEF extends AbstractExternDef {

	private String _ruleId = null;

	private static final String _JAVA_RULE_ID = "GLOBAL-NOEXTERNDEF";

	/**
	 * Returns the id set through setRuleId, or the built-in identifier when none was set.
	 */
	@Override
	public String getId() {
		return _ruleId != null ? _ruleId : _JAVA_RULE_ID;
	}

	public void setRuleId(String ruleId) {
		_ruleId = ruleId;
	}

	@Override
	protected boolean isCheckInlineFunctionDefinitions() {
		return true;
	}

	@Override
	protected void calculateViolations(
			Iterable<ITestableInput> scope,
			boolean bFunctionOrObject,
			String ruleId, 
			Map<ITestableInput, Set<String>> file2extSymbolDef, 
			Map<String, Set<Location>> extSymbolDef2Location, 
			Map<ITestableInput, Set<String>> file2extSymbolDecl,
			Map<String, Set<Location>> extSymbolDecl2Location, 
			Collection<IResult> results) {

		for (ITestableInput input : scope) {
			Set<String> extSymbolDecls = file2extSymbolDecl.get(input);
			if (extSymbolDecls == null) {
				// this file declares no external symbols
				continue;
			}
			for (String extSymbolDecl : extSymbolDecls) {
				// check definitions
				Set<Location> definitions = extSymbolDef2Location.get(extSymbolDecl);
				// For example, x declared in a.cpp and b.cpp with no definition anywhere yields
				// one report in a.cpp during a.cpp's pass and one in b.cpp during b.cpp's pass.
				if (definitions == null || definitions.size() < 1) {
					// extern definition is missing/not found

					// report object/function declaration
					Set<Location> declarations = extSymbolDecl2Location.get(extSymbolDecl);
					for (Location l : declarations) {
						if (input.equals(l.getInput())) {
							// report object declaration in its scope
							int iLocationColumn = l.getRange().getStartLineOffset();
							int iLocationLine = l.getRange().getStartLine();
							String sMessage = Messages.getFormatted(
									bFunctionOrObject ? Messages.EXTERNDEF_FUNCTION_WITH_NO_DEFINITION
													  : Messages.EXTERNDEF_OBJECT_WITH_NO_DEFINITION,
									new Object[] { extSymbolDecl });

							GlobalAnalysisViolation v = new GlobalAnalysisViolation(sMessage, ruleId, iLocationLine, iLocationColumn,
									input);
							results.add(v);
						}
					}
				}
			}
		}
	}
}
