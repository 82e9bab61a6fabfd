/*
 * Writes timing and memory statistics of the finished session into the shared reporting history.
 * patchReportingHistory returns early when statistics are off, when neither publishing flag is
 * set, or when the history is unavailable. Otherwise it gets a history manager from
 * createHistoryManager, which declares a memory graph and a time graph with colored categories and
 * loads the existing history before returning. The method then replaces the total time, each
 * provider time and each peak memory value, and saves last. Memory counters come from the first
 * registered listener of the counters-manager type.
 */
package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.diagnostic.IMemoryUsageListener;
import com.ellelia.xtest.common.diagnostic.ITimeStatData;
import com.ellelia.xtest.common.diagnostic.ITimeStatProvider;
import com.ellelia.xtest.common.diagnostic.UStatistics;
import com.ellelia.xtest.common.diagnostic.IMemoryStatsProvider;
import com.ellelia.xtest.common.diagnostic.MemoryUsageCountersManager;
import com.ellelia.xtest.common.diagnostic.MinMaxAvgCounter;
import com.ellelia.xtest.common.progress.TotalAnalysisTimeStats;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.reports.IReportsHistoryProvidersFactory;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.SessionData;
import com.ellelia.xtest.reports.internal.history.HistoryCategoryData;
import com.ellelia.xtest.reports.internal.history.IReportsHistoryDataProvider;
import com.ellelia.xtest.reports.internal.history.IReportsHistoryManager;
import com.ellelia.xtest.reports.internal.history.ShareReportsHistoryFactory;
import com.ellelia.xtest.reports.internal.history.StatsReportsHistoryManager;
import com.ellelia.xtest.reports.internal.history.StatsReportsHistoryManager.StatisticsGraphData;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final public class StatisticsHistoryUtil {

  //
  // ctors
  //

  private StatisticsHistoryUtil() {
    // util class
  }

  //
  // API
  //

  /**
   * Modify data in reporting history
   *
   * @param context - context
   * @param generationInfo - generation info
   *
   * @throws ReportException - in case of error
   */
  public static void patchReportingHistory( IParasoftServiceContext context,
                                            PartialReportGenerationInfo generationInfo )
  throws ReportException {
    // With statistics off there are no time or memory values to record, so the history is left
    // untouched.
    if( UStatistics.isOff() ) {
      // no data which could be stored
      return;
    }

    final ReportSettings settings = new ReportSettings( context, VariablesResolverUtil.getGlobalVariablesResolver() );
    boolean bPublish = settings.isPublishToShare();
    // Publishing reports implies publishing history, so either flag is enough to go on.
    boolean bPublishHistory = bPublish || settings.isPublishHistoryToShare();
    if( !bPublishHistory ) {
      // nothing to be done, returning
      return;
    }

    SessionData data = generationInfo.getSessionData();

    final IReportsHistoryProvidersFactory historyFactory =
      new ShareReportsHistoryFactory( context, data.getControllerId(), ServiceUtil.getLicenseService( context ) );
    if( !historyFactory.isHistoryAvailable() ) {
      // history unavailable, nothing to be done here
      return;
    }

    String sSessionTag = ReportsUtil.getSessionTag( data.getSessionTag(), settings );
    // Patch mode is passed as true and the history start date as null, so the loader is asked to
    // patch the history of this session rather than build a range.
    final IReportsHistoryManager historyManager =
      createHistoryManager( historyFactory,
                            sSessionTag,
                            data.getSessionStartTime(),
                            null,
                            getTimeStatsIds(generationInfo.getTimeStatistics()),
                            true );
    // Elapsed wall time in milliseconds since the session started. It is kept in the context data
    // as milliseconds but written to history in whole seconds, e.g. 125,700 ms becomes "125".
    long totalAnalysisTime = System.currentTimeMillis() - data.getSessionStartTime();
    ServiceContextLocalData.addContextData( context, TotalAnalysisTimeStats.TOTAL_ANALYSIS_TIME, totalAnalysisTime );
    historyManager.replaceInfo( SESSION_TOTAL_TIME_STAT_ID,    String.valueOf( totalAnalysisTime / 1000L ) );

    // update the time statistics
    for( ITimeStatData stat : generationInfo.getTimeStatistics() ) {
      final ITimeStatProvider statProvider = stat.getProvider();
      final long lTime = stat.getTime();
      // Negative times are skipped; others are truncated to seconds, e.g. 4,999 ms is written as
      // "4".
      if( lTime >= 0 ) {
        historyManager.replaceInfo( statProvider.getId(), String.valueOf( lTime / 1000L ) );
      }
    }

    MemoryUsageCountersManager memCountersManager = getCountersManager();
    if( memCountersManager != null ) {
      MinMaxAvgCounter[] aStatisticsCounters = memCountersManager.getMemUsageCounters();
      // Uses the same bound as createHistoryManager, so only counters that received a category (at
      // most six, one per color) are written; values are peak usage, unconverted.
      for( int i = 0; (i < aStatisticsCounters.length) && (i < GRAPH_COLORS.length); i++ ) {
        String sMemStatId = aStatisticsCounters[i].getName();
        int maxMemUsage = aStatisticsCounters[i].getMaxValue();
        historyManager.replaceInfo( sMemStatId, String.valueOf( maxMemUsage ) );
      }
    }

    // Saving must come after all replacements, since replaced values are only persisted here.
    historyManager.saveHistory();
  }

  /**
   * Keeps the input order, which becomes the order of the time categories after the total-time
   * entry.
   */
  public static String[] getTimeStatsIds( ITimeStatData[] aTimeStatDatas ) {
    List<String> timeStatsIds = new ArrayList<String>();
    for( ITimeStatData aTimeStatData : aTimeStatDatas ) {
      timeStatsIds.add( aTimeStatData.getProvider().getId() );
    }
    return timeStatsIds.toArray( new String[ timeStatsIds.size() ] );
  }
  
  public static IReportsHistoryManager createHistoryManager( IReportsHistoryProvidersFactory historyFactory,
                                                             String sSessionTag,
                                                             long lSessionStartTime,
                                                             Date historyStartDate,
                                                             String[] asTimeStatsIds,
                                                             boolean bPatchMode )
  throws ReportException {
    // All statistics share the "statistics" history data, keyed by session tag and start time.
    final IReportsHistoryDataProvider loader =
      historyFactory.createHistoryDataProvider( "statistics", lSessionStartTime, historyStartDate, sSessionTag, bPatchMode );

    List<HistoryCategoryData> memoryCategories = new ArrayList<HistoryCategoryData>();
    MemoryUsageCountersManager memCountersManager = getCountersManager();
    if( memCountersManager != null ) {
      MinMaxAvgCounter[] aStatisticsCounters = memCountersManager.getMemUsageCounters();
      IMemoryStatsProvider statsProvider = memCountersManager.getMemoryStatisticsProvider();
      // Counter i gets color i, so counters past the sixth get no category.
      for( int i = 0; (i < aStatisticsCounters.length) && (i < GRAPH_COLORS.length); i++ ) {
        String sMemStatId = aStatisticsCounters[i].getName();
        String sMemStatLabel = statsProvider.getMemoryStatLabel( sMemStatId );
        memoryCategories.add( new HistoryCategoryData( sMemStatId, sMemStatLabel, GRAPH_COLORS[i],
                              0 ) );
      }
    }
    HistoryCategoryData[] aMemoryCategories =
                                            memoryCategories.toArray( new HistoryCategoryData[ memoryCategories.size() ] );
    StatisticsGraphData totalStatsGraphData =
                                            new StatsReportsHistoryManager.StatisticsGraphData( MEMORY_STATS_GRAPH_ID,
                                                                                                aMemoryCategories,
                                                                                                Messages.MEMORY_STAT_AXIS_TITLE );

    // One extra slot, because index 0 is reserved for total session time and provider ids start at
    // index 1.
    final HistoryCategoryData[] aCheckerCategories = new HistoryCategoryData[ asTimeStatsIds.length + 1];
    aCheckerCategories[0] = new HistoryCategoryData( SESSION_TOTAL_TIME_STAT_ID,
                                                     Messages.TOTAL_ANALYSIS_TIME_TITLE,
                                                     GRAPH_COLORS[0],
                                                     0 );

    // Every checker id gets a category; colors repeat once the list of colors is used up.
    for( int i = 0; i < asTimeStatsIds.length; i++ ) {
      // Provider index i uses color (i + 1) mod 6, e.g. the sixth id (i = 5) gets index 0, red,
      // the same as total time.
      aCheckerCategories[i + 1] = new HistoryCategoryData( asTimeStatsIds[i],
                                                           getStatisticDisplayName(asTimeStatsIds[i]),
                                                           GRAPH_COLORS[(i + 1) % GRAPH_COLORS.length],
                                                           0 );
    }
    StatisticsGraphData checkersStatsGraphData =
                                               new StatsReportsHistoryManager.StatisticsGraphData( TIME_STATS_GRAPH_ID,
                                                                                                   aCheckerCategories,
                                                                                                   Messages.TIME_STATS_AXIS_TITLE );

    // Memory graph first, time graph second; both are handed to the manager together.
    StatisticsGraphData[] aStatisticsGraphs = new StatisticsGraphData[] {
                                                                                                                                       totalStatsGraphData,
                                                                                                                                       checkersStatsGraphData };

    IReportsHistoryManager historyManager = new StatsReportsHistoryManager( loader, aStatisticsGraphs );

    // History is loaded before the manager is returned, so callers replace values on top of
    // existing data.
    historyManager.loadHistory();
    return historyManager;
  }

  private static String getStatisticDisplayName( String sCheckerId ) {
    ITimeStatProvider[] aStatProviders = UStatistics.getTimeStatisticProviders();
    for( ITimeStatProvider provider : aStatProviders ) {
      if( sCheckerId.equals( provider.getId() ) ) {
        return provider.getLabel();
      }
    }
    // Falls back to the raw id when no registered provider has a matching id.
    return sCheckerId;
  }

  public static MemoryUsageCountersManager getCountersManager() {
    if( UStatistics.isOff() ) {
      return null;
    }
    // The first listener of the counters-manager type wins; null also results when none is
    // registered.
    for( IMemoryUsageListener aListener : UStatistics.getMemoryUsageListeners() ) {
      if( aListener instanceof MemoryUsageCountersManager ) {
        return (MemoryUsageCountersManager)aListener;
      }
    }
    return null;
  }

  /**
   * Six colors: they cap the number of memory categories and are cycled for time categories.
   */
  final static String[]           GRAPH_COLORS            = new String[]{ "red",
                                                                          "blue",
                                                                          "orange",
                                                                          "green",
                                                                          "gray",
                                                                          "yellow" };

  /**
   * Package-visible and used both as the category id and as the replaceInfo key, so the two must
   * stay equal.
   */
  final static String             SESSION_TOTAL_TIME_STAT_ID = "session_total_time";
  private final static String     MEMORY_STATS_GRAPH_ID   = "memory_session_statistics";
  private final static String     TIME_STATS_GRAPH_ID     = "time_session_statistics";
}
