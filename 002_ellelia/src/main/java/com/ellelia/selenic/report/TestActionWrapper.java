/*
 * Holds one row of the HTML test report: the stack trace, screenshot, failing and healed locators,
 * wait-time details and locator recommendations for a single test action. Callers build it with
 * the fixed identity data, then fill in the rest through setters. Most string getters turn null
 * into "" so templates can print them directly. The message is derived lazily from the stack trace
 * and cached in the message field, and setStackTrace clears that cache when given content.
 * Recommendations are kept as PrettyLocatorRecommendation objects and handed to the report as a
 * JSON string.
 */
package com.ellelia.selenic.report;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ellelia.selenic.session.CommandsUtil;
import com.ellelia.selenic.session.TestPerformanceBenchmarking;
import com.ellelia.selenic.session.processor.ILocatorRecommendation;
import com.ellelia.selenic.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class TestActionWrapper
{
  /**
   * Filled only by setRecommendedLocators, which appends and never replaces, so repeated calls
   * accumulate entries.
   */
  private final List<PrettyLocatorRecommendation> recommendations;
  private String stackTrace;
  private final String systemError;
  private boolean healingAttempted = false;
  private boolean passed = false;
  private String applitoolsDifferenceUrl = null;
  private String screenshotFileName = null;
  private String command = null;
  private String failingLocator = null;
  private String failingWaitTime = null;
  private String healedLocator = null;
  private String injectedWaitTime = null;
  private boolean injectedIgnore;
  private String waitModifier = null;
  private String waitIgnoreModifier = null;
  private String waitRecommendation = null;
  private final int id;
  /**
   * Cache for getMessage; null means the text still has to be derived from stackTrace.
   */
  private String message = null;
  private final String directory;
  private TestPerformanceBenchmarking testPerformanceBenchmarking = null;

  /**
   * The recommendation list starts empty; stackTrace and screenshotFileName may be null, and the
   * getters and hasScreenshot treat null as absent.
   */
  public TestActionWrapper(String directory, int id, String stackTrace, String systemError, String screenshotFileName)
  {
    this.directory = directory;
    this.id = id;
    this.systemError = systemError;
    this.stackTrace = stackTrace;
    this.screenshotFileName = screenshotFileName;
    recommendations = new ArrayList<>();
  }

  public int getId()
  {
    return id;
  }

  public boolean isHealingAttempted()
  {
    return healingAttempted;
  }

  public void setHealingAttempted(boolean healingAttempted)
  {
    this.healingAttempted = healingAttempted;
  }

  public void setFailingWaitTime(String failingWaitTime)
  {
    this.failingWaitTime = failingWaitTime;
  }

  public String getFailingWaitTime()
  {
    return failingWaitTime == null ? "" : failingWaitTime;
  }

  public void setInjectedWaitTime(String injectedWaitTime)
  {
    this.injectedWaitTime = injectedWaitTime;
  }

  public String getInjectedWaitTime()
  {
    return injectedWaitTime == null ? "" : injectedWaitTime;
  }
  
  public boolean isInjectedIgnore()
  {
    return injectedIgnore;
  }
  
  public void setInjectedIgnore(boolean injectedIgnore)
  {
    this.injectedIgnore = injectedIgnore;
  }

  public String getWaitModifier()
  {
    return waitModifier == null ? "" : waitModifier;
  }

  public void setWaitModifier(String waitModifier)
  {
    this.waitModifier = waitModifier;
  }

  public String getWaitIgnoreModifier()
  {
    return waitIgnoreModifier == null ? "" : waitIgnoreModifier;
  }

  public void setWaitIgnoreModifier(String waitIgnoreModifier)
  {
    this.waitIgnoreModifier = waitIgnoreModifier;
  }

  public String getWaitRecommendation()
  {
    return waitRecommendation == null ? "" : waitRecommendation;
  }

  public void setWaitRecommendation(String waitRecommendation)
  {
    this.waitRecommendation = waitRecommendation;
  }

  /**
   * Whitespace-only text counts as no recommendation here, although getWaitRecommendation still
   * returns it unchanged.
   */
  public boolean hasWaitRecommendation()
  {
    return !StringUtil.isEmptyStringTrimmed(waitRecommendation);
  }

  public boolean isPassed()
  {
    return passed;
  }

  public String getApplitoolsDifferenceUrl()
  {
    return applitoolsDifferenceUrl;
  }

  public void setApplitoolsDifferenceUrl(String applitoolsDifferenceUrl)
  {
    this.applitoolsDifferenceUrl = applitoolsDifferenceUrl;
  }

  /**
   * Only null counts as no difference; an empty URL still reports one.
   */
  public boolean hasApplitoolsDifference()
  {
    return applitoolsDifferenceUrl != null;
  }

  public void setPassed(boolean passed)
  {
    this.passed = passed;
  }

  /**
   * A stack trace with content drops any message set earlier, so getMessage re-derives it from the
   * new trace; a blank or null trace keeps the current message.
   */
  public void setStackTrace(String stackTrace)
  {
    this.stackTrace = stackTrace;
    if (StringUtil.hasContent(stackTrace))
    {
      message = null;
    }
  }

  public String getStackTrace()
  {
    return stackTrace == null ? "" : stackTrace;
  }

  /**
   * Resolves the stored name against the report directory through ReportUtil, whereas
   * hasScreenshot tests the raw stored name.
   */
  public String getScreenshotFileName()
  {
    return ReportUtil.getScreenshotFileName(directory, screenshotFileName);
  }

  public void setMessage(String message)
  {
    this.message = message;
  }

  /**
   * Returns the explicit or cached message. Otherwise it builds one from the first non-blank
   * stack-trace line with its leading whitespace removed, and keeps appending the following lines
   * while the text so far ends with a colon or comma. Example: trace "  a.B: bad:\n  detail\n\tat
   * x" gives "a.B: bad:\n  detail"; the appended line keeps its indentation. The result is cached
   * in message.
   */
  public String getMessage()
  {
    if (message != null)
    {
      return message;
    }
    if (stackTrace == null)
    {
      return "";
    }
    String[] lines = stackTrace.split("\n");
    int index;
    for (index = 0; index < lines.length; index++)
    {
      String line = lines[index];
      if (!StringUtil.isEmptyStringTrimmed(line))
      {
        message = line.replaceAll("^\\s+", "");
        break;
      }
    }
    // Starts from the line after the chosen one; if no line had content, index already equals the
    // length, the loop never runs and message stays null.
    while (++index < lines.length)
    {
      if (message.trim().endsWith(":") || message.trim().endsWith(","))
      {
        message += '\n' + lines[index];
      }
      else
      {
        break;
      }
    }
    return message == null ? "" : message;
  }

  /**
   * Takes the text before the first colon of the first non-blank line, trimmed; with no colon the
   * whole line is returned untrimmed. Example: "org.openqa.selenium.TimeoutException: timed out"
   * gives "org.openqa.selenium.TimeoutException".
   */
  public String getExceptionType() {
    if (StringUtil.isEmptyStringTrimmed(stackTrace))
    {
      return "";
    }
    String[] lines = stackTrace.split("\n");
    String firstLine = null;
    for (String line : lines) {
      if (!StringUtil.isEmptyStringTrimmed(line))
      {
        firstLine = line;
        break;
      }
    }
    if (firstLine == null)
    {
      return "";
    }
    int colonIndex = firstLine.indexOf(":");
    if (colonIndex != -1)
    {
      return firstLine.substring(0, colonIndex).trim();
    }

    return firstLine;
  }
  /**
   * First line of getMessage, without any lines appended after a trailing colon or comma.
   */
  public String getShortMessage()
  {
    return getMessage().split("\n")[0];
  }

  /**
   * Serialises the recommendation list to a JSON array with Jackson for embedding in the report;
   * an empty list yields "[]", and a serialisation failure is logged and yields "".
   */
  public String getRecommendations()
  {
    ObjectMapper mapper = new ObjectMapper();
    try
    {
      return mapper.writeValueAsString(recommendations);
    }
    catch (JsonProcessingException e)
    {
      Logger.getLogger().error("failed to parse locator recommendation for HTML report", e);
    }
    return "";
  }

  /**
   * True when locator recommendations exist, or when the action passed after an injected wait or
   * an injected ignore.
   */
  public boolean hasRecommendations()
  {
    return recommendations.size() > 0 || ((injectedWaitTime != null || injectedIgnore) && passed);
  }

  /**
   * A null list is ignored; each entry is wrapped and appended.
   */
  public void setRecommendedLocators(List<? extends ILocatorRecommendation> locators)
  {
    if (locators != null)
    {
      for (ILocatorRecommendation locator : locators)
      {
        recommendations.add(new PrettyLocatorRecommendation(locator));
      }
    }
  }

  public void setCommand(String command)
  {
    this.command = command;
  }

  /**
   * Picks the failure wording from the command kind, checked in the order find, click, type, then
   * any other command; with no failing locator there is no prefix at all.
   */
  public String getFailureMessagePrefix()
  {
    if (failingLocator == null)
    {
      return "";
    }
    else if (CommandsUtil.isGeneralFindElementCommand(command))
    {
      return Messages.UNABLE_TO_FIND_AN_ELEMENT_USING_THE;
    }
    else if (CommandsUtil.isClickCommand(command))
    {
      return Messages.UNABLE_TO_CLICK_ELEMENT_FOUND_USING;
    }
    else if (CommandsUtil.isTypeCommand(command))
    {
      return Messages.UNABLE_TO_TYPE_ELEMENT_FOUND_USING;
    }
    else
    {
      return Messages.UNABLE_TO_ACTION_ELEMENT_FOUND_USING;
    }
  }

  public void setFailingLocator(String failingLocator)
  {
    this.failingLocator = failingLocator;
  }

  public String getFailingLocator()
  {
    return failingLocator == null ? "" : failingLocator;
  }

  public String getSystemError()
  {
    return systemError == null ? "" : systemError;
  }

  public String getHealedLocator()
  {
    return healedLocator == null ? "" : healedLocator;
  }

  public void setHealedLocator(String healedLocator)
  {
    this.healedLocator = healedLocator;
  }

  public boolean hasScreenshot()
  {
    return (screenshotFileName != null && !screenshotFileName.equals(""));
  }
  
  /**
   * False when no benchmarking data is attached; otherwise defers to its threshold flag.
   */
  public boolean isExceedExecutionThreshold()
  {
    return (testPerformanceBenchmarking != null && testPerformanceBenchmarking.isExceededThreshold());
  }
  
  public void setTestPerformanceBenchmarking(TestPerformanceBenchmarking testPerformanceBenchmarking)
  {
    this.testPerformanceBenchmarking = testPerformanceBenchmarking;
  }
  
  public TestPerformanceBenchmarking getTestPerformanceBenchmarking()
  {
    return this.testPerformanceBenchmarking;
  }
}
