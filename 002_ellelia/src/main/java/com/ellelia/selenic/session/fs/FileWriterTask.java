/*
 * Saves data captured during a test session to disk through Callable tasks that return true on
 * success and false on a failure they have logged. call() first creates the test's directory under
 * the session directory, using the path from the SessionTestInfo. It then passes that directory to
 * doWrite in one of the nested subclasses, which write JSON metadata, an HTML DOM snapshot, a PNG
 * screenshot, stack-trace text or a marker naming the failing action. Per-action files share a
 * name from createFileName, which is built from a zero-padded action number, the command, locator,
 * term and value and kept within 255 characters.
 */
package com.ellelia.selenic.session.fs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ellelia.selenic.logger.ULogger;
import com.ellelia.selenic.session.CodeMetaDataFinderUtil;
import com.ellelia.selenic.session.CommandsUtil;
import com.ellelia.selenic.session.Element;
import com.ellelia.selenic.session.MetaData;
import com.ellelia.selenic.session.Parameters;
import com.ellelia.selenic.session.SessionTestInfo;
import com.ellelia.selenic.session.StepMetaDataFinderUtil;
import com.ellelia.selenic.session.SuiteMetaData;
import com.ellelia.selenic.session.TestMetaData;
import com.ellelia.selenic.util.ExceptionUtil;
import com.ellelia.selenic.util.FileUtil;
import com.ellelia.selenic.util.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;

public abstract class FileWriterTask implements Callable<Boolean> {

  protected static final String EXTENSION_HTML = ".html";
  protected static final String EXTENSION_JSON = ".json";
  protected static final String EXTENSION_STACKTRACE = ".stacktrace.txt";
  /**
   * At 15 characters the stack-trace suffix is the longest suffix written, so the name budget
   * reserves its length; with it MAX_META_DATA_LENGTH works out to (255 - 15 - 3 - 50 - 4) / 3 =
   * 61.
   */
  protected static final String EXTENSION_LONGEST = EXTENSION_STACKTRACE;
  /**
   * A test container starting with this prefix makes action metadata also receive step data in
   * SaveActionMetaDataTask.
   */
  private static final String NL_FEATURE = "Feature: ";
  private static final char FILE_NAME_SEPARATOR = '-';
  private static final String UNDERSCORE = "_";
  private static final String PNG_EXTENSION = ".png";
  public static final String DEFAULT_TEST_CLASS_NAME = "captured-data-folder";
  public static final String DEFAULT_TEST_NAME = "data";
  /*
   * The following constants are used to dynamically build the name of the action
   * file. The overall file name length is limited to 255 characters.
   */
  private static final int MAX_NAME_LENGTH = 255;
  // Length reserved for the action counter in the name length budget
  private static final int COUNTER_LENGTH = 3;
  // The following is a "safe bet" for the longest action command
  private static final int MAX_COMMAND_LENGTH = 50;
  // The following represents the count of the separators:
  // - between counter and command file name sections
  // - between command and locator file name sections
  // - between locator and term file name sections
  // - between term and value file name sections
  // These are partially dependent on other constants in this file too, see
  // createFileName() for details
  private static final int NAME_SECTIONS_SEPARATOR_COUNT = 4;
  /*
   * The following represents the length left over for each of the three
   * dynamic meta data sections (locator, term and value), after the above
   * constants and the longest extension are taken into account
   */
  private static final int MAX_META_DATA_LENGTH = (MAX_NAME_LENGTH - EXTENSION_LONGEST.length() -
                    COUNTER_LENGTH -
                    MAX_COMMAND_LENGTH -
                    NAME_SECTIONS_SEPARATOR_COUNT)/ 3;
  /**
   * One mapper serves every task, both through writeAsJson and ActionFailedTestTask.
   */
  protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  protected final Path sessionDir;
  protected final SessionTestInfo testInfo;
  /**
   * Is -1 for tasks that are not tied to one action, such as test and suite metadata.
   */
  protected final int actionNumber;

  /**
   * A null testInfo is replaced with a fresh one, and missing name and container are written back
   * into the given object, so the caller's instance is changed as well.
   */
  public FileWriterTask(Path sessionDir, SessionTestInfo testInfo, int actionNumber) {
    this.sessionDir = sessionDir;
    if (testInfo != null) {
      this.testInfo = testInfo;
    } else {
      this.testInfo = new SessionTestInfo();
    }

    String testName = this.testInfo.getTestName();
    String testContainer = this.testInfo.getTestContainer();
    this.testInfo.setTestName(getValue(testName, DEFAULT_TEST_NAME));
    this.testInfo.setTestContainer(getValue(testContainer, DEFAULT_TEST_CLASS_NAME));

    this.actionNumber = actionNumber;
  }

  /**
   * Used for suite-level data: the test name is cleared to null so the directory is not tied to
   * one test, and the action number is -1.
   */
  public FileWriterTask(Path sessionDir, SessionTestInfo testInfo) {
    this.sessionDir = sessionDir;
    if (testInfo != null) {
      this.testInfo = testInfo;
    } else {
      this.testInfo = new SessionTestInfo();
    }

    String testContainer = this.testInfo.getTestContainer();
    this.testInfo.setTestName(null);
    this.testInfo.setTestContainer(getValue(testContainer, DEFAULT_TEST_CLASS_NAME));

    this.actionNumber = -1;
  }

  private static String getValue(String value, String defaultValue) {
    return (value != null) ? value : defaultValue;
  }

  /**
   * Final so that every subclass gets the directory step; a directory that cannot be created ends
   * the task with false and doWrite never runs.
   */
  @Override
  public final Boolean call() throws Exception {
    final Path dirPath = createDir(sessionDir, testInfo);
    if (dirPath == null) {
      return false;
    }
    return doWrite(dirPath);
  }

  protected abstract boolean doWrite(Path dirPath);

  /**
   * Null content writes no file but still counts as success, so a missing DOM or stack trace does
   * not fail the task; CREATE with TRUNCATE_EXISTING overwrites any earlier file of the same name.
   */
  private static boolean writeString(Path path, final String content, final Charset cs) {
    if (content == null) {
      return true;
    }
    try (final BufferedWriter writer = Files.newBufferedWriter(path, cs, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
      writer.write(content);
      return true;
    } catch (final IOException e) {
      ULogger.logThrowable(Logger.getLogger(), "Failed to write file", path, e);
      return false;
    }
  }

  private static boolean writeAsJson(Path path, final Object value) {
    try (final OutputStream out = Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
      OBJECT_MAPPER.writeValue(out, value);
      return true;
    } catch (final IOException e) {
      ULogger.logThrowable(Logger.getLogger(), "Failed to write file", e);
      return false;
    }
  }

  private static boolean writeAsPng(Path path, File screenshot) {
    // The source screenshot is only scheduled for deletion when the JVM exits, so it stays
    // readable for the copy below.
    screenshot.deleteOnExit();
    try (final OutputStream newFile = Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
        Files.copy(screenshot.toPath(), newFile);
        return true;
    } catch (final IOException e) {
      ULogger.logThrowable(Logger.getLogger(), "Failed to save screenshot", e);
      return false;
    }
  }

  /**
   * createDirectories also succeeds when the directory already exists, so tasks for the same test
   * can share it; null on failure is what call() turns into false.
   */
  protected static Path createDir(Path sessionDir, SessionTestInfo testInfo) {
    final Path path = sessionDir.resolve(testInfo.toPath());
    try {
      return Files.createDirectories(path);
    } catch (final IOException e) {
      ULogger.logThrowable(Logger.getLogger(), "Failed to create data capturing directory {}", path, e);
      return null;
    }
  }

  protected String createFileName(MetaData metadata) {
    return createFileName(actionNumber, metadata);
  }

  /*
   * Builds the file name from the zero-padded action counter followed by the
   * command, locator, term and value sections, each separated by '-'.
   */
  protected static String createFileName(int actionNumber, MetaData metadata) {
    // For a general find-element command the using and value parameters become locator and term;
    // otherwise the three sections come from the context element and the value parameter, and all
    // stay null when there is no context element.
    int dynamicMaxLength = 0;
    String command = metadata.getCommand();
    String locator = null;
    String term = null;
    String value = null;
    Parameters parameters = metadata.getParameters();
    if (CommandsUtil.isGeneralFindElementCommand(command)) {
      locator = parameters.getUsing();
      term = parameters.getValue();
    } else {
      Element contextElement = parameters.getContextElement();
      if (contextElement != null) {
        locator = contextElement.getLocator();
        term = contextElement.getTerm();
        value = parameters.getValue();
      }
    }
    // Action 7 gives "00007"; each later section is appended with a leading '-' only if it has
    // content.
    StringBuilder name = new StringBuilder(String.format("%05d", actionNumber));
    // Calculate expected max length
    dynamicMaxLength = name.length() + calculateDynamicMaxLength(locator, term, value, EXTENSION_LONGEST);
    append(name, command, MAX_COMMAND_LENGTH, dynamicMaxLength);
    // Unless it is a wait command, add element information
    if (!CommandsUtil.isWaitCommand(command)) {
      dynamicMaxLength = name.length() + calculateDynamicMaxLength(term, value, EXTENSION_LONGEST);
      append(name, locator, MAX_META_DATA_LENGTH, dynamicMaxLength);
      dynamicMaxLength = name.length() + calculateDynamicMaxLength(value, EXTENSION_LONGEST);
      // Continuing the example, after "00007-click-xpath" (17 characters) only the suffix remains,
      // so 17 + 16 = 33 and a 300-character term is passed on with a limit of max(61, 222) = 222.
      append(name, term, MAX_META_DATA_LENGTH, dynamicMaxLength);
      dynamicMaxLength = name.length() + calculateDynamicMaxLength(EXTENSION_LONGEST);
      append(name, value, MAX_META_DATA_LENGTH, dynamicMaxLength);
    }
    return FileUtil.sanitize(name.toString());
  }

  /**
   * Each non-empty piece counts its length plus one for its separator; null or empty pieces count
   * zero, so absent sections leave room for the others.
   */
  private static int calculateDynamicMaxLength(final String... names) {
    int sum = 0;
    for (final String name : names) {
      int length = length(name);
      if (length > 0) {
        sum += length + 1;
      }
    }
    return sum;
  }

  private static int length(final String data) {
    return data != null ? data.length() : 0;
  }

  private static void append(final StringBuilder builder, final String name, final int maxLength, int dynamicMaxLength) {
    if (StringUtil.hasContent(name)) {
      // A section always gets at least its fixed budget (50 for the command, 61 for metadata) and
      // more when the pieces still to come leave spare room.
      final int dynamicLength = MAX_NAME_LENGTH - dynamicMaxLength;
      final int availableMaxLength = Math.max(maxLength, dynamicLength);
      final String segment = FileUtil.trimFilename(name, UNDERSCORE, availableMaxLength);
      builder.append(FILE_NAME_SEPARATOR).append(segment);
    }
  }

  public static class SaveActionMetaDataTask extends FileWriterTask {
    private final MetaData metadata;
    private final StackTraceElement[] stackTrace;
    private final ClassLoader classLoader;

    public SaveActionMetaDataTask(Path dir, SessionTestInfo testInfo, int actionNumber, MetaData metadata, ClassLoader classLoader) {
      super(dir, testInfo, actionNumber);
      this.metadata = metadata;
      // The stack is taken in the constructor, not in doWrite, so that it shows the thread that
      // created the task and not the one that later runs call().
      this.stackTrace = Thread.currentThread().getStackTrace();
      this.classLoader = classLoader;
    }

    @Override
    protected boolean doWrite(Path dirPath) {
      // The metadata is updated in place before it is serialized, so the JSON includes the code
      // data and, for "Feature: " containers, the step data.
      CodeMetaDataFinderUtil.updateMetaData(metadata, stackTrace, classLoader);
      if (testInfo.getTestContainer().startsWith(NL_FEATURE)) {
        StepMetaDataFinderUtil.updateMetaData(metadata, stackTrace);
      }
      Path jsonFile = dirPath.resolve(Paths.get(createFileName(metadata) + EXTENSION_JSON));
      return writeAsJson(jsonFile, metadata);
    }
  }

  public static class ActionFailedTestTask extends FileWriterTask {
    public ActionFailedTestTask(Path dir, SessionTestInfo testInfo, int actionNumber) {
      super(dir, testInfo, actionNumber);
    }

    @Override
    protected boolean doWrite(Path dirPath) {
      // The file has no suffix and holds just the action number as JSON, for example 12 for action
      // 12.
      Path file = dirPath.resolve("errorCausedBy");
      try (final OutputStream out = Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
        OBJECT_MAPPER.writeValue(out, actionNumber);
        return true;
      } catch (IOException e) {
        ULogger.logThrowable(Logger.getLogger(), "Failed to write file", e);
        return false;
      }
    }
  }

  public static class SaveTestMetaDataTask extends FileWriterTask {
    private final TestMetaData metadata;

    public SaveTestMetaDataTask(Path dir, SessionTestInfo testInfo, TestMetaData metadata) {
      // The action number is -1 because the test metadata file has a fixed name and createFileName
      // is not used.
      super(dir, testInfo, -1);
      this.metadata = metadata;
    }

    @Override
    protected boolean doWrite(Path dirPath) {
      Path jsonFile = dirPath.resolve("test" + EXTENSION_JSON);
      return writeAsJson(jsonFile, metadata);
    }
  }

  public static class SaveSuiteMetaDataTask extends FileWriterTask {
    private final SuiteMetaData metadata;

    public SaveSuiteMetaDataTask(Path dir, SessionTestInfo testInfo, SuiteMetaData metadata) {
      // This constructor clears the test name, so suite.json is written to the container-level
      // directory.
      super(dir, testInfo);
      this.metadata = metadata;
    }

    @Override
    protected boolean doWrite(Path dirPath) {
      Path jsonFile = dirPath.resolve("suite" + EXTENSION_JSON);
      return writeAsJson(jsonFile, metadata);
    }
  }

  public static class SaveActionDomTask extends FileWriterTask {
    private final MetaData metadata;
    private final String dom;

    public SaveActionDomTask(Path dir, SessionTestInfo testInfo, int actionNumber, MetaData metadata, String dom) {
      super(dir, testInfo, actionNumber);
      this.metadata = metadata;
      this.dom = dom;
    }

    @Override
    protected boolean doWrite(Path dirPath) {
      Path htmlFile = dirPath.resolve(Paths.get(createFileName(metadata) + EXTENSION_HTML));
      // A null DOM writes no file and still returns true.
      return writeString(htmlFile, dom, StandardCharsets.UTF_8);
    }
  }

  public static class SaveActionScreenshotTask extends FileWriterTask {
    private final MetaData metadata;
    private final File screenshot;

    public SaveActionScreenshotTask(Path dir, SessionTestInfo testInfo, int actionNumber, MetaData metadata, File screenshot) {
      super(dir, testInfo, actionNumber);
      this.metadata = metadata;
      this.screenshot = screenshot;
    }

    @Override
    protected boolean doWrite(Path dirPath) {
      Path pngFile = dirPath.resolve(Paths.get(createFileName(metadata) + PNG_EXTENSION));
      return writeAsPng(pngFile, screenshot);
    }
  }

  public static class SaveActionStackTraceTask extends FileWriterTask {
    private final MetaData metadata;
    private final Throwable throwable;

    public SaveActionStackTraceTask(Path dir, SessionTestInfo testInfo, int actionNumber, MetaData metadata, Throwable throwable) {
      super(dir, testInfo, actionNumber);
      this.metadata = metadata;
      this.throwable = throwable;
    }

    @Override
    protected boolean doWrite(Path dirPath) {
      Path htmlFile = dirPath.resolve(Paths.get(createFileName(metadata) + EXTENSION_STACKTRACE));
      return writeString(htmlFile, ExceptionUtil.getStackTrace(throwable), StandardCharsets.UTF_8);
    }
  }

}
