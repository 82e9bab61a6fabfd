/*
 * Decodes the combined exit code of cpptestcc into the tool that failed and that tool's own code,
 * and turns the result into messages, severities, setup results and verbose prefixes.
 * handleCpptestCCExitCode builds the ProcessStatus, which then feeds getSeverity, isPrintErrors
 * and the setup-result factories. isSuppressErrorMode and isPrintErrors together decide whether a
 * failure is shown. CpptestCCStatistics keeps static atomic counters of runs and of shown and
 * hidden failures per tool, which dump renders as text.
 */
package com.ellelia.xtest.cpp.util.process;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.util.results.CppSetupResult;
import com.ellelia.xtest.cpp.util.string.IStringConstants;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.ISetupResult;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class containing convenience methods for processing exit codes.
 */
@SuppressWarnings("nls")
public class UExitCodes
{
  /**
   * Configuration key read by isSuppressErrorMode.
   */
  private static final String ANALYZER_VERBOSE_KEY = "cpptest.analyzer.verbose";
  /**
   * Checked both as a JVM system property and as an environment variable by isPrintErrors.
   */
  private static final String _USE_BLACK_LIST_IN_PRINT_ERRORS = "com.ellelia.cpptest.analyzer.verbose.use.blacklist";
  // prefixes for verbose mode messages
  private static final String _VERBOSE_CPPTESTCC = "[VERBOSE.CPPTESTCC] ";
  private static final String _VERBOSE_PPRO = "[VERBOSE.PPRO] ";
  private static final String _VERBOSE_IPRO = "[VERBOSE.IPRO] ";
  private static final String _VERBOSE_CWC = "[VERBOSE.CWC] ";

  /**
   * Internal names of cpptestcc tool preprocessor, driver, analyzer and cpptestcc.
   */
  public static enum CpptestCCTool
  {
    /**
     * cpptestcc is used only for raw code 15 and other for codes outside every known range.
     */
    ipro, ppro, cwc, other, cpptestcc
  }

  public static String getCommonMessage(String sActivityName, String sContextName, ProcessStatus status)
  {
    // Fills the common message with activity, context, decoded exit code and tool name; status
    // must be non-null here.
    return Messages.getFormatted(Messages.UExitCodes_COMMON_EXIT_MESSAGE, sActivityName, sContextName, status.exitCode, status.tool.name());
  }

  public static String getVerboseModePrefix(ProcessStatus status)
  {
    // A null status, such as a successful run, gets the cpptestcc prefix, as do the other and
    // cpptestcc tools.
    if (null == status)
    {
      return _VERBOSE_CPPTESTCC;
    }
    switch (status.tool)
    {
      case cwc:
        return _VERBOSE_CWC;
      case ipro:
        return _VERBOSE_IPRO;
      case ppro:
        return _VERBOSE_PPRO;
      default:
        return _VERBOSE_CPPTESTCC;
    }
  }

  public static ISetupResult getCommonSetupResult(String sMessage, ProcessStatus status, int iSeverity)
  {
    return getCommonSetupResult(sMessage, status, iSeverity, null);
  }

  public static ISetupResult getCommonSetupResult(String sMessage, ProcessStatus status, int iSeverity, ITestableInput testable)
  {
    return new CppSetupResult(sMessage, iSeverity, status.tool.name(), status.exitMessage, testable);
  }

  public static ISetupResult getCommonSetupResult(String sMessage, String details, ProcessStatus status, int iSeverity, ITestableInput testable)
  {
    // A null details argument falls back to the status exit message.
    String sDetailsEntry = (details != null) ? details : status.exitMessage;
    return new CppSetupResult(sMessage, iSeverity, status.tool.name(), sDetailsEntry, testable);
  }

  public static ProcessStatus handleCpptestCCExitCode(int code, String processOutput)
  {
    // These four codes count as success for cpptestcc and for each tool base, so no status is
    // returned.
    if ((code == 0) || (code == 100) || (code == 150) || (code == 200))
    {
      // successful exit codes for cpptestcc and its tools
      return null;
    }

    ProcessStatus status = new ProcessStatus();
    status.rawExitCode = code;
    // Codes above 200 belong to cwc, e.g. 205 becomes exit code 5; only this branch replaces empty
    // output with text from the cwc table.
    if (code > 200)
    {
      code -= 200;
      status.tool = CpptestCCTool.cwc;
      status.exitCode = code;
      status.exitMessage = (UString.isEmptyString(processOutput)) ? getCwcMessageForExitCode(code) : processOutput;
    }
    else if ((code > 100) && (code < 150))
    {
      // 101 to 149, e.g. 103 becomes ipro with exit code 3.
      code -= 100;
      status.tool = CpptestCCTool.ipro;
      status.exitCode = code;
      status.exitMessage = processOutput;
    }
    else if ((code > 150) && (code < 200))
    {
      // 151 to 199, e.g. 152 becomes ppro with exit code 2.
      code -= 150;
      status.tool = CpptestCCTool.ppro;
      status.exitCode = code;
      status.exitMessage = processOutput;
    }
    else if (code == 15)
    {
      status.tool = CpptestCCTool.cpptestcc;
      status.exitCode = code;
      status.exitMessage = processOutput;
    }
    else
    {
      // Everything else, including negative codes and 1 to 99 apart from 15, is kept undecoded
      // under other.
      status.tool = CpptestCCTool.other;
      status.exitCode = code;
      status.exitMessage = processOutput;
    }

    return status;
  }

  /**
   * Maps a cwc sub-code to its localized text; codes outside 0 to 9 get the general failure
   * message.
   */
  private static String getCwcMessageForExitCode(int code)
  {
    String sMessage = null;
    switch (code)
    {
      case 0:
        sMessage = "";
        break;
      case 1:
        sMessage = Messages.UExitCodes_EXIT_CODE_DRIVER_ERROR;
        break;
      case 2:
        sMessage = Messages.UExitCodes_EXIT_CODE_PREPROCESSOR_ERROR;
        break;
      case 3:
        sMessage = Messages.UExitCodes_EXIT_CODE_PARSER_ERROR;
        break;
      case 4:
        sMessage = Messages.UExitCodes_EXIT_CODE_CPP_ANALYSIS_ERROR;
        break;
      case 5:
        sMessage = Messages.UExitCodes_EXIT_CODE_OK_WITH_PARSE_ERRORS;
        break;
      case 6:
        sMessage = Messages.UExitCodes_EXIT_CODE_LICENSE_ERROR;
        break;
      case 7:
        sMessage = Messages.UExitCodes_EXIT_CODE_RULE_LOAD_ERROR;
        break;
      case 8:
        sMessage = Messages.UExitCodes_EXIT_CODE_ANALYZER_TIMEOUT;
        break;
      case 9:
        sMessage = Messages.UExitCodes_EXIT_CODE_RULE_PYTHON_ERROR;
        break;
      default:
        sMessage = Messages.UExitCodes_EXIT_GENERAL_FAILURE;
    }
    return sMessage;
  }

  public static boolean isSuppressErrorMode(Properties configuration)
  {
    // Suppression is on unless the key is set to true, ignoring case; an absent key means
    // suppression.
    return !Boolean.parseBoolean(configuration.getProperty(ANALYZER_VERBOSE_KEY));
  }

  public static int getSeverity(ProcessStatus status)
  {
    // Only cwc codes 5 and 8 get 1; every other status, from any tool, gets 2.
    if ((status.tool == CpptestCCTool.cwc && status.exitCode == 5) || (status.tool == CpptestCCTool.cwc && status.exitCode == 8))
    {
      return 1;
    }
    else
    {
      return 2;
    }
  }

  /**
   * In suppress mode we check run exit code before printing results.
   */
  public static boolean isPrintErrors(ProcessStatus status)
  {
    // Black list mode needs the system property set to true or the environment variable equal to
    // true ignoring case; otherwise the white list applies.
    if (Boolean.getBoolean(_USE_BLACK_LIST_IN_PRINT_ERRORS) ||
        "true".equalsIgnoreCase(System.getenv(_USE_BLACK_LIST_IN_PRINT_ERRORS)))
    {
      return isPrintErrorsBlackList(status);
    }
    else
    {
      return isPrintErrorsWhiteList(status);
    }
  }

  /**
   * In white list mode we print only errors of selected tools and exit codes.
   */
  private static boolean isPrintErrorsWhiteList(ProcessStatus status)
  {
    // ppro failures and a null tool fall through to false, so this mode never prints them. For
    // cwc, codes 2, 6, 7, 8, 9 and anything from 10 up print; e.g. raw 205 (cwc 5) and 203 (cwc 3)
    // stay hidden.
    if (status.tool == CpptestCCTool.ipro)
    {
      return true;
    }
    if (status.tool == CpptestCCTool.cpptestcc)
    {
      return true;
    }

    if (status.tool == CpptestCCTool.cwc)
    {
      return (status.exitCode == 6 || // no license
          status.exitCode == 7 || // bad rule file
          status.exitCode == 9 || // invalid python rule
          status.exitCode == 2 || // preprocessor error
          status.exitCode == 8 || // timeout
          status.exitCode >= 10);
    }

    // 'other' tool
    if (status.tool == CpptestCCTool.other)
    {
      return true;
    }

    return false;
  }

  /**
   * In black list mode we print all except parser errors and return code 5 of the analyzer.
   */
  private static boolean isPrintErrorsBlackList(ProcessStatus status)
  {
    // Only cwc codes 3 and 5 are hidden; every other tool, ppro included, prints.
    if (status.tool == CpptestCCTool.cwc)
    {
      return (status.exitCode != 3 && // ignore parse error
          status.exitCode != 5); // ignore ok with parse errors

    }
    else
    {
      return true;
    }
  }

  /**
   * Objects of this class are used to return information about a processes termination to the analyzer.
   */
  public static class ProcessStatus
  {
    /**
     * The actual tool that produced the result.
     */
    public CpptestCCTool tool = null;

    /**
     * Exit code of the tool.
     */
    public int exitCode = 0;

    /**
     * Raw exit code from the tool.
     */
    public int rawExitCode = 0;

    /**
     * Additional output value. Depending on the result it can be some type of error message but also it is often empty.
     */
    public String exitMessage = null;

    public ProcessStatus()
    {
    }

    @Override
    public String toString()
    {
      // Multi-line text with tool, decoded code and output; the raw code is not part of it.
      return "Tool: " + tool + '\n' + "Exit code: " + exitCode + '\n' + "Output: " + exitMessage;
    }
  }

  public static class CpptestCCStatistics
  {
    /**
     * Not final because reset replaces it with a fresh counter.
     */
    private static AtomicInteger _CPPTESTCC_RUN = new AtomicInteger();
    private static final Map<CpptestCCTool, ToolRunStatuses> _STATS = new ConcurrentHashMap<CpptestCCTool, UExitCodes.ToolRunStatuses>();
    
    public static void reset()
    {
      _CPPTESTCC_RUN = new AtomicInteger();
      _STATS.clear();
    }
    
    public static void processFinished(ProcessStatus status, boolean suppressErrorMode)
    {
      // Every run is counted, including successful ones that arrive as a null status.
      _CPPTESTCC_RUN.incrementAndGet();
      if (status != null)
      {
        ToolRunStatuses runStat;
        // Lookup and insert happen under one lock, so two threads cannot each create an entry for
        // the same tool and lose counts.
        synchronized (_STATS)
        {
          runStat = _STATS.get(status.tool);
          if (runStat == null)
          {
            _STATS.put(status.tool, runStat = new ToolRunStatuses());
          }
        }
        // Outside suppress mode every failure counts as shown; inside it, isPrintErrors chooses
        // between shown and hidden.
        if (!suppressErrorMode || UExitCodes.isPrintErrors(status))
        {
          runStat.statusFailed.incrementAndGet();
        }
        else
        {
          runStat.statusHidden.incrementAndGet();
        }
      }
    }

    public static String dump()
    {
      StringBuilder result = new StringBuilder();
      result.append("[VERBOSE.STATISTICS]").append(IStringConstants.LINE_SEPARATOR);
      result.append("cpptestcc runs: ").append(_CPPTESTCC_RUN.get()).append(IStringConstants.LINE_SEPARATOR);
      // Only tools with at least one failure appear, in no fixed order.
      for (Map.Entry<CpptestCCTool, ToolRunStatuses> entry : _STATS.entrySet())
      {
        String toolName = entry.getKey().name();
        ToolRunStatuses runStats = entry.getValue();
        // The verbose line reports shown failures and the logged line reports hidden ones.
        result.append(toolName).append(" verbose failures: ").append(runStats.statusFailed.get()).append(IStringConstants.LINE_SEPARATOR);
        result.append(toolName).append(" logged failures: ").append(runStats.statusHidden.get()).append(IStringConstants.LINE_SEPARATOR);
      }
      return result.toString();
    }
  }
  
  /**
   * Per-tool pair of counters, incremented without a lock.
   */
  private static class ToolRunStatuses
  {
    final AtomicInteger statusFailed = new AtomicInteger();
    final AtomicInteger statusHidden = new AtomicInteger();
  }
}
