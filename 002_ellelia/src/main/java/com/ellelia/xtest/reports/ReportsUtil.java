package com.ellelia.xtest.reports;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.ULocale;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.attributes.IGoalAttributes;
import com.ellelia.xtest.results.api.attributes.IResultAttributes;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Util operations for Reports Module.
 */
public final class ReportsUtil {

  private ReportsUtil() {
  }

  /**
   * @param context current services context
   * @return a handle to directory containing reports.
   */
  public static File getReportsDirectory( IParasoftServiceContext context ) {
    String sLocation = VariablesResolverUtil.getResolvedProperty( 
      "report.location", context);
    if (sLocation != null && sLocation.trim().length() > 0) {
      File reportsDir = new File(sLocation).getAbsoluteFile();
      // The directory is accepted only if it exists, or can be created, and a real file can be
      // written in it. Otherwise resolution falls through to the default location.
      if ( ( reportsDir.isDirectory() || reportsDir.mkdirs() ) && isReportsDirWritable(reportsDir)){
        return reportsDir; // return existing/created store
      }
    }
    // Also reached when the configured location is set but unusable. In that case the default is
    // tried silently.
    sLocation = getDefaultReportsLocation(context);
    if (sLocation != null) {
      File reportsDir = new File(sLocation).getAbsoluteFile();
      if ( ( reportsDir.isDirectory() || reportsDir.mkdirs() ) && isReportsDirWritable(reportsDir)){
        return reportsDir;
      }
    }
    // The caller must handle null. It means neither the configured nor the default location is a
    // writable directory.
    return null;
  }
  
  public static boolean isReportsDirWritable( File reportsDir ) {
    if (!reportsDir.canWrite()){
      return false;
    }
    try{
      // verify by actually creating a file
      File testFile = new File(reportsDir, "test" + System.currentTimeMillis());
      // The return value is ignored. If the name already exists, the method still returns true
      // without having written anything.
      testFile.createNewFile();
      testFile.delete();
      return true;
    }catch(IOException e){
      return false;
    }
  }

  public static String getReportsLocation(IParasoftServiceContext context){
    String sLocation = VariablesResolverUtil.getResolvedProperty( 
      "report.location", context);
    // Unlike getReportsDirectory, a whitespace-only value is not treated as empty here.
    if (sLocation != null && sLocation.length() > 0) {
      File location = new File(sLocation);
      try {
        return location.getCanonicalPath();
      } catch (IOException e) {
        Logger.getLogger().error("Failed to provide reports location of "+location.toString());
      }
    } else {
      Logger.getLogger().info("report.location setting is not provided - can not determine location for reports.");
    }
    return null;
  }
  
  /**
   * Returns a location, where reports should be stored by default
   * @return default location for initial report storage or null
   */
  public static String getDefaultReportsLocation( IParasoftServiceContext context ){
    File location = null;
    if (UApplication.isCommandLineMode()){
      try {
        // In command-line mode reports go to "./reports", relative to the working directory.
        location = new File(new StringBuilder(".").append(File.separator).append("reports").toString());
        return location.getCanonicalPath();
      } catch (IOException e) {
        Logger.getLogger().error("Failed to provide reports location of "+location.toString());
      }
    }
    File localStorage = FileUtil.getLocalStorageDir( context );
    if( localStorage != null ) {
      try{
        // If no local storage directory exists, this branch is skipped and the temp directory is
        // used.
        location = new File(localStorage, DEFAULT_REPORT_DIRECTORY);
        return location.getCanonicalPath();
      }catch(IOException e){
        Logger.getLogger().error("Failed to provide reports location of "+location.toString());
      }
    } 
    
    // fall back to the temp directory
    try {
      // This is the last fallback. Null is returned only if even the temp directory cannot be
      // obtained.
      return PathUtil.tmpDir(context).getAbsolutePath();
    }
    catch(IOException ioe){
      Logger.getLogger().warn(ioe);
      return null;
    }
  }
  
  /**
   * @return A handle to local storage module for reports related objects.
   */
  public static File getReportsStorageDir( IParasoftServiceContext context ) {
    return FileUtil.getLocalStorageDir( context, STATE_MODULE_ID );
  }
  
  // Separator of the report header parts
  static final String REP_HEADER_SEPARATOR = "??";
  
  /**
   * Converts report header properties. Used for generation of report header.
   * 
   * @param asGoalIds     ids of achieved goals
   * @param aGoalHashcodes hash codes of achieved goals
   * @param bHasCSViols   true if there are coding standards violations
   * @param bHasExecViols true if there are execution violations
   * @return report header
   */
  public static String getReportHeaderContent( String[] asGoalIds,
                                              int[] aGoalHashcodes,
                                              boolean bHasCSViols,
                                              boolean bHasExecViols ) {
    // Output layout: ??<goals>??<true|false>??<true|false>??. The order of the fields must stay
    // fixed for anything that splits on REP_HEADER_SEPARATOR.
    StringBuffer sbReportHeader = new StringBuffer();
    sbReportHeader.append(REP_HEADER_SEPARATOR);
    sbReportHeader.append(getAchievedGoalsList( asGoalIds, aGoalHashcodes ));
    sbReportHeader.append(REP_HEADER_SEPARATOR);
    sbReportHeader.append(bHasCSViols); 
    sbReportHeader.append(REP_HEADER_SEPARATOR);
    sbReportHeader.append(bHasExecViols);
    sbReportHeader.append(REP_HEADER_SEPARATOR);
    return sbReportHeader.toString();
  }
    
  /**
   * Generates the list of achieved goals using given list of goal ids and their hash codes as ":goalId:goalHashCode:"
   * @param asGoalIds ids of goals or null
   * @param aGoalHashcodes hash codes of goals or null
   * @return String blank if arrays are null or of different length, the list otherwise
   */
  public static String getAchievedGoalsList( String[] asGoalIds, int[] aGoalHashcodes ){
    // Mismatched or null arrays give a single blank instead of a partial list. The blank keeps the
    // header field between separators non-empty.
    if (asGoalIds == null || aGoalHashcodes == null || asGoalIds.length != aGoalHashcodes.length){
      return " ";
    }
    StringBuffer sbGoalsList = new StringBuffer();
    for (int i = 0; i < asGoalIds.length; i++){
      sbGoalsList.append(":");
      sbGoalsList.append(asGoalIds[i]);
      sbGoalsList.append(":");
      sbGoalsList.append(aGoalHashcodes[i]);
    }
    // The trailing ':' closes the last pair: ids {"a","b"} with hashes {1,2} give ":a:1:b:2:". An
    // empty pair of arrays gives ":".
    sbGoalsList.append(":");
    return sbGoalsList.toString();
  }
  
  /**
   * Generates projects list as ":proj1:proj2:proj3:"
   * @param asProjects String array of projects or null
   * @return  String blank if no projects are given, the list otherwise
   */
  public static String getProjectsList( String[] asProjects ){
    if( asProjects == null || asProjects.length <= 0 ) {
      return " ";
    }
    StringBuffer sbProjectsList = new StringBuffer();
    for( String asProject : asProjects ) {
      sbProjectsList.append(  ":" );
      sbProjectsList.append( asProject );
    }
    // Every name is enclosed by colons, for example ":p1:p2:". This lets containsProject match
    // ":name:" exactly without catching prefixes.
    sbProjectsList.append( ":" );
    return sbProjectsList.toString();
  }
  
  /**
   * Generates file name for developer client report.
   * 
   * @param sHostName host name
   * @param lTCMDateTime report time
   * @param sTag tag given from the developers client
   * @param sUserName owner of the report
   * @return generated name sHostName_lTCMDateTime_sTag_sUserName
   */
  public static String generateDeveloperDirName( String sHostName, 
                                                 long   lTCMDateTime, 
                                                 String sTag, 
                                                 String sUserName ) {
    if( sTag == null ) {
      // An unresolved variable template is used as the tag. Host "h", time 5 and no user give
      // "h_5_${scontrol_branch}-${exec_env}".
      sTag = DEFAULT_REPORT_TAG_VALUE; // same as sTag = "${scontrol_branch}-${exec_env}"
    }
    StringBuffer sb = new StringBuffer(60);
    sb.append( sHostName );
    sb.append( "_" );
    sb.append( lTCMDateTime );
    sb.append( "_" );
    sb.append( sTag );
    if( sUserName != null && sUserName.length() > 0 ) {
      sb.append( "_" );
      sb.append( sUserName );
    }
    return sb.toString();
  }
  
  public static File getNewFileName( String sReportFileName, File reportFile, File reportDir ){
    String sNoExtName = FileUtil.getNoExtensionName( sReportFileName );
    // Very short or missing base names are replaced so the indexed name stays meaningful. "ab.xml"
    // becomes "ext_rep (1).xml".
    if (sNoExtName == null || sNoExtName.length() < 3){
      sNoExtName = "ext_rep";
    }
    String sExtension = FileUtil.getExtension( sReportFileName );
    if( sExtension == null ) { 
        // just in case this should never happen
        sExtension = ".xml";
    }else{
        sExtension = new StringBuilder(".").append(sExtension).toString();
    }
    int index = 1;
    String sNewRepName = indexedFileName( sNoExtName, index, sExtension );
    File freeReportFile;
    // Probes "name (1).ext", "name (2).ext", and so on until one does not exist. There is no upper
    // bound and no reservation, so another writer can take the same name before the copy.
    for( freeReportFile = new File( reportDir, sNewRepName ); freeReportFile.exists(); 
                freeReportFile = new File( reportDir, sNewRepName ) ) {
        index ++;
        sNewRepName = indexedFileName( sNoExtName, index, sExtension );
    }
    try {
        long originalTime = reportFile.lastModified();
        FileUtil.copyFile( reportFile, freeReportFile );
        freeReportFile.setLastModified(originalTime);
    }
    catch (IOException ioe) {
        Logger.getLogger().error(ioe);
    }
    // The original file is returned, not the copy. The copy keeps the original modification time.
    return reportFile;
  }
  
  private static String indexedFileName( String sNoExtName, int index, String sExtension ) {
    return new StringBuilder ( String.valueOf( sNoExtName ) )
      .append( " (" )
      .append( index )
      .append( ')' )
      .append( sExtension )
      .toString();
  }
  
  /**
   * Creates an indexed file name updating indexes if requird.
   * This methods does not change any content. 
   * @param reportFile report file name and path to be checked
   * @return handle to a new file name that can be used.
   */
  public static File getFreeFileName( File reportFile ){
    if (reportFile == null){
      return null;
    }
    String sReportFileName = reportFile.getName();
    File reportDir = reportFile.getParentFile();
    String sNoExtName = FileUtil.getNoExtensionName( sReportFileName );
    String sExtension = FileUtil.getExtension( sReportFileName );
    // A file with no extension gets no suffix: "report" gives "report (1)". Unlike getNewFileName,
    // there is no ".xml" default.
    if (sExtension == null){
      sExtension = "";
    } else {
      sExtension = new StringBuilder(".").append(sExtension).toString();
    }
    int index = 1;
    String sNewRepName = indexedFileName( sNoExtName, index, sExtension );
    File freeReportFile;
    for( freeReportFile = new File( reportDir, sNewRepName ); freeReportFile.exists(); 
                freeReportFile = new File( reportDir, sNewRepName ) ) {
        index ++;
        sNewRepName = indexedFileName( sNoExtName, index, sExtension );
    }
    return freeReportFile;
  }
  
  /**
   * @param sConfigSessionTag session tag specified in configuration file with optional variables.
   * @param reportSettings the report settings.
   * @return The session tag
   */
  public static String getSessionTag( String sConfigSessionTag, ReportSettings reportSettings ) {
    // A non-empty configured tag wins and has its variables resolved. Otherwise the tag from the
    // settings is used.
    boolean bUseConfigSessionTag = sConfigSessionTag != null && sConfigSessionTag.length() > 0;
    return bUseConfigSessionTag ? reportSettings.resolveVariables( sConfigSessionTag )
                                : reportSettings.getSessionTag();
  }
  
  /**
   * Checks whether given projects list contains given project name.
   * The project names list should be saved in format ":proj1:proj2:proj3:"
   * @param sProjectsList list of projects
   * @param sProject project name to look for
   * @return true if given project is found in the given list.
   */
  public static boolean containsProject( String sProjectsList, String sProject ) {
    if (sProject == null || sProjectsList == null){
      return false;
    }
    // Matching ":name:" means "proj" does not match inside ":proj1:". A name that itself contains
    // ':' can give false matches.
    if (sProjectsList.indexOf(new StringBuilder(":").append(sProject).append(":").toString()) != -1){
      return true;
    } else {
      return false;
    }
  }
  
  // Exchange values for non-allowed in the file names chars
  private static final String[] TAG_TO_EXCHANGE_LIST = {
                                                 "/",    // SLASH
                                                 "\\",   // BACK SLASH
                                                 "?",    // QUESTION MARK
                                                 ":",    // COLON
                                                 "+",    // PLUS SIGN
                                                 ">",    // GREATER THAN
                                                 "<",    // SMALLER THAN
                                                 "*",    // ASTERISK
                                                 "|",    // PIPE
                                                 "\n",   // new line
                                                 "\r",   // carriage return 
                                                 "\t",   // horizontal tabulation
                                                 "\"",   // quote
                                                 "'",     // apostrophe
                                                };
  private static final String[] TAG_EXCHANGE_WITH_LIST = {
                                                  "_#SL#_",    // SLASH
                                                  "_#BS#_",    // BACK SLASH
                                                  "_#QM#_",    // QUESTION MARK
                                                  "_#CL#_",    // COLON
                                                  "_#PL#_",    // PLUS SIGN
                                                  "_#GT#_",    // GREATER THAN
                                                  "_#LT#_",    // SMALLER THAN
                                                  "_#AS#_",    // ASTERISK
                                                  "_#PI#_",    // PIPE     
                                                  "_#NL#_",    // newline
                                                  "_#CR#_",    // carriage return
                                                  "_#HT#_",    // horizontal tab
                                                  "_#DQ#_",    // double quote
                                                  "_#SQ#_"     // single quote
                                                  };
  
  public static IGoalAttributes getGoalAttributes(IViolation violation) {
    IResultPostProcessorService goalsProcessor = getGoalsProcessor();
    if (goalsProcessor == null) {
      return null;
    }
    IResultAttributes attributes = goalsProcessor.adapt(violation);
    if (!(attributes instanceof IGoalAttributes)) {
      return null;
    }
    return (IGoalAttributes)attributes;
  }
  
  public static IResultPostProcessorService getGoalsProcessor() {
    String sFilter = ServiceUtil.createPropertyFilter("post.processor.id", "GoalsProcessor"); //$NON-NLS-1$
    List<IResultPostProcessorService> processors = ServiceUtil.getServices(IResultPostProcessorService.class, sFilter);
    // A processor is returned only when exactly one matches. Zero or several matches give null.
    if (processors.size() == 1) {
      return processors.get(0);
    }
    return null;
  }
  
  public static void storeSessionInfo( Properties attributes, ISessionData sessionData, IParasoftServiceContext context ) {
    attributes.setProperty("toolId", sessionData.getControllerId());
    attributes.setProperty("toolName",   sessionData.getControllerName());
    attributes.setProperty( "toolVer",   sessionData.getControllerVersion() );
    String sSessionTag = sessionData.getSessionTag();
    if(sSessionTag != null) {
      attributes.setProperty( "tag",       sSessionTag );
    }
    String sBuildId = sessionData.getBuildId();
    if(sBuildId != null) {
      attributes.setProperty( "buildId",   sBuildId );
    }
    String sExecutionEnv = sessionData.getExecutionEnvironment();
    if(sExecutionEnv != null) {
      attributes.setProperty( "execEnv",   sExecutionEnv );
    }
    String sUser = sessionData.getUser();
    if(sUser != null) {
      attributes.setProperty( "user",      sUser );
    }
    String sScontrolBranch = sessionData.getScontrolBranch();
    if( sScontrolBranch != null ) {
      attributes.setProperty( "scBranch",      sScontrolBranch );
    }
    String sProjectModule = sessionData.getProjectModule();
    if( sProjectModule != null ) {
      // The project module is written under the "execEnv" key, so when it is non-null it replaces
      // the execution environment set above.
      attributes.setProperty( "execEnv",   sProjectModule );
    }    
    boolean bPartialReport = sessionData.isPatrialReport();
    // "partial" is written only when true. Its absence means the report is not partial.
    if(bPartialReport) {
      attributes.setProperty( "partial",   String.valueOf( bPartialReport ));
    }
    attributes.setProperty( "lang",   ULocale.getLocale().toString());
    
    String sProject = sessionData.getProject();
    if( sProject != null ) {
      attributes.setProperty( "project",      sProject );
    }
    String sSessionStartDate = getSessionFormattedDate( sessionData.getSessionStartTime());
    attributes.setProperty( "time",
                                  sSessionStartDate );
    boolean bCliMode = sessionData.isCLIMode();
    boolean bContainsAnyViolation = sessionData.containsAnyViolation();
    attributes.setProperty( "climode",
                                  String.valueOf( bCliMode ) ); 
    attributes.setProperty( "hasViols", 
                                  String.valueOf( bContainsAnyViolation ) ); 
    attributes.setProperty( "id",
                                  ReportsUtil.createSessionUID( context ) );
    attributes.setProperty( "machine",
                                  SystemInfoUtil.getHostName( "localhost" ) );    
  }
  
  /**
   * Only createSessionUID changes this counter. It restarts at zero with each JVM.
   */
  private static long _sessionUIDCounter = 0L;

  /**
   * @param context current service context
   * @return create the unique session id string
   */
  public static String createSessionUID( IParasoftServiceContext context ) {
    _sessionUIDCounter++;
    // The machine id is mixed with the clock and a per-process counter. This keeps two calls
    // within the same millisecond different: two calls in one millisecond give ...+1 and ...+2.
    // The counter is a plain static field that is not synchronized.
    long hash = 31 * SystemInfoUtil.getMachineId( context ) + System.currentTimeMillis()
        + _sessionUIDCounter;

    return String.valueOf( hash );
  }

  
  
  public static String getSessionFormattedDate(long sessionStartTime) {
    // A new SimpleDateFormat is created for each call because instances are not thread-safe.
    SchemaDateFormat format = new SchemaDateFormat(
        new SimpleDateFormat(REPORT_DATE_PATTERN));
    Date sessionStartDate = new Date(sessionStartTime);
    return format.format(sessionStartDate);
  }
  
  public static long getSessionLongDate( String sSessionStartTime ) {
    SchemaDateFormat format = new SchemaDateFormat( new SimpleDateFormat(
                                                        REPORT_DATE_PATTERN ) );
    Date startDate = format.parse( sSessionStartTime );
    if( startDate != null ) {
      return startDate.getTime();
    }
    // An unparsable or null date falls back to the current time, so callers always get a usable
    // timestamp. They cannot tell a bad input from a real date.
    return System.currentTimeMillis();
  }

  public static String getBuildId( long sessionStartTime, IParasoftServiceContext context ){
    // build id is the same for all sessions started on the same date
    SimpleDateFormat format = new SimpleDateFormat(BUILD_DATE_PATTERN, Locale.US);
    Date sessionStartDate = new Date(sessionStartTime);

    final String sDtpProject = VariablesResolverUtil.getResolvedProperty( "dtp.project", context);
    // With dtp.project "P", a start on 2020-01-02 gives "P-2020-01-02". Without it, only the date
    // is used. Locale.US keeps the digits ASCII whatever the default locale.
    final String sPrefix = UString.isNonEmpty( sDtpProject )?  sDtpProject + '-' : ""; 
    return sPrefix + (format.format(sessionStartDate));      
  }
  
  public static String getDevReportsPrefix( String sManagerReportName ){
    return new StringBuilder(String.valueOf(sManagerReportName)).append("_").toString();
  }
  
  public static String getImagesFormattedDate(long sessionStartTime) {
    // This uses the default locale, unlike getBuildId. The result, such as "01-02-20_13-05-09",
    // has no characters that are illegal in file names.
    SimpleDateFormat format = new SimpleDateFormat(FILE_DATE_PATTERN);
    Date sessionStartDate = new Date(sessionStartTime);
    return format.format(sessionStartDate);
  }

  /*
   * Creates report name that will be presented in the project tree.
   * Format is :<hostName>:<reportCreationTime>.<extension>+<tag>[+<userName>]:[<encoding>:]
   * sEncoding is optional.
   */
  public static String generateReportName( String sHostName, long lTCMDateTime, String sExtension, String sTag, String sUserName ){
    return generateReportName( sHostName, lTCMDateTime, sExtension, sTag, sUserName, null );
  }
  
  public static String generateReportName( String sHostName, long lTCMDateTime, String sExtension, String sTag, String sUserName, 
                                           String sEncoding ) {
    // remove the first dot if any
    if (sExtension.startsWith(".")){
      sExtension = sExtension.substring(1);
    }
    StringBuffer sb = new StringBuffer(60);
    sb.append(":");
    sb.append( sHostName );
    sb.append(":");
    sb.append( lTCMDateTime );
    sb.append(".");
    sb.append( sExtension );    
    sb.append( "+" );
    sb.append( sTag != null ? sTag : "" );
    if( sUserName != null && sUserName.length() > 0 ) {
      sb.append( "+" );
      sb.append( sUserName );
    }
    sb.append(":");
    // The encoding segment is added only when it has non-whitespace text, giving a trailing "enc:"
    // after the closing colon.
    if(sEncoding != null && sEncoding.trim().length() > 0){
      sb.append( sEncoding );
      sb.append(":");
    }
    return sb.toString();
  }
  
  /** Date pattern to be used in the reports schema. */
  private static final String REPORT_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";
  private static final String FILE_DATE_PATTERN = "MM-dd-yy_HH-mm-ss";
  private static final String BUILD_DATE_PATTERN = "yyyy-MM-dd";
  public static final String DEFAULT_REPORT_TAG_VALUE = "${scontrol_branch}-${exec_env}";
  private static final String DEFAULT_REPORT_DIRECTORY = "reports";
  public static final String STATE_MODULE_ID = "com.ellelia.xtest.reports";
  
  private static class SchemaDateFormat {

    private final SimpleDateFormat _simpleFormat;

    public SchemaDateFormat(SimpleDateFormat sdf) {
      _simpleFormat = sdf;
    }

    /** Add ':' in timezone section to match the ISO 8601 form */
    public String format(Date date) {
      String sDate = _simpleFormat.format(date);
      if (_simpleFormat.toPattern().contains("Z")) { //$NON-NLS-1$
        // Inserts ':' before the last two characters of the formatted date, so "+0100" becomes
        // "+01:00". This relies on the 'Z' pattern ending the string with a four-digit offset, as
        // in REPORT_DATE_PATTERN.
        StringBuilder builder = new StringBuilder(sDate).insert(sDate.length() - 2, ':');
        return builder.toString();
      }
      return sDate;
    }

    /** Remove ':' in timezone section so that SimpleDateFormat can parse it */
    public Date parse(String sDate) {
      if (sDate == null) return null;
      if (_simpleFormat.toPattern().contains("Z")) { //$NON-NLS-1$
        // This is the reverse of format: it drops the character three from the end, the ':' in
        // "+01:00". A string shorter than three characters throws StringIndexOutOfBoundsException
        // here, not a ParseException, so the catch below does not handle it.
        StringBuilder builder = new StringBuilder(sDate).deleteCharAt(sDate.length() - 3);
        sDate = builder.toString();
      }
      try {
        return _simpleFormat.parse(sDate);
      } catch (ParseException e) {
        Logger.getLogger().error(e);
      }
      return null;
    }

  }
  
  /** Non-breaking space HTML entity. */
  static final String NBSP = "&nbsp;";    
  
    public static String unescapeHTMLCharacters( String input ) {
        if( input == null ) {
            return null;
        }
        int markup_len = input.length();
        StringBuffer sbText = new StringBuffer();
        for( int i = 0; i < markup_len; i++ ) {
            char c = input.charAt( i );
            if( c == '&' ) {
                // An escaped "<br/>" has to be matched before the generic ';' lookup. Otherwise it
                // would decode to the text "<br/>" instead of a line break.
                if (input.startsWith("&lt;br/&gt;", i)){
                  sbText.append('\n');
                  // Minus one because the for-loop increments i after this branch.
                  i += "&lt;br/&gt;".length() - 1;
                } else {
                    int end = input.indexOf( ';', i + 1 );
                    if( end == -1 ) {
                        sbText.append( c );
                    }
                    else {
                        String sCode = input.substring( i + 1, end );
                        sCode = sCode.trim();
                        sCode = sCode.toLowerCase();
                        if( "nbsp".equals( sCode ) ) {
                            sbText.append( ' ' );
                        }
                        else if( "quot".equals( sCode ) ) {
                            sbText.append( '\"' );
                        }
                        else if( "amp".equals( sCode ) ) {
                            sbText.append( '&' );
                        }
                        else if( "lt".equals( sCode ) ) {
                            sbText.append( '<' );
                        }
                        else if( "gt".equals( sCode ) ) {
                            sbText.append( '>' );
                        }
                        else {
                            try {
                                // A numeric entity body such as "&#65;" or "&65;" becomes the char
                                // with that decimal code, 'A'. It is cast to char, so values above
                                // 65535 wrap.
                                char ci = (char) Integer.parseInt( sCode.startsWith( "#" ) ? sCode.substring( 1 ) : sCode );
                                sbText.append( ci );
                            }
                            catch( NumberFormatException nfe ) {
                                // An unknown entity emits only the '&' and continues from the next
                                // character. The rest of the entity text is then copied literally.
                                sbText.append( c );
                                continue;
                            }
                        }
                        // Skip past the ';' so the entity body is not copied again. The loop's i++
                        // then moves past the semicolon.
                        i = end;
                    }
                }
            }
            else {
                sbText.append( c );
            }
        }
        return sbText.toString();
    }

    


}
