package com.ellelia.xtest.common.problems;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Properties;

public class SetupProblemsConsoleReporterService implements IResultReporterService {

  private final IParasoftServiceContext _context;
  private SetupProblemsCollector _problemsCollector = null;

  private static final String SETUP_PROBLEMS_REPORTER_ID = "setup.problems.reporter"; //$NON-NLS-1$
  
  public SetupProblemsConsoleReporterService(IParasoftServiceContext context) {
    _context = context;
  }

  /**
   * get the reporter id.
   * 
   * @return the id.
   */
  @Override
  public String getId() {
    return SETUP_PROBLEMS_REPORTER_ID;
  }
  
  /**
   * Creates the setup problems collector if console reporting of setup problems is enabled.
   */
  @Override
  public void openReport(IControllerInfo analyzerInfo) {
    Properties prefs = _context.getPreferences();
    // Console reporting is on unless the preference is set to something other than "true" ignoring
    // case.
    if (Boolean.valueOf(prefs.getProperty("report.setup.problems.console",Boolean.TRUE.toString()))) {
      _problemsCollector = new SetupProblemsCollector();
    }
  }
  
  /**
   * Collects setup problems from the reported results.
   * 
   * @param result an <code>IResult</code> to report.
   */
  @Override
  public void reportResult(IResult result, IProgressMonitor monitor) {
    // A null collector means openReport found reporting disabled or was not called, so results are
    // ignored.
    if (_problemsCollector == null) {
      return;
    }
    
    if (result instanceof ISetupResult) {
      _problemsCollector.addSetupProblem( (ISetupResult) result);
    }
  }
  
  /**
   * Prints the collected setup problems to the console.
   */
  @Override
  public void closeReport(IProgressMonitor monitor) {
    if (_problemsCollector == null) {
      return;
    }

    ISetupResult[] setupProblems = _problemsCollector.getCollectedSetupProblems();
    printSummaryToConsole(setupProblems);
    
    // Flushed after printing so a later report cycle starts empty.
    _problemsCollector.flush();
  }
  
  private void printSummaryToConsole(ISetupResult[] setupProblems) {
    if (UArrays.isEmpty(setupProblems)) {
      return;
    }
    
    IConsole console = ConsoleServiceUtil.getConsoleSafe(_context);
    
    MessageSeverity consoleVerbosity = SetupProblemsUtil.getConsoleVerbosity(_context);
    // if there should be more info in output then display all, otherwise hide less important 
    boolean bDisplayAdditionalProblems = consoleVerbosity.ordinal() == MessageSeverity.LOW.ordinal();
    
    boolean bHeaderDisplayed = false;
    boolean bAdditionalProblems = false;
    for (ISetupResult setupResult : setupProblems) {
      // depending on severity and message type the problem will be printed as error, warning or info
      MessageSeverity problemSeverity = MessageSeverity.LOW;
      // Severity 2 or type "Misconfig" is printed as an error; everything else counts as
      // additional.
      if (setupResult.getSeverity() == 2 || "Misconfig".equals(setupResult.getType())) { //$NON-NLS-1$
        problemSeverity = MessageSeverity.HIGH;
        
      } else {
        bAdditionalProblems = true;
      }
      boolean bPrintProblem = bDisplayAdditionalProblems || 
                           problemSeverity == MessageSeverity.HIGH;
      
      // The heading is written once, just before the first problem actually printed, so filtered
      // runs without high problems print no heading.
      if (!bHeaderDisplayed && bPrintProblem) {
        // print header only if output will be printed
        console.writeln(Messages.SetupProblemsCollector_SetupProblemsHeading, MessageSeverity.HIGH);
        bHeaderDisplayed = true;
      }
      // Problems are printed only when bPrintProblem is true; hidden ones are skipped here.
      if (!bPrintProblem) {
        continue;
      }
      console.writeln("  " + setupResult.getMessage(), problemSeverity); //$NON-NLS-1$
      
      for(String sError : setupResult.getErrors()) {
        if(sError != null) {
          String[] asErrorLines = UString.toLines(sError);
          // print very first line as list-item to console output 
          if(asErrorLines.length > 0) {
            console.writeln("    - " + asErrorLines[0], problemSeverity); //$NON-NLS-1$
          }
          for (int i = 1; i < asErrorLines.length; i++) {
            console.writeln("       " + asErrorLines[i], problemSeverity); //$NON-NLS-1$
          }
        }
      }
    }
    
    // When lower problems were hidden, a note points to console.verbosity.level; the wording
    // differs depending on whether anything was printed above it.
    if (bAdditionalProblems && !bDisplayAdditionalProblems) {
      if (bHeaderDisplayed) {
        // print separator from high priority problems
        console.writeln("", MessageSeverity.HIGH); //$NON-NLS-1$
        String sMessage = NLS.bind(Messages.SetupProblemsCollector_AdditionalSetupProblems, "console.verbosity.level"); //$NON-NLS-1$
        console.writeln(sMessage, MessageSeverity.HIGH);
      } else {
        String sMessage = NLS.bind(Messages.SetupProblemsCollector_NotPrintedSetupProblems, "console.verbosity.level"); //$NON-NLS-1$
        console.writeln(sMessage, MessageSeverity.HIGH);
      }
    }
  }
}
