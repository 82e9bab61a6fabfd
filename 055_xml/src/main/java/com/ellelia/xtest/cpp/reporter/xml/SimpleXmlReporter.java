/*
 * Streams rule violations to an XML file as they arrive, printing text directly rather than
 * building a document. When the enabled key is "true", openReport opens the file as UTF-8 and
 * prints the declaration plus the opening results and violations tags. Each reportResult call
 * prints one self-closing violation line, and closeReport prints the closing tags and closes the
 * file. The three calls must come in that order; a null _reportData after a disabled or failed
 * open makes the other two do nothing.
 */
package com.ellelia.xtest.cpp.reporter.xml;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.cpp.api.results.AttributedResultWrapper;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.attributes.ISuppressionAttributes;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A simple XML reporter plugin.
 */
public class SimpleXmlReporter implements IResultReporterService {

  private final IParasoftServiceContext _context;
  private final IConsole _console;
  /**
   * Non-null only while a report is open; reportResult and closeReport check it first.
   */
  private ReportData _reportData = null;

  /**
   * Only the string true, in any letter case, enables this reporter; a missing key leaves it off.
   */
  public final static String ENABLED_KEY = "cpptest.report.xml.enabled"; //$NON-NLS-1$
  public final static String REPORT_FILE_KEY = "cpptest.report.xml.file"; //$NON-NLS-1$

  /**
   * Called only by factory
   * @param context
   */
  public SimpleXmlReporter(IParasoftServiceContext context) {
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
    if ("true".equalsIgnoreCase(configuration.getProperty(ENABLED_KEY))) //$NON-NLS-1$
    {
      _reportData = new ReportData();
      // The default report.xml resolves against the working directory.
      _reportData.reportFile = new File(configuration.getProperty(REPORT_FILE_KEY, "report.xml")); //$NON-NLS-1$

      // This line is printed before the file is opened, so it appears even when the open then
      // fails.
      _console.writeln(Messages.getFormatted(Messages.SimpleXmlReporter_REDIRECTING_REPORT_TO,
                                             new Object[]{_reportData.reportFile}));

      try {
        Date rightNow = new Date(System.currentTimeMillis());
        String sTime = new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(rightNow); //$NON-NLS-1$
        // UTF-8 here matches the encoding named in the declaration printed next.
        _reportData.stream = new PrintStream(_reportData.reportFile, "UTF-8"); //$NON-NLS-1$
        _reportData.stream.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"); //$NON-NLS-1$
        // The time is taken once at open, in local time with a two-digit year.
        _reportData.stream.println("<results tool=\"C++test\" version=\"10.0\" time=\"" + sTime + "\" >"); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
        _reportData.stream.println("  <violations>"); //$NON-NLS-1$
      } catch (Exception exc) {
        Logger.getLogger().error(exc);
        if (_reportData.stream != null) {
          _reportData.stream.close();
        }
        _console.writeln(Messages.getFormatted(Messages.SimpleXmlReporter_ERROR_OCCURED, new Object[]{exc}));
        // A null state makes the later calls no-ops, leaving any partly written file as it is.
        _reportData = null;
      }
    } else {
      _reportData = null;
      Logger.getLogger().info("SimpleXmlReporter disabled (" + ENABLED_KEY + "=true to enable)"); //$NON-NLS-1$  //$NON-NLS-2$
    }
  }

  @Override
  public void reportResult(IResult result, IProgressMonitor monitor) {
    if (_reportData != null) {
      if (result instanceof IRuleViolation) {
        IRuleViolation violation = (IRuleViolation)result;
        // Each string attribute goes through escapeXml, so quotes, ampersands and angle brackets
        // in messages, rule ids, paths or authors keep the markup intact; numbers are appended as
        // they are.
        StringBuffer resultEntry = new StringBuffer();
        resultEntry.append("    "); //$NON-NLS-1$
        resultEntry.append("<violation "); //$NON-NLS-1$
        resultEntry.append("message=\"").append(StringEscapeUtils.escapeXml(violation.getMessage())).append("\" "); //$NON-NLS-1$   //$NON-NLS-2$
        resultEntry.append("ruleId=\"").append(StringEscapeUtils.escapeXml(violation.getRuleId())).append("\" "); //$NON-NLS-1$   //$NON-NLS-2$
        IResultLocation location = violation.getResultLocation();
        ITestableInput testable = location.getTestableInput();
        // Only file-based inputs get file and position attributes. The columns are the raw line
        // offsets, not reduced by one as in QualityTasksReporter.
        if (testable instanceof IFileTestableInput) {
          resultEntry.append("file=\"").append(StringEscapeUtils.escapeXml(((IFileTestableInput)testable).getFileLocation().getPath())).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$
          resultEntry.append("startLine=\"").append(location.getSourceRange().getStartLine()).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$
          resultEntry.append("endLine=\"").append(location.getSourceRange().getEndLine()).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$
          resultEntry.append("startColumn=\"").append(location.getSourceRange().getStartLineOffset()).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$
          resultEntry.append("endColumn=\"").append(location.getSourceRange().getEndLineOffset()).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$
        }
        resultEntry.append("owner=\"").append(StringEscapeUtils.escapeXml(AttributedResultWrapper.getAuthorshipAttr(violation).getAuthor())).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$
        ISuppressionAttributes suppressionAttr = AttributedResultWrapper.getSuppressionAttr(violation);
        // suppressed is always written as true or false, and suppressionReason is added only when
        // it is true.
        resultEntry.append("suppressed=\"").append(suppressionAttr.isSuppressed()).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$
        if (suppressionAttr.isSuppressed()) {
          resultEntry.append("suppressionReason=\"").append(StringEscapeUtils.escapeXml(UString.getNotNullString(suppressionAttr.getReason()))).append("\" "); //$NON-NLS-1$  //$NON-NLS-2$
        }
        resultEntry.append("/>"); //$NON-NLS-1$
        // Each entry is written at once; the file is complete only after closeReport adds the
        // closing tags.
        _reportData.stream.println(resultEntry.toString());
      }
    }
  }

  @Override
  public void closeReport(IProgressMonitor monitor) {
    if (_reportData != null) {
      try {
        // The closing tags mirror, in reverse order, the two tags opened in openReport.
        _reportData.stream.println("  </violations>"); //$NON-NLS-1$
        _reportData.stream.println("</results>"); //$NON-NLS-1$

        _console.writeln(Messages.getFormatted(Messages.SimpleXmlReporter_REPORT_AVAILABLE_IN,
                                               new Object[]{_reportData.reportFile}));
      } catch (Exception exc) {
        Logger.getLogger().error(exc);
      } finally {
        // The stream is closed even if printing fails; clearing _reportData afterwards makes a
        // repeated closeReport a no-op.
        _reportData.stream.close();
      }
      _reportData = null;
    }
  }

  /**
   * Each getService call creates a new reporter with its own state.
   */
  public static class ReporterFactory implements IResultReporterService.Factory {

    @Override
    public IResultReporterService getService(IParasoftServiceContext ctx) {
      return new SimpleXmlReporter(ctx);
    }

  }

  /**
   * <code>ReportData</code> is a helper class that encapsulates objects used for report
   * generation duration between openReport and closeReport.
   */
  /*package*/ static private class ReportData {

    /**
     * Only the stream and file are kept, since entries are written as they arrive and nothing is
     * buffered.
     */
    PrintStream stream = null;
    File reportFile = null;

  }
}
