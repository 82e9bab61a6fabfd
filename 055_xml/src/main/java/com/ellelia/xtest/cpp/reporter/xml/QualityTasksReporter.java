/*
 * Collects rule violations during a reporting session and writes them at close as one XML task
 * report built as a DOM tree. openReport reads the preferences. When the enabled key is "true", it
 * opens the output file, builds a ResultsSession root with TestConfig and VersionInfos children,
 * and keeps everything in a ReportData instance. reportResult only buffers IRuleViolation results
 * into that instance's list. closeReport turns the list into StdViol elements, serializes the
 * whole document to the file and closes it. The calls must come in that order; a null _reportData,
 * after a disabled or failed open, makes the later two calls do nothing.
 */
package com.ellelia.xtest.cpp.reporter.xml;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.cpp.api.results.AttributedResultWrapper;
import com.ellelia.xtest.cpp.util.CppTestEnvironmentUtil;
import com.ellelia.xtest.cpp.util.xml.ResultXmlUtil;
import com.ellelia.xtest.cpp.util.xml.XMLException;
import com.ellelia.xtest.cpp.util.xml.XMLUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * QualityTasksReporter provides support for the Quality tasks XML reports
 */
public class QualityTasksReporter implements IResultReporterService {

  private final IParasoftServiceContext _context;
  private final IConsole _console;
  /**
   * Non-null only between a successful openReport and the next closeReport; reportResult and
   * closeReport check it before touching the list, document or stream.
   */
  private ReportData _reportData = null;

  /**
   * Preference keys; the reporter runs only when this value is the string true, in any letter
   * case.
   */
  public final static String ENABLED_KEY = "cpptest.report.task.enabled"; //$NON-NLS-1$
  public final static String REPORT_FILE_KEY = "cpptest.report.task.file"; //$NON-NLS-1$
  /**
   * A path text to swap, in every reported file path, for the ROOT_REPLACE_KEY value; a missing
   * replacement means the text is simply removed.
   */
  public final static String ROOT_FOLDER_KEY = "cpptest.report.task.root.folder"; //$NON-NLS-1$
  public final static String ROOT_REPLACE_KEY = "cpptest.report.task.root.replace"; //$NON-NLS-1$

  /**
   * Called only by factory
   * @param context
   */
  public QualityTasksReporter(IParasoftServiceContext context) {
    _context = context;
    _console = ConsoleServiceUtil.getConsoleSafe(context);
  }

  @Override
  public String getId() {
    return getClass().getName();
  }

  @Override
  public void openReport(IControllerInfo info) {
    Properties configuration = _context.getPreferences();
    // A missing key gives null, and equalsIgnoreCase(null) is false, so the reporter stays
    // disabled.
    if ("true".equalsIgnoreCase(configuration.getProperty(ENABLED_KEY))) //$NON-NLS-1$
    {
      _reportData = new ReportData();
      try {
        // The default tasks.xml is relative, so it resolves against the process working directory.
        _reportData.reportFile = new File(configuration.getProperty(REPORT_FILE_KEY, "tasks.xml")); //$NON-NLS-1$

        _console.writeln(Messages.getFormatted(Messages.QualityTasksReporter_REDIRECTING_REPORT_TO,
                                               new Object[]{_reportData.reportFile}));

        // Opening the PrintStream creates or truncates the file. If this throws, stream is still
        // null in the catch, which is why the close there is guarded.
        _reportData.stream = new PrintStream(_reportData.reportFile);

        _reportData.violationsList = new ArrayList<IRuleViolation>();

        // dumpXMLFooter relies on document and rootElement being set here.
        dumpXMLHeader(configuration);

      } catch (Exception exc) {
        Logger.getLogger().error(exc);
        if (_reportData.stream != null) {
          _reportData.stream.close();
        }
        _console.writeln(Messages.getFormatted(Messages.QualityTasksReporter_ERROR_OCCURED, new Object[]{exc}));
        // Clearing the state makes the later reportResult and closeReport calls no-ops, so a
        // failed open writes no report.
        _reportData = null;
      }
    } else {
      Logger.getLogger().info("QualityTasksReporter disabled (" + ENABLED_KEY + "=true to enable)"); //$NON-NLS-1$ //$NON-NLS-2$
      _reportData = null;
    }
  }

  @Override
  public void reportResult(IResult result, IProgressMonitor monitor) {
    if (_reportData != null) {
      if (result instanceof IRuleViolation) {
        // Violations are only buffered and nothing reaches the file until closeReport, so memory
        // grows with the violation count; other result types are dropped.
        _reportData.violationsList.add((IRuleViolation)result);
      }
    }
  }

  @Override
  public void closeReport(IProgressMonitor monitor) {
    Properties configuration = _context.getPreferences();
    if (_reportData != null) {
      try {
        // The console message is printed only if the footer and the document write both succeed.
        dumpXMLFooter(configuration);

        _console.writeln(Messages.getFormatted(Messages.QualityTasksReporter_REPORT_AVAILABLE_IN,
                                               new Object[]{_reportData.reportFile}));
      } catch (Exception exc) {
        Logger.getLogger().error(exc);
      } finally {
        // The finally closes the file and clears the state even when writing fails, so a repeated
        // closeReport does nothing.
        _reportData.stream.close();
        _reportData = null;
      }
    }
  }

  /**
   * Builds the skeleton: a ResultsSession root stamped with the open time in local time with a
   * two-digit year, a TestConfig child for host and user, and VersionInfos holding one
   * StorageInfo.
   */
  private void dumpXMLHeader(Properties configuration) throws XMLException {
    // create the DOM document
    _reportData.document = XMLUtil.getCleanXmlDocument();
    // creating ResultsSession element
    Map<String, String> rootAttrMap = new HashMap<String, String>();
    long sessionStartTime = System.currentTimeMillis();
    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy HH:mm:ss"); //$NON-NLS-1$
    Date sessionStartDate = new Date(sessionStartTime);
    String sSessionStartDate = format.format(sessionStartDate);
    rootAttrMap.put("time", sSessionStartDate); //$NON-NLS-1$
    rootAttrMap.put("toolName", "C++test"); //$NON-NLS-1$ //$NON-NLS-2$
    rootAttrMap.put("toolVer", "10.0"); //$NON-NLS-1$ //$NON-NLS-2$
    _reportData.rootElement = ResultXmlUtil.createElement(_reportData.document, "ResultsSession", rootAttrMap); //$NON-NLS-1$
    _reportData.document.appendChild(_reportData.rootElement);
    // testconfig element
    Element testConfigElement = createTestConfigElement(_reportData.document, configuration);
    _reportData.rootElement.appendChild(testConfigElement);
    // VersionInfos element
    Element versionInfos = ResultXmlUtil.createElement(_reportData.document, "VersionInfos", new HashMap<String, String>()); //$NON-NLS-1$
    Map<String, String> storageInfoMap = new HashMap<String, String>();
    storageInfoMap.put("ownerId", "com.ellelia.xtest.checkers.api.standards"); //$NON-NLS-1$ //$NON-NLS-2$
    storageInfoMap.put("resultId", "ICodingStandardsViolation"); //$NON-NLS-1$ //$NON-NLS-2$
    storageInfoMap.put("ver", "2"); //$NON-NLS-1$ //$NON-NLS-2$
    Element storageInfo = ResultXmlUtil.createElement(_reportData.document, "StorageInfo", storageInfoMap); //$NON-NLS-1$
    versionInfos.appendChild(storageInfo);
    _reportData.rootElement.appendChild(versionInfos);
  }

  /**
   * The CodingStandards time is raw epoch milliseconds, unlike the formatted session time in the
   * root, and the document is written to the stream only after this element is attached.
   */
  private void dumpXMLFooter(Properties configuration) throws XMLException {
    Map<String, String> attrMap = new HashMap<String, String>();
    attrMap.put("ownerId", "com.ellelia.xtest.checkers.api.standards"); //$NON-NLS-1$ //$NON-NLS-2$
    long time = System.currentTimeMillis();
    attrMap.put("time", String.valueOf(time)); //$NON-NLS-1$
    Element csElement = ResultXmlUtil.createElement(_reportData.document, "CodingStandards", attrMap); //$NON-NLS-1$

    Element suppressionsElement = _reportData.document.createElement("Supps"); //$NON-NLS-1$
    Element violationsElement = _reportData.document.createElement("StdViols"); //$NON-NLS-1$
    // After we create the suppressions and violations elements, we add the
    // individual violations
    if (_reportData.violationsList.size() > 0) {
      for (IRuleViolation violation : _reportData.violationsList) {
        Map<String, String> map = createAttributesMap(violation, configuration);
        Element problemElement = ResultXmlUtil.createElement(_reportData.document, "StdViol", map); //$NON-NLS-1$
        violationsElement.appendChild(problemElement);
      }
      csElement.appendChild(violationsElement);
      csElement.appendChild(suppressionsElement);
    }
    _reportData.rootElement.appendChild(csElement);
    // write DOM
    XMLUtil.writeXmlDocument(_reportData.document, _reportData.stream);
  }

  /**
   * Maps one violation to StdViol attributes. Location attributes are added only for file-based
   * inputs, so other violations carry just msg, rule, sev, tool, lang, auth and maybe supp.
   */
  static private Map<String, String> createAttributesMap(IRuleViolation violation,
                                                         Properties config)
  {
    Map<String, String> map = new HashMap<String, String>();
    map.put("msg", violation.getMessage()); //$NON-NLS-1$
    map.put("rule", violation.getRuleId()); //$NON-NLS-1$
    // Severity is the same value, 1, for every violation.
    map.put("sev", Integer.toString(1));
    IResultLocation location = violation.getResultLocation();
    // localization
    ITestableInput testable = location.getTestableInput();
    if (testable instanceof IFileTestableInput) {
      map.put("locType", "sr"); //$NON-NLS-1$ //$NON-NLS-2$
      // Positions are the line offsets minus one, so an offset of 5 is written as 4; line numbers
      // are written unchanged.
      map.put("locStartPos", Integer.toString(location.getSourceRange().getStartLineOffset() - 1)); //$NON-NLS-1$
      map.put("locEndPos", Integer.toString(location.getSourceRange().getEndLineOffset() - 1)); //$NON-NLS-1$
      map.put("locStartln", Integer.toString(location.getSourceRange().getStartLine())); //$NON-NLS-1$
      map.put("locEndLn", Integer.toString(location.getSourceRange().getEndLine())); //$NON-NLS-1$
      map.put("ln", Integer.toString(location.getSourceRange().getStartLine())); //$NON-NLS-1$
      File locFile = ((IFileTestableInput)testable).getFileLocation();
      String violPath = locFile.getAbsolutePath();
      // Slash normalization plus the cut below turns C:\proj\a.cpp into C:/proj/a.cpp and then
      // /proj/a.cpp. A path already starting with / is kept, since indexOf returns 0.
      violPath = violPath.replace('\\', '/');
      // drop any prefix before the first slash (e.g. a drive letter)
      int iFirstSlash = violPath.indexOf('/');
      if (iFirstSlash > 0) violPath = violPath.substring(iFirstSlash);
      String rootFolder = config.getProperty(ROOT_FOLDER_KEY);
      if (rootFolder != null) {
        String rootReplace = config.getProperty(ROOT_REPLACE_KEY);
        if (rootReplace == null) rootReplace = ""; //$NON-NLS-1$
        // String.replace swaps every occurrence, not just a leading one, in the already normalized
        // path. For example, root /proj with replacement /ws turns /proj/a.cpp into /ws/a.cpp.
        violPath = violPath.replace(rootFolder, rootReplace);
      }
      map.put("locFile", violPath); //$NON-NLS-1$
      // The File hashCode plus the start line, so violations on the same file and line get the
      // same hash.
      map.put("hash", String.valueOf(locFile.hashCode() //$NON-NLS-1$
                                     + location.getSourceRange().getStartLine()));
    }
    map.put("tool", "c++test"); //$NON-NLS-1$ //$NON-NLS-2$
    map.put("lang", "cpp"); //$NON-NLS-1$ //$NON-NLS-2$
    map.put("auth", AttributedResultWrapper.getAuthorshipAttr(violation).getAuthor());
    // suppression
    if (AttributedResultWrapper.getSuppressionAttr(violation).isSuppressed()) {
      map.put("supp", Boolean.TRUE.toString()); //$NON-NLS-1$
    }

    return map;
  }

  /**
   * machine and user are added only when the HOSTNAME value and the user.name property are
   * non-blank, so TestConfig may end up with fewer attributes or none.
   */
  private static Element createTestConfigElement(Document document, Properties config) {
    Map<String, String> attrMap = new HashMap<String, String>();

    // machine
    String sConfigMachine = CppTestEnvironmentUtil.getEnv("HOSTNAME"); //$NON-NLS-1$
    if (sConfigMachine != null && !"".equals(sConfigMachine.trim())) //$NON-NLS-1$
    {
      attrMap.put("machine", sConfigMachine); //$NON-NLS-1$
    }
    // user
    String sConfigUser = System.getProperty("user.name"); //$NON-NLS-1$
    if (sConfigUser != null && !"".equals(sConfigUser.trim())) { //$NON-NLS-1$
      attrMap.put("user", sConfigUser); //$NON-NLS-1$
    }
    Element testConfigElement = ResultXmlUtil.createElement(document, "TestConfig", attrMap); //$NON-NLS-1$

    return testConfigElement;
  }

  /**
   * Each getService call creates a new reporter with its own state for the given context.
   */
  public static class ReporterFactory implements IResultReporterService.Factory {

    @Override
    public IResultReporterService getService(IParasoftServiceContext ctx) {
      return new QualityTasksReporter(ctx);
    }

  }

  /**
   * <code>ReportData</code> is a helper class that encapsulates objects used for report
   * generation duration between openReport and closeReport.
   */
  /*package*/ static private class ReportData {

    /**
     * Lives for one open/close cycle: violationsList fills during reportResult, and document and
     * rootElement are set by dumpXMLHeader.
     */
    PrintStream stream = null;
    File reportFile = null;
    List<IRuleViolation> violationsList = null;
    // xml data dump parameters
    Document document = null;
    Element rootElement = null;

  }
}
