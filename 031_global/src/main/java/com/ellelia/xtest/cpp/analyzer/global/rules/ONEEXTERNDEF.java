package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.analyzer.global.GlobalAnalysisViolation;
import com.ellelia.xtest.cpp.analyzer.global.util.Location;
import com.ellelia.xtest.results.api.IResult;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Checks for more than one external definition for the same external identifier.
 *
 */
public class ONEEXTERNDEF extends AbstractExternDef {

  private String _ruleId = null;
  private static final String _JAVA_RULE_ID = "GLOBAL-ONEEXTERNDEF";

  @Override
  public String getId() {
    return _ruleId == null ? _JAVA_RULE_ID : _ruleId;
  }

  /**
   * Overrides the id that getId reports; passing null restores the default rule id.
   */
  public void setRuleId(String ruleId){
    _ruleId = ruleId;
  }
  
  @Override
  protected boolean isCheckInlineFunctionDefinitions() {
    // Inline function definitions are not collected for this rule, so they never count as a second
    // definition.
    return false;
  }

  @Override
  protected void calculateViolations(Iterable<ITestableInput> scope, boolean bFunctionOrObject, String ruleId,
                                     Map<ITestableInput, Set<String>> file2extSymbolDef,
                                     Map<String, Set<Location>> extSymbolDef2Location,
                                     Map<ITestableInput, Set<String>> file2extSymbolDecl,
                                     Map<String, Set<Location>> extSymbolDecl2Location, Collection<IResult> results) {
    // Multiple definitions must be defined in different source files (including header files) inside this scope
    // First we gather all definitions and then create violations
    for (ITestableInput input : scope) {
      Set<String> extSymbolDefs = file2extSymbolDef.get(input);
      if (extSymbolDefs == null) { // no external definitions in this file
        continue;
      }
      for (String extSymbolDef : extSymbolDefs) {
        Set<Location> locations = extSymbolDef2Location.get(extSymbolDef);

        // A symbol with one definition location cannot be multiply defined, and a missing entry is
        // skipped the same way.
        if (locations != null && locations.size() > 1) {

          // check if we have Location for file input only (should be in all cases for .c/.h files) or for PluginInput.
          Set<File> files = new HashSet<>(); // allow to count unique files
          // Stays true only if every location is a file input; the first non-file input stops the
          // scan, leaving the file set partial.
          boolean allFilesInputs = true;
          for (Location l : locations) {
            ITestableInput i = l.getInput();
            if (!(i instanceof IFileTestableInput)) { // PluginInput most likely -> we have different logic in this case
              allFilesInputs = false;
              break;
            }
            files.add(((IFileTestableInput)i).getFileLocation());
          }

          // Only locations inside the current input are reported here, so each definition is
          // reported once, by the file that holds it.
          for (Location l : locations) {
            if (input.equals(l.getInput())) {

              // Removing the current file leaves only other files; two definitions in the same
              // file give an empty set and no violation.
              if (input instanceof IFileTestableInput) {
                // remove current file from the list of definitions
                files.remove(((IFileTestableInput)input).getFileLocation());
              }

              // create a violation either if we want to report a multiple external linkage among .c/.h (allFilesInputs case)
              // or among .c/.h and embedded sections
              if (!allFilesInputs || files.size() > 0) {
                int iLocationColumn = l.getRange().getStartLineOffset();
                int iLocationLine = l.getRange().getStartLine();
                String sMessage = Messages.getFormatted(bFunctionOrObject == true ? Messages.EXTERNDEF_FUNCTION_WITH_MULTIPLE_DEFINITIONS
                    : Messages.EXTERNDEF_OBJECT_WITH_MULTIPLE_DEFINITIONS, new Object[] {extSymbolDef});

                // One violation is reported per definition location in this input, so a symbol
                // defined in three files yields three violations.
                GlobalAnalysisViolation v = new GlobalAnalysisViolation(sMessage, ruleId, iLocationLine,
                    iLocationColumn, input);
                results.add(v);
              }
            }
          }
        }
      }
    }
  }
}
