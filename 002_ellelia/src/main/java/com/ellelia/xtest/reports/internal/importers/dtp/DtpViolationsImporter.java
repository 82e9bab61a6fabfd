/*
 * Builds the DTP REST clients for static-analysis, test-case, execution and review findings, in
 * that order, and wraps them in a DtpImportViolationsResult that streams violations from them. A
 * failed registry lookup, a client-creation error, or having no client at all yields an
 * ErrorResult instead. A background thread advances the progress monitor while downloads run: the
 * importer starts the task and the thread, and the result switches the thread between active and
 * idle and ends it.
 */
package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.DtpUtil;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.iterators.AbstractIterator;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.common.math.NumberUtil;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.results.api.importer.IViolationImportResult;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.testcases.api.ITestIdentifierService.ITestIdentifierAdapter;

import java.util.ArrayList;
import java.util.List;

public class DtpViolationsImporter {

  /**
   * An empty result whose only content is its error message, with count and index both 0.
   */
  private static final class ErrorResult extends AbstractIterator<IViolation> implements
      IViolationImportResult {

    private final String _sError;

    private ErrorResult( String sError ) {
      super();
      _sError = sError;
    }

    @Override
    public String getErrorMessage() {
      return _sError;
    }

    @Override
    protected IViolation fetchNext() {
      return null;
    }

    @Override
    public int getCount() {
      return 0;
    }

    @Override
    public int getIndex() {
      return 0;
    }

  }

  public IViolationImportResult importViolations( IParasoftServiceContext context,
      IImportPreferences preferences, IImportLocationMatcher locationMatcher,
      ITestIdentifierAdapter testIdentifierAdapter, IProgressMonitor monitor ) {
    monitor = ProgressMonitorUtil.nonNull(monitor);
    // The progress bar has 100 ticks, which the thread hands out over time rather than from real
    // download sizes.
    final DtpImporterProgressThread progressThread = new DtpImporterProgressThread(monitor, 100);
    // Starts the monitor task before the registry check, but the ticking thread is started only
    // once a registry exists.
    progressThread.init();
    final IDtpServiceRegistry registry = ServiceUtil.getService(IDtpServiceRegistry.class, context);
    if (registry == null) {
      final String sError = "Failed to locate service registry.";
      Logger.getLogger().warn(sError);
      return new ErrorResult(sError);
    }
    Logger.getLogger().info("Importing Quality Tasks from DTP...");
    progressThread.start();

    return getResult(context, preferences, locationMatcher, testIdentifierAdapter, registry, progressThread);
  }

  protected IViolationImportResult getResult( IParasoftServiceContext context,
                                              IImportPreferences preferences,
                                              IImportLocationMatcher locationMatcher,
                                              ITestIdentifierAdapter testIdentifierAdapter,
                                              IDtpServiceRegistry registry,
                                              DtpImporterProgressThread progressThread ) {
    // The order of addition is the order of import, because the result consumes clients from the
    // front; a factory that returns null is simply left out.
    List<AbstractXRestViolationsClient> clients = new ArrayList<AbstractXRestViolationsClient>();
    try {
      AbstractXRestViolationsClient staticViolationsClient = createStaticViolationsClient(
          registry, preferences);
      if (staticViolationsClient != null) {
        clients.add(staticViolationsClient);
      }
      AbstractXRestViolationsClient testCaseViolationsClient = createTestCaseViolationsClient(
          registry, preferences, testIdentifierAdapter);
      if (testCaseViolationsClient != null) {
        clients.add(testCaseViolationsClient);
      }
      AbstractXRestViolationsClient executionViolationsClient = createExecutionViolationsClient(
          registry, preferences, testIdentifierAdapter);
      if (executionViolationsClient != null) {
        clients.add(executionViolationsClient);
      }
      AbstractXRestViolationsClient reviewViolationsClient = createReviewViolationsClient(registry,
          preferences);
      if (reviewViolationsClient != null) {
        clients.add(reviewViolationsClient);
      }
    } catch (final DtpException dtpe) {
      Logger.getLogger().warn(dtpe);
      return new ErrorResult(DtpUtil.getDTPErrorMessage(dtpe));
    }

    // Needed because DtpImportViolationsResult rejects an empty client list with
    // IllegalArgumentException.
    if (clients.isEmpty()) {
      return new ErrorResult(Messages.DTP_FAILED_SERVICE_NOT_AVAILABLE);
    }

    final IViolationImportResult result = new DtpImportViolationsResult(context, preferences,
        locationMatcher, clients, progressThread);
    return result;
  }

  /**
   * The client factories are protected so that a subclass can replace or suppress a client;
   * returning null drops it from the import.
   */
  protected AbstractXRestViolationsClient createStaticViolationsClient( IDtpServiceRegistry registry,
                                                                      IImportPreferences prefs )
      throws DtpException {
    return XRestStaticViolationsClient.create(registry, prefs, new XRestRulesForBuildClient(
        registry.getPreferences()));
  }

  protected AbstractXRestViolationsClient createReviewViolationsClient( IDtpServiceRegistry registry,
                                                                      IImportPreferences prefs )
      throws DtpException {
    return XRestReviewViolationsClient.create(registry, prefs);
  }

  protected AbstractXRestViolationsClient createTestCaseViolationsClient( IDtpServiceRegistry registry,
                                                                        IImportPreferences prefs,
                                                                        ITestIdentifierAdapter testIdentifierAdapter )
      throws DtpException {
    return XRestTestCaseViolationsClient.create(registry, prefs, testIdentifierAdapter);
  }

  protected AbstractXRestViolationsClient createExecutionViolationsClient(IDtpServiceRegistry registry,
                                                                          IImportPreferences prefs,
                                                                          ITestIdentifierAdapter testIdentifierAdapter )
      throws DtpException {
    return XRestExecutionViolationsClient.create(registry, prefs, testIdentifierAdapter);
  }

  public static final class DtpImporterProgressThread extends Thread {

    private final IProgressMonitor _monitor;
    private final int _ticks;
    /**
     * True while a download runs; when it is false, the run loop waits instead of ticking.
     */
    private boolean _bActive = true;
    private boolean _bFinished = false;

    DtpImporterProgressThread( IProgressMonitor monitor, int ticks ) {
      _monitor = monitor;
      _ticks = ticks;
    }

    private void init() {
      _bActive = true;
      _monitor.startTask(Messages.IMPORTING_FROM_DTP, _ticks);
    }

    /**
     * Idempotent; wake releases a run loop that is waiting while inactive so it can see the
     * finished flag and exit.
     */
    public void endTask() {
      if (_bFinished) {
        return;
      }
      _bFinished = true;
      _monitor.endTask();
      this.wake();
    }

    /**
     * Only activation wakes the thread; deactivation is noticed on the next loop pass.
     */
    public void setActive( boolean bActive ) {
      _bActive = bActive;
      if (_bActive) {
        this.wake();
      }
    }

    public boolean isCanceled() {
      return _monitor.isCanceled();
    }

    /**
     * notifyAll must be called while holding this object's monitor, which is the same lock the run
     * loop waits on.
     */
    private void wake() {
      synchronized (this) {
        this.notifyAll();
      }
    }

    @Override
    public void run() {
      try {
        // Ticks come every increaseStep passes of roughly 500 ms each, so the bar slows as it
        // fills and never passes _ticks.
        int increaseStep = 1;
        int ticksCount = 0;
        int iterationCount = 0;
        while (true) {
          iterationCount++;
          if (_bFinished) {
            return;
          }
          if (ticksCount >= _ticks) {
            return;
          }
          if (iterationCount % increaseStep == 0) {
            iterationCount = 0;
            _monitor.tick();
            ticksCount++;
            final int remainingTicks = _ticks - ticksCount;
            if (remainingTicks > 0) {
              // With 100 ticks the step stays 1 up to tick 50, becomes ceil(50/49)=2 at tick 51,
              // and becomes ceil(50/24)=3 at tick 76; the result is then converted to an int by
              // NumberUtil.trunc.
              final double dNextStep = Math.ceil(0.5 * _ticks / remainingTicks);
              increaseStep = NumberUtil.trunc(dNextStep);
            }
          }
          long lSleepTillTick = 500;
          // The time is taken before waiting, so after a wake-up only the rest of the 500 ms is
          // slept, and nothing is slept if the wait lasted longer.
          if (!_bActive) {
            final long lNextTick = System.currentTimeMillis() + lSleepTillTick;
            synchronized (this) {
              while (!_bActive && !_bFinished) {
                this.wait();
              }
            }
            lSleepTillTick = lNextTick - System.currentTimeMillis();
          }
          if (lSleepTillTick > 0) {
            try {
              Thread.sleep(lSleepTillTick);
            } catch (final InterruptedException ie) {
              // interrupted
            }
          }
        }
      } catch (Throwable t) {
        // Any failure ends the thread and is logged, so the import itself continues without
        // progress ticks.
        Logger.getLogger().warn(t);
      }
    }
  }

}
