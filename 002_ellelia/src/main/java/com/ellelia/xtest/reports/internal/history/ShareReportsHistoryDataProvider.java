package com.ellelia.xtest.reports.internal.history;

import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.share.api.IShare;
import com.ellelia.xtest.share.api.ISharingRepository;
import com.ellelia.xtest.share.api.ShareAccessException;
import com.ellelia.xtest.share.api.util.PrefixedShare;
import com.ellelia.xtest.share.api.util.SharingUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Uploads and downloads history data to/from share.
 *
 * @see IReportsHistoryDataProvider
 * @see AccumulativeDateToIntDataComputer
 */
public class ShareReportsHistoryDataProvider extends AbstractReportsHistoryDataProvider {

  private final ISharingRepository _repository;
  private final String _sShareId;
  private String _sHistoryType = null;
  private String _sReportTag = null;
  private boolean _bHistoryLoadedSucessfully = false;

  private static final String _SHARE_PATH_ILLEGAL_CHARACTERS = "%+'";
  private static final String _PROPERTIES_VERSION = "1";
  private static final String REPORTS_HISTORY_DIR = "history";
  private static final String REPORTS_PREFIX = "reports";

  /**
   * Creates provider.
   * 
   * @param sHistoryType type of history
   * @param lReportTime time of history file creation
   * @param historyStartDate start of history reporting period
   * @param sReportTag tag under which history is stored
   * @param bPatchMode alter existing history data
   */
  public ShareReportsHistoryDataProvider( String sHistoryType,
                                          ISharingRepository repository,
                                          String sShareId,
                                          long lReportTime,
                                          Date historyStartDate,
                                          String sReportTag,
                                          boolean bPatchMode ) {
    this( sHistoryType,
          repository,
          sShareId,
          lReportTime,
          historyStartDate,
          sReportTag,
          new AccumulativeDateToIntDataComputer(),
          bPatchMode );
  }

  /**
   * Creates provider.
   * 
   * @param sHistoryType type of history
   * @param lReportTime time of history file creation
   * @param historyStartDate start of history reporting period
   * @param sReportTag tag under which history is stored
   * @param dataComputer used for calculating data
   * @param bPatchMode alter existing history data
   */
  protected ShareReportsHistoryDataProvider( String sHistoryType,
                                             ISharingRepository repository,
                                             String sShareId,
                                             long lReportTime,
                                             Date historyStartDate,
                                             String sReportTag,
                                             IReportsHistoryDataComputer dataComputer,
                                             boolean bPatchMode ) {
    super( dataComputer, lReportTime, historyStartDate, bPatchMode );
    _repository = repository;
    _sShareId = sShareId;
    _sHistoryType = sHistoryType;
    _sReportTag = sReportTag;
  }

  /**
   * Returns the sharing repository being used
   * 
   * @return ISharingRepository
   */
  protected ISharingRepository getSharingRepository() {
    return _repository;
  }

  /**
   * Establish connect and return share.
   **/
  private PrefixedShare getShare() throws ShareAccessException {
    if( _repository == null || !_repository.isEnabled( AsyncParams.SYNCH ).booleanValue() ) {
      Logger.getLogger().info( "Sharing repository is disabled" );
      return null;
    }
    return PrefixedShare.newShareForPath( _repository,
      _sShareId,
      REPORTS_PREFIX );
  }

  /**
   * @see IReportsHistoryDataProvider#getCurrentXValue
   */
  public String getCurrentXValue() {
    return getDataComputer().getFormattedXValue( getFormattedReportDate() );
  }

  /**
   * @see IReportsHistoryDataProvider#loadHistoryData(ReportsHistoryGraph[])
   */
  public void loadHistoryData( ReportsHistoryGraph[] aGraphs ) throws ReportException {
    // Reset first so a failed or partial load never leaves an earlier success standing;
    // saveCurrentHistoryData relies on this flag in patch mode.
    _bHistoryLoadedSucessfully = false;
    PrefixedShare share = null;
    try {
      share = getShare();
      if( share != null ) {
        String sTmpReport;
        // Normal mode reads one file per earlier day; patch mode reads only today's latest file so
        // it can be rewritten with the same start time.
        if( !isPatchingMode() ) {
          String[] asFiles = getLatestFiles( share );
          for( String asFile : asFiles ) {
            if( !fillHistoryInfo( aGraphs, getShareProperties( share, asFile ) ) ) {
              Logger.getLogger().warn( "Skipped properties file: " + asFile );
            }
          }
        }
        else {
          sTmpReport = getLastFile( share );
          Properties lastProperties = getShareProperties( share, sTmpReport );
          // A missing or empty last file means there is nothing to patch, so the flag stays false
          // and the later save is skipped.
          if( lastProperties == null ) {
            return;
          }
          if( !fillHistoryInfo( aGraphs, lastProperties ) ) {
            Logger.getLogger().warn( "History to patch not loaded properly: " + sTmpReport );
            return;
          }
        }
        // Reached only when the share was available and no patch-mode check failed. In normal
        // mode, skipped files do not clear the flag.
        _bHistoryLoadedSucessfully = true;
      }
    }
    catch( ShareAccessException sae ) {
      Logger.getLogger().warn( "Failed to load history from share", sae );
    }
    finally {
      // Runs on every path, including the early returns in patch mode. The share may be null here
      // when the repository is disabled.
      SharingUtil.close( share );
    }
  }

  /**
   * @see IReportsHistoryDataProvider#saveCurrentHistoryData(ReportsHistoryGraph[])
   */
  public void saveCurrentHistoryData( ReportsHistoryGraph[] aGraphs ) throws ReportException {
    // In patch mode, writing without loaded history would replace the day's file with a partial
    // one, so nothing is stored.
    if( isPatchingMode() && !_bHistoryLoadedSucessfully ) {
      Logger.getLogger().info( "No patched history to store." );
      return;
    }

    PrefixedShare share = null;
    try {
      share = getShare();
      if( share != null ) {
        // The file name is the formatted report start time, so a patch run with the same start
        // time overwrites the file it loaded.
        saveFileInShare( share,
          getHistoryInfoPath(),
          getFormattedReportDate(),
          getCurrentHistoryContents( aGraphs ) );
      }
    }
    catch( ShareAccessException sae ) {
      Logger.getLogger().warn( "Failed to store history on share", sae );
    }
    finally {
      SharingUtil.close( share );
    }
  }

  /**
   * Returns the report start time in proper format.
   * 
   * @return formatted report date
   */
  protected String getFormattedReportDate() {
    // The pattern must match what ReportsHistoryUtil.parseHistoryDate accepts, or saved files are
    // dropped by getSortedDates. It is also compared with the stored start_time when patching.
    return ReportsHistoryUtil.formatTime( new Date( getReportStartTime() ), "yy-MM-dd(HH-mm-ss)Z" );
  }

  /**
   * Returns current history contents in proper format.
   * 
   * @param aGraphs array of data for each graph
   * @return byte array containing formatted history contents
   */
  protected byte[] getCurrentHistoryContents( ReportsHistoryGraph[] aGraphs ) {
    StringBuffer sbBuffer = new StringBuffer();
    // header
    sbBuffer.append( "ver" ).append( "=" ).append( _PROPERTIES_VERSION ).append( "\n" );
    sbBuffer.append( "start_time" );
    sbBuffer.append( "=" );
    sbBuffer.append( getFormattedReportDate() );
    sbBuffer.append( "\n" );

    for( ReportsHistoryGraph aGraph : aGraphs ) {

      IReportsHistoryInfo historyInfo = aGraph.getNewSummaryInfo();
      String[] asCategories = aGraph.getHistoryCategoryIds();
      String[] asAuthorsCategories = aGraph.getAuthorsHistoryCategoryIds();
      String[] asXValues = historyInfo.getXValues();

      // A summary being saved must hold exactly one X value, the current report. Any other count
      // skips that graph with only an error logged.
      if( asXValues != null && asXValues.length == 1 ) {
        if( asCategories != null ) {
          // first go through the list of summary entries
          // categories = values
          for( String asCategorie : asCategories ) {
            String sValue = historyInfo.getYValue( asCategorie, asXValues[0], false );
            // Entries that fail isValid are left out, so on reading, props.getProperty returns
            // null for that category.
            if( isValid( sValue ) ) { // filter invalid or empty/null values
              sbBuffer.append( getGraphPropertyKey( asCategorie, aGraph ) );
              sbBuffer.append( "=" );
              sbBuffer.append( sValue );
              sbBuffer.append( "\n" );
            }
          }
          // authors entries
          if( aGraph.isAuthorsGraphEnabled() ) {
            IAuthorsReportsHistoryInfo authorsHistoryInfo = aGraph.getNewAuthorsInfo();
            String[] asAuthors = authorsHistoryInfo.getAuthors();
            // The authors list and the authors' category list are stored once per graph. Each
            // author's line holds values in the same order as that category list, which
            // fillAuthorsHistoryInfo pairs by position.
            String sAuthors = ReportsHistoryUtil.toStringList( asAuthors );
            String sCategories = ReportsHistoryUtil.toStringList( asAuthorsCategories );

            if( isValid( sAuthors ) ) {
              sbBuffer.append( getGraphPropertyKey( "authors", aGraph ) )
                .append( "=" )
                .append( sAuthors )
                .append( "\n" );
              sbBuffer.append( getGraphPropertyKey( "categories", aGraph ) )
                .append( "=" )
                .append( sCategories )
                .append( "\n" );
              for( String sAuthor : asAuthors ) {
                // Empty author names are skipped because they would produce a key made of only the
                // graph id and "_".
                if( sAuthor.length() > 0 ) {
                  IReportsHistoryInfo authorData = authorsHistoryInfo.getReportsHistoryInfo( sAuthor );
                  if( authorData != null ) {
                    // Key format is graphId_author, the reverse of the category keys.
                    // getGraphAuthorDataKey builds the same shape for reading, but without the
                    // toIdentifier step.
                    sbBuffer.append( aGraph.getGraphId() )
                      .append( "_" )
                      .append( StringUtil.toIdentifier( sAuthor ) )
                      .append( "=" );
                    String sAuthorData = ReportsHistoryUtil.getYValues( asAuthorsCategories,
                      authorData.getXValues(),
                      authorData );
                    if( sAuthorData != null ) {
                      sbBuffer.append( sAuthorData );
                    }
                    // The line is written even when there is no data, so the key exists with an
                    // empty value. Readers skip empty values.
                    sbBuffer.append( "\n" );
                  }
                }
              }
            }
          }
        }
        else {
          Logger.getLogger().error( "Null categories" );
        }
      }
      else {
        Logger.getLogger().error( "Expected one current X-value" );
      }
    }
    try {
      // getShareProperties reads these bytes back as UTF-8.
      return sbBuffer.toString().getBytes( "UTF-8" );
    }
    catch( UnsupportedEncodingException exc ) {
      Logger.getLogger().error( exc.getLocalizedMessage() );
      return sbBuffer.toString().getBytes(); // default
    }
  }

  /**
   * Save file to share in given path and file.
   * 
   * @param share the share to save to
   * @param sBaseDir path to the file
   * @param sFileName file name
   * @param abContents report contents
   * @throws ShareAccessException Problem with share.
   */
  protected void saveFileInShare( IShare share,
                                  String sBaseDir,
                                  String sFileName,
                                  byte[] abContents ) throws ShareAccessException {
    // Empty content is never uploaded, so a run with no graph data still writes a file containing
    // the header lines.
    if( (abContents != null) && (abContents.length > 0) ) {
      try {
        share.putFile( sBaseDir, sFileName, abContents );
      }
      catch( IllegalArgumentException e ) {
        // Converts one known IllegalArgumentException into ShareAccessException, which callers
        // catch and log. Any other IllegalArgumentException is rethrown.
        checkPR115343( e );
      }
      if( isPatchingMode() ) {
        Logger.getLogger().debug( "Stored patched history: " + (new String( abContents )) );
      }
    }
    else {
      Logger.getLogger().debug( "No contents to upload to share" );
    }
  }

  /**
   * Returns the full path to the history info file.
   * 
   * @return complete path to the history properties file
   */
  protected String getHistoryInfoPath() {
    return getHistoryInfoPath( _sHistoryType, _sReportTag );
  }

  /**
   * Reads share properties for given file.
   * 
   * @param share to operate on
   * @param sFile name
   * @return properties for this file
   * @throws ShareAccessException
   */
  protected Properties getShareProperties( IShare share, String sFile ) throws ShareAccessException {
    // getLastFile returns "" when the folder is empty and null when no file is from today. Both
    // mean there is no file to read.
    if( sFile == null || "".equals( sFile ) ) {
      return null;
    }
    Properties props = new Properties();
    try {
      byte[] aContent = null;
      try {
        aContent = share.getFile( getHistoryInfoPath(), sFile );
      }
      catch( IllegalArgumentException e ) {
        checkPR115343( e );
      }
      if( aContent == null ) {
        return null;
      }
      if( isPatchingMode() ) {
        Logger.getLogger().debug( "Loaded history to patch: "
                                  + new String( aContent, "UTF-8" ) );
      }
      props.load( new InputStreamReader( new ByteArrayInputStream( aContent ), "UTF-8" ) );
      // decode graph keys
      Properties result = new Properties();
      String sKey;
      for( Iterator<?> it = props.keySet().iterator(); it.hasNext(); ) {
        sKey = (String)it.next();
        result.setProperty( StringUtil.decodeIdentifier( sKey ), props.getProperty( sKey ) );
      }
      return result;
    }
    catch( IOException ioe ) {
      // Just skip it
      Logger.getLogger().warn( "Failed loading properties for: " + sFile, ioe );
    }
    // Reached only after an IOException. It returns whatever was loaded before the failure,
    // possibly empty, rather than null, so the caller goes on to check start_time.
    return props;
  }

  /**
   * Fills history info into data provider. Previous history is added to history data as existing
   * summary info. Current data is added as new summary info.
   * 
   * @param aGraphs array of data for each graph
   * @param props current properties with history data
   * @return <code>true</code> on success
   */
  protected boolean fillHistoryInfo( ReportsHistoryGraph[] aGraphs, Properties props ) {
    if( props == null ) {
      return false;
    }
    String sVersion = props.getProperty( "ver" );
    // Files without "ver=1" are read with the old layout: bare category keys and a single global
    // authors list.
    if( _PROPERTIES_VERSION.equals( sVersion ) ) {
      return fillHistoryInfo( aGraphs, props, true );
    }
    else { // old version without version code
      return fillHistoryInfo( aGraphs, props, false );
    }
  }

  /**
   * Main filling function for old and new version.
   * 
   * @param aGraphs array with data for each graph
   * @param props current reports history
   * @param bNew type of history
   * @return <code>true</code> on success
   */
  protected boolean fillHistoryInfo( ReportsHistoryGraph[] aGraphs,
                                     Properties props,
                                     boolean bNew ) {
    String sTime = props.getProperty( "start_time" );
    if( sTime == null ) {
      Logger.getLogger().warn( "Incorrect share history properties file. Missing start time property." );
      return false;
    }

    String sXValue = getDataComputer().getFormattedXValue( sTime );
    if( sXValue == null ) {
      Logger.getLogger().warn( "Can not get X value for: " + sTime );
      return false;
    }

    // Patch mode only accepts a file whose start_time equals this report's. A different time means
    // a different run, so nothing is patched.
    if( isPatchingMode() && !sTime.equals( getFormattedReportDate() ) ) {
      Logger.getLogger().warn( "Current date and the last report date doesn't match each other." );
      return false;
    }

    for( ReportsHistoryGraph aGraph : aGraphs ) {

      String[] asCategories = aGraph.getHistoryCategoryIds();
      // categories
      if( asCategories != null ) {
        String sKey;
        String sValue;
        String sCategory;
        // set previous values
        for( String element : asCategories ) {
          sCategory = element;
          sKey = bNew ? getGraphPropertyKey( sCategory, aGraph ) : sCategory;
          sValue = props.getProperty( sKey );

          // A missing key adds a null value. Only in patch mode, and only for keys that are
          // present, is the value also copied into the new summary so that it is written back.
          aGraph.addExisitingSummaryInfo( sCategory, sXValue, sValue );
          if( isPatchingMode() && props.containsKey( sKey ) ) {
            aGraph.addNewSummaryInfo( sCategory, sXValue, sValue );
          }
        }
      }
      else {
        Logger.getLogger().error( "Null categories" );
      }
    }
    // authors
    if( bNew ) {
      fillAuthorsHistoryInfo( aGraphs, sXValue, props, isPatchingMode() );
    }
    else {
      fillAuthorsHistoryInfoOld( aGraphs, sXValue, props, isPatchingMode() );
    }
    return true;
  }

  /**
   * Returns the latest history files, one per each day, based on loaded files in share.
   */
  protected String[] getLatestFiles( IShare share ) throws ShareAccessException {
    String[] asAllFiles = null;
    try {
      asAllFiles = share.listFiles( getHistoryInfoPath() );
    }
    catch( IllegalArgumentException e ) {
      checkPR115343( e );
    }
    if( (asAllFiles == null) || (asAllFiles.length <= 0) ) {
      return UString.NO_LINES;
    }

    // Sort
    Map<Date, String> sortedDates = getSortedDates( asAllFiles );
    List<String> latestFiles = new ArrayList<String>();
    int idx = 0;
    Date currDate = null;
    Date toAddDate = null;
    String toAddFile = null;

    // forward iterator, the newest file of each day is kept
    for( Iterator<Map.Entry<Date, String>> entries = sortedDates.entrySet().iterator(); entries.hasNext(); ) {
      Map.Entry<Date, String> currEntry = entries.next();
      currDate = currEntry.getKey();
      if( isFilteredDate( currDate ) ) {
        continue;
      }
      // Dates come in ascending order, so on a day change the held file is the last, and newest,
      // one of the previous day.
      if( toAddDate != null && !ReportsHistoryUtil.isTheSameDate( toAddDate, currDate ) ) {
        latestFiles.add( idx, toAddFile );
        idx++;
        toAddDate = currDate;
        toAddFile = currEntry.getValue();
      }
      else {
        toAddDate = currDate;
        toAddFile = currEntry.getValue();
      }
    }
    // and last file when it is not from the day of the current report
    if( !ReportsHistoryUtil.isTheSameDate( new Date( getReportStartTime() ), toAddDate ) ) {
      latestFiles.add( idx, toAddFile );
      idx++;
    }
    return latestFiles.toArray( new String[latestFiles.size()] );
  }

  /**
   * Returns list of dates sorted from the oldest to the newest in the format of file name.
   * 
   * @param asAllFiles with names
   * @return sorted dates
   */
  private static Map<Date, String> getSortedDates( String[] asAllFiles ) {
    // TreeMap orders by date. Two names that parse to the same Date keep only the later one in the
    // listing.
    Map<Date, String> sortedDates = new TreeMap<Date, String>();
    Date tmpDate = null;
    for( String asAllFile : asAllFiles ) {
      tmpDate = ReportsHistoryUtil.parseHistoryDate( asAllFile );
      if( tmpDate != null ) {
        sortedDates.put( tmpDate, asAllFile );
      }
    }
    return sortedDates;
  }

  /**
   * Returns file which should be rewritten when in patching mode otherwise null.
   * 
   * @return file to patch
   */
  protected String getLastFile( IShare share ) throws ShareAccessException {
    String[] asAllFiles = null;
    try {
      asAllFiles = share.listFiles( getHistoryInfoPath() );
    }
    catch( IllegalArgumentException e ) {
      checkPR115343( e );
    }
    if( (asAllFiles == null) || (asAllFiles.length <= 0) ) {
      return "";
    }

    Map<Date, String> sortedDates = getSortedDates( asAllFiles );
    Iterator<Map.Entry<Date, String>> entries = sortedDates.entrySet().iterator();
    String sPatchFile = null;
    Date patchDate = new Date( getReportStartTime() );
    Date currDate = null;

    while( entries.hasNext() ) {
      Map.Entry<Date, String> currEntry = entries.next();
      currDate = currEntry.getKey();
      // Because iteration is in ascending order, the last match is the newest file from the
      // report's day. The result is null if there is none.
      if( !ReportsHistoryUtil.isTheSameDate( patchDate, currDate ) ) {
        continue;
      }
      sPatchFile = currEntry.getValue();
    }

    return sPatchFile;
  }

  private static void checkPR115343( IllegalArgumentException e ) throws ShareAccessException {
    String sMsg = e.getMessage();
    if( sMsg == null ) {
      throw e;
    }
    // Only this message, case-insensitive, is converted. All other messages propagate as
    // IllegalArgumentException.
    if( !sMsg.trim().toLowerCase().contains( "auth scheme may not be null" ) ) {
      throw e;
    }
    Logger.getLogger().warn( "Recognized exception while connecting to DTP, rethrowing as regular share access exception.",
      e );
    throw new ShareAccessException( "Problem occured contacting DTP share. Cannot process report history.",
      e );
  }

  private static String getGraphPropertyKey( String sKeyPrefix, ReportsHistoryGraph graph ) {
    return sKeyPrefix + "_" + graph.getGraphId();
  }

  private static String getGraphAuthorDataKey( String sAuthor, ReportsHistoryGraph graph ) {
    return graph.getGraphId() + "_" + sAuthor;
  }

  private static void fillAuthorsHistoryInfo( ReportsHistoryGraph[] aGraphs,
                                              String sXValue,
                                              Properties properties,
                                              boolean bPatchingMode ) {

    for( ReportsHistoryGraph aGraph : aGraphs ) {
      if( !aGraph.isAuthorsGraphEnabled() ) {
        continue;
      }

      String sGraphAuthors = properties.getProperty( getGraphPropertyKey( "authors",
        aGraph ) );
      String sGraphCategories = properties.getProperty( getGraphPropertyKey( "categories",
        aGraph ) );
      if( (sGraphAuthors == null) || (sGraphCategories == null) ) {
        continue;
      }

      StringTokenizer stAuthorTokenizer = new StringTokenizer( sGraphAuthors, "," );
      String sAuthor;
      String sAuthorData;
      StringTokenizer stCategoriesTokenizer;
      StringTokenizer stAuthorCategoriesValuesTokenizer;
      String sCategory;
      String sAuthorCategoryValue;
      while( stAuthorTokenizer.hasMoreTokens() ) {
        sAuthor = stAuthorTokenizer.nextToken();
        sAuthorData = properties.getProperty( getGraphAuthorDataKey( sAuthor, aGraph ) );

        if( (sAuthorData == null) || (sAuthorData.length() <= 0) ) {
          continue;
        }
        // Categories and values are paired by position. Pairing stops at the shorter list, so
        // extra tokens on either side are ignored.
        stCategoriesTokenizer = new StringTokenizer( sGraphCategories, "," );
        stAuthorCategoriesValuesTokenizer = new StringTokenizer( sAuthorData, "," );
        // StringTokenizer skips empty tokens, so an empty field between two commas shifts all
        // later values to earlier categories.
        while( stCategoriesTokenizer.hasMoreTokens()
               && stAuthorCategoriesValuesTokenizer.hasMoreTokens() ) {
          sCategory = stCategoriesTokenizer.nextToken();
          sAuthorCategoryValue = stAuthorCategoriesValuesTokenizer.nextToken();
          aGraph.addExistingAuthorsInfo( sAuthor, sCategory, sXValue, sAuthorCategoryValue );
          if( bPatchingMode ) {
            aGraph.addNewAuthorsInfo( sAuthor, sCategory, sXValue, sAuthorCategoryValue );
          }
        }
      }
    }
  }

  /**
   * Old authors history trend information filling function. Old properties: authors + categories.
   * 
   * @param aGraphs with graph definitions
   * @param sXValue with current x value
   * @param properties with old history
   * @param bPatchingMode <code>true</code> when we should alter existing report history
   */
  private void fillAuthorsHistoryInfoOld( ReportsHistoryGraph[] aGraphs,
                                          String sXValue,
                                          Properties properties,
                                          boolean bPatchingMode ) {
    String sAuthors = properties.getProperty( "authors" );
    if( !isValid( sAuthors ) ) {
      return;
    }
    StringTokenizer stAuthorTokenizer = new StringTokenizer( sAuthors, "," );
    StringTokenizer stDataTokenizer = null;
    String sAuthor = null;
    String sAuthorData = null;
    int tokensCount;
    while( stAuthorTokenizer.hasMoreTokens() ) {
      sAuthor = stAuthorTokenizer.nextToken();
      sAuthorData = properties.getProperty( sAuthor );
      if( (sAuthorData == null) || (sAuthorData.length() <= 0) ) {
        continue;
      }
      stDataTokenizer = new StringTokenizer( sAuthorData, "," );
      // The same data tokenizer is shared by every enabled graph. Later graphs continue from where
      // earlier ones stopped, and stop when no tokens remain.
      tokensCount = stDataTokenizer.countTokens();
      for( ReportsHistoryGraph aGraph : aGraphs ) {
        if( !aGraph.isAuthorsGraphEnabled() ) {
          continue;
        }
        String[] asCategories = aGraph.getOldAuthorsSupportedCategories();
        if( asCategories != null ) {
          for( int j = 0; j < asCategories.length; j++ ) {
            if( stDataTokenizer.hasMoreTokens() ) {
              String sAuthorCategoryValue = stDataTokenizer.nextToken();
              aGraph.addExistingAuthorsInfo( sAuthor,
                asCategories[j],
                sXValue,
                sAuthorCategoryValue );
              if( bPatchingMode ) {
                aGraph.addNewAuthorsInfo( sAuthor, asCategories[j], sXValue, sAuthorCategoryValue );
              }
            }
          }
        }
      }
    }
  }

  /**
   * Builds history info path.
   * 
   * @param sType of history
   * @param sTag tag under which history is stored
   * @return full path to reports history file on share
   */
  private String getHistoryInfoPath( String sType, String sTag ) {
    StringBuffer sbBuffer = new StringBuffer();
    String sPathSeparator = _repository.getPathSeparator();
    sbBuffer.append( REPORTS_HISTORY_DIR );
    sbBuffer.append( sPathSeparator ); // root
    sbBuffer.append( sType );
    sbBuffer.append( sPathSeparator ); // the type
    // remove illegal characters
    sTag = FileUtil.replaceInvalidFileNameChars( sTag, _SHARE_PATH_ILLEGAL_CHARACTERS );
    // leading and trailing dots are replaced
    if( sTag.startsWith( "." ) ) {
      sTag = "_" + sTag.substring( 1 );
    }
    if( sTag.endsWith( "." ) ) {
      sTag = sTag.substring( 0, sTag.length() - 1 ) + "_";
    }
    sbBuffer.append( sTag );
    return sbBuffer.toString();
  }
}
