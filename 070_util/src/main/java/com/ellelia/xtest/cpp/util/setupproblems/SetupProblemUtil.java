/*
 * Reads a setup problems file with CwcSetupProblemsParser, logs each problem's message and reports
 * the problem to the results context. When the parser returns null, as for a missing or
 * unparseable file, nothing is reported.
 */
package com.ellelia.xtest.cpp.util.setupproblems;

import com.ellelia.xtest.cpp.util.Logger;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.ISetupResult;

import java.io.File;
import java.util.List;

public class SetupProblemUtil {
  public static void reportSetupProblemsFromCwc(
      File setupProblemsFile, IResultsServiceContext context) {
    List<CwcSetupProblemsParser.SetupProblem> setupProblems = CwcSetupProblemsParser.parse(setupProblemsFile);
    if (setupProblems != null) {
      for (final CwcSetupProblemsParser.SetupProblem problem : setupProblems) {
        Logger.getLogger().info("Setup problem: " + problem.message);

        context.reportSetupResult(new ISetupResult() {
          public int getSeverity() {
            // Unboxing cannot hit null here, since the parser returns only problems whose severity
            // it read as an Integer.
            return problem.severity;
          }

          public String getType() {
            return problem.type;
          }

          public String[] getErrors() {
            return problem.errors;
          }

          public String getMessage() {
            return problem.message;
          }
        });
      }
    }
  }
}
