/*
 * Base for commands that build command lines and environments for the AccuRev client executable.
 * getFullCommand assembles the executable, the subcommand, an optional -H host:port from the
 * repository properties and the subclass arguments. getEnvironment sets the principal from the
 * repository credentials. executeCommand wraps the inherited run: a non-zero exit becomes an
 * exception, network contact failures are reported as unrecoverable, and comment files registered
 * by prepareCommentArg are deleted after each run. Commands built from preferences alone have no
 * description, so they get no server option, properties, credentials or custom environment.
 */
package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.nativecode.NativeCodeException;
import com.ellelia.xtest.common.nativecode.NativeEnvironment;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.scontrol.AbstractSourceControl;
import com.ellelia.xtest.scontrol.UnrecoverableSourceControlException;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.VCMCommand;
import com.ellelia.xtest.scontrol.internal.accurev.ARRepositoryCredentials;
import com.ellelia.xtest.scontrol.internal.accurev.ARRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Superclass for all AccuRev commands.
 */
public abstract class ARCommand extends VCMCommand {

  private final RepositoryDescription _desc;
  private final IScmPreferences _prefs;
  /**
   * Temporary files created for this command's arguments; null until the first is added, and reset
   * to null after deletion.
   */
  private List<File> _tmpFiles = null;

  protected static final String XML_OUTPUT_FLAG = "-fx"; //$NON-NLS-1$
  protected static final String COMMENT_FLAG = "-c"; //$NON-NLS-1$
  protected static final String DEPOT_FLAG = "-p"; //$NON-NLS-1$
  protected static final String STREAM_FLAG = "-s"; //$NON-NLS-1$
  protected static final String RECURSIVE_FLAG = "-R"; //$NON-NLS-1$
  protected static final String VERSION_FLAG = "-v"; //$NON-NLS-1$
  protected static final String SECOND_VERSION_FLAG = "-V"; //$NON-NLS-1$
  protected static final String EID_FLAG = "-e"; //$NON-NLS-1$

  private static final String ACCUREV_PRINCIPAL = "ACCUREV_PRINCIPAL"; //$NON-NLS-1$
  private static final String ACCUREV_HOME = "ACCUREV_HOME"; //$NON-NLS-1$
  private static final String LANG_ENV = "LANG=En"; //$NON-NLS-1$

  /**
   * Captured once at class load and shared by every command; null if the native lookup failed, in
   * which case prepareEnvironment returns null.
   */
  private static final String[] ENVIRONMENT = getSystemEnvironment();

  protected ARCommand(IScmPreferences prefs) {
    _desc = null;
    _prefs = prefs;
  }

  protected ARCommand(ARSourceControl scontrol) {
    this(scontrol.getRepositoryDescription(), scontrol.getPreferences());
  }

  protected ARCommand(RepositoryDescription desc, IScmPreferences prefs) {
    _desc = desc;
    _prefs = prefs;
  }

  protected ARRepositoryProperties getProperties() {
    if (_desc == null) {
      return null;
    }
    return (ARRepositoryProperties)_desc.getRepositoryProperties();
  }

  protected ARRepositoryCredentials getCredentials() {
    if (_desc == null) {
      return null;
    }
    return (ARRepositoryCredentials)_desc.getRepositoryCredentials();
  }

  protected RepositoryDescription getDescription() {
    return _desc;
  }

  @Override
  protected IScmPreferences getPreferences() {
    return _prefs;
  }

  public static final String ACCUREV = "accurev";

  /**
   * If preferences do not contain the client settings for accurev exe then the default one is
   * returned.
   * 
   * @param preferences scm preferences
   * @return path to the accurev.exe
   */
  public static String getAccuRevExe(IScmPreferences preferences) {
    String sExecutable;
    sExecutable = preferences.getClientSettings(ACCUREV);

    // Without a configured path the bare name "accurev" is used; on Windows a configured path has
    // forward slashes turned into backslashes.
    if (sExecutable == null) {
      sExecutable = ACCUREV;
    } else {
      if (SystemInfoUtil.isWindowsOS()) {
        sExecutable = sExecutable.replace('/', '\\');
      }
    }
    return sExecutable;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int executeCommand() throws SourceControlException {
    try {
      final int exitCode = super.executeCommand();
      // Any non-zero exit is an error unless a subclass overrides isErrorCode or
      // raiseExceptionOnExeError; otherwise the exit code is returned unchanged.
      if (isErrorCode(exitCode) && (raiseExceptionOnExeError())) {
        String sError = getStdErr();
        Logger.getLogger().warn("accurev stderr: " + sError); //$NON-NLS-1$

        // May throw the unrecoverable variant first; if it does not, a plain exception carrying
        // the standard error text follows.
        handleExplainedException(sError);

        throw new SourceControlException(getStdErr());
      }

      return exitCode;

    } finally {
      // Runs on success and failure alike, so comment files are removed even when the run throws.
      deleteTmpFiles();
    }

  }

  /**
   * Throws {@link UnrecoverableSourceControlException} when the standard error reports a network
   * error with a failed attempt to contact the server.
   * 
   * @param sError standard error returned by the command
   * @throws UnrecoverableSourceControlException with the message of the failed contact attempt
   */
  private static void handleExplainedException(String sError)
      throws UnrecoverableSourceControlException {
    if (UString.isEmptyTrimmed(sError)) {
      return;
    }
    String sMsgLower = sError.toLowerCase();
    // Only output mentioning "network error" in any letter case is examined. Lines are collected
    // until the first one matching "attempt to contact ... failed", and that line is moved to the
    // front. For lines A, B, C where B matches, the message is B then A, each followed by a
    // separator, and C is dropped. With no match the method returns normally.
    if (sMsgLower.contains("network error")) {
      String sRegexMatch = ".*attempt to contact.*failed.*";
      StringBuilder sb = new StringBuilder();
      for (String sLine : UString.toLines(sError)) {
        if (sLine.toLowerCase().matches(sRegexMatch)) {
          sb.insert(0, sLine + IStringConstants.LINE_SEPARATOR);
          throw new UnrecoverableSourceControlException(sb.toString());
        }
        sb.append(sLine).append(IStringConstants.LINE_SEPARATOR);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String[] getEnvironment() {
    if (_desc == null) {
      return null;
    }
    ARRepositoryCredentials creds = (ARRepositoryCredentials)_desc.getRepositoryCredentials();
    return prepareEnvironment(creds.getUser());
  }

  protected boolean raiseExceptionOnExeError() {
    return true;
  }

  protected boolean isErrorCode(int exitCode) {
    if (exitCode != 0) {
      return true;
    }
    return false;
  }

  protected String[] getFullCommand(String[] asCmdArgs) {
    // Requires the subcommand at index 0. The server option goes right after it, so
    // {"cat","-v","V"} becomes exe, "cat", "-H", "host:port", "-v", "V". The extra capacity of 3
    // holds the executable and the two server tokens.
    List<String> cmdList = new ArrayList<>(asCmdArgs.length + 3);
    cmdList.add(getAccuRevExe(_prefs));
    cmdList.add(asCmdArgs[0]);

    if (getProperties() != null) {
      cmdList.add("-H");
      cmdList.add(getServerPort());
    }
    for (int i = 1; i < asCmdArgs.length; i++) {
      cmdList.add(asCmdArgs[i]);
    }

    return cmdList.toArray(new String[cmdList.size()]);
  }

  /**
   * Parse failures are only logged, so callers get no exception and the handler may hold partial
   * results.
   */
  protected static void parseXML(InputStream input, DefaultHandler handler) {
    try {
      SAXParser parser = XMLUtil.createSAXParser();
      parser.parse(input, handler);

    } catch (SAXException | IOException | ParserConfigurationException e) {
      Logger.getLogger().warn(e);
    }
  }

  private String getServerPort() {
    if (getProperties() == null) {
      Logger.getLogger().warn("Null repository properties!"); //$NON-NLS-1$
      return null;
    }
    return getProperties().getHost() + ':' + getProperties().getPort();
  }

  protected static final String getQuoted(String sValue) {
    // A null value becomes an empty quoted string.
    String sResult = '"' + (sValue != null ? sValue : "") + '"'; //$NON-NLS-1$ //$NON-NLS-2$
    return sResult;
  }

  protected final String prepareCommentArg(String sComment) {
    // A multi-line comment is written to a temporary file and passed as '@' plus the quoted path,
    // with the file queued for deletion after executeCommand. If the file cannot be created, the
    // comment is passed inline and quoted.
    if (AbstractSourceControl.isMultiLineComment(sComment)) {
      File file = AbstractSourceControl.createCommentFile(getPreferences(), sComment);
      if (file != null) {
        addTmpFile(file);
        return '@' + getQuoted(file.getAbsolutePath());

      } else {
        Logger.getLogger().warn("Failed to create comment file."); //$NON-NLS-1$
      }

    }
    return getQuoted(sComment);
  }

  protected synchronized void addTmpFile(File file) {
    if (_tmpFiles == null) {
      _tmpFiles = new ArrayList<>();
    }
    _tmpFiles.add(file);
  }

  private void deleteTmpFiles() {
    if (_tmpFiles == null) {
      return;
    }

    for (File file : _tmpFiles) {
      // A failed delete is only logged and the list is still cleared, so that file is not retried.
      if (file.delete() == false) {
        Logger.getLogger().warn("Cannot delete tmp file: " + file.getAbsolutePath()); //$NON-NLS-1$
      }
    }

    _tmpFiles = null;
  }

  private static String[] getSystemEnvironment() {
    String[] asEnvironment = null;
    try {
      asEnvironment = NativeEnvironment.getEnvironment();

    } catch (NativeCodeException e) {
      Logger.getLogger().warn(e);
    }

    return asEnvironment;
  }

  private static String[] prepareEnvironment(String sPrincipal) {
    if (ENVIRONMENT == null) {
      return null;
    }
    String sAccurevHome = getAccurevHome();

    List<String> env = new ArrayList<>(ENVIRONMENT.length + 1);
    for (String sVariable : ENVIRONMENT) {
      // && binds tighter than ||, so blank entries and entries starting with ACCUREV_PRINCIPAL are
      // always dropped. Entries starting with ACCUREV_HOME are dropped only when the accurev.home
      // system property supplies a replacement. Prefix matching also drops longer names sharing
      // these prefixes.
      if (UString.isEmptyTrimmed(sVariable) ||
          sVariable.startsWith(ACCUREV_PRINCIPAL) ||
          sVariable.startsWith(ACCUREV_HOME) && UString.isNonEmptyTrimmed(sAccurevHome)) {
        continue;
      }

      env.add(sVariable);
    }

    // The principal from the credentials user is added first, then ACCUREV_HOME if configured, and
    // LANG=En last.
    env.add(ACCUREV_PRINCIPAL + '=' + sPrincipal);

    if (UString.isNonEmptyTrimmed(sAccurevHome)) {
      env.add(ACCUREV_HOME + '=' + sAccurevHome);
    }

    env.add(LANG_ENV);

    return env.toArray(new String[env.size()]);
  }

  private static String getAccurevHome() {
    String sAccurevHome = System.getProperty("accurev.home");
    return sAccurevHome;
  }

}
