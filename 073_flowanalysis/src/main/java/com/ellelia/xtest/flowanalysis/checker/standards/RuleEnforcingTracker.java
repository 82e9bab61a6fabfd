/*
 * Reports rule-enforcement progress to a monitor. When analysis of an input starts, it records a
 * display name and the method total and posts an "analyzing" detail. Then, unless graph
 * parallelization is on, it posts one low-severity detail per method graph with a running position
 * such as 3 of 12. enforceInputStarted must run before the enforcerStarted calls of that input,
 * because it resets the counter and supplies the file name and total they print. Finishing an
 * input or a graph posts nothing.
 */
package com.ellelia.xtest.flowanalysis.checker.standards;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.RuleEnforcingListener;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.language.api.ILanguageDialect;

/**
 * Progress bar notifier for pass analysis
 */
public class RuleEnforcingTracker extends RuleEnforcingListener
{
  private final ILanguageDialect _dialect;
  private final boolean _parallelizeOnGraphs;
  /**
   * 1-based position of the next graph within the current input; it is reset to 1 for each input
   * and advanced only when per-graph reporting is on.
   */
  private int _currentMethod = 1;
  private int _currentUnitMethodsTotal = 0;
  private String _currentFileName = null;
  private String _currentTask = null;

  /**
   * @param parallelizeOnGraphs true to skip reporting progress per method
   */
  public RuleEnforcingTracker(ILanguageDialect dialect, boolean parallelizeOnGraphs)
  {
    _dialect = dialect;
    _parallelizeOnGraphs = parallelizeOnGraphs;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void enforceInputStarted(ITestableInput input, int totalCount, IProgressMonitor monitor)
  {
    if (input != null) {
      _currentFileName = _dialect.getTestableInputNameToDisplay(input);
    }
    else {
      // A null input still gets a placeholder name, so later graph messages have a file name to
      // print.
      _currentFileName = "[unknown input]";
    }
    _currentMethod = 1;
    _currentUnitMethodsTotal = totalCount;
    _currentTask = UFormat.format(Messages.FlowAnalysisRunnable_ANALYZING_TESTABLE, _currentFileName);
    monitor.currentDetail(_currentTask, "dotnet".equals(_dialect.getId()) ? MessageSeverity.LOW : MessageSeverity.NORMAL);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void enforcerStarted(IMethodCfg graph, IRuleEnforcer[] enforcers, IProgressMonitor monitor)
  {
    if (!_parallelizeOnGraphs) {
      _currentTask = UFormat.format(Messages.FlowAnalysisRunnable_ANALYZING_GRAPH, _currentFileName, String.valueOf(_currentMethod),
          String.valueOf(_currentUnitMethodsTotal), _dialect.getMethodNameToDisplay(graph.getMethod()));
      monitor.currentDetail(_currentTask, MessageSeverity.LOW);
      // Incremented after formatting, so the first graph of an input reads 1 of the total and the
      // n-th graph reads n.
      ++_currentMethod;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void enforceInputFinished(ITestableInput input, IProgressMonitor monitor)
  {
    // default implementation does nothing
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void enforcerFinished(IMethodCfg graph, IRuleEnforcer[] enforcers)
  {
    // nothing to do
  }
}
