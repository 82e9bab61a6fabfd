package com.ellelia.xtest.scontrol.internal.perforce.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.perforce.P4Connection;
import com.ellelia.xtest.scontrol.internal.perforce.PerforceException;
import com.ellelia.xtest.scontrol.internal.perforce.PerforceFileLogParser;
import com.ellelia.xtest.scontrol.internal.perforce.PerforceRepositoryProperties;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A file revision of the Perforce depot: its depot and client paths, its head revision data
 * (from "p4 fstat" or "p4 filelog") and the operations on the file.
 */
public final class FileEntry extends SourceControlObject
{
  /**
   * This is the path given to the constructor. getPath() and sync() use it before the depot or
   * client path.
   */
  private String _sPath = null;
  private String _sDepotPath = null;
  private String _sClientPath = null;
  private String _sHeadAction = null;
  private String _sHeadType = null;
  private String _sOwner = null;
  /**
   * Never null: setDescription() maps null to "".
   */
  private String _sDescription = ""; // NON-NLS-1
  private String _sOpenAction = null;
  /**
   * 0 means the value was not read (yet).
   */
  private int _headRev = 0;
  private int _haveRev = 0;
  private int _headChange = 0;
  private long _headTime = 0;

  private static final String DEPOT_FILE = "depotFile"; // NON-NLS-1
  private static final String CLIENT_FILE = "clientFile"; // NON-NLS-1
  private static final String HEAD_ACTION = "headAction"; // NON-NLS-1
  private static final String HEAD_TYPE = "headType"; // NON-NLS-1
  private static final String HEAD_TIME = "headTime"; // NON-NLS-1
  private static final String HEAD_REV = "headRev"; // NON-NLS-1
  private static final String HEAD_CHANGE = "headChange"; // NON-NLS-1
  private static final String HAVE_REV = "haveRev"; // NON-NLS-1
  private static final String ACTION = "action"; // NON-NLS-1
  private static final String DELETE_ACTION = "delete"; // NON-NLS-1

  /**
   * Creates an empty entry, filled with the setters (for example by a filelog parser).
   */
  public FileEntry(Env env, IScmPreferences prefs)
  {
    super(env, prefs);
  }

  /**
   * Creates the entry of a local or depot ("//...") path and reads its state ("p4 fstat"). When the
   * path is not in the depot the depot path stays <code>null</code>.
   */
  public FileEntry(Env env, IScmPreferences prefs, String sPath)
  {
    super(env, prefs);
    _sPath = sPath;
    // Only one of the two paths is known here; fstat in sync() fills the other when the file is in
    // the depot.
    if (sPath.startsWith(IPerforceConstants.DEPOT_PREFIX)) {
      _sDepotPath = sPath;
    }
    else {
      _sClientPath = sPath;
    }
    // Sync failures are logged at debug level only, so construction never fails. The depot path
    // then stays null for a local path, and openForEdit() relies on that.
    try {
      sync();
    }
    catch (SourceControlException e) {
      Logger.getLogger().debug(e);
    }
  }

  //
  // Queries
  //

  /**
   * Files matching the given file specification (for example "//depot/dir/*" or
   * "//depot/dir/..."), read by one "p4 fstat".
   * 
   * @param bIncludeDeleted whether files deleted at their head revision are listed
   * @param sWorkingPath local path the command is run from
   */
  public static List<FileEntry> getFiles(Env env, IScmPreferences prefs, String sFileSpec, boolean bIncludeDeleted,
      String sWorkingPath)
  {
    List<FileEntry> result = new ArrayList<FileEntry>();
    try {
      P4Command p4 = new P4Command(env, prefs, sWorkingPath);
      // The exit code is not checked; entries come only from the lines read back.
      p4.exec(new String[] {"fstat", sFileSpec}); // NON-NLS-1
      FileEntry entry = null;
      String sLine;
      while ((sLine = p4.readLine()) != null) {
        String[] field = parseField(sLine);
        if (field == null) {
          continue;
        }
        // Each "depotFile" field starts a new entry, so records must begin with it. Fields before
        // the first depotFile are dropped.
        if (DEPOT_FILE.equals(field[0])) {
          entry = new FileEntry(env, prefs);
          result.add(entry);
        }
        if (entry != null) {
          entry.setField(field[0], field[1]);
        }
      }
    }
    catch (IOException e) {
      // On I/O failure the entries parsed so far are still returned.
      Logger.getLogger().warn(e);
    }
    // Only a head action of "delete" removes an entry. Entries with no head action, for example
    // files opened for add, are kept.
    if (!bIncludeDeleted) {
      List<FileEntry> existing = new ArrayList<FileEntry>(result.size());
      for (FileEntry entry : result) {
        if (!DELETE_ACTION.equals(entry.getHeadAction())) {
          existing.add(entry);
        }
      }
      result = existing;
    }
    return result;
  }

  /**
   * The revisions of a file ("p4 filelog -l -t", with "-i" to follow branches).
   * 
   * @param sClientPath local path the command is run from
   */
  public static List<FileEntry> getFileLog(Env env, IScmPreferences prefs, String sDepotPath, boolean bExpandBranch,
      String sClientPath)
  {
    try {
      P4Command p4 = new P4Command(env, prefs, sClientPath);
      p4.setRawMode(true);
      // "-ilt" is -i, -l and -t combined; "-i" follows branches.
      p4.exec(new String[] {"filelog", bExpandBranch ? "-ilt" : "-lt", sDepotPath}); // NON-NLS-1 // NON-NLS-2 // NON-NLS-3
      List<String> lines = new ArrayList<String>(64);
      String sLine;
      while ((sLine = p4.readLine()) != null) {
        lines.add(sLine.trim());
      }
      return new PerforceFileLogParser(env, prefs).parseFileLogOutput(lines);
    }
    catch (IOException e) {
      Logger.getLogger().warn(e);
    }
    // Never null: an I/O failure gives an empty list.
    return new ArrayList<FileEntry>();
  }

  /**
   * Reads the state of the file ("p4 fstat").
   */
  @Override
  public void sync() throws SourceControlException
  {
    // This is the same order as getPath() except that the depot path comes before the client path.
    String sPath = _sPath != null ? _sPath : (_sDepotPath != null ? _sDepotPath : _sClientPath);
    if (sPath == null) {
      return;
    }
    P4Command p4 = new P4Command(getEnv(), getPreferences(), _sClientPath);
    try {
      int exitCode = p4.exec(new String[] {"fstat", sPath}); // NON-NLS-1
      // Cleared first so that a file no longer opened reports isOpened() false. Other fields are
      // not cleared and keep their old values when fstat omits them.
      _sOpenAction = null;
      String sLine;
      while ((sLine = p4.readLine()) != null) {
        String[] field = parseField(sLine);
        if (field != null) {
          setField(field[0], field[1]);
        }
      }
      // Output is applied before the exit code is checked, so fields from partial output are kept
      // even on failure. inSync() runs only on success.
      if (exitCode != 0) {
        throw new PerforceException(UString.isNonEmptyTrimmed(p4.getStdErr()) ? p4.getStdErr().trim() : p4.getStdOut());
      }
      inSync();
    }
    catch (IOException e) {
      throw new PerforceException(e);
    }
  }

  /**
   * Submits the opened file with the description of this entry.
   */
  @Override
  public void commit() throws SourceControlException
  {
    checkIn(getEnv(), getPreferences(), getPath(), _sDescription);
  }

  /**
   * @return the output of "p4 diff" of the local file with the revision it was synced to, or
   *         with its revision at the given date ("yyyy/MM/dd HH:mm:ss")
   */
  public List<String> diff(String sDate, boolean bIgnoreWhitespaces) throws SourceControlException
  {
    String sSpec = getPath();
    if (UString.isNonEmpty(sDate)) {
      // For example "src/a.c@2020/01/02 10:00:00", passed as a single argument.
      sSpec = sSpec + '@' + sDate;
    }
    return bIgnoreWhitespaces ? run(new String[] {"diff", "-dw", sSpec}) : run(new String[] {"diff", sSpec}); // NON-NLS-1 // NON-NLS-2 // NON-NLS-3
  }

  /**
   * @return the output of "p4 diff2" of two revisions of the file
   */
  public List<String> diff(String sRev1, String sRev2) throws SourceControlException
  {
    // Prefers the depot path, e.g. "//depot/a.c#3" and "//depot/a.c#5".
    String sSpec = getDepotPath() != null ? getDepotPath() : getPath();
    return run(new String[] {"diff2", sSpec + '#' + sRev1, sSpec + '#' + sRev2}); // NON-NLS-1
  }

  /**
   * @param sRevision a revision specification appended to the path (for example "@2020/01/01") or
   *          <code>null</code> for the synced revision
   * @return the output of "p4 annotate" that names the change of each line ("change: line")
   */
  public List<String> annotate(String sRevision, boolean bIgnoreWhitespaces) throws SourceControlException
  {
    String sSpec = getPath();
    if (UString.isNonEmpty(sRevision)) {
      // Appended as is, so the revision must carry its own '@' or '#'.
      sSpec = sSpec + sRevision;
    }
    return bIgnoreWhitespaces ? run(new String[] {"annotate", "-c", "-q", "-dw", sSpec}) // NON-NLS-1 // NON-NLS-2 // NON-NLS-3 // NON-NLS-4
                              : run(new String[] {"annotate", "-c", "-q", sSpec}); // NON-NLS-1 // NON-NLS-2 // NON-NLS-3
  }

  /**
   * @return the content of the given file revision ("p4 print -q")
   */
  public InputStream getFileContents(Env env, String sFileSpec, String sClientPath) throws IOException
  {
    P4Command p4 = new P4Command(env, getPreferences(), sClientPath);
    p4.setPrependDescriptiveField(false);
    // A non-zero exit becomes an IOException carrying stderr.
    if (p4.exec(new String[] {"print", "-q", sFileSpec}) != 0) { // NON-NLS-1 // NON-NLS-2
      throw new IOException(p4.getStdErr());
    }
    return p4.getStdOutStream();
  }

  //
  // Operations
  //

  /**
   * Opens a file for add ("p4 add").
   * 
   * @param sChange number of the pending changelist or <code>null</code> for the default one
   * @return the entry of the file
   */
  public static FileEntry openForAdd(Env env, IScmPreferences prefs, String sPath, String sChange)
    throws SourceControlException
  {
    // The path itself is the working path of the p4 process.
    runChecked(env, prefs, sPath, withChange(new String[] {"add"}, sChange, sPath)); // NON-NLS-1
    return new FileEntry(env, prefs, sPath);
  }

  /**
   * Opens a file for edit ("p4 edit").
   * 
   * @param bLock whether the file is also locked ("p4 lock")
   * @param bSync whether the file is synced to its head revision first ("p4 sync")
   * @param bAdd whether a file that is not in the depot is opened for add instead
   * @param sChange number of the pending changelist or <code>null</code> for the default one
   */
  public static FileEntry openForEdit(Env env, IScmPreferences prefs, String sPath, boolean bLock, boolean bSync,
      boolean bAdd, String sChange) throws SourceControlException
  {
    FileEntry entry = new FileEntry(env, prefs, sPath);
    // This is true whenever fstat left the depot path null, for any reason. A path given as
    // "//..." always has a depot path, so it is never added here.
    if (entry.getDepotPath() == null && bAdd) {
      return openForAdd(env, prefs, sPath, sChange);
    }
    // Sync comes before edit so that the file is opened at its head revision. Lock acts on opened
    // files, so it comes after edit.
    if (bSync) {
      runChecked(env, prefs, sPath, new String[] {IPerforceConstants.SYNC_COMMAND, sPath});
    }
    runChecked(env, prefs, sPath, withChange(new String[] {"edit"}, sChange, sPath)); // NON-NLS-1
    if (bLock) {
      runChecked(env, prefs, sPath, new String[] {"lock", sPath}); // NON-NLS-1
    }
    // Re-reads the state so that isOpened() and the revisions reflect the edit.
    entry.sync();
    return entry;
  }

  /**
   * Submits the opened file ("p4 submit -d").
   */
  public static void checkIn(Env env, IScmPreferences prefs, String sPath, String sDescription)
    throws PerforceException
  {
    runChecked(env, prefs, sPath, new String[] {"submit", "-d", sDescription, sPath}); // NON-NLS-1 // NON-NLS-2
  }

  /**
   * Drops the local changes of the opened file ("p4 revert").
   */
  public void revert() throws SourceControlException
  {
    runChecked(getEnv(), getPreferences(), _sClientPath, new String[] {"revert", getPath()}); // NON-NLS-1
  }

  /**
   * Opens the file for delete ("p4 delete"); {@link #commit()} submits it.
   */
  public void delete() throws SourceControlException
  {
    runChecked(getEnv(), getPreferences(), _sClientPath, new String[] {"delete", getPath()}); // NON-NLS-1
  }

  /**
   * Removes the file and its history from the depot ("p4 obliterate -y").
   * 
   * @return the exit code of p4 (not 0 when the server refuses, for example for lack of rights)
   */
  public int obliterate() throws SourceControlException
  {
    P4Command p4 = new P4Command(getEnv(), getPreferences(), _sClientPath);
    try {
      // A refusal by the server is returned as an exit code; only I/O failures throw.
      return p4.exec(new String[] {"obliterate", "-y", getDepotPath() != null ? getDepotPath() : getPath()}); // NON-NLS-1 // NON-NLS-2
    }
    catch (IOException e) {
      throw new PerforceException(e);
    }
  }

  //
  // Data
  //

  public String getDepotPath()
  {
    return _sDepotPath;
  }

  public void setDepotPath(String sDepotPath)
  {
    _sDepotPath = sDepotPath;
  }

  public String getClientPath()
  {
    return _sClientPath;
  }

  public String getHeadAction()
  {
    return _sHeadAction;
  }

  public void setHeadAction(String sHeadAction)
  {
    _sHeadAction = sHeadAction;
  }

  public String getHeadType()
  {
    return _sHeadType;
  }

  public void setHeadType(String sHeadType)
  {
    _sHeadType = sHeadType;
  }

  public int getHeadRev()
  {
    return _headRev;
  }

  public void setHeadRev(int headRev)
  {
    _headRev = headRev;
  }

  public int getHaveRev()
  {
    return _haveRev;
  }

  public void setHaveRev(int haveRev)
  {
    _haveRev = haveRev;
  }

  public int getHeadChange()
  {
    return _headChange;
  }

  public void setHeadChange(int headChange)
  {
    _headChange = headChange;
  }

  /**
   * @return the time of the head revision in seconds
   */
  public long getHeadTime()
  {
    return _headTime;
  }

  public void setHeadTime(long headTime)
  {
    _headTime = headTime;
  }

  /**
   * Sets the head time from a date without time ("yyyy/MM/dd").
   */
  public void setHeadDate(String sDate)
  {
    try {
      // For example, "2020/01/02" is parsed as "2020/01/02 00:00:00", and the result in
      // milliseconds is divided by 1000 to give seconds. On a parse error the head time is
      // unchanged.
      _headTime = P4Connection.P4_DATE_FORMAT.parse(sDate + " 00:00:00").getTime() / 1000; // NON-NLS-1
    }
    catch (ParseException e) {
      Logger.getLogger().warn("Unexpected date: " + sDate); // NON-NLS-1
    }
  }

  /**
   * @param sOwner the author of the revision as "user@client"
   */
  public void setOwner(String sOwner)
  {
    _sOwner = sOwner;
  }

  /**
   * @return the author of the revision: the user, the client or both ("user@client")
   */
  public String getOwner(PerforceRepositoryProperties.AuthorshipMode mode)
  {
    if (_sOwner == null) {
      return null;
    }
    // An owner without '@' is returned whole in every mode. For "user@ws", ClientName gives "ws"
    // and the login mode gives "user".
    int index = _sOwner.indexOf('@');
    if (index < 0 || mode == PerforceRepositoryProperties.AuthorshipMode.LoginAndClientName) {
      return _sOwner;
    }
    return mode == PerforceRepositoryProperties.AuthorshipMode.ClientName ? _sOwner.substring(index + 1)
                                                                          : _sOwner.substring(0, index);
  }

  public String getDescription()
  {
    return _sDescription;
  }

  public void setDescription(String sDescription)
  {
    _sDescription = sDescription != null ? sDescription : ""; // NON-NLS-1
  }

  /**
   * @return <code>true</code> when the file is opened (for edit, add, delete, ...) in the client
   */
  public boolean isOpened()
  {
    return _sOpenAction != null;
  }

  @Override
  public String toString()
  {
    // Shows "#0" when the head revision was not read.
    return (_sDepotPath != null ? _sDepotPath : _sClientPath) + '#' + _headRev;
  }

  //
  // Implementation
  //

  private String getPath()
  {
    // Prefers the client path to the depot path, unlike diff2() and obliterate().
    if (_sPath != null) {
      return _sPath;
    }
    return _sClientPath != null ? _sClientPath : _sDepotPath;
  }

  private List<String> run(String[] asCommand) throws SourceControlException
  {
    // The exit code is ignored; only stdout lines end up in the result.
    P4Command p4 = new P4Command(getEnv(), getPreferences(), _sClientPath);
    List<String> lines = new ArrayList<String>();
    try {
      p4.exec(asCommand);
    }
    catch (IOException e) {
      throw new PerforceException(e);
    }
    String sLine;
    while ((sLine = p4.readLine()) != null) {
      lines.add(sLine);
    }
    return lines;
  }

  private static void runChecked(Env env, IScmPreferences prefs, String sWorkingPath, String[] asCommand)
    throws PerforceException
  {
    P4Command p4 = new P4Command(env, prefs, sWorkingPath);
    try {
      if (p4.exec(asCommand) != 0) {
        String sError = p4.getStdErr();
        // The message is prefixed with the command name, e.g. "edit: ...".
        throw new PerforceException(asCommand[0] + ": " // NON-NLS-1
                                    + (UString.isNonEmptyTrimmed(sError) ? sError.trim() : p4.getStdOut().trim()));
      }
    }
    catch (IOException e) {
      throw new PerforceException(e);
    }
  }

  private static String[] withChange(String[] asCommand, String sChange, String sPath)
  {
    List<String> result = new ArrayList<String>();
    for (String s : asCommand) {
      result.add(s);
    }
    // The change goes before the path, e.g. {"edit", "-c", "123", "a.c"}.
    if (UString.isNonEmpty(sChange)) {
      result.add("-c"); // NON-NLS-1
      result.add(sChange);
    }
    result.add(sPath);
    return result.toArray(new String[result.size()]);
  }

  /**
   * Splits a fstat line ("depotFile //depot/a.c", or with its "..." prefix) into name and value.
   */
  private static String[] parseField(String sLine)
  {
    String s = sLine.trim();
    // Strips every leading dot: "... depotFile //depot/a.c" gives {"depotFile", "//depot/a.c"}.
    while (s.startsWith(".")) { // NON-NLS-1
      s = s.substring(1);
    }
    s = s.trim();
    int index = s.indexOf(' ');
    // A name with no value ("... headRev") or an empty line yields null and is skipped by callers.
    if (index <= 0) {
      return null;
    }
    return new String[] {s.substring(0, index), s.substring(index + 1).trim()};
  }

  /**
   * Unknown names are ignored. A number that fails to parse is logged, and the field keeps its
   * previous value.
   */
  private void setField(String sName, String sValue)
  {
    try {
      if (DEPOT_FILE.equals(sName)) {
        _sDepotPath = sValue;
      }
      else if (CLIENT_FILE.equals(sName)) {
        _sClientPath = sValue;
      }
      else if (HEAD_ACTION.equals(sName)) {
        _sHeadAction = sValue;
      }
      else if (HEAD_TYPE.equals(sName)) {
        _sHeadType = sValue;
      }
      else if (HEAD_TIME.equals(sName)) {
        _headTime = Long.parseLong(sValue);
      }
      else if (HEAD_REV.equals(sName)) {
        _headRev = Integer.parseInt(sValue);
      }
      else if (HEAD_CHANGE.equals(sName)) {
        _headChange = Integer.parseInt(sValue);
      }
      else if (HAVE_REV.equals(sName)) {
        _haveRev = Integer.parseInt(sValue);
      }
      else if (ACTION.equals(sName)) {
        // fstat gives "action" only for files opened in the client, so _sOpenAction stays null
        // otherwise.
        _sOpenAction = sValue;
      }
    }
    catch (NumberFormatException e) {
      Logger.getLogger().warn("Unexpected " + sName + " value: " + sValue); // NON-NLS-1 // NON-NLS-2
    }
  }
}
