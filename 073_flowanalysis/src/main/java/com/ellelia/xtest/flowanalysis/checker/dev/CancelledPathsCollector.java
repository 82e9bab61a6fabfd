/*
 * Counts how often each path validator cancelled path building, keyed by the validator's class
 * name, and turns the counts into a text report. Both cancellation callbacks feed the same
 * counter. getLog reads only the length, count and time validators, then appends peak memory.
 * start clears the counts, so calling it before a run keeps the report to that run.
 */
package com.ellelia.xtest.flowanalysis.checker.dev;

import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.PathLengthValidator;
import com.ellelia.xtest.flowanalysis.analyser.TimeValidator;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.PathsNumberValidator;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens and collects information about canceled paths
 */
public final class CancelledPathsCollector extends PathBuilderListener {

  /**
   * The key is the exact runtime class name, so a subclass of a reported validator is counted
   * under its own name and does not appear in getLog.
   */
  private final Map<String, Integer> _cancelledPathsCount = new HashMap<>();

  @Override
  public void pathCancelled( FlowPath path, IPathGrowthListener cancellingValidator,
    PathBuildingInstruction cancellingStatus ) {
    recordValidatorTriggered( cancellingValidator );
  }

  @Override
  public void pathBuildingCancelled( IPathGrowthListener cancellingValidator,
    PathBuildingInstruction cancellingStatus, List<FlowPath> cancelledPaths ) {
    // A whole build cancellation adds one, however many paths are in cancelledPaths.
    recordValidatorTriggered( cancellingValidator );
  }

  /* package */void start() {
    _cancelledPathsCount.clear();
  }

  /**
   * Returns log in textual form
   */
  public String getLog() {
    final String NL = IStringConstants.LINE_SEPARATOR;
    String log = NL + "-----------------------------------------" + NL +
      "Flow Analysis depth limit hits:" + NL +
      "-----------------------------------------" + NL +
      "Path length limit triggered: " + getPathLengthValidatorTriggerCount() +
      " times" + NL +
      "Path count limit triggered : " + getPathsNumberValidatorTriggerCount() +
      " times" + NL +
      "Time limit triggered       : " + getTimeValidatorTriggerCount() + " times" + NL +
      "-----------------------------------------" + NL;

    // Divides by 1024 twice to get the megabytes the log prints; for example 52428800 becomes
    // 50.0.
    float peakMemory = USystem.getMaxMemoryUsage() / 1024f / 1024f;
    // The pattern keeps at most two decimals and drops trailing zeros: 50.0 prints as "50" and
    // 12.3456 as "12.35".
    DecimalFormat df = new DecimalFormat( "#.##" );
    log += "Peak managed heap memory consumption: " + df.format( peakMemory ) + " MB" + NL;

    return log;
  }

  int getPathLengthValidatorTriggerCount() {
    return getvalidatortriggerCount( PathLengthValidator.class );
  }

  int getPathsNumberValidatorTriggerCount() {
    return getvalidatortriggerCount( PathsNumberValidator.class );
  }

  int getTimeValidatorTriggerCount() {
    return getvalidatortriggerCount( TimeValidator.class );
  }

  private int getvalidatortriggerCount( Class<?> validatorClass ) {
    Integer value = _cancelledPathsCount.get( validatorClass.getName() );
    // A missing key means the validator never fired, so it reports 0 rather than null.
    return value == null ? 0 : value;
  }

  private void recordValidatorTriggered( IPathGrowthListener cancellingValidator ) {
    String sValidator = cancellingValidator.getClass().getName();
    Integer count = _cancelledPathsCount.get( sValidator );
    // A validator seen for the first time starts from 0, so its first trigger stores 1.
    int c = 0;
    if( count != null ) {
      c = count;
    }
    _cancelledPathsCount.put( sValidator, UInteger.get( ++c ) );
  }
}
