/*
 * A comparison strategy for lists of test actions, exposed as a lazily created singleton. It turns
 * each list into an EMF model through ActionMetaModel and compares the two with EmfComparison,
 * reporting progress through a LoggingMonitor. init rebuilds the action metamodel.
 */
package com.ellelia.selenic.match.emf;

import com.ellelia.selenic.match.IComparison;
import com.ellelia.selenic.match.IComparisonStrategy;
import com.ellelia.selenic.session.ITestAction;

import java.util.List;
import java.util.concurrent.TimeoutException;

import org.eclipse.emf.common.util.Monitor;

public final class EmfActionComparisonStrategy
  implements IComparisonStrategy<ITestAction, List<ITestAction>> {

  private EmfActionComparisonStrategy() {}

  @Override
  public IComparison<ITestAction, List<ITestAction>>
    match(List<ITestAction> left, List<ITestAction> right) {

    return match(new LoggingMonitor(Logger.getLogger()), left, right);
  }

  @Override
  public IComparison<ITestAction, List<ITestAction>>
    match(List<ITestAction> left, List<ITestAction> right, long timeout)
      throws InterruptedException, TimeoutException {

    // One monitor is shared by the timeout wrapper and the comparison it runs, so both observe the
    // same progress and cancellation state.
    Monitor monitor = new LoggingMonitor(Logger.getLogger());

    return EmfComparison
      .match(monitor, () -> match(monitor, left, right), timeout);
  }

  private IComparison<ITestAction, List<ITestAction>> match(Monitor monitor,
      List<ITestAction> left, List<ITestAction> right) {

    // The lambda is the converter EmfComparison uses to turn an action list into a model while
    // filling the node mapping.
    return new EmfComparison<>(monitor, left, right,
      (actions, nodeMapping) -> ActionMetaModel.buildDataModel(monitor, actions,
        nodeMapping));
  }

  @Override
  public void init() {
    ActionMetaModel.initMetaModel();
  }

  public static EmfActionComparisonStrategy getInstance() {
    return SingletonHolder.INSTANCE;
  }


  /**
   * The holder class is initialized on the first getInstance call, and JVM class initialization
   * ensures the instance is created once.
   */
  private static final class SingletonHolder {

    private static final EmfActionComparisonStrategy INSTANCE =
      new EmfActionComparisonStrategy();
  }
}
