/*
 * Builds the report model for one test: it wraps the test invocation and its result, and collects
 * TestActionWrapper rows in the order the add methods are called. addTestAction turns each
 * recorded action into a row, choosing the healed locator, wait modifier and wait recommendation
 * from the exception type, the command, and any wait time or exception ignore that healing
 * injected. The other add methods append extra rows with id -1 for failures outside any action,
 * visual differences and timing data. The name getters escape their text as FreeMarker string
 * literals for the report templates.
 */
package com.ellelia.selenic.report;

import com.ellelia.selenic.session.CommandsUtil;
import com.ellelia.selenic.session.DisplayNameUtil;
import com.ellelia.selenic.session.Element;
import com.ellelia.selenic.session.ITestAction;
import com.ellelia.selenic.session.ITestClassInvocation;
import com.ellelia.selenic.session.ITestInvocation;
import com.ellelia.selenic.session.MetaData;
import com.ellelia.selenic.session.Parameters;
import com.ellelia.selenic.session.SuiteMetaData;
import com.ellelia.selenic.session.TestMetaData;
import com.ellelia.selenic.session.TestPerformanceBenchmarking;
import com.ellelia.selenic.session.processor.ILocatorRecommendation;
import com.ellelia.selenic.session.processor.ITestResult;

import freemarker.template.utility.StringUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.helpers.MessageFormatter;

public class TestWrapper
{
  /**
   * Random per instance, so each wrapper gets a distinct report id independent of the test's name.
   */
  private final UUID id = UUID.randomUUID();
  private final ITestInvocation testInvocation;
  private final ITestResult testResult;
  private final String testClassName;
  private final String directory;
  private final List<TestActionWrapper> actions;
  /**
   * Read once from the result at construction and passed into every row this wrapper creates.
   */
  private final String systemError;
  /**
   * Only its nullness is read, in addError: a non-null value means a recorded action already
   * accounts for the failure.
   */
  private Integer causedBy;

  private final static String NL_ELEMENT_CLICK_INTERCEPTED_EXCEPTION = "org.openqa.selenium.ElementClickInterceptedException";
  private final static String NL_ELEMENT_NOT_INTERACTABLE_EXCEPTION = "org.openqa.selenium.ElementNotInteractableException";
  private final static String NL_ELEMENT_NOT_SELECTABLE_EXCEPTION = "org.openqa.selenium.ElementNotSelectableException";
  private final static String NL_ELEMENT_NOT_VISIBLE_EXCEPTION = "org.openqa.selenium.ElementNotVisibleException";
  private final static String NL_INVALID_ELEMENT_STATE_EXCEPTION = "org.openqa.selenium.InvalidElementStateException";
  private final static String NL_STALE_ELEMENT_REFERENCE_EXCEPTION = "org.openqa.selenium.StaleElementReferenceException";
  private final static String NL_TIMEOUT_EXCEPTION = "org.openqa.selenium.TimeoutException";
  private final static String NL_NO_SUCH_ELEMENT_EXCEPTION = "org.openqa.selenium.NoSuchElementException";
  /**
   * Exceptions for which getWaitRecommendation suggests enabling healing; stale element references
   * are kept out of this set because they get their own advice.
   */
  private final static Set<String> WAIT_CONDITION_EXCEPTIONS = new HashSet<>(Arrays.asList(NL_ELEMENT_CLICK_INTERCEPTED_EXCEPTION, NL_ELEMENT_NOT_INTERACTABLE_EXCEPTION, NL_TIMEOUT_EXCEPTION, NL_NO_SUCH_ELEMENT_EXCEPTION, NL_ELEMENT_NOT_SELECTABLE_EXCEPTION, NL_ELEMENT_NOT_VISIBLE_EXCEPTION, NL_INVALID_ELEMENT_STATE_EXCEPTION));
  
  /**
   * Prefixes of feature/scenario style names, which getFormattedTestClassName rewrites into the
   * dashed form.
   */
  private final static String UNFORMATTED_SCENARIO_PREFIX = "Scenario: ";
  private final static String FORMATTED_SCENARIO_PREFIX = "Scenario - ";
  private final static String UNFORMMATED_FEATURE_PREFIX = "Feature: ";
  private final static String FORMMATED_FEATURE_PREFIX = "Feature - ";
  private final static String PIPE = " | ";

  public TestWrapper(String directory, ITestInvocation testInvocation, String testClassName, ITestResult testResult)
  {
    this.directory = directory;
    this.testInvocation = testInvocation;
    this.testClassName = testClassName;
    this.actions = new ArrayList<>();
    this.testResult = testResult;
    this.systemError = testResult != null ? testResult.getSystemError() : null;
    this.causedBy = null;
  }

  public String getTestClassName()
  {
    return StringUtil.FTLStringLiteralEnc(testClassName);
  }

  public String getTestName()
  {
    return StringUtil.FTLStringLiteralEnc(testInvocation.getTestName());
  }

  /**
   * Feature-style class names become "Feature - X | Scenario - Y": for example, class "Feature:
   * Login" with test "valid user" gives "Feature - Login | Scenario - valid user". Otherwise,
   * display names from metadata replace the raw names where present and are joined by " | ". Only
   * when neither display name exists does it fall back to "Class.test". replaceFirst treats the
   * prefixes as regular expressions, which matches literally because they hold no special
   * characters.
   */
  public String getFormattedTestClassName()
  {
    String testName = this.testInvocation.getTestName();
    if (this.testClassName.startsWith(UNFORMMATED_FEATURE_PREFIX))
    {
      String formattedClassName = testClassName.replaceFirst(UNFORMMATED_FEATURE_PREFIX, FORMMATED_FEATURE_PREFIX);
      String formattedTestName = testName.startsWith(UNFORMATTED_SCENARIO_PREFIX)
          ? testName.replaceFirst(UNFORMATTED_SCENARIO_PREFIX, FORMATTED_SCENARIO_PREFIX)
          : FORMATTED_SCENARIO_PREFIX.concat(testName);
      return formattedClassName.concat(PIPE).concat(formattedTestName);
    }

    TestMetaData testMetaData = this.testInvocation.getTestMetaData();
    ITestClassInvocation testClassInvocation = this.testInvocation.getParent();
    SuiteMetaData suiteMetaData = testClassInvocation == null ? null : testClassInvocation.getSuiteMetaData();
    String testDisplayName = testMetaData == null ? null : testMetaData.getDisplayName();
    // The nested display name is looked up only when the parent has suite metadata; a missing
    // parent leaves both class-level values null.
    String testClassDisplayName = suiteMetaData == null ? null : DisplayNameUtil.getNestedDisplayName(testInvocation.getParent());
  
    StringBuilder result = new StringBuilder();
    result.append(testClassDisplayName == null ? this.testClassName : testClassDisplayName);
    if (testClassDisplayName == null && testDisplayName == null)
    {
      result.append('.');
    }
    else
    {
      result.append(PIPE);
    }
    result.append(testDisplayName == null ? testName : testDisplayName);
    return result.toString();
  }
  
  public String getEscapedTestClassName()
  {
    return StringUtil.FTLStringLiteralEnc(getFormattedTestClassName());
  }

  public void setCausedBy(Integer causedBy)
  {
    this.causedBy = causedBy;
  }

  public void addApplitoolsDifference(String url)
  {
    // The row takes a fixed formatted message as its stack trace, so getMessage and
    // getExceptionType read that text; it has no screenshot.
    TestActionWrapper wrapper = new TestActionWrapper(directory, -1, MessageFormatter.format(Messages.APPLITOOLS_INDICATES_VISUAL_CHANGES, Messages.APPLITOOLS_DASHBOARD).getMessage(), systemError, null);
    wrapper.setApplitoolsDifferenceUrl(url);
    actions.add(wrapper);
  }

  /**
   * Adds a test action that failed without generating any Test Actions
   * @param screenshotLocations
   * The screenshot locations.
   * @param waitConditionHealingAttempted
   * Whether a wait was injected prior to the exception.
   */
  public void addError(Map<String, String> screenshotLocations, boolean waitConditionHealingAttempted)
  {
    // Adds a row only when the result reports a failure or error that no recorded action explains,
    // meaning there are no actions yet or causedBy was never set.
    boolean noTestActionFailure = actions.isEmpty() || causedBy == null;
    boolean hasSurefireFailure = testResult != null && (testResult.hasFailure() || testResult.hasError());
    if (noTestActionFailure&& hasSurefireFailure)
    {
      String screenshotFileName = null;
      if (!screenshotLocations.isEmpty())
      {
        // Picks the greatest location in string order, for example "b.png" over "a.png"; an empty
        // map leaves the row without a screenshot.
        SortedSet<String> locations = new TreeSet<String>( screenshotLocations.values() );
        screenshotFileName = locations.last();
      }

      TestActionWrapper error = new TestActionWrapper(directory, -1, testResult.getStacktraceMsg(), systemError, screenshotFileName);
      // The healing suggestion is skipped when a wait condition was already injected before the
      // exception.
      if (!waitConditionHealingAttempted)
      {
        String waitRecommendation = getWaitRecommendation(error.getExceptionType());
        if (waitRecommendation != null)
        {
          error.setWaitRecommendation(waitRecommendation);
        }
      }

      actions.add(error);
    }
  }
  
  /**
   * Adds a test action that for performance benchmarking
   * @param performanceBenchmarking The test performance benchmarking info.
   */
  public void addPerformanceBenchmarking(TestPerformanceBenchmarking performanceBenchmarking)
  {
    // A row with no stack trace, so its message is ""; it carries only the benchmarking data that
    // isExceedExecutionThreshold reads.
    TestActionWrapper wrapper = new TestActionWrapper(directory, -1, null, systemError, null);
    wrapper.setTestPerformanceBenchmarking(performanceBenchmarking);
    actions.add(wrapper);
  }

  public List<TestActionWrapper> getActions()
  {
    return actions;
  }
  
  public boolean hasScreenshots()
  {
    Optional<TestActionWrapper> match = actions.stream().filter(wrapper -> wrapper.hasScreenshot()).findFirst();
    return match.isPresent();
  }

  /**
   * Converts one recorded action into a report row and appends it. recommendations may be null,
   * and the first entry becomes the healed locator text. Wait times above zero are formatted
   * through Messages.TIME_IN_SECONDS. A negative injectedWaitTime matches neither wait branch
   * below, so no wait text is set. If reading the action metadata throws IOException, the error is
   * logged and no row is added.
   */
  public void addTestAction(ITestAction action, int id, String screenshotFileName, List<? extends ILocatorRecommendation> recommendations, boolean healingAttempted, boolean passed, long originalWaitTime, long injectedWaitTime, boolean injectedIgnore)
  {
    try
    {
      MetaData metaData = action.getMetaData();
      String stackTrace = action.getStackTrace();
      TestActionWrapper wrapper = new TestActionWrapper(directory, id, stackTrace, systemError, screenshotFileName);
      if (recommendations != null && !recommendations.isEmpty())
      {
        wrapper.setRecommendedLocators(recommendations);
        // formatRecommendation returns null for a blank locator or term, which getHealedLocator
        // then reports as "".
        wrapper.setHealedLocator(formatRecommendation(recommendations.get(0)));
      }
      
      // Without a stack trace on the action, the text comes from the overall result when it
      // failed, otherwise from the default message. Because setStackTrace clears the message when
      // the result's trace has content, getMessage then derives the text from that trace rather
      // than from getErrorMsg.
      if (!com.ellelia.selenic.util.StringUtil.hasContent(stackTrace))
      {
        if(testResult != null && (testResult.hasFailure() || testResult.hasError())) {
          wrapper.setMessage(testResult.getErrorMsg());
          wrapper.setStackTrace(testResult.getStacktraceMsg());
        }
        else {
          wrapper.setMessage(Messages.DEFAULT_MESSAGE);
        }
      }
      wrapper.setCommand(metaData.getCommand());
      wrapper.setFailingLocator(getLocator(metaData));
      if (originalWaitTime > 0)
      {
        wrapper.setFailingWaitTime(MessageFormat.format(Messages.TIME_IN_SECONDS, originalWaitTime));
      }
      wrapper.setHealingAttempted(healingAttempted);
      wrapper.setPassed(passed);
      wrapper.setInjectedIgnore(injectedIgnore);
      // Zero means healing injected no wait. With an ignore, the row recommends ignoring the
      // exception by its simple name; otherwise it falls back to the general healing advice when
      // the exception type qualifies.
      if (injectedWaitTime == 0)
      {
        // correct the action
        String exceptionType = wrapper.getExceptionType();
        if (injectedIgnore)
        {
          if (com.ellelia.selenic.util.StringUtil.hasContent(exceptionType))
          {
            String exceptionTypeSimpleName = getExceptionTypeSimpleName(exceptionType);
            wrapper.setWaitRecommendation(MessageFormatter.format(Messages.RECOMMEND_WAIT_IGNORING, exceptionTypeSimpleName, exceptionTypeSimpleName).getMessage());
            wrapper.setWaitIgnoreModifier(exceptionTypeSimpleName);
          }
        }
        else
        {
          String waitRecommendation = getWaitRecommendation(exceptionType);
          if (waitRecommendation != null)
          {
            wrapper.setWaitRecommendation(waitRecommendation);
          }
        }
      }
      else if (injectedWaitTime > 0)
      {
        wrapper.setInjectedWaitTime(MessageFormat.format(Messages.TIME_IN_SECONDS, injectedWaitTime));
        // correct the action
        String exceptionType = wrapper.getExceptionType();
        String waitModifier = null;
        String waitRecommendation = null;
        if (CommandsUtil.isGeneralFindElementCommand(metaData.getCommand()))
        {
          waitModifier = Messages.WAIT_TO_APPEAR;
          // A find command that already had a wait gets the wait-longer wording.
          waitRecommendation = originalWaitTime > 0 ? Messages.RECOMMEND_WAIT_LONGER_FOR_PRESENT : Messages.RECOMMEND_WAIT_FOR_PRESENT;
        }
        else if (NL_ELEMENT_NOT_VISIBLE_EXCEPTION.equals(exceptionType) || (NL_ELEMENT_NOT_INTERACTABLE_EXCEPTION.equals(exceptionType) && wrapper.getMessage().contains("visible")))
        {
          waitModifier = Messages.WAIT_TO_BECOME_VISIBLE;
          waitRecommendation = Messages.RECOMMEND_WAIT_FOR_VISIBLE;
        }
        else if (NL_ELEMENT_NOT_INTERACTABLE_EXCEPTION.equals(exceptionType)
            || NL_ELEMENT_NOT_SELECTABLE_EXCEPTION.equals(exceptionType)
            || NL_INVALID_ELEMENT_STATE_EXCEPTION.equals(exceptionType))
        {
          waitModifier = Messages.WAIT_TO_BECOME_CLICKABLE;
          waitRecommendation = Messages.RECOMMEND_WAIT_FOR_CLICKABLE;
        }
        else if (NL_ELEMENT_CLICK_INTERCEPTED_EXCEPTION.equals(exceptionType))
        {
          waitModifier = Messages.WAIT_TO_BECOME_UNOBSCURED;
          waitRecommendation = Messages.RECOMMEND_WAIT_IGNORING_CLICK_INTERCEPTED;
        }
        else if (injectedIgnore)
        {
          String exceptionTypeSimpleName = getExceptionTypeSimpleName(exceptionType);
          wrapper.setWaitIgnoreModifier(exceptionTypeSimpleName);
          if (originalWaitTime > 0)
          {
            waitRecommendation = MessageFormatter.format(Messages.RECOMMEND_UPDATING_WAIT_TIME_IGNORING, exceptionTypeSimpleName, exceptionTypeSimpleName).getMessage();
          }
          else
          {
            if (NL_STALE_ELEMENT_REFERENCE_EXCEPTION.equals(exceptionType))
            {
              waitModifier = Messages.WAIT_TO_FIND_ELEMENT_AGAIN;
              waitRecommendation = Messages.RECOMMEND_UPDATING_WAIT_TO_FIND_ELEMENT_AGAIN;
            }
            else
            {
              Logger.getLogger().debug("missing healing message for ignoring exception outside of wait: {}", exceptionType);
            }
          }
        }
        else
        {
          waitRecommendation = Messages.RECOMMEND_UPDATING_WAIT_TIME;
        }
        // Example: a find command with originalWaitTime 10 ends with WAIT_LONGER, a space and
        // WAIT_TO_APPEAR; without an original wait it gets WAIT_TO_APPEAR alone; a case that set
        // no modifier gets WAIT_LONGER alone.
        if (waitModifier == null)
        {
          waitModifier = Messages.WAIT_LONGER;
        }
        else if (originalWaitTime > 0)
        {
          waitModifier = Messages.WAIT_LONGER + ' ' + waitModifier;
        }
        wrapper.setWaitModifier(waitModifier);
        wrapper.setWaitRecommendation(waitRecommendation);
      }
      actions.add(wrapper);
    }
    catch (IOException e)
    {
      Logger.getLogger().error("failed to read test action metadata", e);
    }
  }

  public boolean hasRecommendations()
  {
    // True as soon as any row has locator recommendations, or passed with an injected wait or
    // ignore.
    Optional<TestActionWrapper> match = actions.stream().filter(wrapper -> wrapper.hasRecommendations()).findFirst();
    return match.isPresent();
  }

  /**
   * Wait commands have no element locator. Otherwise it uses the command's using/value pair, or
   * the context element's locator and term when either of those is blank. It returns the
   * beautified locator type followed by the value in quotes, such as value #login giving the type
   * then "#login", or null when either part is still blank.
   */
  private static String getLocator(MetaData metaData)
  {
    if (CommandsUtil.isWaitCommand(metaData.getCommand()))
    {
      return null;
    }
    Parameters parameters = metaData.getParameters();
    String using = parameters.getUsing();
    String value = parameters.getValue();
    Element element = parameters.getContextElement();
    if ((com.ellelia.selenic.util.StringUtil.isEmptyStringTrimmed(using) || com.ellelia.selenic.util.StringUtil.isEmptyStringTrimmed(value)) && (element != null))
    {
      using = element.getLocator();
      value = element.getTerm();
    }
    if (!com.ellelia.selenic.util.StringUtil.isEmptyStringTrimmed(value) && !com.ellelia.selenic.util.StringUtil.isEmptyStringTrimmed(using))
    {
      return PrettyLocatorRecommendation.beautifySeleniumLocatorType(using) + " \"" + value + '"';
    }
    return null;
  }

  private static String formatRecommendation(ILocatorRecommendation recommendation)
  {
    String using = recommendation.getLocator();
    String value = recommendation.getTerm();
    if (com.ellelia.selenic.util.StringUtil.isEmptyStringTrimmed(value) || com.ellelia.selenic.util.StringUtil.isEmptyStringTrimmed(using))
    {
      return null;
    }
    return PrettyLocatorRecommendation.beautifySeleniumLocatorType(using) + " \"" + value + '"';
  }

  /**
   * Maps a fully qualified exception type to advice: null for blank or unrelated types, the
   * general healing advice for the wait-condition set, and separate advice for stale element
   * references.
   */
  private static String getWaitRecommendation(String exceptionType)
  {
    if (com.ellelia.selenic.util.StringUtil.isEmptyStringTrimmed(exceptionType))
    {
      return null;
    }
    else if (WAIT_CONDITION_EXCEPTIONS.contains(exceptionType))
    {
      return Messages.ENABLE_HEALING_RECOMMENDATION;
    }
    else if (NL_STALE_ELEMENT_REFERENCE_EXCEPTION.equals(exceptionType))
    {
      return Messages.ENABLE_HEALING_RECOMMENDATION_STALE;
    }
    return null;
  }

  /**
   * Example: "org.openqa.selenium.TimeoutException" gives "TimeoutException"; a name with no dot
   * is returned unchanged.
   */
  private static String getExceptionTypeSimpleName(String exceptionType) {
    int lastDot = exceptionType.lastIndexOf('.');
    return lastDot >= 0 ? exceptionType.substring(lastDot + 1) : exceptionType;
  }

  public UUID getId()
  {
    return this.id;
  }

}
