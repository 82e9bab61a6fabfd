package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.IMemoryUsageListener;
import com.ellelia.xtest.common.ITimeStatData;
import com.ellelia.xtest.common.ITimeStatProvider;
import com.ellelia.xtest.common.UStatistics;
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
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores most important statistics data in reporting history
 */
public final class StatisticsHistoryUtil
{ 
  /**
   * Hides utility class constructor
   */
  private StatisticsHistoryUtil(){
    super();
  }

  /**
   * Patch reporting history if UStatistics is on
   * @param context parasoft context
   * @param partialReportGenerationInfo the partial report generation info
   * @throws ReportException Report Exception
   */
  public static void patchReportingHistory( IParasoftServiceContext context, 
                                            PartialReportGenerationInfo partialReportGenerationInfo ) 
                                            throws ReportException {
    // if UStatistics are off - no need for reporting logs
    if( UStatistics.isOff() ){
      // With statistics off no counters exist, so there is nothing to record.
      return;
    }
    
    ReportSettings reportSettings = new ReportSettings( context, VariablesResolverUtil.getGlobalVariablesResolver());
    
    boolean bPublish = reportSettings.isPublishToShare();
    // Publishing the whole report also implies publishing the history.
    boolean bPublishHistory = bPublish || reportSettings.isPublishHistoryToShare();

    // return if no statistics need to be published
    if( !bPublishHistory ){
      return;
    }

    SessionData sessionData = partialReportGenerationInfo.getSessionData();

    // create history data provider
    IReportsHistoryProvidersFactory provFactory = new ShareReportsHistoryFactory( 
      context, sessionData.getControllerId(), ServiceUtil.getLicenseService( context ) );

    // Without history storage nothing can be patched, so the method stops quietly.
    if( !provFactory.isHistoryAvailable()){
      return;
    }

    String sSessionTag = ReportsUtil.getSessionTag( sessionData.getSessionTag(), reportSettings );
    // Patch mode is on and no history start date is given; the categories built here must match
    // the ids written below.
    IReportsHistoryManager historyManager = createHistoryManager( 
      provFactory, sSessionTag, sessionData.getSessionStartTime(), 
      null, getTimeStatsIds( partialReportGenerationInfo.getTimeStatistics()), true );

    // system wide time in milliseconds 
    long lTotalAnalysisTime = System.currentTimeMillis() - sessionData.getSessionStartTime();
    
    // add time to service context for use by statistic providers
    ServiceContextLocalData.addContextData( context, 
      TotalAnalysisTimeStats.TOTAL_ANALYSIS_TIME, lTotalAnalysisTime );

    // Stored in whole seconds, truncated, e.g. 125999 ms becomes 125.
    historyManager.replaceInfo( SESSION_TOTAL_TIME_STAT_ID, String.valueOf( lTotalAnalysisTime / 1000L ));
    
    // set single run statistics to history
    ITimeStatData[] aTimeStatDatas = partialReportGenerationInfo.getTimeStatistics();
    for( ITimeStatData timeStatData : aTimeStatDatas ){
      ITimeStatProvider statsProvider = timeStatData.getProvider();    
      long lTime = timeStatData.getTime();
      // Negative times are skipped, so those providers keep no value for this run.
      if( lTime >= 0 ){
        historyManager.replaceInfo( statsProvider.getId(), String.valueOf( lTime / 1000L ));
      }  
    }

    // get the memory usage counters manager
    MemoryUsageCountersManager memCountersManager = getCountersManager();
    if ( memCountersManager != null ){
      MinMaxAvgCounter[] aStatisticsCounters = memCountersManager.getMemUsageCounters();
      // Limited by the color count, so only counters that got a category in createHistoryManager
      // are written.
      for ( int i = 0; i < aStatisticsCounters.length && i < GRAPH_COLORS.length; i++ ){
        String sMemStatId = aStatisticsCounters[ i ].getName();
        // get MAX value
        int maxMemUsage = aStatisticsCounters[ i ].getMaxValue() ;
        // Only the peak value is kept in history; minimum and average are dropped.
        historyManager.replaceInfo( sMemStatId, String.valueOf( maxMemUsage ) );
      }
    }

    // save history data
    historyManager.saveHistory();
  }
  
  /**
   * Gets id's for specified time statistics data providers
   * @param aTimeStatDatas time stats providers
   * @return array of time stats providers identifiers 
   */
  public static String[] getTimeStatsIds( ITimeStatData[] aTimeStatDatas ){
    // The order follows the input array, and it sets which color each checker gets.
    List<String> timeStatsIds = new ArrayList<String>();
    for( ITimeStatData aTimeStatData : aTimeStatDatas ) {
      timeStatsIds.add( aTimeStatData.getProvider().getId());
    }  
    return timeStatsIds.toArray( new String[ timeStatsIds.size() ]);
  }

  /**
   * Creates history manager with time and memory statistics data categories
   * @param provFactory history data provider
   * @param sSessionTag session tag
   * @param sessionStartTime session start time
   * @param historyStartDate start date of history loading for manager
   * @param asTimeStatsIds array of time statistics ids
   * @param bPatchMode whether the history is patched
   * @return reports history manager
   * @throws ReportException report exception
   */
  public static IReportsHistoryManager createHistoryManager( 
      IReportsHistoryProvidersFactory provFactory, 
      String sSessionTag, 
      long sessionStartTime, 
      Date historyStartDate,
      String[] asTimeStatsIds,  
      boolean bPatchMode)
    throws ReportException {
    
    // graph data loader for all statistics in this session
    IReportsHistoryDataProvider loader = 
      provFactory.createHistoryDataProvider( 
        "statistics", sessionStartTime, historyStartDate, sSessionTag, bPatchMode );
   
    // get categories with memory statistic data
    List<HistoryCategoryData> memoryCategories = new ArrayList<HistoryCategoryData>();
    
    MemoryUsageCountersManager memCountersManager = getCountersManager();
    if ( memCountersManager != null ){
      MinMaxAvgCounter[] aStatisticsCounters = memCountersManager.getMemUsageCounters();
      IMemoryStatsProvider statsProvider = memCountersManager.getMemoryStatisticsProvider();
      // At most six memory counters get a category, one per color; the rest are left out.
      for ( int i = 0; i < aStatisticsCounters.length && i < GRAPH_COLORS.length; i++ ){
        String sMemStatId = aStatisticsCounters[ i ].getName();
        String sMemStatLabel = statsProvider.getMemoryStatLabel( sMemStatId );
        memoryCategories.add( 
          new HistoryCategoryData( sMemStatId, sMemStatLabel, GRAPH_COLORS[ i ], 0 )); //no bound used for memory stats
      }
    }
    
    HistoryCategoryData[] aMemoryCategories = 
      memoryCategories.toArray( new HistoryCategoryData[ memoryCategories.size() ]);
    
    // selected memory categories
    StatsReportsHistoryManager.StatisticsGraphData totalStatsGraphData =
       new StatsReportsHistoryManager.StatisticsGraphData(
         MEMORY_STATS_GRAPH_ID, aMemoryCategories, Messages.MEMORY_STAT_AXIS_TITLE );
    
       // get categories for stats timers
    HistoryCategoryData[] aCheckerCategories = new HistoryCategoryData[ asTimeStatsIds.length + 1 ];
    
    // session total time takes color from the first available category pre-defined color
    aCheckerCategories[ 0 ] = 
      new HistoryCategoryData( 
        SESSION_TOTAL_TIME_STAT_ID, Messages.TOTAL_ANALYSIS_TIME_TITLE, GRAPH_COLORS[ 0 ], 0); //no bound used for total time
    
    // get all categories for particular checkers
    for ( int i = 0; i < asTimeStatsIds.length; i++ ) {  
      aCheckerCategories[ i + 1 ] = 
        new HistoryCategoryData( asTimeStatsIds[ i ], 
          getStatisticDisplayName( asTimeStatsIds[ i ] ), GRAPH_COLORS[ ( i + 1 ) % GRAPH_COLORS.length ], 0); //no bound used for checker time
    }    

    // checkers categories
    StatsReportsHistoryManager.StatisticsGraphData checkersStatsGraphData =
      new StatsReportsHistoryManager.StatisticsGraphData(
        TIME_STATS_GRAPH_ID, aCheckerCategories, 
        Messages.TIME_STATS_AXIS_TITLE );
    
    // create graphs in correct order
    StatsReportsHistoryManager.StatisticsGraphData[] aStaticsGraphs = 
      new StatsReportsHistoryManager.StatisticsGraphData[]{ 
        totalStatsGraphData, checkersStatsGraphData };

    // create statistics history reports manager
    IReportsHistoryManager historyManager = new StatsReportsHistoryManager( loader, aStaticsGraphs );
    // load history data
    historyManager.loadHistory();
    return historyManager;
  }
  
  private static String getStatisticDisplayName( String sCheckerId ) {
    // Linear search on each call; an id with no matching provider falls back to the id itself.
    ITimeStatProvider[] aStatProviders = UStatistics.getTimeStatisticProviders();
    for( ITimeStatProvider provider : aStatProviders ) {
      if( sCheckerId.equals( provider.getId() ) ) {
        return provider.getLabel();
      }
    }
    return sCheckerId;
  }

  /**
   * Get the memory manager 
   * @return memory manager
   */
  public static MemoryUsageCountersManager getCountersManager(){
    // Returns null when statistics are off, so callers must check for null.
    if ( UStatistics.isOff() ){
      return null;
    }
    
    // find MemoryUsageCountersManager instance among memory usage listeners
    IMemoryUsageListener[] aListeners = UStatistics.getMemoryUsageListeners();
    // Only the first matching listener is returned.
    for( IMemoryUsageListener aListener : aListeners ) {
      if ( aListener instanceof MemoryUsageCountersManager ){
        return (MemoryUsageCountersManager)aListener;
      }
    }
    
    return null;
  }
  
  // colors of graph lines
  static final String[] GRAPH_COLORS = new String[]{ "red", "blue", "orange", "green", "gray", "yellow" };
  
  // default name used as id of total analysis time
  static final String SESSION_TOTAL_TIME_STAT_ID = "session_total_time";
  
  // defines unique history ID for memory statistics data in history 
  private static final String MEMORY_STATS_GRAPH_ID = "memory_session_statistics";
  
  // defines unique history ID for time statistics data in history 
  private static final String TIME_STATS_GRAPH_ID = "time_session_statistics";
  
}
