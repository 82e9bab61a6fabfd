/*
 * Extends the analyzer service with a pre-analysis phase that callers poll with isFinished, read
 * through getResults and reset with clear; each result bundles token and input providers with
 * enabled rules.
 */
package com.ellelia.xtest.dupcode;

import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.dupcode.api.IDupCodeRule;
import com.ellelia.xtest.dupcode.api.ITokenProvider;

import java.util.List;

public interface IDupCodePreAnalyzer extends IAnalyzerService {
   boolean isFinished();
   
   List<IPreAnalyzerResult> getResults();
      
   void clear();
   
   public interface IPreAnalyzerResult {
      ITokenProvider getTokenProvider();
      
      ITestableInputProvider getInputProvider();
      
      List<IDupCodeRule> getEnabledRules();
   }
}
