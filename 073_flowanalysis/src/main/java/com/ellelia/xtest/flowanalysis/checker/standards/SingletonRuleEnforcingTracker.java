/*
 * Shares one progress counter across threads. Each finished input increments the count under a
 * lock, and a percentage message is posted at most about once every 3000 ms. A message is also
 * always posted when the count reaches a non-zero expected total.
 */
package com.ellelia.xtest.flowanalysis.checker.standards;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.RuleEnforcingListener;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SingletonRuleEnforcingTracker extends RuleEnforcingListener
{
  private static final int _INTERVAL = 3000;
  private final Lock _lock;
  private long _lastPrintTime;
  private int _counter;
  private final int _itemsAmount;

  public SingletonRuleEnforcingTracker()
  {
    this(0);
  }

  public SingletonRuleEnforcingTracker(int itemsAmount)
  {
    _lock = new ReentrantLock();
    _lastPrintTime = System.currentTimeMillis();
    _counter = 0;
    _itemsAmount = itemsAmount;
  }

  @Override
  public void enforceInputFinished(ITestableInput testable, IProgressMonitor monitor)
  {
    final long currentTime = System.currentTimeMillis();
    _lock.lock();
    try {
      ++_counter;
      // Returns without posting unless 3000 ms have passed or this is the final item; with
      // itemsAmount 0, only the time check applies.
      if (currentTime - _lastPrintTime < _INTERVAL && !(_itemsAmount != 0 && _counter == _itemsAmount)) {
        return;
      }
      _lastPrintTime = System.currentTimeMillis();
    }
    finally {
      _lock.unlock();
    }
    noticeAboutProgress(monitor);
  }

  private synchronized void noticeAboutProgress(IProgressMonitor monitor)
  {
    int percentage = -1;
    if (_itemsAmount > 0) {
      percentage = _counter * 100 / _itemsAmount;
    }
    // No message is posted when the total is unknown (-1) or the integer percentage rounds to 0:
    // for example, 1 of 200 gives 0, while 3 of 10 gives 30.
    if (percentage > 0) {
      String message = UFormat.format(Messages.SingletonRuleEnforcingTracker_CHECKED_ITEMS, percentage);
      monitor.currentDetail(message, MessageSeverity.NORMAL);
    }
  }

}
