package com.ellelia.jtest.globals;

import com.ellelia.jtest.common.api.IJtestContextRelatedDataCollectorService;
import com.ellelia.jtest.common.util.PropertiesUtil;
import com.ellelia.jtest.database.api.IDatabaseFacade;
import com.ellelia.jtest.globals.utils.GlobalsServiceUtil;
import com.ellelia.jtest.standards.api.preferences.ParallelPrefsUtil;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.controller.AbstractAnalyzer;
import com.ellelia.xtest.common.controller.AnalyzerProgressManager;
import com.ellelia.xtest.common.controller.MessagesProvider;
import com.ellelia.xtest.common.controller.progress.IteratorsProgressManager;
import com.ellelia.xtest.common.progress.AbstractProgressStats;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.services.api.ServiceUtil;

/**
 * Controller class for managing globals components.
 */
public abstract class DatabaseAnalyzer extends AbstractAnalyzer {

  /**
   * Initializes connection to database.
   */
  protected void initDatabase(ITestConfigurationServiceContext context){
    // A missing property parses as false, so the database is kept unless recreation is asked for
    // explicitly.
    boolean bDatabaseRecreate = Boolean.parseBoolean(context.getPreferences().getProperty("jtest.database.recreate"));
    // The thread count is resolved first because it sizes the database connections passed to init
    // below.
    int iThreadsAmount = getThreadsAmount(context);
    String sDatabaseFile = GlobalsServiceUtil.getDatabase().init(
        context.getPreferences().getProperty("jtest.database.dir"),
        context.getPreferences().getProperty("jtest.database.url.suffix"),
        iThreadsAmount, bDatabaseRecreate);
    // The collector service is optional; when absent, the session history simply does not learn
    // the database path.
    IJtestContextRelatedDataCollectorService contextDataCollector = ServiceUtil.getService(IJtestContextRelatedDataCollectorService.class, context);
    if(contextDataCollector != null){
      contextDataCollector.getTestingSessionHistory().setDatabasePathPrefix(sDatabaseFile);
    }
  }

  /**
   * It is possible to overwrite this method in order to change
   * amount of allowed connections for given analysis.
   * @param context the test configuration context
   * @return
   * Amount of allowed connection to database.
   */
  protected int getThreadsAmount(ITestConfigurationServiceContext context) {
    final String property = context.getPreferences().getProperty("jtest.database.store.threads");

    // "auto" is matched case-insensitively and ignoring surrounding spaces, so " AUTO " also
    // defers to the parallel jobs limit.
    if(property != null && "auto".equals(property.toLowerCase().trim())){
      return getParallelJobsLimit(context);
    }

    // A missing or unparsable value falls back to 1.
    int threadAmount = PropertiesUtil.parseInt(property, 1);

    // Zero or negative values are raised to 1 so at least one connection is always allowed.
    return threadAmount > 0 ? threadAmount : 1;
  }

  /**
   * Returns the limit of parallel jobs.
   * @param context the test configuration context
   * @return the limit of parallel jobs.
   */
  protected int getParallelJobsLimit(ITestConfigurationServiceContext context) {
    // Passes -1 and false straight through to the shared parallel preferences helper.
    return ParallelPrefsUtil.getParallelJobsLimit(context, -1, false);
  }

  @Override
  protected IteratorsProgressManager<IResult> getProgressManager(
      AbstractProgressStats stats, IProgressMonitor monitor, long totalTestablesCount) {
    // Progress is reported under the analyzer's short name using this package's message patterns.
    return new AnalyzerProgressManager(getAnalyzerInfo().getShortName(), totalTestablesCount, stats, monitor,
        new MessagesProvider(Messages.SINGLE_DETAIL, Messages.MULTIPLE_DETAILS, Messages.SUMMARY_PATTERN));
  }

  /**
   * The facade for the global database
   * @return an implementation of IDatabaseFacade
   */
  protected IDatabaseFacade getDatabase(){
    return GlobalsServiceUtil.getDatabase();
  }
}
