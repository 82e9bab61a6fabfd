/*
 * Static helpers that run the p4 command-line client for one repository at a time: login, listing
 * changed files, file history, diffs, integrations, sync, client listing and path mapping. Most
 * methods build an argument array, run it through a P4Command bound to an Env, collect the trimmed
 * output lines and pass them to a parser or scan them directly. login stores the returned ticket
 * in the Env under P4PASSWD, so later commands run with that same Env carry it. A lazily built map
 * of the process's P4*, HOME and USERPROFILE variables is cached in a static field for
 * patchWithSystemEnv and envForP4Config until resetGlobalEnvironment clears it.
 */
package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.nativecode.NativeCodeException;
import com.ellelia.xtest.common.nativecode.NativeEnvironment;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.UnrecoverableSourceControlException;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.Change;
import com.ellelia.xtest.scontrol.internal.ConcurrentDateFormat;
import com.ellelia.xtest.scontrol.internal.NormalizedPath;
import com.ellelia.xtest.scontrol.internal.SCProfiler;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.DirEntry;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.Env;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.FileEntry;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.Login;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.P4Command;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * @description Perforce connection manager.
 */

public final class P4Connection
{
  /*
   * Perforce default command.
   */
  public static final String P4EXE = "p4";
  /**
   * Cached result of getGlobalP4Environment; null means it has not been built yet, and
   * resetGlobalEnvironment sets it back to null so the next read scans the process environment
   * again.
   */
  private static Map<String, String> _globalP4Environment = null;

  /**
   * Appended to a depot directory so the query covers every file below it, and used by getPath to
   * split the fields of a "where" output line.
   */
  public static final String _WILDCARD_SUFFIX = "...";
  /**
   * Prefixes both bounds of the date range built by getDateRangeString.
   */
  public static final String _FILE_RANGE_KEYWORD = "@";

  /**
   * Shared by both bounds of getDateRangeString, so the start and end of a range always use the
   * same layout.
   */
  public static final ConcurrentDateFormat P4_DATE_FORMAT = new ConcurrentDateFormat("yyyy/MM/dd HH:mm:ss");

  private P4Connection()
  {
    // prevent creating an instance of this class
  }

  /**
   * Creates the Env for the repository and logs in with it; on success the returned Env already
   * holds the login ticket, and on failure an UnrecoverableSourceControlException is thrown.
   */
  public static Env connect(final RepositoryDescription repository, final IScmPreferences prefs) throws SourceControlException
  {
    final Env env = PerforceSourceControl.newEnvironment(repository);
    final StringBuffer messages = new StringBuffer();
    if (!checkConnection(env, prefs, messages)) {
      String sMessage = messages.toString();
      // A blank login message gets the generic failure text; otherwise the message from the login
      // command is embedded in the formatted one.
      if (UString.isEmptyTrimmed(sMessage)) {
        throw new UnrecoverableSourceControlException(Messages.PerforceEditorUI_ConnectionFailed1);
      }
      sMessage = NLS.getFormatted(Messages.PerforceEditorUI_ConnectionFailed2, sMessage);
      throw new UnrecoverableSourceControlException(sMessage);
    }
    return env;
  }

  /**
   * Uses a throwaway buffer, so any login message is dropped and only the success flag reaches the
   * caller.
   */
  public static boolean checkConnection(final Env env, final IScmPreferences prefs)
  {
    return checkConnection(env, prefs, new StringBuffer());
  }

  /**
   * Fails for a null Env or a failed login; success leaves the ticket set in env as a side effect
   * of login.
   */
  public static boolean checkConnection(final Env env, final IScmPreferences prefs, final StringBuffer out)
  {
    if (null == env) {
      Logger.getLogger().warn("Check connection fails for null Env");
      return false;
    }
    final boolean bLogIn = login(env, prefs, out);
    if (!bLogIn) {
      // out can be null only when a caller passes null directly; the two-argument overload always
      // supplies a buffer.
      String sMessage = (out != null) ? out.toString() : "(no additional info)";
      Logger.getLogger().warn("Login failed: " + sMessage);
      return false;
    }
    return true;
  }

  /***
   * Executes Perforce login command to check repository credentials. When the login is successful, then a ticket is set
   * in the provided <CODE>Env</CODE> using <CODE>P4PASSWD</CODE> key.
   * 
   * @param env provided to use to get basic Perforce credentials.
   * @param messages buffer receiving the message reported by the <CODE>login</CODE> command, may be null.
   * @return <CODE>true</CODE> if provided login command can be executed successfully.
   */
  public static boolean login(Env env, IScmPreferences prefs, StringBuffer messages)
  {
    // Only the login command itself is timed; reading the message and setting the ticket fall
    // outside the measured span.
    final PerformanceMeter meter = SCProfiler.getMeter(P4Connection.class, "p4 login");
    meter.start();
    final Login loginCmd = new Login(env, prefs);
    loginCmd.sync();
    meter.stop();

    final String sMessage = loginCmd.getMessage();
    if ((messages != null) && (sMessage != null)) {
      messages.append(sMessage);
    }

    boolean bResult = false;
    // Both conditions are required: a reported login with a blank ticket still returns false and
    // leaves env unchanged.
    if (loginCmd.isLogIn() && UString.isNonEmptyTrimmed(loginCmd.getTicket())) {

      Logger.getLogger().debug("Setting login ticket");
      env.setenv("P4PASSWD", loginCmd.getTicket());
      bResult = true;
    }
    return bResult;
  }


  /**
   * Builds a date range from the given time up to now.
   * 
   * @param days start time in milliseconds
   * @return the range string, or an empty string if no start time is given
   */
  public static String getDateRangeString(long days)
  {
    // The parameter holds epoch milliseconds despite its name; zero or negative yields an empty
    // string, so callers that append it get no date filter.
    if (days > 0) {
      Date date = new Date(days);
      StringBuffer stringBuffer = new StringBuffer();
      FieldPosition fp = new FieldPosition(0);
      String beginDate = P4_DATE_FORMAT.format(date, stringBuffer, fp).toString();
      // The same Date and buffer are reused for the end bound, which is the current time.
      date.setTime(System.currentTimeMillis());
      // The buffer must be cleared first, otherwise endDate would also contain the formatted start
      // date.
      stringBuffer.delete(0, stringBuffer.length());
      String endDate = P4_DATE_FORMAT.format(date, stringBuffer, fp).toString();
      // Produces "@start,@end", each formatted with P4_DATE_FORMAT.
      return _FILE_RANGE_KEYWORD + beginDate + ',' + _FILE_RANGE_KEYWORD + endDate;
    }
    return "";
  }


  /**
   * Return all file entries under the directory changed since the starting date.
   * 
   * @return List<FileEntry>
   */
  public static List<FileEntry> getFileEntries(
    String sDirPath,
    Env env,
    IScmPreferences prefs,
    long date)
  {
    // DirEntry resolves the given path to its depot path; when none is found the result is an
    // empty list rather than null.
    final DirEntry dir = new DirEntry(env, prefs, sDirPath);
    String dirPath = dir.getDepotPath();
    if (dirPath == null) {
      Logger.getLogger().warn("Null depot for path: " + sDirPath);
      return Collections.emptyList();
    }
    // Example: "//depot/proj" becomes "//depot/proj/...", and with a positive date it becomes
    // "//depot/proj/...@start,@end".
    if (!dirPath.endsWith(_WILDCARD_SUFFIX)) {
      dirPath = dirPath.concat("/" + _WILDCARD_SUFFIX);
    }
    dirPath = dirPath.concat(getDateRangeString(date));
    List<FileEntry> entries = FileEntry.getFiles(env, prefs, dirPath, false, sDirPath);
    return entries;
  }

  /**
   * Get file content for a given revision.
   * 
   * @param file
   * @param revision
   * @param env
   * @return InputStream
   * @throws IOException
   */
  public static InputStream getFileContentInString(FileEntry file, String revision, Env env) throws IOException
  {
    // Returns null when there is no file, no head type, an unreadable symlink or an unsupported
    // type such as binary.
    if (null == file) {
      return null;
    }
    final String headType = file.getHeadType();
    if (null == headType) {
      return null;
    }
    // Text and unicode files are read at "depotPath#revision".
    if (headType.contains("text") || headType.contains("unicode")) {
      String fileName = file.getDepotPath();
      fileName = fileName.concat(String.valueOf('#') + revision);
      return file.getFileContents(env, fileName, file.getClientPath());
    } else {
      if (headType.contains("symlink")) {
        // For a symlink, the content of its resolved target is read at the target's depot path,
        // with no revision suffix.
        final FileEntry linkedEntry = getLinkedEntry(file, revision, env);
        if (linkedEntry != null && linkedEntry.getDepotPath() != null) {
          return file.getFileContents(env, linkedEntry.getDepotPath(), linkedEntry.getClientPath());
        }
        // linkedEntry may itself be null here, in which case the log shows "null".
        Logger.getLogger().warn("No depot path for linked entry: " + linkedEntry);
        return null;
      } else {
        Logger.getLogger().info("Not supported: get file content for type " + headType + ": " + file.getDepotPath());
        return null;
      }
    }
  }

  public static boolean isSymlink(final FileEntry file)
  {
    // Exact match, so a head type carrying extra modifiers does not count as a symlink here.
    return "symlink".equals(file.getHeadType());
  }

  /**
   * Reads the symlink's stored content, which is its target path, at the given revision (or with
   * no revision when null). It resolves that target against the local file system and returns a
   * FileEntry for its canonical path. A non-symlink entry is returned unchanged, and an empty or
   * missing target gives null.
   */
  public static FileEntry getLinkedEntry(final FileEntry file, String revision, final Env env) throws IOException
  {
    if (!isSymlink(file)) {
      Logger.getLogger().error("Entry is not a symlink: " + file.toString());
      return file;
    }

    String fileName = file.getDepotPath();
    if (revision != null) {
      fileName = fileName.concat(String.valueOf('#') + revision);
    }

    ByteArrayOutputStream linkBytes = new ByteArrayOutputStream();
    InputStream linkStream = file.getFileContents(env, fileName, file.getClientPath());
    IOUtils.copy(linkStream, linkBytes);

    // trim removes the trailing newline that the stored link text may end with.
    final String linkTarget = linkBytes.toString().trim();
    if (UString.isEmpty(linkTarget)) {
      Logger.getLogger().warn("No symlink target available in depot path: " + file.toString());
      return null;
    }

    File actualLocalFile = null;
    // A relative target resolves against the directory of the link's client path. For example, a
    // client path /ws/a/link holding "../b/f" gives /ws/a/../b/f, canonicalized to /ws/b/f.
    if (new File(linkTarget).isAbsolute()) {
      actualLocalFile = new File(linkTarget);
    } else {
      final File linkLocalFile = new File(file.getClientPath());
      actualLocalFile = new File(linkLocalFile.getParentFile(), linkTarget);
    }
    // The target must exist locally; a target that exists only in the depot is not followed.
    if (!actualLocalFile.exists()) {
      Logger.getLogger().warn(
        "Non resolvable or (locally) non existing symlink target " + linkTarget
          + " stored for file entry: " + file.toString());
      return null;
    }
    return new FileEntry(env, file.getPreferences(), actualLocalFile.getCanonicalPath());
  }

  /***
   * Return all modifications and corresponding changeLists that happened to the file.
   */
  public static Map<NormalizedPath, List<FileEntry>> getFileLog(
    final Env env,
    final IScmPreferences prefs,
    final String[] paths,
    final boolean expandBranch)
  {
    // expandBranch only swaps the flag argument; the paths are appended after the flags.
    String[] cmd = {"filelog", "-lt"};
    if (expandBranch) {
      cmd[1] = "-ilt";
    }
    String[] tmpcmd = new String[cmd.length + paths.length];
    System.arraycopy(cmd, 0, tmpcmd, 0, cmd.length);
    System.arraycopy(paths, 0, tmpcmd, cmd.length, paths.length);

    String line = null;
    try {
      // The first path gives the command its local context; with no paths none is given.
      final P4Command p4 = new P4Command(env, prefs, (paths.length > 0) ? paths[0] : null);
      p4.setRawMode(true);
      p4.exec(tmpcmd);

      final List<String> bufferList = new ArrayList<String>();
      while ((line = p4.readLine()) != null) {
        bufferList.add(line.trim());
      }

      final PerforceFileLogParser parser = new PerforceFileLogParser(env, prefs);
      // Results are keyed by normalized path. null is returned only on an IOException, so callers
      // can tell failure apart from an empty map.
      return parser.parseFileLogOutput(bufferList, paths);
    } catch (final IOException ex) {
      Logger.getLogger().error(null, ex);
    }
    return null;
  }

  /**
   * perform diff on two paths, parse the result to change list
   * 
   * @param env
   * @param prefs
   * @param path1
   * @param path2
   * @return List<Change>
   */
  public static List<Change> getPathDiff(
    final Env env,
    final IScmPreferences prefs,
    final String path1,
    final String path2,
    final String sLocalPath)
  {
    // Runs diff2 on the two paths, with sLocalPath as the command's local context; an IOException
    // yields an empty list instead of an exception.
    String[] cmd = {"diff2", path1, path2};

    String line = null;
    try {
      final P4Command p4 = new P4Command(env, prefs, sLocalPath);
      p4.setRawMode(true);
      p4.exec(cmd);

      final List<String> bufferList = new ArrayList<String>(64);
      while ((line = p4.readLine()) != null) {
        bufferList.add(line.trim());
      }

      return PerforceDiffParser.parseDiff2Output(env, prefs, bufferList);
    } catch (final IOException ex) {
      Logger.getLogger().error(null, ex);
    }
    return Collections.emptyList();
  }

  /**
   * Single-path form of the array overload; the parser gets no path list and returns a flat list,
   * and null again signals an IOException.
   */
  public static List<FileEntry> getFileLog(
    final Env env,
    final IScmPreferences prefs,
    final String path,
    final boolean expandBranch)
  {
    String[] cmd = {"filelog", "-lt", path};
    if (expandBranch) {
      cmd[1] = "-ilt";
    }

    String line = null;
    try {
      final P4Command p4 = new P4Command(env, prefs, path);
      p4.setRawMode(true);
      p4.exec(cmd);

      final List<String> bufferList = new ArrayList<String>(64);
      while ((line = p4.readLine()) != null) {
        bufferList.add(line.trim());
      }

      final PerforceFileLogParser parser = new PerforceFileLogParser(env, prefs);
      return parser.parseFileLogOutput(bufferList);
    } catch (final IOException ex) {
      Logger.getLogger().error(null, ex);
    }
    return null;
  }

  /**
   * Lists client workspace names; a nonzero exit code throws with the command's stderr, and an
   * IOException is wrapped.
   */
  public static String[] getClients(final Env env, final IScmPreferences prefs) throws SourceControlException
  {
    List<String> clients = new ArrayList<String>();

    final P4Command process = new P4Command(env, prefs, (String)null);
    try {
      final int exitCode = process.exec(new String[] {"clients"});
      if (exitCode != 0) {
        throw new SourceControlException(process.getStdErr());
      }
      String sLine = process.readLine();
      while (sLine != null) {
        final String sClientPrefix = "Client";
        if (sLine.startsWith(sClientPrefix)) {
          // Example: "Client ws1 root /home" becomes "ws1 root /home" after stripping and
          // trimming, the first space is at index 3, and "ws1" is kept.
          sLine = sLine.substring(sClientPrefix.length()).trim();
          final int index = sLine.indexOf(' ');
          // A line with no space after the name, or one that does not start with the prefix, is
          // logged and skipped rather than failing the call.
          if (index > 0) {
            final String sClient = sLine.substring(0, index);
            clients.add(sClient);
          } else {
            Logger.getLogger().warn("Unexpected client line: " + sLine);
          }
        } else {
          Logger.getLogger().warn("Unexpected client line: " + sLine);
        }
        sLine = process.readLine();
      }
    } catch (final IOException e) {
      throw new SourceControlException(e);
    }

    return clients.toArray(new String[clients.size()]);
  }

  public static boolean isBinaryFile(final FileEntry file)
  {
    boolean bBinary = false;
    final String type = file.getHeadType();
    // A substring match, so any head type containing "binary" counts. The file and its head type
    // must be non-null, or this throws a NullPointerException.
    if (type.indexOf("binary") >= 0) {
      bBinary = true;
    }
    return bBinary;
  }

  public static List<IntegrationRecord> getIntegrationsLog(
    final Env env,
    final IScmPreferences prefs,
    final String sQueryPath,
    final String sLocalPath) throws SourceControlException
  {
    // Unlike the filelog and diff2 calls, this runs without raw mode; an IOException becomes a
    // SourceControlException.
    final String[] cmd = {"integrated", sQueryPath};

    String line = null;

    try {
      final P4Command p4 = new P4Command(env, prefs, sLocalPath);
      p4.exec(cmd);
      final List<String> bufferList = new ArrayList<String>(64);
      while ((line = p4.readLine()) != null) {
        bufferList.add(line.trim());
      }
      return PerforceIntegrationsParser.parseOutput(bufferList);
    } catch (final IOException ex) {
      throw new SourceControlException("Could not get integrations for " + sQueryPath, ex);
    }
  }

  public static boolean sync(final String path, final Env env, final IScmPreferences prefs, final String sLocalPath)
    throws SourceControlException
  {
    // "-f" is passed to force the sync. The method returns true only for exit code 0: a nonzero
    // exit returns false, and an IOException throws.
    String[] cmd = {"sync", "-f", path};
    try {
      final P4Command p = new P4Command(env, prefs, sLocalPath);
      int iExitCode = p.exec(cmd);
      if (iExitCode == 0) {
        return true;
      }
    } catch (final IOException ex) {
      throw new SourceControlException("Could not sync path " + path, ex);
    }
    return false;
  }

  public static FileEntry getFileEntry(final String sPath, final Env env, final IScmPreferences prefs)
  {
    final FileEntry entry = new FileEntry(env, prefs, sPath);
    return entry;
  }


  /**
   * Indexes into the three fields of a "where" output line (depot, client, local); getPath accepts
   * only 0 to 2.
   */
  public static final int DEPOT_PATH = 0;
  public static final int CLIENT_PATH = 1;
  public static final int CLIENT_LOCAL_PATH = 2;

  /**
   * Runs "where" and returns the requested field of the first usable output line, or an empty
   * string when none matches, the type is out of range, or an IOException occurs.
   */
  public static String getPath(final IScmPreferences prefs, final FileEntry fent, final int type)
  {
    String repoPath = fent.getDepotPath();
    // With no depot path, the client path plus "..." is queried; with a depot path but no client
    // path, the depot path plus "/..." is queried; otherwise the depot path is queried as it is.
    if (fent.getDepotPath() == null) {
      repoPath = fent.getClientPath().concat(File.separator + "...");
    } else {
      if (fent.getClientPath() == null) {
        repoPath = fent.getDepotPath().concat("/...");
      }
    }

    String sLocalPath = "";
    try {
      final P4Command p4 = new P4Command(fent.getEnv(), prefs, fent.getClientPath());
      String[] command = {"where", repoPath};
      p4.exec(command);
      String line = null;
      while ((line = p4.readLine()) != null) {
        // A line counts only if splitting on the literal "..." gives exactly three parts. For
        // "//depot/a/... //ws/a/... /home/ws/a/..." the trailing empty part is dropped, leaving
        // "//depot/a/", " //ws/a/" and " /home/ws/a/".
        String[] asSplited = line.split("\\.\\.\\.");
        if (asSplited != null && asSplited.length == 3) {
          if (type >= 0 && type < 3) {
            final String tmp = asSplited[type];
            // Depot fields starting with "-" are exclusion mappings, so they are passed over in
            // favour of a later line.
            if (type == DEPOT_PATH && tmp.startsWith("-")) {
              // skip the excluded path
              continue;
            }
            // Drops the final character (the slash before the separator) and trims, so
            // "//depot/a/" yields "//depot/a".
            sLocalPath = tmp.substring(0, tmp.length() - 1).trim();
            break;
          }
        }
      }
    } catch (IOException e) {
      Logger.getLogger().error(e.getLocalizedMessage(), e);
    }
    return sLocalPath;
  }

  public static String getPath(final IScmPreferences prefs, final String sPath, final Env env, final int type)
  {
    final FileEntry fent = getFileEntry(sPath, env, prefs);
    return getPath(prefs, fent, type);
  }

  /***
   * Update the provided <CODE>perforceEnv</CODE> with environmental settings fetched from
   * {@link #getGlobalP4Environment()}.
   * 
   * @param perforceEnv <CODE>Env</CODE> object to be updated.
   * @param bOverwrite if true the provided <CODE>perforceEnv</CODE> will be overwriten with current system
   *          <CODE>Env</CODE>.
   */
  public static void patchWithSystemEnv(Env perforceEnv, boolean bOverwrite)
  {
    // Keys already in perforceEnv are kept unless bOverwrite is true; keys not in the global map
    // are never removed.
    Map<String, String> globalEnv = getGlobalP4Environment();
    for (final Map.Entry<String, String> env : globalEnv.entrySet()) {
      if (bOverwrite || !perforceEnv.hasEnv(env.getKey())) {
        perforceEnv.setenv(env.getKey(), env.getValue());
      }
    }
  }

  /***
   * Find the P4CONFIG file and creates the Env object with new command prefix to include the file.
   * 
   * @param sPath to find P4CONFIG file
   * @return An Env object with a P4CONFIG file location included into the commands environment.
   */
  public static Env envForP4Config(String sPath)
  {
    Map<String, String> globalP4Environment = getGlobalP4Environment();

    // The config file name comes from the process's P4CONFIG variable; if it is unset or blank, no
    // lookup happens and null is returned.
    String sP4ConfigName = globalP4Environment.get("P4CONFIG");
    if (UString.isEmptyTrimmed(sP4ConfigName)) {
      return null;
    }

    File p4ConfigFile = null;
    File file = new File(sPath);
    // The search starts at sPath when it is a directory, otherwise at its parent, and climbs to
    // the file-system root. The nearest regular file with the config name wins.
    if (!file.isDirectory()) {
      file = file.getParentFile();
    }
    while (file != null) {
      File config = new File(file, sP4ConfigName);
      if (config.isFile()) {
        p4ConfigFile = config;
        break;
      }
      file = file.getParentFile();
    }
    if (p4ConfigFile == null) {
      Logger.getLogger().info("No P4CONFIG file " + sP4ConfigName + " found in path " + sPath);
      return null;
    }
    Logger.getLogger().debug(
      "Using P4CONFIG file " + p4ConfigFile.getAbsolutePath() + " for path " + sPath);

    return new Env(p4ConfigFile);
  }

  /**
   * Reset global environment.
   */
  public static void resetGlobalEnvironment()
  {
    _globalP4Environment = null;
  }

  /***
   * Gets system environment and filters the response to keep only values defined for the variables starting with
   * <CODE>P4</CODE>, and for <CODE>USERPROFILE</CODE> and <CODE>HOME</CODE>.
   * 
   * @return Map of p4 environment values defined for the system.
   */
  private static Map<String, String> getGlobalP4Environment()
  {
    if (null == _globalP4Environment) {
      final Map<String, String> env = new HashMap<String, String>();
      String[] asEnv = null;
      try {
        // A native lookup failure is logged and handled as an empty environment. That empty map is
        // cached too, so it stays until resetGlobalEnvironment.
        asEnv = NativeEnvironment.getEnvironment();
      } catch (final NativeCodeException e) {
        Logger.getLogger().warn(e);
      }
      if (null == asEnv) {
        asEnv = new String[0];
      }
      for (String sVar : asEnv) {
        if (sVar != null) {
          final int index = sVar.indexOf('=');
          // index > 0 skips entries without '=' and entries with an empty name. The split uses the
          // first '=', so "P4USER=a=b" gives key P4USER and value "a=b".
          if (index > 0) {
            final String sKey = sVar.substring(0, index);
            final String sValue = sVar.substring(index + 1);
            // The P4 prefix match is case-sensitive, while HOME and USERPROFILE match in any case.
            if (sKey.startsWith("P4")) {
              env.put(sKey, sValue);
            }
            if ("USERPROFILE".equalsIgnoreCase(sKey)) {
              env.put(sKey, sValue);
            }
            if ("HOME".equalsIgnoreCase(sKey)) {
              env.put(sKey, sValue);
            }
          }
        }
      }
      StringBuilder sb = new StringBuilder("Global Perforce Environment: ");
      sb.append(IStringConstants.LINE_SEPARATOR);
      for (Map.Entry<String, String> e : env.entrySet()) {
        // the password value is masked in the log
        String sLogValue = "P4PASSWD".equalsIgnoreCase(e.getKey()) ? "***" : e.getValue();
        sb.append(MessageFormat.format("{0}={1}", e.getKey(), sLogValue));
        sb.append(IStringConstants.LINE_SEPARATOR);
      }

      Logger.getLogger().info(sb.toString());
      // The cache is assigned only after the full map has been built and logged.
      _globalP4Environment = env;
    }

    return _globalP4Environment;
  }

}
