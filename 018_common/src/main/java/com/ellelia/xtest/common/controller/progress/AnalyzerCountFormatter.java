/*
 * Counts inputs as analyzed or skipped through addInput and reports progress by the analyzed count
 * instead of the monitor's gathered ticks. Its pattern is formatted with the violation count, the
 * base tick text and the skipped count, in that argument order.
 */
package com.ellelia.xtest.common.controller.progress;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Output the progress of the tick, based on the number of detected
 * violations and analyzed inputs.
 */
public class AnalyzerCountFormatter extends ResultsProgressCountFormatter
{
  private final String _pattern;
  private int _skippedInputs = 0;
  private int _acceptedInputs = 0;

  public AnalyzerCountFormatter(String pattern)
  {
    _pattern = pattern;
  }

  public void addInput(boolean bAnalyzed)
  {
    if (bAnalyzed)
    {
      _acceptedInputs++;
    }
    else
    {
      _skippedInputs++;
    }
  }

  @Override
  protected long getModifiedGatheredTicks(long lGatheredTicks)
  {
    return _acceptedInputs;
  }

  @Override
  protected final String getMessage(String baseTickInfo, int violations)
  {
    return NLS.getFormatted(_pattern, violations, baseTickInfo, _skippedInputs);
  }
}
