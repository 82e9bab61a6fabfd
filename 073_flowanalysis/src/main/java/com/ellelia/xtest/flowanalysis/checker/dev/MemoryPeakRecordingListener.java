/*
 * Rule-enforcing listener that tracks the highest heap usage seen across the run. Only the two
 * input-finished callbacks act: each samples current heap usage and keeps the maximum. Every other
 * callback is empty.
 */
package com.ellelia.xtest.flowanalysis.checker.dev;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.ruleengine.RuleEnforcingListener;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelUnit;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.List;

public class MemoryPeakRecordingListener extends RuleEnforcingListener  {

  /**
   * Stays 0 until the first input finishes, and it only grows, since lower samples are ignored.
   */
  private long peakHeapMemoryUsage = 0L;

  public long getPeakHeapMemoryUsage() {
    return peakHeapMemoryUsage;
  }

  public void enforceInputStarted(ITestableInput input, int totalCount, IConsole console, IProgressMonitor monitor) {
  }

  public void enforceInputFinished(ITestableInput input, IConsole console, IProgressMonitor monitor) {
    pollMemoryUsage();
  }

  @Override
  public void enforceInputFinished(ITestableInput input, IProgressMonitor monitor) {
    pollMemoryUsage();
  }

  public void enforcerStarted(IMethodCfg graph, IRuleEnforcer[] rules, IConsole console, IProgressMonitor monitor) {
  }

  public void enforcerFinished(IModelMethod executableMember) {
  }

  public void enforceUnitStarted(IModelUnit unit, int totalCount) {
  }

  public void elementProcessed() {
  }
  
  /**
   * Sums the bytes in use across every HEAP-type memory pool at this moment: pools using 40 MB and
   * 60 MB give 100 MB. A later sample of 90 MB leaves the peak at 100 MB, and usage between
   * samples is never seen.
   */
  private void pollMemoryUsage() {
    long usage = 0;

    List<MemoryPoolMXBean> memBeans = ManagementFactory.getMemoryPoolMXBeans();
    for (MemoryPoolMXBean memoryPoolMXBean : memBeans) {
      if (!MemoryType.HEAP.equals(memoryPoolMXBean.getType())) {
        continue;
      }
      usage += memoryPoolMXBean.getUsage().getUsed();
    }

    if (usage > peakHeapMemoryUsage) {
      peakHeapMemoryUsage = usage;
    }
  }
}
