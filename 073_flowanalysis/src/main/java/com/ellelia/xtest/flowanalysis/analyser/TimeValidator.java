/*
 * Enforces a processing budget on violation checking, counted either in ticks or in wall-clock
 * milliseconds. Each call to pathGrown or isTimeLimitReached goes through
 * updateLimitReachedIndicator, which counts a tick and, once the current phase's budget is used
 * up, switches the indicator to a time-cancel instruction that stays until the next phase start.
 * startViolationSearchPhase must come before startViolationCompletionPhase, because the completion
 * phase takes whatever the search phase left of the total. Every timeout is also recorded in a
 * static list shared by all instances, which logStatistics later summarises.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.checker.Messages;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks whether time of processing violation checking exceeded the assumed limit.
 */
public class TimeValidator implements ITimeValidator {
  /**
   * The totals stay fixed, while the _maxElapsed fields hold the budget of the current phase and
   * equal the totals until a phase is started.
   */
  private final int _totalTime;
  private int _maxElapsedTime;

  private final int _totalTicks;
  private int _maxElapsedTicks;

  private TimeValidatorLogger _logger = null;

  private long _hotSpotTime = -1;
  private int _ticks = 0;

  private static boolean _loggLocked = false;
  private static String[] _timeoutMessage;
  /**
   * Static, so every validator shares it; each entry holds the elapsed milliseconds and ticks of
   * one timeout.
   */
  private static List<Pair<Long, Integer>> _timeoutStatistics = new ArrayList<Pair<Long, Integer>>();

  /**
   * Indicates whether path building should be interrupted because the limit was reached.
   */
  private PathBuildingInstruction _limitReachedIndicator = PathBuildingInstruction.CONTINUE_PATH;

  /**
   * @param timeoutTime - time in miliseconds to process violations checking.
   * @param timeoutTicks - number of ticks to process violations checking.
   */
  public TimeValidator(int timeoutTime, int timeoutTicks) {
    _totalTime = timeoutTime;
    _maxElapsedTime = timeoutTime;

    _totalTicks = timeoutTicks;
    _maxElapsedTicks = timeoutTicks;
  }

  @Override
  public PathBuildingInstruction pathGrown(PathGrowthEvent evt) {
    updateLimitReachedIndicator();
    return _limitReachedIndicator;
  }

  @Override
  public boolean isTimeLimitReached() {
    updateLimitReachedIndicator();
    return _limitReachedIndicator == PathBuildingInstruction.CANCEL_PATH_BUILDING_TIME;
  }

  @Override
  public void startViolationSearchPhase(IRuleDescriptor descriptor, IControlFlowElement startElement, int bareSearchPart) {
    // The search budget is bareSearchPart percent of the total, truncated by integer division:
    // 10000 ms at 30 gives 3000 ms, and 7 ticks at 50 gives 3.
    _maxElapsedTime = (_totalTime * bareSearchPart) / 100;
    _maxElapsedTicks = (_totalTicks * bareSearchPart) / 100;
    _logger = new TimeValidatorLogger(descriptor, startElement);

    _hotSpotTime = System.currentTimeMillis();
    _ticks = 0;
    _limitReachedIndicator = PathBuildingInstruction.CONTINUE_PATH;
  }

  @Override
  public void startViolationCompletionPhase() {
    // This relies on the _maxElapsed fields still holding the search budget, so the completion
    // phase gets the rest, 10000 - 3000 = 7000 ms; a second call in a row would hand back the
    // search budget.
    _maxElapsedTime = _totalTime - _maxElapsedTime;
    _maxElapsedTicks = _totalTicks - _maxElapsedTicks;

    _hotSpotTime = System.currentTimeMillis();
    _ticks = 0;
    _limitReachedIndicator = PathBuildingInstruction.CONTINUE_PATH;
  }

  @Override
  public boolean isNotNull() {
    return true;
  }

  private void timeElapsed(long elapsedTime) {
    _limitReachedIndicator = PathBuildingInstruction.CANCEL_PATH_BUILDING_TIME;
    if (_logger != null) {
      _logger.report(elapsedTime, _maxElapsedTime, _ticks);
    }

    addStatistics(elapsedTime, _ticks);
  }

  private void updateLimitReachedIndicator() {
    // Once cancelled, ticks stop counting and no further timeout is reported or recorded until a
    // phase start resets the indicator.
    if (_limitReachedIndicator == PathBuildingInstruction.CONTINUE_PATH) {
      ++_ticks;
      // A tick limit takes precedence, and elapsed time is then measured only for the report; the
      // clock decides only when ticks are -1, and with both totals -1 the indicator never changes.
      if (_totalTicks != -1) {
        if (_ticks >= _maxElapsedTicks) {
          timeElapsed(System.currentTimeMillis() - _hotSpotTime);
        }
      } else if (_totalTime != -1){
        long elapsedTime = System.currentTimeMillis() - _hotSpotTime;
        if (elapsedTime >= _maxElapsedTime) {
          timeElapsed(elapsedTime);
        }
      }
    }
  }

  /**
   * Synchronized on the class because the list is static state that any validator instance adds
   * to.
   */
  private static void addStatistics(long elapsedTime, int elapsedTicks) {
    synchronized (TimeValidator.class) {
      _timeoutStatistics.add(new Pair<Long, Integer>(Long.valueOf(elapsedTime), Integer.valueOf(elapsedTicks)));
    }
  }

  public static void logStatistics() {
    // The array is replaced on every call and keeps null entries when there were no timeouts;
    // getMessages returns null before the first call.
    _timeoutMessage = new String[2];
    Logger.INSTANCE.info(_timeoutStatistics.size() + " timeouts occured.");

    if (_timeoutStatistics.size() == 0) {
      return;
    }

    // The configured strategy tells which unit was the real limit; the loop estimates, for each
    // timeout, what limit in the other unit would have stopped at the same point.
    boolean bTimeStrategy = "time".equals(FAGlobalProperties.INSTANCE.getHotSpotTimeoutStrategy());
    int timeoutValue = bTimeStrategy ? FAGlobalProperties.INSTANCE.getHotSpotTimeoutTimeValue() : FAGlobalProperties.INSTANCE
        .getHotSpotTimeoutTicksValue();
    double sumAlternativeTimeout = 0;
    int index = 0;

    for (Pair<Long, Integer> entry : _timeoutStatistics) {
      long time = entry.getFirst().longValue();
      int ticks = entry.getSecond().intValue();

      Logger.INSTANCE.info("#" + index + ": " + time + "ms, " + ticks + " ticks");

      if (bTimeStrategy) {
        // Scales the ticks reached up to the full time limit: with a 5000 ms limit, a timeout
        // after 2500 ms and 100 ticks adds 200 ticks.
        sumAlternativeTimeout += (timeoutValue * 1.0 / time) * ticks;
      } else {
        sumAlternativeTimeout += (timeoutValue * 1.0 / ticks) * time;
      }

      ++index;
    }

    if (bTimeStrategy) {
      // The early return above keeps this average from dividing by zero; the time limit itself is
      // shown in whole seconds by integer division.
      long correspondingTimeoutTicks = Math.round(sumAlternativeTimeout / _timeoutStatistics.size());
      String msgTime = UFormat.format(Messages.FaTimeStrategy_TIME, new Object[] { timeoutValue / 1000 });
      String msgInstruction = UFormat.format(Messages.FaTimeStrategy_INSTRUCTIONS, new Object[] { correspondingTimeoutTicks });
      Logger.INSTANCE.info(msgTime);
      Logger.INSTANCE.info(msgInstruction);
      _timeoutMessage[0] = msgTime;
      _timeoutMessage[1] = msgInstruction;
    } else {
      // The estimates are in milliseconds, so the average is divided by 1000 and rounded: 4600 ms
      // becomes 5 seconds.
      long correspondingTimeoutSec = Math.round((sumAlternativeTimeout / _timeoutStatistics.size()) / 1000.0);
      String msgInstruction = UFormat.format(Messages.FaInstrStrategy_INSTRUCTIONS, new Object[] { timeoutValue });
      String msgTime = UFormat.format(Messages.FaInstrStrategy_TIME, new Object[] { correspondingTimeoutSec });
      Logger.INSTANCE.info(msgInstruction);
      Logger.INSTANCE.info(msgTime);
      _timeoutMessage[0] = msgInstruction;
      _timeoutMessage[1] = msgTime;
    }
  }

  public static String[] getMessages() {
    return _timeoutMessage;
  }

  public static void lockLogging() {
    _loggLocked = true;
  }

  public static void unlockLogging() {
    _loggLocked = false;
  }

  public static boolean isLoggLocked() {
    return _loggLocked;
  }

  public static int getNumberOfTimeouts() {
    return _timeoutStatistics.size();
  }

  private final static class TimeValidatorLogger {
    private final IRuleDescriptor _descriptor;
    private final IControlFlowElement _element;

    private final static String _MESSAGE_PATTERN = "{0} ({1}, {2}, {3}): processing time limit reached for suspicious point: {4}";

    private TimeValidatorLogger(IRuleDescriptor descriptor, IControlFlowElement element) {
      _descriptor = descriptor;
      _element = element;
    }

    private void report(long elapsedTime, long maxElapsedTime, int ticks) {
      String sRuleCompleteId = _descriptor.getRuleDescription().getRuleId();
      Logger.INSTANCE.info(UFormat.format(_MESSAGE_PATTERN, new Object[] { sRuleCompleteId, elapsedTime, maxElapsedTime, ticks,
          _element }));
    }
  }
}
