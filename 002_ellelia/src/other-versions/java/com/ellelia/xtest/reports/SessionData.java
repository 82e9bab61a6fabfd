/*
 * Holds the metadata of one test-results session (tool identity, start time, build, user, branch,
 * module, partial and violation flags, authors, configuration, data files) and converts it between
 * three forms. It reads and writes a flat Properties set with "session_*" keys, reads the
 * attributes of an XML session file through the inner SAX handler, and writes report properties
 * with short keys matching those XML attributes. The static factories start from empty controller
 * values and then overwrite fields from the source; read errors are logged rather than thrown, so
 * a caller can receive a partly filled object. The tag, branch and module are computed once,
 * through overridable initialize hooks.
 */
package com.ellelia.xtest.reports;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.ULocale;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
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

  /** Start session time, this is a ID session. */
  protected long _startTime = 0;

  /** Name of the test configuration. */
  protected String _sConfigurationName = null;

  /**
   * Filled by the protected constructor from the controller info, then replaced by whichever read
   * method runs.
   */
  protected String _sControllerId;
  protected String _sControllerVersion;
  protected String _sControllerName;
  protected String _sControllerDisplayName;

  /**
   * These stay null until a read fills them: read(Properties) defaults most of them to "", while
   * the XML reader leaves them null when an attribute is absent.
   */
  protected String _sBuildId = null;

  protected String _sUser = null;

  protected String _sExecutionEnv = null;

  /** <code>true</code> if this is a partial report. */
  protected boolean _bPartial = false;

  protected String _sProject = null;

  /** Map with key=author name, value= author id */
  protected Map<String, String> _authorsMap;

  /** <code>true</code> if any violation was reported during the session. */
  protected boolean _bContainsAnyViolation = false;

  /** List of enabled handlers in this session */
  protected String[] _aEnabledHandlers = null;

  /** List of files that contain data from the session. */
  protected List<String> _xmlDataFiles = new ArrayList<>();

  /** <code>true</code> if this session is based on a cli execution. Default is false. */
  protected boolean _bCliMode = false;
  /**
   * Cached lazily by the getters below; the matching flag, not a null check, marks a value as
   * computed, so a null result is cached too.
   */
  private String _sSessionTag = null;
  private String _sScontrolBranch = null;
  private String _sProjectModule = null;
  private boolean _bProjectModuleInitialized = false;
  private boolean _bScontrolBranchInitialized = false;
  private boolean _bSessionTagInitialized = false;

  private String _sConfigurationUrl = null;

  /**
   * Never returns null; if the file cannot be read or parsed, the error is logged and fields keep
   * their defaults ("" controller values, start time 0).
   */
  public static ISessionData readSessionData(File xmlSessionFile) {
    return new SessionData(xmlSessionFile);
  }

  /**
   * A missing or malformed required key is logged inside the constructor; fields read before the
   * failing key keep their values, e.g. a missing start time leaves the controller fields set,
   * start time 0 and no authors.
   */
  public static ISessionData readSessionData(Properties properties) {
    return new SessionData(properties);
  }

  /**
   * A null info gives "" for id, version and name; the display name comes from the named variant
   * when available and otherwise equals the name. LinkedHashMap keeps authors in insertion order,
   * so getAuthors and the indexed author keys written by write keep the order in which they were
   * read.
   */
  protected SessionData(IControllerInfo controllerInfo) {
    _sControllerId = controllerInfo == null ? "" : controllerInfo.getId();
    _sControllerVersion = controllerInfo == null ? "" : controllerInfo.getVersion();
    _sControllerName = controllerInfo == null ? "" : controllerInfo.getName();
    if (controllerInfo instanceof INamedControllerInfo) {
      INamedControllerInfo namedControllerInfo = (INamedControllerInfo)controllerInfo;
      _sControllerDisplayName = namedControllerInfo.getDisplayName();
    } else {
      _sControllerDisplayName = _sControllerName;
    }
    _authorsMap = new LinkedHashMap<String, String>();
  }

  /**
   * Create a new SessionData Object from a given xmlSessionFile.
   * 
   * @param xmlSessionFile can be <code>null</code>
   */
  private SessionData(File xmlSessionFile) {
    // The cast selects this constructor; a bare null would be ambiguous among the File, Properties
    // and IControllerInfo constructors.
    this((IControllerInfo)null);
    read(xmlSessionFile);
  }

  private SessionData(Properties sessionProperties) {
    this((IControllerInfo)null);
    try {
      read(sessionProperties);
    } catch (ReportException re) {
      Logger.getLogger().error(re);
    }
  }

  /**
   * @see ISessionData#getProject()
   */
  @Override
  public String getProject() {
    return _sProject;
  }

  /**
   * @see ISessionData#getAuthors()
   */
  @Override
  public String[] getAuthors() {
    // Keys come back in insertion order; an empty map gives an empty array.
    Set<String> authors = _authorsMap.keySet();
    return authors.toArray(new String[authors.size()]);
  }

  /**
   * @see ISessionData#getSessionStartTime()
   */
  @Override
  public long getSessionStartTime() {
    return _startTime;
  }

  /**
   * @see com.ellelia.xtest.results.xapi.IAuthorInfoProvider#getAuthorId(java.lang.String)
   */
  @Override
  public String getAuthorId(String sAuthor) {
    // Returns null for an unknown author; after read(Properties) an id may also be "".
    return _authorsMap.get(sAuthor);
  }

  /**
   * @see ISessionData#containsAnyViolation()
   */
  @Override
  public boolean containsAnyViolation() {
    return _bContainsAnyViolation;
  }

  /**
   * @see ISessionData#wasHandlerEnabled(String)
   */
  @Override
  public boolean wasHandlerEnabled(String sId) {
    // A null handler list places no restriction, so every id counts as enabled; an empty array
    // would mark every id as disabled.
    if (_aEnabledHandlers == null) {
      return true;
    }

    for (String enabledHandler : _aEnabledHandlers) {
      if (enabledHandler.equals(sId)) {
        return true;
      }
    }

    return false;
  }

  /**
   * @see ISessionData#getControllerId()
   */
  @Override
  public String getControllerId() {
    return _sControllerId;
  }

  /**
   * @see ISessionData#getControllerName()
   */
  @Override
  public String getControllerName() {
    return _sControllerName;
  }

  /**
   * @see ISessionData#getControllerDisplayName()
   */
  @Override
  public String getControllerDisplayName() {
    return _sControllerDisplayName;
  }

  /**
   * @see ISessionData#getControllerVersion()
   */
  @Override
  public String getControllerVersion() {
    return _sControllerVersion;
  }

  /**
   * @see ISessionData#getBuildId()
   */
  @Override
  public String getBuildId() {
    return _sBuildId;
  }

  /**
   * @see ISessionData#getExecutionEnvironment()
   */
  @Override
  public String getExecutionEnvironment() {
    return _sExecutionEnv;
  }

  /**
   * @see ISessionData#isPatrialReport()
   */
  @Override
  public boolean isPatrialReport() {
    return _bPartial;
  }

  /**
   * @see ISessionData#getConfigName()
   */
  @Override
  public String getConfigName() {
    return _sConfigurationName;
  }

  /**
   * @see ISessionData#getXmlDataFiles()
   */
  @Override
  public String[] getXmlDataFiles() {
    // Returns a new array on each call, so callers cannot change the internal list through it.
    return _xmlDataFiles.toArray(new String[_xmlDataFiles.size()]);
  }

  /**
   * Set the XML xml data files
   */
  public void setXmlDataFiles(String[] asXmlDataFiles) {
    // Replaces the whole list; a null array makes Arrays.asList throw NullPointerException after
    // the list has already been cleared.
    _xmlDataFiles.clear();
    _xmlDataFiles.addAll(Arrays.asList(asXmlDataFiles));
  }

  /**
   * Add a new xml data file
   */
  public void addXmlDataFile(String xmlDataFile) {
    _xmlDataFiles.add(xmlDataFile);
  }

  public static void write(ISessionData sessionData, Properties props) {
    // The controller id is written without a null check, so a null id throws NullPointerException;
    // optional values below are skipped when null, and read(Properties) then applies its defaults.
    props.setProperty("session_tool_identifier", sessionData.getControllerId());

    String sControlleName = sessionData.getControllerName();
    if (sControlleName != null) {
      props.setProperty("session_controller_name", sControlleName);
    }

    String sControllerDispName = sessionData.getControllerDisplayName();
    if (sControllerDispName != null) {
      props.setProperty("session_controller_disp_name", sControllerDispName);
    }

    String sControllerVersion = sessionData.getControllerVersion();
    if (sControllerVersion != null) {
      props.setProperty("session_controller_version", sControllerVersion);
    }

    // The start time is stored twice: formatted under org_time, and as raw milliseconds under
    // session_start_name, which is the key read(Properties) parses back.
    props.setProperty("org_time", ReportsUtil.getImagesFormattedDate(sessionData.getSessionStartTime()));

    props.setProperty("session_has_any_violations",
      Boolean.toString(sessionData.containsAnyViolation()));

    props.setProperty("session_start_name", Long.toString(sessionData.getSessionStartTime()));

    String sSessionTag = sessionData.getSessionTag();
    if (sSessionTag != null) {
      props.setProperty("session_tag", sSessionTag);
    }

    String sBuildId = sessionData.getBuildId();
    if (sBuildId != null) {
      props.setProperty("build_id", sBuildId);
    }

    String sExecutionEnv = sessionData.getExecutionEnvironment();
    if (sExecutionEnv != null) {
      props.setProperty("exec_env", sExecutionEnv);
    }

    String sUser = sessionData.getUser();
    if (sUser != null) {
      props.setProperty("session_user", sUser);
    }

    String sScontrolBranch = sessionData.getScontrolBranch();
    if (sScontrolBranch != null) {
      props.setProperty("session_scontrol_branch", sScontrolBranch);
    }

    String sProjectModule = sessionData.getProjectModule();
    if (sProjectModule != null) {
      props.setProperty("session_project_module", sProjectModule);
    }

    props.setProperty("partial_report", Boolean.toString(sessionData.isPatrialReport()));

    // Authors are stored as a count plus indexed pairs, e.g. authors [a, b] give
    // session_authors_count=2, session_author_0=a, session_author_id_0, session_author_1=b,
    // session_author_id_1. A null id is written as "" so that read(Properties) still finds the key
    // it requires.
    String[] asAuthors = sessionData.getAuthors();
    props.setProperty("session_authors_count", Integer.toString(asAuthors.length));
    for (int i = 0; i < asAuthors.length; i++) {
      props.setProperty("session_author_" + i, asAuthors[i]);
      String sAuthorId = sessionData.getAuthorId(asAuthors[i]);
      if (sAuthorId != null) {
        props.setProperty("session_author_id_" + i, sAuthorId);
      } else {
        props.setProperty("session_author_id_" + i, "");
      }
    }
  }

  /**
   * Uses short keys named like the ResultsSession attributes that SessionDataReader reads (toolId,
   * tag, buildId, user, scBranch, prjModule, execEnv, partial, climode, hasViols), plus lang,
   * project, time, id and machine.
   */
  public static void writeReportProperties(ISessionData sessionData, Properties props, IParasoftServiceContext context) {

    // None of these four values is null-checked; a null one makes Properties.setProperty throw
    // NullPointerException.
    props.setProperty("toolId", sessionData.getControllerId());
    props.setProperty("toolName", sessionData.getControllerName());
    props.setProperty("toolDispName", sessionData.getControllerDisplayName());
    props.setProperty("toolVer", sessionData.getControllerVersion());

    String sSessionTag = sessionData.getSessionTag();
    if (sSessionTag != null) {
      props.setProperty("tag", sSessionTag);
    }

    String sBuildId = sessionData.getBuildId();
    if (sBuildId != null) {
      props.setProperty("buildId", sBuildId);
    }

    String sExecutionEnv = sessionData.getExecutionEnvironment();
    if (sExecutionEnv != null) {
      props.setProperty("execEnv", sExecutionEnv);
    }

    String sUser = sessionData.getUser();
    if (sUser != null) {
      props.setProperty("user", sUser);
    }

    String sScontrolBranch = sessionData.getScontrolBranch();
    if (sScontrolBranch != null) {
      props.setProperty("scBranch", sScontrolBranch);
    }

    String sProjectModule = sessionData.getProjectModule();
    if (sProjectModule != null) {
      props.setProperty("prjModule", sProjectModule);
    }

    // Written only when true; a missing attribute parses to false in the reader, so both cases
    // read back the same way.
    if (sessionData.isPatrialReport()) {
      props.setProperty("partial", Boolean.toString(sessionData.isPatrialReport()));
    }

    props.setProperty("lang", ULocale.getLocale().toString());

    String sProject = sessionData.getProject();
    if (sProject != null) {
      props.setProperty("project", sProject);
    }

    String sSessionStartDate = ReportsUtil.getSessionFormattedDate(sessionData.getSessionStartTime());
    props.setProperty("time", sSessionStartDate);

    props.setProperty("climode", String.valueOf(sessionData.isCLIMode()));
    props.setProperty("hasViols", String.valueOf(sessionData.containsAnyViolation()));
    props.setProperty("id", ReportsUtil.createSessionUID(context));
    props.setProperty("machine", SystemInfoUtil.getHostName("localhost"));
  }

  /**
   * Adds the data found in the given properties into this session data object
   * @throws ReportException
   */
  public void read(Properties preferences)
    throws ReportException {
    // Controller values are null when their keys are missing; the display name falls back to the
    // name read on the previous line.
    _sControllerId = preferences.getProperty("session_tool_identifier");
    _sControllerName = preferences.getProperty("session_controller_name");
    _sControllerDisplayName = preferences.getProperty("session_controller_disp_name", _sControllerName);
    _sControllerVersion = preferences.getProperty("session_controller_version");

    String sContainsAnyViolation = preferences.getProperty("session_has_any_violations");
    try {
      _bContainsAnyViolation = Boolean.parseBoolean(sContainsAnyViolation);
    } catch (NumberFormatException e) {
      throw new ReportException("Param not found: session_has_any_violations");
    }
    // The start time is required; a missing or non-numeric value aborts the read with
    // ReportException, after the controller and violation fields have already been set.
    String sSessionStartTime = preferences.getProperty("session_start_name");
    if (sSessionStartTime == null) {
      throw new ReportException("Param not found: session_start_name");
    }
    try {
      _startTime = Long.parseLong(sSessionStartTime);
    } catch (NumberFormatException e) {
      throw new ReportException("Param not found: session_start_name");
    }

    // These default to "" rather than null, so a later write emits them as empty properties
    // instead of skipping them.
    _sSessionTag = preferences.getProperty("session_tag", "");
    _sBuildId = preferences.getProperty("build_id", "");

    _sUser = preferences.getProperty("session_user", "");
    _sScontrolBranch = preferences.getProperty("session_scontrol_branch", "");
    _sProjectModule = preferences.getProperty("session_project_module", "");

    // No default here, so the execution environment stays null when the key is absent.
    _sExecutionEnv = preferences.getProperty("exec_env");
    String sPartial = preferences.getProperty("partial_report", "false");
    _bPartial = Boolean.parseBoolean(sPartial);

    // read authors
    {
      // The count is required, and for each index from 0 to count-1 both the name key and the id
      // key must exist; a failure throws after the earlier authors have already been added. A
      // repeated name replaces the id but keeps the map position of its first entry.
      String sAuthorsCount = preferences.getProperty("session_authors_count");
      int authorsCount = 0;

      if (sAuthorsCount == null) {
        throw new ReportException("Param not found: session_authors_count");
      }

      try {
        authorsCount = Integer.parseInt(sAuthorsCount);
      } catch (NumberFormatException e) {
        throw new ReportException("Param not found: session_authors_count");
      }

      for (int i = 0; i < authorsCount; i++) {
        if (!preferences.containsKey("session_author_" + i)) {
          throw new ReportException("Param not found: session_author_" + i);
        }

        String sAuthorName = preferences.getProperty("session_author_" + i);

        if (!preferences.containsKey("session_author_id_" + i)) {
          throw new ReportException("Param not found: session_author_id_" + i);
        }

        String sAuthorId = preferences.getProperty("session_author_id_" + i);
        _authorsMap.put(sAuthorName, sAuthorId);
      }
    }
  }

  /**
   * read the data stored in the given xml session file
   */
  public void read(File file) {
    // The InputSource wraps a Reader, so the file is always decoded as UTF-8. Any failure,
    // including a null or missing file and malformed XML, is only logged, and fields parsed before
    // the failure keep their values.
    Reader fileReader = null;
    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream(file);
      fileReader = new InputStreamReader(inputStream, "UTF-8");
      InputSource source = new InputSource(fileReader);
      SessionDataReader reader = new SessionDataReader(this);
      SAXParser newSAXParser = XMLUtil.getSaxParserFactory().newSAXParser();
      newSAXParser.parse(source, reader);
    } catch (Exception exc) {
      Logger.getLogger().error(exc);
    } finally {
      // The reader is closed before the stream it wraps; either may still be null if opening
      // failed.
      IOUtils.close(fileReader);
      IOUtils.close(inputStream);
    }
  }

  /**
   * A SAX handler that writes straight into the target's fields. It keeps a stack of open element
   * names to measure depth and a flag that is true while inside an Authors element.
   */
  private class SessionDataReader
    extends DefaultHandler {
    private boolean _bReadingAuthors = false;
    private SessionData _sessionData = null;
    private final Stack<String> _sParsedPath = new Stack<String>();

    public SessionDataReader(SessionData sessionData) {
      _sessionData = sessionData;
    }

    @Override
    public void endElement(String uri, String localName, String sQName)
      throws SAXException {
      // The guard keeps a stray end event from popping an empty stack.
      if (_sParsedPath.size() > 0) {
        _sParsedPath.pop();
      }

      // Leaving Authors stops author collection, so Author elements elsewhere are ignored.
      if ("Authors".equals(sQName)) {
        _bReadingAuthors = false;
      }
    }

    @Override
    public void startElement(String uri, String localName, String sQName, Attributes attributes)
      throws SAXException {

      // The push happens before the checks, so the depth includes the current element:
      // ResultsSession/Authors/Author gives a size of 3.
      _sParsedPath.push(sQName);

      // The controller id is reset to a fixed default and replaced only by a present toolId; the
      // version becomes "" unless toolVer is present; the name is replaced only when toolName is
      // present. The remaining attributes are assigned directly, so absent ones become null, and
      // the booleans become false because parseBoolean(null) returns false.
      if ("ResultsSession".equals(sQName)) {
        String sSessionStartDate = attributes.getValue("time");
        _sessionData._startTime = ReportsUtil.getSessionLongDate(sSessionStartDate);
        _sessionData._sProject = attributes.getValue("project");
        _sessionData._sControllerId = "xtest"; //default tool id
        _sessionData._sControllerVersion = "";
        String sTool = attributes.getValue("toolId");
        if (sTool != null) {
          _sessionData._sControllerId = sTool;
        }
        String sToolVer = attributes.getValue("toolVer");
        if (sToolVer != null) {
          _sessionData._sControllerVersion = sToolVer;
        }
        String sToolName = attributes.getValue("toolName");
        if (sToolName != null) {
          _sessionData._sControllerName = sToolName;
        }
        String sToolDispName = attributes.getValue("toolDispName");
        _sessionData._sControllerDisplayName = (sToolDispName != null ? sToolDispName : _sessionData._sControllerName);
        _sessionData._bCliMode = Boolean.parseBoolean(attributes.getValue("climode"));
        _sessionData._sSessionTag = attributes.getValue("tag");
        _sessionData._sBuildId = attributes.getValue("buildId");
        _sessionData._sUser = attributes.getValue("user");
        _sessionData._sScontrolBranch = attributes.getValue("scBranch");
        _sessionData._sProjectModule = attributes.getValue("prjModule");
        _sessionData._sExecutionEnv = attributes.getValue("execEnv");
        _sessionData._bPartial = Boolean.parseBoolean(attributes.getValue("partial"));
        _sessionData._bContainsAnyViolation = Boolean.parseBoolean(attributes.getValue("hasViols"));

      } else if ("TestConfig".equals(sQName)) {
        // Both values are null when the attribute is absent; the URL is set only here.
        _sessionData._sConfigurationName = attributes.getValue("name");
        _sessionData._sConfigurationUrl = attributes.getValue("pseudoUrl");
      } else if ("Authors".equals(sQName)) {
        _bReadingAuthors = true;
      } else if ("Author".equals(sQName)) {
        // An Author element outside an Authors element is skipped.
        if (!_bReadingAuthors) {
          return;
        }

        //only ResultsSession/Authors/Author checked
        if (_sParsedPath.size() > 3) {
          return;
        }

        String sAuthor = attributes.getValue("name");
        String sAuthorId = attributes.getValue("id");
        // Both name and id must be non-blank after trimming; a repeated name replaces the earlier
        // id.
        if (!UString.isEmptyTrimmed(sAuthor) && !UString.isEmptyTrimmed(sAuthorId)) {
          _sessionData._authorsMap.put(sAuthor, sAuthorId);
        }
      }
    }
  }

  /**
   * Gets the session tag.
   */
  public String getSessionTag() {
    // The hook runs only on the first call; later calls return the field directly, which the XML
    // read may have reassigned.
    if (!_bSessionTagInitialized) {
      _sSessionTag = initializeSessionTag();
      _bSessionTagInitialized = true;
    }
    return _sSessionTag;
  }

  /**
   * Initialize session tag if is not overwritten.
   */
  protected String initializeSessionTag() {
    // The base hook returns the field unchanged, so without an override the getter behaves like a
    // plain accessor.
    return _sSessionTag;
  }

  public String getScontrolBranch() {
    if (!_bScontrolBranchInitialized) {
      _sScontrolBranch = initializeScontrolBranch();
      _bScontrolBranchInitialized = true;
    }
    return _sScontrolBranch;
  }

  /**
   * Initialize scontrol branch if is not overwritten.
   */
  protected String initializeScontrolBranch() {
    // Like the tag hook, returns the stored branch unchanged; subclasses may compute it instead.
    return _sScontrolBranch;
  }

  public String getProjectModule() {
    if (!_bProjectModuleInitialized) {
      _sProjectModule = initializeProjectModule();
      _bProjectModuleInitialized = true;
    }
    return _sProjectModule;
  }

  /**
   * Initialize project module if is not overwritten.
   */
  protected String initializeProjectModule() {
    // Returns the stored module unchanged unless a subclass overrides it.
    return _sProjectModule;
  }

  /**
   * Unlike the tag, branch and module, the user is not cached through a hook.
   */
  public String getUser() {
    return _sUser;
  }

  /**
   * @see com.ellelia.xtest.reports.ISessionData#getConfigUrl()
   */
  @Override
  public String getConfigUrl() {
    return _sConfigurationUrl;
  }

  /**
   * @see com.ellelia.xtest.reports.ISessionData#isCLIMode()
   */
  @Override
  public boolean isCLIMode() {
    return _bCliMode;
  }

}
