/*
 * Holds the metadata of one test session (tool identity, start time, build, user, authors,
 * configuration and flags) and moves it between an XML session file, a flat Properties map and a
 * set of report properties. The static readSessionData factories build an instance through the
 * null-controller constructor and then fill it from a file or from properties. write and
 * read(Properties) form a matching pair that share key names, so data written by one can be read
 * back by the other. The inner SAX handler writes straight into the owning object's fields and
 * stops the parse by throwing once the test configuration and the top-level authors have been
 * seen. Session tag, branch and module pass through once-only lazy getters that subclasses can
 * override.
 */
package com.ellelia.xtest.reports;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.ULocale;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.SAXInterruptException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.internal.ReportsProfiler;
import com.ellelia.xtest.results.xapi.IAuthorInfoProvider;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.INamedControllerInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SessionData implements IAuthorInfoProvider, ISessionData {

  // (start day time)
  protected long _startTime = 0;
  protected String _sConfigurationName = null;
  protected String _sControllerId;
  protected String _sControllerVersion;
  protected String _sControllerName;
  protected String _sControllerDisplayName;
  protected String _sBuildId = null;
  protected String _sUser = null;
  protected String _sExecutionEnv = null;
  protected boolean _bPartial = false;
  protected String _sProject = null; // project name
  /**
   * Maps author name to author id in insertion order, so getAuthors and write list authors in the
   * order they were read; a repeated name keeps its first position and takes the later id.
   */
  protected Map<String, String> _authorsMap;
  protected boolean _bContainsAnyViolation = false;
  /**
   * A null array makes wasHandlerEnabled report every handler as enabled.
   */
  protected String[] _aEnabledHandlers = null;
  protected List<String> _xmlDataFiles = new ArrayList<String>();
  protected boolean _bCliMode = false;
  protected String _sGoalRefReport = null;
  /**
   * These three fields are read through lazy getters, which replace each field with the result of
   * its initializeXxx method on first access.
   */
  private String _sSessionTag = null;
  private String _sScontrolBranch = null;
  private String _sProjectModule = null;
  //initialization flags: initialize only once, and only if the need will appear
  private boolean _bProjectModuleInitialized = false;
  private boolean _bScontrolBranchInitialized = false;
  private boolean _bSessionTagInitialized = false;
  private String _sConfigurationUrl = null;

  /**
   * The meter is stopped in finally, so the time is recorded even if construction throws;
   * read(File) logs its own errors, so callers get an object that may be only partly filled.
   */
  public static ISessionData readSessionData( File xmlSessionFile ) {
    PerformanceMeter meter = ReportsProfiler.getMeter( SessionData.class, "SessionData.readSessionData()" );
    try {
      meter.start();
      return new SessionData( xmlSessionFile );
    } finally {
      meter.stop();
    }
  }

  /**
   * ReportExceptions from read(Properties) are logged by the private constructor, so the returned
   * object keeps whatever fields were set before the failing key.
   */
  public static ISessionData readSessionData( Properties properties ) {
    return new SessionData( properties );
  }

  /**
   * With a null controllerInfo, id, version and name all become "", and because null is not an
   * INamedControllerInfo the display name is also "".
   */
  protected SessionData( IControllerInfo controllerInfo ) {
    _sControllerId = (controllerInfo == null) ? "" : controllerInfo.getId();
    _sControllerVersion = (controllerInfo == null) ? "" : controllerInfo.getVersion();
    _sControllerName = (controllerInfo == null) ? "" : controllerInfo.getName();
    if( controllerInfo instanceof INamedControllerInfo ) {
      INamedControllerInfo namedControllerInfo = (INamedControllerInfo)controllerInfo;
      _sControllerDisplayName = namedControllerInfo.getDisplayName();
    } else {
      _sControllerDisplayName = _sControllerName;
    }
    _authorsMap = new LinkedHashMap<String, String>();
  }

  /**
   * Constructor - MUST BE CALLED BY THE <code>readSessionData()</code> METHOD
   */
  private SessionData( File xmlSessionFile ) {
    // Delegation must run first so that _authorsMap exists before read puts authors into it.
    this( (IControllerInfo)null );
    read( xmlSessionFile );
  }

  private SessionData( Properties sessionProperties ) {
    this( (IControllerInfo)null );
    try {
      read( sessionProperties );
    } catch( ReportException re ) {
      Logger.getLogger().error( re );
    }
  }

  public String getProject() {
    return _sProject;
  }

  /**
   * Builds a new array from the map's keys each call, in insertion order; an empty map gives a
   * zero-length array.
   */
  public String[] getAuthors() {
    Set<String> authors = _authorsMap.keySet();
    return authors.toArray( new String[authors.size()] );
  }

  public long getSessionStartTime() {
    return _startTime;
  }

  public String getAuthorId( String sAuthor ) {
    return _authorsMap.get( sAuthor );
  }

  public boolean containsAnyViolation() {
    return _bContainsAnyViolation;
  }

  /**
   * Matches ids by exact, case-sensitive equality against the enabled list.
   */
  public boolean wasHandlerEnabled( String sId ) {
    if (_aEnabledHandlers == null) {
      return true;
    }
    for (String handler : _aEnabledHandlers) {
      if (handler.equals( sId )) {
        return true;
      }
    }
    return false;
  }

  public String getControllerId() {
    return _sControllerId;
  }

  public String getControllerName() {
    return _sControllerName;
  }

  public String getControllerDisplayName() {
    return _sControllerDisplayName;
  }

  public String getControllerVersion() {
    return _sControllerVersion;
  }

  public String getBuildId() {
    return _sBuildId;
  }

  public String getExecutionEnvironment() {
    return _sExecutionEnv;
  }

  public boolean isPatrialReport() {
    return _bPartial;
  }

  public String getConfigName() {
    return _sConfigurationName;
  }

  public String getGoalRefReport() {
    return _sGoalRefReport;
  }

  /**
   * Returns a new array each call, so changes to it do not reach the internal list.
   */
  public String[] getXmlDataFiles() {
    return _xmlDataFiles.toArray( new String[_xmlDataFiles.size()] );
  }

  /**
   * Replaces the whole list rather than appending; use addXmlDataFile to append.
   */
  public void setXmlDataFiles( String[] asXmlDataFiles ) {
    _xmlDataFiles.clear();
    _xmlDataFiles.addAll( Arrays.asList( asXmlDataFiles ) );
  }

  public void addXmlDataFile( String xmlDataFile ) {
    _xmlDataFiles.add( xmlDataFile );
  }

  /**
   * Writes information about the session, among others
   * <ul>
   * <li><em>session_tool_identifier</em> - the tool that generated the session</li>
   * <li><em>org_time</em> - the time on which the session was run</li>
   * <li><em>session_authors_count</em> - the number of authors in the
   * session</li>
   * <li><em>session_author_&lt;number&gt;</em> - the author of the session on position
   * &lt;number&gt;</li>
   * </ul>
   */
  @SuppressWarnings("nls")
  public static void write( ISessionData sessionData, Properties props ) {
    // The controller id is not null-checked here, so it must be set before writing, since
    // Properties rejects null values.
    props.setProperty( "session_tool_identifier", sessionData.getControllerId() );
    String sControlleName = sessionData.getControllerName();
    if( sControlleName != null ) {
      props.setProperty( "session_controller_name", sControlleName );
    }
    String sControllerDispName = sessionData.getControllerDisplayName();
    if( sControllerDispName != null ) {
      props.setProperty( "session_controller_disp_name", sControllerDispName );
    }
    String sControllerVersion = sessionData.getControllerVersion();
    if( sControllerVersion != null ) {
      props.setProperty( "session_controller_version", sControllerVersion );
    }
    // org_time is a display string only; read(Properties) takes the start time from
    // session_start_name instead.
    props.setProperty( "org_time", ReportsUtil.getImagesFormattedDate( sessionData.getSessionStartTime() ) );
    props.setProperty( "session_has_any_violations", Boolean.toString( sessionData.containsAnyViolation() ) );
    // Stores the start time as a decimal millisecond count, which read(Properties) parses back
    // with Long.parseLong.
    props.setProperty( "session_start_name", Long.toString( sessionData.getSessionStartTime() ) );
    // The getters for tag, branch and module run the lazy initializers on SessionData instances,
    // so overridden values are what get written.
    String sSessionTag = sessionData.getSessionTag();
    if( sSessionTag != null ) {
      props.setProperty( "session_tag", sSessionTag );
    }
    String sBuildId = sessionData.getBuildId();
    if( sBuildId != null ) {
      props.setProperty( "build_id", sBuildId );
    }
    String sExecutionEnv = sessionData.getExecutionEnvironment();
    if( sExecutionEnv != null ) {
      props.setProperty( "exec_env", sExecutionEnv );
    }
    String sUser = sessionData.getUser();
    if( sUser != null ) {
      props.setProperty( "session_user", sUser );
    }
    String sScontrolBranch = sessionData.getScontrolBranch();
    if( sScontrolBranch != null ) {
      props.setProperty( "session_scontrol_branch", sScontrolBranch );
    }
    String sGoalRefReport = sessionData.getGoalRefReport();
    if( sGoalRefReport != null ) {
      props.setProperty( "session_goal_ref_report", sGoalRefReport );
    }
    String sProjectModule = sessionData.getProjectModule();
    if( sProjectModule != null ) {
      props.setProperty( "session_project_module", sProjectModule );
    }
    // Always written, so read(Properties) gets an explicit "true" or "false".
    props.setProperty( "partial_report", Boolean.toString( sessionData.isPatrialReport() ) );
    String[] asAuthors = sessionData.getAuthors();
    // Each author gets both a name key and an id key, because read(Properties) throws if either is
    // missing; for example authors {a→1, b→null} give count 2, session_author_0=a,
    // session_author_id_0=1, session_author_1=b and session_author_id_1="".
    props.setProperty( "session_authors_count", Integer.toString( asAuthors.length ) );
    for( int i = 0; i < asAuthors.length; i++ ) {
      props.setProperty( "session_author_" + i, asAuthors[i] );
      String sAuthorId = sessionData.getAuthorId( asAuthors[i] );
      if( sAuthorId != null ) { // write only if present
        props.setProperty( "session_author_id_" + i, sAuthorId );
      } else { // insert empty string instead of 'null' value
        props.setProperty( "session_author_id_" + i, "" );
      }
    }
    String sConfigName = sessionData.getConfigName();
    if( sConfigName != null ) {
      props.setProperty( "session_config_name", sConfigName );
    }

    String sConfigUrl = sessionData.getConfigUrl();
    if( sConfigUrl != null ) {
      props.setProperty( "session_config_url", sConfigUrl );
    }
  }

  /**
   * Writes the same attribute names that SessionDataReader looks up on the ResultsSession element,
   * plus lang, id and machine, which that reader does not read.
   */
  public static void writeReportProperties( ISessionData sessionData, Properties props,
    IParasoftServiceContext context ) {
    // None of these four values is null-checked. A null controller field makes Properties throw.
    props.setProperty( "toolId", sessionData.getControllerId() );
    props.setProperty( "toolName", sessionData.getControllerName() );
    props.setProperty( "toolDispName", sessionData.getControllerDisplayName() );
    props.setProperty( "toolVer", sessionData.getControllerVersion() );
    // "tag" calls getSessionTag(), so the lazy initializer runs first.
    String sSessionTag = sessionData.getSessionTag();
    if( sSessionTag != null ) {
      props.setProperty( "tag", sSessionTag );
    }
    String sBuildId = sessionData.getBuildId();
    if( sBuildId != null ) {
      props.setProperty( "buildId", sBuildId );
    }
    String sExecutionEnv = sessionData.getExecutionEnvironment();
    if( sExecutionEnv != null ) {
      props.setProperty( "execEnv", sExecutionEnv );
    }

    String sUser = sessionData.getUser();
    if( sUser != null ) {
      props.setProperty( "user", sUser );
    }
    String sScontrolBranch = sessionData.getScontrolBranch();
    if( sScontrolBranch != null ) {
      props.setProperty( "scBranch", sScontrolBranch );
    }
    String sProjectModule = sessionData.getProjectModule();
    if( sProjectModule != null ) {
      props.setProperty( "prjModule", sProjectModule );
    }
    // Written only when true; the reader parses a missing partial attribute as false, so both
    // cases give the same result.
    if( sessionData.isPatrialReport() ) {
      props.setProperty( "partial", Boolean.toString( sessionData.isPatrialReport() ) );
    }

    props.setProperty( "lang", ULocale.getLocale().toString() );
    String sProject = sessionData.getProject();
    if( sProject != null ) {
      props.setProperty( "project", sProject );
    }
    // Formatted with getSessionFormattedDate, the counterpart of the getSessionLongDate call the
    // reader uses on the time attribute.
    String sSessionStartDate = ReportsUtil.getSessionFormattedDate( sessionData.getSessionStartTime() );
    props.setProperty( "time", sSessionStartDate );
    props.setProperty( "climode", String.valueOf( sessionData.isCLIMode() ) );
    props.setProperty( "hasViols", String.valueOf( sessionData.containsAnyViolation() ) );
    // A new session UID is produced from the service context on each call.
    props.setProperty( "id", ReportsUtil.createSessionUID( context ) );
    // Falls back to "localhost" as the default host name passed to getHostName.
    props.setProperty( "machine", SystemInfoUtil.getHostName( "localhost" ) );
  }

  /**
   * Reads information about the session from preferences
   *
   * @param preferences
   *          properties to be read
   * @throws ReportException
   *          if a required parameter is missing or malformed
   */
  @SuppressWarnings("nls")
  public void read( Properties preferences ) throws ReportException {
    // get session tool id
    _sControllerId = preferences.getProperty( "session_tool_identifier" );
    _sControllerName = preferences.getProperty( "session_controller_name" );
    // A missing display name falls back to the controller name just read, which may itself be
    // null.
    _sControllerDisplayName = preferences.getProperty( "session_controller_disp_name", _sControllerName );
    _sControllerVersion = preferences.getProperty( "session_controller_version" );

    // get session violations existence information
    String sContainsAnyViolation = preferences.getProperty( "session_has_any_violations" );
    // parseBoolean yields true only for "true" in any letter case; a missing key or any other text
    // gives false.
    try {
      _bContainsAnyViolation = Boolean.parseBoolean( sContainsAnyViolation );
    } catch( NumberFormatException nfe ) {
      throw new ReportException( "Param not found: session_has_any_violations" );
    }
    // get session start time (in milliseconds)
    String sSessionStartTime = preferences.getProperty( "session_start_name" );
    // The start time is required: a missing key or a non-numeric value both end the read with a
    // ReportException.
    if( sSessionStartTime == null ) {
      throw new ReportException( "Param not found: session_start_name" );
    }
    try {
      _startTime = Long.parseLong( sSessionStartTime );
    } catch( NumberFormatException nfe ) {
      throw new ReportException( "Param not found: session_start_name" );
    }
    // get session tag
    _sSessionTag = preferences.getProperty( "session_tag", "" );
    // get session build ID
    _sBuildId = preferences.getProperty( "build_id", "" );
    // get session user
    _sUser = preferences.getProperty( "session_user", "" );
    // get session goal ref report
    _sGoalRefReport = preferences.getProperty( "session_goal_ref_report", "" );
    // get session SControl branch
    _sScontrolBranch = preferences.getProperty( "session_scontrol_branch", "" );
    // get session project module
    _sProjectModule = preferences.getProperty( "session_project_module", "" );
    // Unlike the optional string keys above, which default to "", a missing exec_env leaves the
    // field null.
    _sExecutionEnv = preferences.getProperty( "exec_env" );
    // get session 'partial' information
    String sPartial = preferences.getProperty( "partial_report", "false" );
    // A missing key defaults to "false", so the report counts as complete unless stated otherwise.
    _bPartial = Boolean.parseBoolean( sPartial );
    // get session authors count
    String sAuthorsCount = preferences.getProperty( "session_authors_count" );
    // The author count is required even when there are no authors; write always emits it, "0" for
    // none.
    if( sAuthorsCount != null ) {
      int authorsCount = 0; // initialized as 0 also to avoid unnecessary warning
      try {
        authorsCount = Integer.parseInt( sAuthorsCount );
      } catch( NumberFormatException nfe ) {
        throw new ReportException( "Param not found: session_authors_count" );
      }
      // With a count of 2 the loop needs session_author_0, session_author_id_0, session_author_1
      // and session_author_id_1, and throws at the first key that is absent; authors read before
      // that stay in the map.
      for( int i = 0; i < authorsCount; i++ ) {

        // getting value from file by key
        String sAuthorKey = "session_author_" + i;
        String sAuthorName = null;
        if( preferences.containsKey( sAuthorKey ) ) {
          sAuthorName = preferences.getProperty( sAuthorKey );
        } else {
          throw new ReportException( "Param not found: " + sAuthorKey );
        }
        String sAuthorId = null;
        sAuthorKey = "session_author_id_" + i;
        // containsKey is used instead of a null check, so an empty-string id written by write for
        // an author without an id is accepted.
        if( preferences.containsKey( sAuthorKey ) ) {
          sAuthorId = preferences.getProperty( sAuthorKey );
        } else {
          throw new ReportException( "Param not found: " + sAuthorKey );
        }
        // storing data in map
        _authorsMap.put( sAuthorName, sAuthorId );

      }
    } else {
      // Reached only when the count key is absent; the config name and URL below are then not
      // read.
      throw new ReportException( "Param not found: session_authors_count" );
    }
    // get session configuration name
    _sConfigurationName = preferences.getProperty( "session_config_name" );
    // get session configuration url
    _sConfigurationUrl = preferences.getProperty( "session_config_url" );
  }

  /**
   * Reads information about the session from an XML session file.
   * Parsing stops as soon as both the test configuration and the authors have been read.
   * 
   * @param xmlSessionFile
   *          File to read
   */
  public void read( File xmlSessionFile ) {
    // Both the reader and the underlying stream are closed in finally, whether parsing ends
    // normally, by interrupt or by error.
    Reader sessionFileReader = null;
    FileInputStream sessionFileReaderStream = null;
    try {
      sessionFileReaderStream = new FileInputStream( xmlSessionFile );
      //to ensure that the session file is read with UTF-8
      //(especially, on cluster, where the default decoding can be something different)
      sessionFileReader = new InputStreamReader( sessionFileReaderStream, "UTF-8" );
      InputSource inputSource = new InputSource( sessionFileReader );
      SessionDataReader sessionDataReader = new SessionDataReader( this );
      SAXParser parser = XMLUtil.createSAXParser();
      // The handler fills this object's fields during parse; when it throws SAXInterruptException
      // the rest of the file is skipped, which is the expected way to stop early.
      parser.parse( inputSource, sessionDataReader );
    } catch( SAXInterruptException ignore ) {
      // we know we need to terminate parser on reading important elements
    } catch( Exception exc ) {
      // Any other failure is logged and swallowed, leaving the fields set from the elements parsed
      // so far.
      Logger.getLogger().error( exc );
    } finally {
      IOUtils.close( sessionFileReader );
      IOUtils.close( sessionFileReaderStream );
    }
  }

  /**
   * Tracks the current element path on a stack so that only top-level Authors and Author elements
   * near the root are taken as session authors; it ends the parse once both config and authors are
   * done.
   */
  private class SessionDataReader extends DefaultHandler {

    private boolean _bReadingAuthors = false;
    private SessionData _sessionData = null;
    /**
     * Holds the qualified names of open elements; its size is the current depth, with the root at
     * 1.
     */
    private final Stack<String> _sParsedPath = new Stack<String>();
    /**
     * These two flags together trigger the interrupt in checkIfInterrupt, whichever element comes
     * last.
     */
    private boolean _authorsInfoRead = false;
    private boolean _configInfoRead = false;

    public SessionDataReader( SessionData sessionData ) {
      _sessionData = sessionData;
    }

    @Override
    public void endElement( String uri, String localName, String sQName ) throws SAXException {
      // Popping before the Authors check means the size seen below is the parent depth; for
      // ResultsSession/Authors the size is 1 after the pop, so that Authors counts as top level.
      if( _sParsedPath.size() > 0 ) {
        _sParsedPath.pop();
      }
      if( "Authors".equals( sQName ) ) {
        // Any closing Authors, nested or not, clears the reading flag, so Author elements after a
        // nested Authors block are ignored.
        _bReadingAuthors = false;
        // only the top level authors element marks the session authors as read
        if( _sParsedPath.size() < 2 ) {
          _authorsInfoRead = true;
          checkIfInterrupt();
        }
      }
    }

    @Override
    public void startElement( String uri, String localName, String sQName, Attributes attributes ) throws SAXException {

      // Pushed before any check, so an Author directly under ResultsSession/Authors sees a size of
      // 3.
      _sParsedPath.push( sQName );
      if( "ResultsSession".equals( sQName ) ) { //$NON-NLS-1$
        String sSessionStartDate = attributes.getValue( "time" ); //$NON-NLS-1$
        // The time attribute is converted to milliseconds by ReportsUtil; the remaining attributes
        // map one to one onto fields.
        _sessionData._startTime = ReportsUtil.getSessionLongDate( sSessionStartDate );
        _sessionData._sProject = attributes.getValue( "project" ); //$NON-NLS-1$
        // Defaults apply when toolId or toolVer is absent; a missing toolName keeps the name set
        // by the constructor, "" for file-based reads.
        _sessionData._sControllerId = "xtest"; //$NON-NLS-1$
        _sessionData._sControllerVersion = "";
        String sTool = attributes.getValue( "toolId" ); //$NON-NLS-1$
        if( sTool != null ) {
          _sessionData._sControllerId = sTool;
        }
        String sToolVer = attributes.getValue( "toolVer" ); //$NON-NLS-1$
        if( sToolVer != null ) {
          _sessionData._sControllerVersion = sToolVer;
        }
        String sToolName = attributes.getValue( "toolName" ); //$NON-NLS-1$
        if( sToolName != null ) {
          _sessionData._sControllerName = sToolName;
        }
        String sToolDispName = attributes.getValue( "toolDispName" );//$NON-NLS-1$
        // The display name falls back to the controller name, mirroring the properties path.
        _sessionData._sControllerDisplayName = (sToolDispName != null) ? sToolDispName : _sessionData._sControllerName;
        _sessionData._bCliMode = Boolean.parseBoolean( attributes.getValue( "climode" ) ); //$NON-NLS-1$

        // map XML document attributes to appropriate java object fields
        _sessionData._sSessionTag = attributes.getValue( "tag" ); //$NON-NLS-1$
        _sessionData._sBuildId = attributes.getValue( "buildId" ); //$NON-NLS-1$
        _sessionData._sUser = attributes.getValue( "user" ); //$NON-NLS-1$
        _sessionData._sScontrolBranch = attributes.getValue( "scBranch" );
        _sessionData._sGoalRefReport = attributes.getValue( "refReport" );
        _sessionData._sProjectModule = attributes.getValue( "prjModule" );
        _sessionData._sExecutionEnv = attributes.getValue( "execEnv" ); //$NON-NLS-1$
        // parseBoolean of a missing attribute is false, so partial and hasViols default to false.
        _sessionData._bPartial = Boolean.parseBoolean( attributes.getValue( "partial" ) ); //$NON-NLS-1$
        _sessionData._bContainsAnyViolation = Boolean.parseBoolean( attributes.getValue( "hasViols" ) ); //$NON-NLS-1$
      } else if( "TestConfig".equals( sQName ) ) { //$NON-NLS-1$
        _sessionData._sConfigurationName = attributes.getValue( "name" ); //$NON-NLS-1$
        _sessionData._sConfigurationUrl = attributes.getValue( "pseudoUrl" );
        // A TestConfig element anywhere in the document counts; if the authors were already done,
        // the interrupt is thrown right here.
        _configInfoRead = true;
        checkIfInterrupt();
      } else if( "Authors".equals( sQName ) ) { //$NON-NLS-1$
        // set flag to let us know, we are within tag describing authors data
        _bReadingAuthors = true;

      } else if( "Author".equals( sQName ) ) { //$NON-NLS-1$
        // let's avoid anything else but Authors data
        if( !_bReadingAuthors ) {
          return;
        }
        // let's stop if it is too deep for Author tag
        if( _sParsedPath.size() > 3 ) {
          return;
        }
        String sAuthor = attributes.getValue( "name" ); //$NON-NLS-1$
        String sAuthorId = attributes.getValue( "id" ); //$NON-NLS-1$
        // Authors with a blank name or a blank id are skipped, so unlike the properties path the
        // map never holds an empty id.
        if( !UString.isEmptyTrimmed( sAuthor ) && !UString.isEmptyTrimmed( sAuthorId ) ) {
          _sessionData._authorsMap.put( sAuthor, sAuthorId );
        }
      }
    }

    /**
     * Throws only when both parts have been seen; if the file lacks either one, parsing runs to
     * the end of the document.
     */
    private void checkIfInterrupt() throws SAXException {
      if( _authorsInfoRead && _configInfoRead ) {
        throw new SAXInterruptException();
      }
    }
  }

  public boolean isCLIMode() {
    return _bCliMode;
  }

  /**
   * The first call stores initializeSessionTag()'s result in the field and sets the flag; later
   * calls return the cached field without calling the initializer again.
   */
  public String getSessionTag() {
    if( !_bSessionTagInitialized ) {
      _sSessionTag = initializeSessionTag();
      _bSessionTagInitialized = true;
    }
    return _sSessionTag;
  }

  /**
   * Initializes main field for the session tag
   * 
   * @return session tag for the report currently generated
   */
  protected String initializeSessionTag() {
    // The base implementation returns the value already read from the file or properties;
    // subclasses may override it to compute the tag.
    return _sSessionTag;
  }

  /**
   * Same once-only pattern as getSessionTag, backed by initializeScontrolBranch.
   */
  public String getScontrolBranch() {
    if( !_bScontrolBranchInitialized ) {
      _sScontrolBranch = initializeScontrolBranch();
      _bScontrolBranchInitialized = true;
    }
    return _sScontrolBranch;
  }

  /**
   * Initializes main field for the SControl branch
   * 
   * @return SControl branch for the report currently generated
   */
  protected String initializeScontrolBranch() {
    // Returns the value already read unchanged unless a subclass overrides it.
    return _sScontrolBranch;
  }

  /**
   * Same once-only pattern as getSessionTag, backed by initializeProjectModule.
   */
  public String getProjectModule() {
    if( !_bProjectModuleInitialized ) {
      _sProjectModule = initializeProjectModule();
      _bProjectModuleInitialized = true;
    }
    return _sProjectModule;
  }

  /**
   * Initializes this field for the project module
   * 
   * @return project module for the report currently generated
   */
  protected String initializeProjectModule() {
    // Returns the value already read unchanged unless a subclass overrides it.
    return _sProjectModule;
  }

  public String getUser() {
    return _sUser;
  }

  public String getConfigUrl() {
    return _sConfigurationUrl;
  }

}
