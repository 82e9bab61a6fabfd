/*
 * Collects analysis and test results during one report and turns them into a process exit code.
 * openReport reads cpptest.fail from the context preferences. Only when it equals "true" in any
 * case does it clear the three flags and store the setup-problem setting; otherwise reportResult
 * and closeReport do nothing. reportResult raises flags according to the result type, and
 * closeReport ORs one bit per raised flag and passes the value to the context. The flags live on
 * the instance, so calls must go open, report, close.
 */
package com.ellelia.xtest.cpp.reporter.exitcode;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.cpp.api.results.AttributedResultWrapper;
import com.ellelia.xtest.cpp.api.results.ITestCaseExecutionResult;
import com.ellelia.xtest.cpp.util.IExitCodeServiceContext;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IExecutionViolation;
import com.ellelia.xtest.results.api.IMetricsResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.IExecutionResult;

import java.util.Arrays;
import java.util.Properties;

/**
 * 
 * <p>
 * If CppTest finds a static violation, a test failure or a matching setup problem,
 * command-line can return a special exit code.
 * 
 * <p>
 * This functionality is enabled with property 'cpptest.fail'. Setup problems are
 * reported according to property 'cpptest.fail.setup.problems'.
 */
public class ExitCodeReporter implements IResultReporterService {
  
  /**
   * Supplies the preferences and, when it implements IExitCodeServiceContext, receives the
   * computed exit code.
   */
  private final IParasoftServiceContext _context;
  private boolean _staticViolation = false;
  private boolean _executionViolation = false;
  private boolean _setupProblem = false;
  /**
   * Set only in openReport, so any result reported before openReport is dropped.
   */
  private boolean _bEnabled = false;
  /**
   * Comma-separated entries from cpptest.fail.setup.problems; null or blank means setup results
   * never raise the setup flag.
   */
  private String _reportSetupProblemsSetting = null;
  
  private final static String ENABLED_KEY = "cpptest.fail";
  private final static String REPORT_SETUP_PROBLEMS = "cpptest.fail.setup.problems";
  
  public ExitCodeReporter(IParasoftServiceContext context ){
    _context = context;
  }
  
  public static class ReporterFactory implements IResultReporterService.Factory {
      
      /**
       * Creates the service.
       * 
       * @param context the service context 
       * 
       * @return instance of IResultReporterService
       */
      public IResultReporterService getService(IParasoftServiceContext context){
        return new ExitCodeReporter(context);  
      }
    }
  
  /**
   * Gets id of the reporter.
   * 
   */
  public String getId(){
    return this.getClass().getName();
  }
    
  /**
   * Opens report.
   */
  public void openReport(IControllerInfo c){
    Properties configuration = _context.getPreferences();
    // A missing property or any other value disables the reporter; the flags are then left as they
    // were, but closeReport ignores them.
    if("true".equalsIgnoreCase(configuration.getProperty(ENABLED_KEY))){
      _bEnabled = true;
      // reset flags left from a previous report
      _staticViolation = false;
      _executionViolation = false;
      _setupProblem = false;
      _reportSetupProblemsSetting = configuration.getProperty(REPORT_SETUP_PROBLEMS);
    }else{
      _bEnabled = false;
      Logger.getLogger().info("ExitCodeReporter disabled (cpptest.fail=true to enable)");
    }
  }
    
  /**
   * Reports results.
   */
  public void reportResult(IResult r, IProgressMonitor monitor){
    if(_bEnabled && r != null){
      if(r instanceof IRuleViolation){
        
        IRuleViolation violation = (IRuleViolation)r;
        
        // Suppressed violations do not affect the exit code.
        if(AttributedResultWrapper.getSuppressionAttr(violation).isSuppressed()) {
          //skip suppressed violations
          return;
        } else {
          _staticViolation = true;
        }
      } else if (r instanceof ISetupResult) {
        // Once a setup problem has been recorded, later setup results skip the parsing entirely.
        if (!UString.isEmptyStringTrimmed(_reportSetupProblemsSetting) && !_setupProblem) {
          Logger.getLogger().debug("ExitCodeReporter 'cpptest.fail.setup.problems' property is set to " + _reportSetupProblemsSetting);
          // Example: with "warning,info", a result of severity 1 matches "WARNING" and sets the
          // flag, while one of severity 2 matches neither entry; an entry of "true" matches every
          // severity.
          String[] aSettings = UString.toArray(_reportSetupProblemsSetting, ',');
          // severity 2 - error, 1 - warning, 0 - info
          if (aSettings != null && Arrays.stream(aSettings).anyMatch(s -> 
            "true".equalsIgnoreCase(s) 
            || (((ISetupResult)r).getSeverity() == 2 && "ERROR".equalsIgnoreCase(s)) 
            || (((ISetupResult)r).getSeverity() == 1 && "WARNING".equalsIgnoreCase(s)) 
            || (((ISetupResult)r).getSeverity() == 0 && "INFO".equalsIgnoreCase(s)))) {
            Logger.getLogger().debug("ExitCodeReporter 'cpptest.fail.setup.problems' has found matching setup problem and will report setup problem exit code");
            _setupProblem = true;
          }
        }
      } else if(r instanceof ITestCaseExecutionResult){
        // Codes 8 and 32 leave the flags unchanged, while 16 and 64 count as an execution failure;
        // any other code is only logged.
        switch(((ITestCaseExecutionResult)r).getResult()){
          case 8:
          case 32:{
            break;
          }
          case 16:
          case 64:{
            _executionViolation = true;
            break;
          }
          default: {
            Logger.getLogger().debug("Unsupported test case result: " + ((ITestCaseExecutionResult)r).getResult());
          } 
        }
      } else if(r instanceof IExecutionResult)  {
        // Incomplete is treated like Passed; only Failed raises the execution flag.
        switch(((IExecutionResult)r).getStatus()){
          case Passed: {
            break;
          }
          case Incomplete:{
            break;
          }
          case Failed:{
            _executionViolation = true;
            break;
          }
          default: {
            Logger.getLogger().debug("Unsupported test case result: " + ((IExecutionResult)r).getStatus());
          } 
        }
      } else if(r instanceof IExecutionViolation){
        // Every execution violation counts as an execution failure, with no suppression check.
        _executionViolation = true;
      } else if(r instanceof IMetricsResult || r instanceof IAnalyzerInfo){
        //ignore metrics and analyzer info reports
      }
    }
  }
  
  /**
   * Closes report.
   */
  public void closeReport(IProgressMonitor monitor){
    if(_bEnabled){
      // Example: a static violation plus a setup problem gives 2 | 0x40 = 66. With no flags, 0 is
      // still passed to the context.
      int exitCode = 0;
      // exit code bits: 2 - static violation, 4 - execution failure, 0x40 - setup problem
      if(_staticViolation){
        exitCode |= 2;
      }
      if(_executionViolation){
        exitCode |= 4;
      }
      if(_setupProblem){
        exitCode |= 0x40;
      }
      // Without this interface the computed code is discarded after a debug message.
      if(_context instanceof IExitCodeServiceContext) {
        ((IExitCodeServiceContext) _context).setExitCode(exitCode);
      }
      else {
        Logger.getLogger().debug("Cannot set exit code to context, context does not implement IExitCodeServiceContext");
      }
    }

  }
  
}
