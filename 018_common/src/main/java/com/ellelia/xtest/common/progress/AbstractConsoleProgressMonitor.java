package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressCountFormatter;
import com.ellelia.xtest.common.api.progress.IProgressStats;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.TimeFormat;
import com.ellelia.xtest.common.text.UString;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Common functionality for console progress monitors.
 */
public abstract class AbstractConsoleProgressMonitor extends ProgressMonitor {

  /**
   * Implements common functionality for console progress output.
   */
  protected static abstract class AbstractConsoleReceiver implements IProgressOutputReceiver {

    /**
     * Per-task tick interval state, keyed by the string form of the event's source hash, so each
     * task gets its own interval timing.
     */
    private final Map<String, IntervalsInfo> _ticksIntervals = new HashMap<>();
    /**
     * Per-task widest line seen so far, used to align timing info in a column; it only grows and
     * never goes below 70.
     */
    private final Map<String, Integer> _longestLines = new HashMap<>();

    ////////////////////////////////////////////////////////////////////////////
    // IProgressOutputReceiver interface implementation

    @Override
    public synchronized void showProgress(ProgressEvent event) {
      // Suppressed ticks and attribute changes are dropped before any line is built, so they also
      // never update interval state.
      if (!checkShowEvent(event)) {
        return;
      }

      final String sLine = buildProgressLine(event);
      // An all-blank line is not printed; buildProgressLine returns "" when nothing meaningful was
      // added.
      if (sLine.trim().length() > 0) {
        print(event, sLine);
      }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Abstract API

    /**
     * Sends progress text to a given output channel.
     * @param event A progress report for context information about an output source.
     * @param sLine Line of progress text.
     */
    abstract protected void print(ProgressEvent event, String sLine);

    ////////////////////////////////////////////////////////////////////////////
    // API for subclasses

    /**
     * Subclasses may decide to not show the arrows.
     * @return <code>true</code> if the arrows should be shown.
     */
    protected boolean shouldShowArrows() {
      return true;
    }

    /**
     * Subclasses may decide not to show percentage of progress (used along with a bar).
     * @return <code>true</code> if the progress percentage should be shown.
     */
    protected boolean shouldShowPercentage() {
      return true;
    }

    /**
     * Returns the message severity associated with a progress event.
     * Severity is useful for filtering message output.
     * @param event A progress event.
     * @return Corresponding message severity.
     */
    protected MessageSeverity matchSeverity(ProgressEvent event) {
      // An explicit severity on the event overrides every hint-based rule below.
      if (event.severity != null) {
        return event.severity;
      }

      final ProgressDisplayHints hints = event.outputHints;
      if (hints == null) {
        return MessageSeverity.NORMAL;
      }

      final ProgressEvent.Type eventType = event.type;
      // With interval display on, tick severity depends on elapsed time and may be null, meaning
      // the tick is hidden.
      if (hints.bShowTicksInIntervals && eventType == ProgressEvent.Type.Tick) {
        return matchTickTimeSeverity(event);
      }

      switch (eventType) {
        case TaskStarted:
          return hints.taskStartedSeverity;
        case Tick:
          return hints.tickSeverity;
        case TaskEnded:
          return hints.taskEndedSeverity;
        case AttributeChange:
          return hints.attributeChangeSeverity;
        default:
          return MessageSeverity.NORMAL;
      }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Implementation

    // Severity grows with the time elapsed since the last shown tick of the task;
    // null means the tick should not be shown.
    private MessageSeverity matchTickTimeSeverity(ProgressEvent event) {
      final IntervalsInfo info = getIntervalsInfo(event);

      final long lTickTime = event.lTime;
      // The first tick of a task only records its time and is never shown.
      if (info._lTickTime <= 0) {
        info.init(lTickTime);
        return null;
      }
      final ProgressDisplayHints hints = event.outputHints;
      // Elapsed whole seconds; event times are in milliseconds, so 2500 ms becomes 2.
      final long lSecondsSince = (lTickTime - info._lTickTime)/1000;
      // For example, with intervalTimeBase 10, a gap of 30 s or more always gives HIGH and
      // restarts the interval.
      if (lSecondsSince >= 3*hints.intervalTimeBase) {
        info.reset(lTickTime);
        return MessageSeverity.HIGH;
      }
      // Each lower level is shown at most once per interval unless it is the configured maximum,
      // in which case the interval restarts right away.
      if ( lSecondsSince >= 2*hints.intervalTimeBase && !info._bShownMedium ) {
        if (hints.intervalsMaxSeverity == MessageSeverity.NORMAL) {
          info.reset(lTickTime);
        } else {
          info._bShownMedium = true;
        }
        return MessageSeverity.NORMAL;
      }
      if ( lSecondsSince >= hints.intervalTimeBase && !info._bShownLow ) {
        if (hints.intervalsMaxSeverity == MessageSeverity.LOW) {
          info.reset(lTickTime);
        } else {
          info._bShownLow = true;
        }
        return MessageSeverity.LOW;
      }
      return null;
    }

    /**
     * Composes progress line from data contained in the progress report.
     *
     * @param event A progress report for context information about a progress event.
     * @return ready line of progress which can be shown to a user.
     */
    private String buildProgressLine(ProgressEvent event) {
      final StringBuilder sb = new StringBuilder();

      // Call order matters: each helper appends to the same buffer, and later ones use the earlier
      // results for separators.
      boolean bArrowsAdded = addArrows(sb, event);
      boolean bTaskHierarchyAdded = addTaskHierarchy(sb, event);
      boolean bDetailAdded = addDetail(sb, event, bTaskHierarchyAdded);
      boolean bTickInfoAdded = addTickInfo(sb, event, bDetailAdded);
      boolean bTimingInfoAdded = addTimingInfo(sb, event);

      // (TASK).(ARROW | TICK INFO)
      boolean bShowLine = (bTaskHierarchyAdded && (bArrowsAdded || bTickInfoAdded))
                          // (DETAIL)
                        || bDetailAdded
                          // (TIMING INFO)
                        || bTimingInfoAdded;
      if (!bShowLine) {
        return "";
      }

      // The percentage prefix goes in only after the line is known to be shown, so empty lines
      // stay empty.
      insertPercentage(sb, event);

      return sb.toString();
    }

    private boolean addArrows(StringBuilder sb, ProgressEvent event) {
      if (!shouldShowArrows()) {
        return false;
      }

      if (event.type == ProgressEvent.Type.TaskStarted && !event.bUnnamedTask) {
        sb.append("> ");
        return true;
      }
      if (event.type == ProgressEvent.Type.TaskEnded && !event.bUnnamedTask) {
        sb.append("< ");
        return true;
      }
      if (event.type == ProgressEvent.Type.TaskCanceled && !event.bUnnamedTask) {
        sb.append("C ");
        return true;
      }

      // assume subsequent events
      if (UString.isNonEmptyTrimmed(event.sDetail) || (event.asCurrentTask.length > 0)) {
        sb.append("  ");
      }
      return false;
    }

    /**
     * Adds a path in the task hierarchy. This consists of a task name and may span several task levels.
     *
     * @param sb An output buffer for string data.
     * @param event A progress report for context information about a progress event.
     * @return <code>true</code> if any task name was added.
     */
    private static boolean addTaskHierarchy(StringBuilder sb, ProgressEvent event) {
      final int length = event.asCurrentTask.length;
      for (int i = 0; i < length; i++) {
        // Levels are joined with " > ", and the last one has no trailing separator, e.g. {"A","B"}
        // gives "A > B".
        if ( i < (length-1) ) {
          sb.append(event.asCurrentTask[i]).append(" > ");
        }
        else {
          sb.append(event.asCurrentTask[i]);
        }
      }
      if (length > 0) {
        return true;
      }
      return false;
    }

    /**
     * Adds a progress report detail, i.e. a comment about an event.
     *
     * @param sb An output buffer for string data.
     * @param event A progress report for context information about a progress event.
     * @param hierarchyAdded Whether or not hierarchy was already added to the buffer.
     * @return <code>true</code> if the detail was added.
     */
    private static boolean addDetail(StringBuilder sb, ProgressEvent event, boolean hierarchyAdded) {
      if (UString.isEmptyTrimmed(event.sDetail)) {
        return false;
      }

      if (hierarchyAdded){
        sb.append(": ");
      }
      sb.append(event.sDetail);
      return true;
    }

    private static boolean addTickInfo(StringBuilder sb, ProgressEvent event, boolean detailAdded) {
      // Attribute changes, tasks with no gathered ticks, and root events carry no count part.
      if ( (event.type == ProgressEvent.Type.AttributeChange) ||
           (event.lGatheredTicks <= 0) ||
           (event.bIsRoot) )
      {
        return false;
      }

      // An unnamed task shows counts only when a detail gives them context.
      if (event.bUnnamedTask && !detailAdded) {
        return false;
      }

      sb.append(": ");

      addCountsInfo(sb, event);

      return true;
    }

    private static void addCountsInfo(StringBuilder sb, ProgressEvent event) {
      final IProgressCountFormatter counter = event.progressCounter;
      if (counter != null) {
        // A custom counter overrides both the numeric and the percentage formats.
        sb.append(counter.format(event.lGatheredTicks, event.lTotalTicks));
      }
      else if (event.bMeasurableTask) {
        final ProgressDisplayHints outputHints = event.outputHints;
        if ( (outputHints != null) && outputHints.bPresentProgressInNumbers ) {
          sb.append(event.lGatheredTicks).append('/').append(event.lTotalTicks);
        } else {
          sb.append(PERCENT_FORMATTER.format(event.dCurrentProgress));
        }
      } else {
        sb.append(event.lGatheredTicks);
        // Non-measurable tasks show "n/?" while running and only "n" once ended, since the total
        // is known then.
        if (event.type != ProgressEvent.Type.TaskEnded) {
          sb.append("/?");
        }
      }

      sb.append(' ');
    }

    private boolean addTimingInfo(StringBuilder sb, ProgressEvent event) {
      final IProgressStats progressStats = event.progressStats;
      if (progressStats == null) {
        return false;
      }

      // Canceled tasks show neither total time nor an ETA.
      if (event.type == ProgressEvent.Type.TaskCanceled) {
        return false;
      }

      final StringBuilder timeInfo = new StringBuilder();

      if (event.type == ProgressEvent.Type.TaskEnded) {
        long lTotal = progressStats.getTotalTime();

        if (event.asCurrentTask.length > 0) {
          final String sTaskName = event.asCurrentTask[event.asCurrentTask.length - 1];
          timeInfo.append(" >>> ").append(NLS.getFormatted(Messages.TASK_TIME, sTaskName)).append(' ');
        } else {
          timeInfo.append(" >>> ").append(Messages.TOTAL_TIME).append(' ');
        }

        TimeFormat.appendTime(lTotal, timeInfo, false, 2);
      }

      long lETA = progressStats.getTimeLeftEstimate(event.lGatheredTicks, event.lRemainingTicks);
      // Estimates are in milliseconds; negative values mean no estimate is available.
      if (lETA >= 1000) { // we skip showing ETA less than 1 sec
        String sETALabel = progressStats.getTimeLeftLabel();
        if (sETALabel == null) {
          sETALabel = Messages.ETA_LABEL;
        }

        timeInfo.append(' ').append(sETALabel).append(' ');

        TimeFormat.appendTime(lETA, timeInfo, true, 0);
      }

      if (timeInfo.length() <= 0){
        return false;
      }

      // Padding happens before the time info is appended, so the stored longest length counts only
      // the part before the timing column.
      prepareLineForTimeInfo(event, sb);
      sb.append(timeInfo);

      return true;
    }

    private void prepareLineForTimeInfo(ProgressEvent event, StringBuilder sb) {
      final int longestLine = findLongestLine(event, sb);

      // Timing info starts 5 columns past the widest line of this task, and at least at column 75.
      final int timingInfoOffset = longestLine + 5;
      while (sb.length() < timingInfoOffset) {
        sb.append(' ');
      }
    }

    private int findLongestLine(ProgressEvent event, StringBuilder sb) {
      final int length = sb.length();

      final String sTaskId = getTaskId(event);
      Integer longestLine = _longestLines.get(sTaskId);
      if (longestLine == null) {
        longestLine = 0;
      }
      longestLine = Math.max(longestLine, length); // update with the length
      // The 70-column floor keeps short lines of different tasks aligned.
      longestLine = Math.max(longestLine, 70); // with minimum limit
      _longestLines.put(sTaskId, longestLine);

      return longestLine;
    }

    private void insertPercentage(StringBuilder sb, ProgressEvent event) {
      // Nothing is inserted into an empty buffer, so the blank-line check in showProgress still
      // holds.
      if (shouldShowPercentage() && (sb.length() > 0)) {
        sb.insert(0,
          new StringBuilder()
          .append('[').append(PERCENT_FORMATTER.format(event.dCurrentRootProgress)).append("] "));
      }
    }

    private static boolean checkShowEvent(ProgressEvent event) {
      final ProgressDisplayHints hints = event.outputHints;
      if (hints == null) {
        return true;
      }
      if (event.type != ProgressEvent.Type.Tick) {
        if (hints.bSuppressAttributeChanges && (event.type == ProgressEvent.Type.AttributeChange ) ) {
          return false;
        }
        return true;
      }

      if (hints.bSuppressTicks) {
        return false;
      }

      return true;
    }

    private IntervalsInfo getIntervalsInfo(ProgressEvent event) {
      final String sTaskId = getTaskId(event);
      IntervalsInfo info = _ticksIntervals.get(sTaskId);
      if (info == null) {
        info = new IntervalsInfo();
        _ticksIntervals.put(sTaskId, info);
      }
      return info;
    }

    private static String getTaskId(ProgressEvent event) {
      return String.valueOf(event.sourceHash);
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // private classes

  private static final class IntervalsInfo {

    long _lTickTime = -1;
    boolean _bShownLow = false;
    boolean _bShownMedium = false;

    public IntervalsInfo() {
    }

    public void init(long lStartTime){
      reset(lStartTime);
    }

    public void reset(long lTickTime){
      _lTickTime = lTickTime;
      _bShownLow = false;
      _bShownMedium = false;
    }
  }

  private static final PercentFormatter PERCENT_FORMATTER = new PercentFormatter();

  private static final class PercentFormatter {

    /**
     * The format is shared and static, so this setup affects every instance.
     */
    private static final NumberFormat PERCENT_FORMAT = NumberFormat.getPercentInstance();

    {
      // An instance initializer changes the static format each time a PercentFormatter is built.
      PERCENT_FORMAT.setMaximumFractionDigits(0);
    }

    public PercentFormatter() {
    }

    /**
     * Formats the progress percentage.
     *
     * @param number percentage value between 0 and 1.
     */
    public String format(double number) {
      final StringBuilder sb = new StringBuilder();
      // A leading space pads single-digit percentages to the width of two-digit ones, e.g. " 5%"
      // next to "42%".
      if (number < .1) { // less than 10%
        sb.append(' ');
      }
      sb.append(PERCENT_FORMAT.format(number));
      return sb.toString();
    }
  }
}
