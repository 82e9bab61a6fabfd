package com.ellelia.xtest.common.api.progress;

import com.ellelia.xtest.common.api.MessageSeverity;

/**
 * Hints of how the progress of a task is shown: the severity of each kind of progress event
 * (<code>null</code> hides the event) and how ticks are shown.
 */
public class ProgressDisplayHints
{
  /** Severity of the task start, <code>null</code> to hide it. */
  public MessageSeverity taskStartedSeverity = MessageSeverity.NORMAL;

  /** Severity of a tick, <code>null</code> to hide it. */
  public MessageSeverity tickSeverity = MessageSeverity.NORMAL;

  /** Severity of the task end, <code>null</code> to hide it. */
  public MessageSeverity taskEndedSeverity = MessageSeverity.NORMAL;

  /** Severity of a change of the detail or the statistics, <code>null</code> to hide it. */
  public MessageSeverity attributeChangeSeverity = MessageSeverity.NORMAL;

  /** Show ticks only when some time has passed since the last shown one, growing in severity. */
  public boolean bShowTicksInIntervals = false;

  /** Base of the tick intervals, in seconds. */
  public int intervalTimeBase = 10;

  /** Highest severity of the interval ticks before the interval starts again. */
  public MessageSeverity intervalsMaxSeverity = MessageSeverity.HIGH;

  /** Show the progress as counts of done ticks. */
  public boolean bPresentProgressInNumbers = false;

  /** Hide changes of the detail or the statistics. */
  public boolean bSuppressAttributeChanges = false;

  /** Hide the ticks. */
  public boolean bSuppressTicks = false;

  /** Sub-tasks keep these hints and cannot set their own. */
  public boolean bOverrideChildren = false;

  /**
   * With the defaults, every event shows at NORMAL and each tick is shown. Sub-tasks may also set
   * their own hints.
   */
  public ProgressDisplayHints()
  {}

  /** Sets the severity of every kind of progress event. */
  public void setAllSeverities( MessageSeverity severity )
  {
    // Sets only the four event severities. The suppress flags and interval settings keep their
    // values.
    taskStartedSeverity = severity;
    tickSeverity = severity;
    taskEndedSeverity = severity;
    attributeChangeSeverity = severity;
  }

  /** @return hints showing every progress event with given severity */
  public static ProgressDisplayHints severity( MessageSeverity severity )
  {
    ProgressDisplayHints hints = new ProgressDisplayHints();
    hints.setAllSeverities( severity );
    return hints;
  }

  /** @return hints showing the start and end of tasks with high severity, the rest with given one */
  public static ProgressDisplayHints highSeverityForTaskEdges( MessageSeverity severity )
  {
    // Built on severity(), so ticks and attribute changes keep the given severity, which may be
    // null to hide them.
    ProgressDisplayHints hints = severity( severity );
    hints.taskStartedSeverity = MessageSeverity.HIGH;
    hints.taskEndedSeverity = MessageSeverity.HIGH;
    return hints;
  }

  /** @return hints showing nothing of the task nor of its sub-tasks */
  public static ProgressDisplayHints doNotShowAtAll()
  {
    // Null severities hide each event. The suppress flags also hide ticks and details.
    // bOverrideChildren stops sub-tasks from setting their own hints, so nothing nested shows
    // either.
    ProgressDisplayHints hints = severity( null );
    hints.bSuppressTicks = true;
    hints.bSuppressAttributeChanges = true;
    hints.bOverrideChildren = true;
    return hints;
  }

  /** @return hints showing every progress event but the task end */
  public static ProgressDisplayHints doNotShowWhenTaskEnds()
  {
    ProgressDisplayHints hints = new ProgressDisplayHints();
    // The other events stay at the NORMAL default.
    hints.taskEndedSeverity = null;
    return hints;
  }
}
