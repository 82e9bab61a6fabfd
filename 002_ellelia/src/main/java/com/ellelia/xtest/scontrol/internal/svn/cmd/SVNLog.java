package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.scanner.IScanProcessor;
import com.ellelia.xtest.scontrol.internal.ConcurrentDateFormat;
import com.ellelia.xtest.scontrol.internal.svn.SVNURL;
import com.ellelia.xtest.scontrol.internal.svn.SVNUtil;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SVN log command that tracks: - full history of a path - full history of
 * branches copied from the path
 * 
 * Ie: * 1. Log path p1. 2. save info that p1 =&gt; p1-i-p2_0 and p1-i-p2_1
 * 3. After getting log for p1 we have log for branches. 4. For each branch 5. If
 * not already merged 6. Log(branch) --&gt; add entries. 7. Return full history to
 * history tree.
 */
@SuppressWarnings("nls")
public class SVNLog extends SVNCommand {

  /** Internal SVN command name */
  public static final String LOG = "log";

  /**
   * Shared and returned to callers, so it has to stay empty.
   */
  private static final Map<String, HistoryTree> _EMPTY_RESULT = new HashMap<String, HistoryTree>();

  /** Root info from svn info command (might be null) */
  private SVNInfo.Info _rootInfo = null;

  /**
   * Project location directory - relative path from cvs root to the project
   * directory
   */
  private String _sRootDir = null;

  /** Branch link to migrate */
  private String _sBranch = null;

  /**
   * Array of paths relative to workfile (each element is name of file or
   * directory)
   */
  private String[] _asPaths = null;

  /** Flag that decides whether verbose flag ('-v') should be used in log command */
  private boolean _bVerbose = false;

  /** Flag that decides whether all changes of log should be accepted. */
  private boolean _bAcceptAll = false;

  /** Flag that decides whether only deleted history should be collected. */
  private final boolean _bCollectOnlyDeleted;

  private final Date _startDate;
  private final Date _endDate;

  private boolean _bIncludeRevisionFlag = true;

  private String _sRevision = null;

  private IScanProcessor _processor = null;

  /**
   * @param sFilePath path to log
   * @param sUser username
   * @param sPassword password
   * @param prefs provider of preferences
   */
  public SVNLog(String sFilePath, String sUser, String sPassword, IScmPreferences prefs) {
    super(sFilePath, sUser, sPassword, prefs);
    _asPaths = new String[] { sFilePath };
    _bCollectOnlyDeleted = false;
    _startDate = null;
    _endDate = null;
  }

  /**
   * @param sFilePath file path to get log of
   * @param branch branch to migrate
   * @param asFilePaths files paths to get log of
   * @param sUser username
   * @param sPassword password
   * @param prefs provider of preferences
   * @param startDate starting history date
   * @param endDate ending history date
   * @param verbose verboseness flag
   * @param acceptAll whether all changed paths of the log should be accepted
   */
  public SVNLog(String sFilePath, String branch, String[] asFilePaths, String sUser, String sPassword,
      IScmPreferences prefs, Date startDate, Date endDate, boolean verbose, boolean acceptAll) {
    super(sFilePath, sUser, sPassword, prefs);
    _sBranch = branch;
    _asPaths = asFilePaths;
    _bCollectOnlyDeleted = false;
    _startDate = startDate;
    _endDate = endDate;
    _bVerbose = verbose;
    _bAcceptAll = acceptAll;
  }

  /**
   * Constructor for batch mode.
   * 
   * @param rootInfo root info from svn info command
   * @param sRootDir location of the root directory - relative path from svn root
   *          to the project svn dir if remote
   * @param asFilePaths file paths to retrieve log from
   * @param sUser username
   * @param sPassword password
   * @param prefs provider of preferences
   */
  public SVNLog(SVNInfo.Info rootInfo, String sRootDir, String[] asFilePaths, String sUser, String sPassword,
      IScmPreferences prefs) {
    this(rootInfo, sRootDir, asFilePaths, sUser, sPassword, prefs, false, null, null);
  }

  /**
   * Constructor for batch mode.
   * 
   * @param rootInfo root info from svn info command
   * @param sRootDir location of the root directory - relative path from svn root
   *          to the project svn dir if remote
   * @param asFilePaths file paths to retrieve log from
   * @param sUser username
   * @param sPassword password
   * @param prefs provider of preferences
   * @param bCollectOnlyDeleted if true, only deleted history of ancestors added
   *          file paths will be returned
   * @param startDate starting history date
   * @param endDate ending history date
   */
  public SVNLog(SVNInfo.Info rootInfo, String sRootDir, String[] asFilePaths, String sUser, String sPassword,
      IScmPreferences prefs, boolean bCollectOnlyDeleted, Date startDate, Date endDate) {
    super(rootInfo.getURL(), sUser, sPassword, prefs);
    _bCollectOnlyDeleted = bCollectOnlyDeleted;
    _startDate = startDate;
    _endDate = endDate;
    // Batch mode parses changed paths from the log, which svn only reports with -v.
    _bVerbose = true; // -v must always be used
    _rootInfo = rootInfo;
    _sRootDir = sRootDir;
    _asPaths = asFilePaths;
  }

  /**
   * @param processor the processor to set.
   */
  public void setScanProcessor(IScanProcessor processor) {
    _processor = processor;
  }

  /**
   * Set starting revision.
   * @param sRevision starting revision
   */
  public void setStartingRevision(String sRevision) {
    // Setting a starting revision re-enables the -r option even if it was switched off before.
    setIncludeRevisionFlag(true);
    _sRevision = sRevision;
  }

  /**
   * If flag is set to false a starting revision will be ignored.
   * @param bIncludeRevisionFlag flag indicating if starting revision should added
   *          to log command to restrict the range of compared revisions
   */
  public void setIncludeRevisionFlag(boolean bIncludeRevisionFlag) {
    _bIncludeRevisionFlag = bIncludeRevisionFlag;
  }

  /**
   * Remove all temporary files with logs.
   */
  public static void resetCaches() {
    // Entries are copied to a list so the background thread does not iterate the live map; the map
    // itself is cleared here, so no entry points to a file being deleted.
    if (LOGS_MAP.isEmpty()) {
      return;
    }
    // delete the files in a separate thread
    final List<File> toDelete = new ArrayList<File>(LOGS_MAP.size());
    toDelete.addAll(LOGS_MAP.values());
    LOGS_MAP.clear();

    Runnable runnable = new Runnable() {
      public void run() {
        try {
          for (File file : toDelete) {
            if (file.exists()) {
              // Failures are ignored because nothing in the calling thread waits for this result.
              file.delete();
            }
          }
        } catch (Throwable e) {
          // ignore - executing in separate thread
        }
      }
    };
    Thread thread = new Thread(runnable);
    thread.setName("SVNLog.resetCaches");
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
  }

  private static class PathActionContainer {
    public final String sPath;
    public final String sAction;

    public PathActionContainer(String sPathParam, String sActionParam) {
      sPath = sPathParam;
      sAction = sActionParam;
    }
  }
  /**
   * Stands in for a log entry that has no changed paths, so a non-verbose log still records the
   * revision under the key "".
   */
  private static final PathActionContainer _EMPTY = new PathActionContainer("", null);

  /**
   * Executes log and returns history as a map containing full history of files
   * at (or inside) the logged paths.
   * 
   * @return map containing as keys file paths and as values full history of the
   *         file.
   */
  public Map<String, HistoryTree> log() throws SourceControlException {
    // In deleted-only mode an internal SVN directory yields the shared empty map; callers must not
    // modify the returned map.
    if (_bCollectOnlyDeleted && SVNUtil.isInternalSVNDir(_sRootDir)) {
      Logger.getLogger().debug(MessageFormat.format("Skipping internal SVN dir: {0}", _sRootDir));
      return _EMPTY_RESULT;
    }
    byte[] aOutput = null;
    int length = 0;
    // Deleted-history collection always runs the command, since it needs its own full parse rather
    // than a cached log.
    if (_bVerbose && !_bCollectOnlyDeleted) {
      String sUrl = getPath();
      aOutput = readCachedLogOutput(sUrl);
      if (aOutput != null) {
        length = aOutput.length;
      }
    }
    if (aOutput == null) {
      executeCommand();
      aOutput = getOutputBuffer();
      length = getOutputBufferLength();
      // Output is cached only for a whole-directory log; logs listing several files of one parent
      // or a branch cover just those paths, so caching them under the URL would give wrong results
      // to later lookups.
      if (_bVerbose && _sBranch == null && !hasSameParent(_asPaths)) {
        //cache the result
        String sPath = getPath();
        cacheLogOutput(sPath, aOutput, length);
      }
    }
    return parseLogOutput(aOutput, length);
  }

  /**
   * Parses given log xml output as byte array and collects the history for all
   * files
   * 
   * @param aOutput output of the log command
   * @param length length of the output in bytes
   * @return full history as a map, where <b>keys</b> are file paths and
   *         <b>values</b> are lists containing full history (revisions) for the
   *         files.
   */
  public Map<String, HistoryTree> parseLogOutput(byte[] aOutput, int length) {
    LogHandler handler = new LogHandler(_asPaths, _bVerbose, _bAcceptAll);
    parseXML(new ByteArrayInputStream(aOutput, 0, length), handler);
    return handler.getHistory(_rootInfo, _sRootDir);
  }

  /**
   * @see com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCommand#getCommand()
   */
  @Override
  protected String[] getCommand() {
    List<String> cmd = new ArrayList<String>(10);
    cmd.add("log"); //$NON-NLS-1$
    if (_bVerbose) {
      cmd.add("-v"); //$NON-NLS-1$
    }
    cmd.add("--xml"); //$NON-NLS-1$
    if (_bIncludeRevisionFlag) {
      cmd.add("-r"); //$NON-NLS-1$
      cmd.add(getRevisionContent());
    }
    cmd.add(quotedPath());
    if (_bVerbose && _sBranch != null) { // branch migration
      for (String _asPath : _asPaths) {
        if (_asPath != null) {
          cmd.add(quote(_asPath));
        }
      }
    } else if (_bVerbose && hasSameParent(_asPaths)) {
      for (String _asPath : _asPaths) {
        if (_asPath != null) {
          String sFileName = new File(_asPath).getName();
          cmd.add(quote(sFileName));
        }
      }
    }
    String[] asCmd = cmd.toArray(new String[cmd.size()]);
    return createCommand(asCmd);
  }

  /**
   * A scan processor always gets the full range oldest first; otherwise the range runs newest
   * first, from HEAD down to the given revision or to 1.
   */
  private String getRevisionContent() {
    if (_processor != null) {
      return "1:HEAD"; //$NON-NLS-1$
    }
    if (_sRevision != null) {
      return MessageFormat.format("HEAD:{0}", _sRevision);
    }
    // If no date is given, the whole history is requested
    if (_startDate == null) {
      return "HEAD:1"; //$NON-NLS-1$
    }
    String sStartDate = REV_RESTR_DATE_FORMAT.format(_startDate);
    // A missing end date means now. The trailing space is kept in the argument.
    String sEndDate = REV_RESTR_DATE_FORMAT.format(_endDate == null ? new Date() : _endDate);
    return new StringBuilder().append("{").append(sStartDate).append("}:{").append(sEndDate).append("} ").toString(); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
  }

  /**
   * @see com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCommand#getId()
   */
  @Override
  protected String getId() {
    return LOG;
  }

  protected void cacheLogOutput(String sUrl, byte[] aContent, int length) {
    BufferedOutputStream out = null;
    IScmPreferences preferences = getPreferences();
    IParasoftServiceContext context = preferences.getContext();
    try {
      File file = FileUtil.createTempFileDeletedOnExit(context, "svn_log", ".tmp"); //$NON-NLS-1$ //$NON-NLS-2$
      out = new BufferedOutputStream(new FileOutputStream(file));
      out.write(aContent, 0, length);
      LOGS_MAP.put(sUrl, file);
    } catch (IOException e) {
      Logger.getLogger().warn(e.getMessage());
    } finally {
      IOUtils.close(out);
    }
  }

  protected static byte[] readCachedLogOutput(String sUrl) {
    BufferedInputStream in = null;
    try {
      SVNURL url = new SVNURL(sUrl);
      String sPath = url.getPath();
      File file = null;

      Set<Map.Entry<String, File>> entrySet = LOGS_MAP.entrySet();

      for (Map.Entry<String, File> entry : entrySet) {
        String sCachedUrl = entry.getKey();
        File cachedFile = entry.getValue();
        SVNURL cachedURL = new SVNURL(sCachedUrl);
        String sCachedPath = cachedURL.getPath();
        // Any cached log whose path is a prefix of the requested path is reused, since a verbose
        // log of a directory also lists changes below it; the first such entry in map order is
        // taken.
        if (isChildURL(sPath, sCachedPath)) {
          file = cachedFile;
          break;
        }
      }

      if (file == null) {
        return null;
      }

      ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);

      in = new BufferedInputStream(new FileInputStream(file));
      for (int c = in.read(); c != -1; c = in.read()) {
        bytes.write(c);
      }
      return bytes.toByteArray();
    } catch (IOException e) {
      Logger.getLogger().warn(e.getMessage());
      return null;
    } catch (IllegalArgumentException e) {
      Logger.getLogger().warn("Invalid url: " + e.getMessage());
      return null;
    } finally {
      IOUtils.close(in);
    }
  }

  private static boolean isChildURL(String sURL, String sParentURL) {
    if (UString.isEmpty(sURL) || UString.isEmpty(sParentURL)) {
      return false;
    }

    // Both values are given a trailing slash so a cached "/a/b" does not count as a parent of
    // "/a/bc".
    if (sURL.charAt(sURL.length() - 1) != '/') {
      sURL += '/';
    }
    if (sParentURL.charAt(sParentURL.length() - 1) != '/') {
      sParentURL += '/';
    }

    if (sURL.length() < sParentURL.length()) {
      return false;
    }

    return sURL.startsWith(sParentURL);
  }

  private static boolean hasSameParent(String[] asPaths) {
    if (asPaths == null || asPaths.length == 0) {
      return false;
    }

    File parent = new File(asPaths[0]).getParentFile();

    for (int i = 1; i < asPaths.length; ++i) {
      File file = new File(asPaths[i]);
      // plain file names have no parent
      if (parent == null ? file.getParentFile() != null : !parent.equals(file.getParentFile())) {
        return false;
      }
    }

    return true;
  }

  /**
   * Log handler.
   */
  private final class LogHandler extends DefaultHandler {

    /**
     * Helper class used to store information about single 'copyfrom' tag parsed
     * from svn log output.
     */
    private final class CopyInfo implements Comparable<CopyInfo> {
      private final String _sFromPath;
      private final String _sToPath;
      private final int _revision;

      /**
       * @param sFromPath copied from path
       * @param sToPath copied to path
       * @param sRev revision of copy operation
       */
      private CopyInfo(String sFromPath, String sToPath, String sRev) {
        _sFromPath = sFromPath;
        _sToPath = sToPath;
        _revision = Integer.parseInt(sRev);
      }

      private String getFrom() {
        return _sFromPath;
      }

      private String getTo() {
        return _sToPath;
      }

      private int getRev() {
        return _revision;
      }

      /**
       * Compares objects in the way that they are sorted in descending order
       */
      public int compareTo(CopyInfo o) {
        // Sorts by revision number descending, so the newest copy operation is examined first;
        // subtraction is fine while both revisions are non-negative int values.
        return o.getRev() - this.getRev();
      }

      @Override
      public String toString() {
        return new StringBuilder().append("Copy from: ").append(_sFromPath).append(" to: ").append(_sToPath).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      }
    }

    private final boolean _bVerbose;
    private final String[] _asFilePaths;
    private final boolean _acceptAll;
    private final Set<String> _namesToAccept;

    private final Map<String, List<Revision>> _revisionsMap;
    private final List<CopyInfo> _copyInfos;

    private long _date;
    private String _sRevision;
    private String _sAuthor;
    private String _sComment;
    private final List<PathActionContainer> _paths;
    private String _sCopyFromPath;
    private String _sCopyFromRev;
    private final StringBuffer _chars;
    private String _sAction;

    // Log output tags
    private static final String LOG_ENTRY = "logentry"; //$NON-NLS-1$
    private static final String REVISION = "revision"; //$NON-NLS-1$
    private static final String AUTHOR = "author"; //$NON-NLS-1$
    private static final String DATE = "date"; //$NON-NLS-1$
    private static final String MESSAGE = "msg"; //$NON-NLS-1$
    private static final String PATH = "path"; //$NON-NLS-1$
    private static final String COPY_FROM = "copyfrom-path"; //$NON-NLS-1$
    private static final String COPY_FROM_REV = "copyfrom-rev"; //$NON-NLS-1$
    private static final String ACTION = "action"; //$NON-NLS-1$

    private static final String ADDED_ACTION = "A"; //$NON-NLS-1$
    private static final String DELETED_ACTION = "D"; //$NON-NLS-1$

    private static final char LOG_PATH_SEPARATOR = '/';

    private static final String TIME_ZONE = "GMT"; //$NON-NLS-1$
    private static final String ANONYMOUS_USER = "anonymous"; //$NON-NLS-1$

    private LogHandler(String[] asPaths, boolean bVerbose, boolean acceptAll) {
      super();
      _revisionsMap = new HashMap<String, List<Revision>>();
      _copyInfos = new ArrayList<CopyInfo>();
      _date = 0;
      _sRevision = null;
      _sAuthor = null;
      _sComment = ""; //$NON-NLS-1$
      _paths = new ArrayList<PathActionContainer>();
      _sCopyFromPath = null;
      _sCopyFromRev = null;
      _chars = new StringBuffer();
      _bVerbose = bVerbose;
      _sAction = null;
      _asFilePaths = asPaths;
      _acceptAll = acceptAll;
      _namesToAccept = new HashSet<String>();
      if (!_acceptAll) {
        for (String asPath : asPaths) {
          String sFileName = fileName(asPath);
          // On Windows names are compared in lower case so paths differing only by case still
          // match.
          _namesToAccept.add(CASE_INSENSITIVE ? sFileName.toLowerCase() : sFileName);
        }
      }
    }

    private Map<String, HistoryTree> getHistory(SVNInfo.Info rootInfo, String sRootDir) {
      Map<String, HistoryTree> result = new HashMap<String, HistoryTree>();
      if (_processor != null) {
        return result;
      }
      if (!_bVerbose) {
        // Without -v no paths are reported and all revisions fall under the "" key, so exactly one
        // map entry is expected.
        if (_revisionsMap.size() == 1) {
          List<Revision> revisions = UCollection.getFirstElement(_revisionsMap.values());
          HistoryTree tree = new HistoryTree(revisions);
          result.put(_asFilePaths[0], tree);
        } else {
          Logger.getLogger().warn("Unexpected revisions map size: " + _revisionsMap.size()); //$NON-NLS-1$
        }
      } else {
        if (rootInfo == null) {
          for (Map.Entry<String, List<Revision>> entry : _revisionsMap.entrySet()) {
            String path = entry.getKey();
            List<Revision> value = entry.getValue();
            // Revisions are sorted ascending by number before being chained, so each one's
            // predecessor is the previous older revision; names must be numeric.
            Collections.sort(value, new Comparator<Revision>() {
              public int compare(Revision o1, Revision o2) {
                int rev1 = Integer.parseInt(o1.getName());
                int rev2 = Integer.parseInt(o2.getName());
                if (rev1 < rev2) {
                  return -1;
                } else if (rev1 > rev2) {
                  return 1;
                }
                return 0;
              }
            });
            Revision previous = null;
            for (Revision rev : entry.getValue()) {
              HistoryTree historyTree = result.get(path);
              if (historyTree == null) {
                historyTree = new HistoryTree();
                result.put(path, historyTree);
              }
              historyTree.add(rev, previous);
              previous = rev;
            }
          }
          return result;
        }
        // otherwise do all the staff with URLs
        String sURL = rootInfo.getURL();
        String sRootURL = rootInfo.getRootUrl();
        try {
          // decode from UTF-8 to parse path to log
          sURL = sURL.replaceAll("\\+", "%2b"); //$NON-NLS-1$ //$NON-NLS-2$

          sURL = URLDecoder.decode(sURL, "UTF-8"); //$NON-NLS-1$
          sRootURL = URLDecoder.decode(sRootURL, "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
          // this should never occure
          Logger.getLogger().warn(e);
        }

        if (_bCollectOnlyDeleted) {
          collectHistoryTreesForDeleted(result, sRootURL);
        } else {
          collectHistoryTrees(sRootDir, result, sURL, sRootURL);
        }
      }
      return result;
    }

    private void collectHistoryTreesForDeleted(Map<String, HistoryTree> result, String sRootURL) {
      for (Map.Entry<String, List<Revision>> entry : _revisionsMap.entrySet()) {
        // if there is not deleted revision in the list.. continue
        if (isDeletedRevisionPresent(entry.getValue())) {
          // check if it is directory - we have deleted projects.. they are
          // files..
          try {
            // Deleted directories are left out; only deleted files are reported. A failed info
            // lookup skips the entry.
            if (isDirectory(entry.getValue(), sRootURL + "/" + entry.getKey())) {
              continue;
            }
          } catch (SourceControlException sce) {
            Logger.getLogger().warn(sce);
            Logger.getLogger().debug(MessageFormat.format("invalid entry? skipping item:{0}", entry.getKey())); //$NON-NLS-1$
            continue;
          }
          List<Revision> revs = copyRevisionList(entry.getValue());
          // Copies are sorted newest first before merging because recursiveMergeBranches depends
          // on that order.
          Collections.sort(_copyInfos);
          mergeBranches(entry.getKey(), revs);
          result.put(entry.getKey(), new HistoryTree(revs));
        }
      }
    }

    private boolean isDirectory(List<Revision> revisions, String sURL) throws SourceControlException {
      String sRevision = getRevision(revisions);
      // if there is no deleted revision
      if (sRevision != null) {
        // Uses a peg revision, since a deleted path can only be queried at a revision where it
        // still existed.
        sURL = sURL + '@' + sRevision;
        SVNInfo svnInfo = new SVNInfo(sURL, _sUser, _sPassword, getPreferences());
        SVNInfo.Info info = svnInfo.getInfo();
        return info.isDir();
      }
      return false;
    }

    private String getRevision(List<Revision> revisions) {
      if (revisions.isEmpty()) {
        Logger.getLogger().warn("Got empty revisions!"); //$NON-NLS-1$
        return null;
      }
      Revision revision = revisions.get(0);
      if (revision.isDeleted()) {
        final String name = revision.getName();
        final int parseInt = Integer.parseInt(name);
        // If the newest entry is a deletion, the revision before it is used, e.g. deleted in 120
        // gives "119".
        return String.valueOf(parseInt - 1);
      }
      return revision.getName();
    }

    private boolean isDeletedRevisionPresent(List<Revision> revisions) {
      for (Revision revision : revisions) {
        if (revision.isDeleted()) {
          return true;
        }
      }
      return false;
    }

    private void collectHistoryTrees(String sRootDir, Map<String, HistoryTree> result, String sURL, String sRootURL) {
      for (String sFilePath : _asFilePaths) {
        // Assumes each file path begins with sRootDir and sURL begins with sRootURL; otherwise
        // substring throws.
        String sRelativePath = sFilePath.substring(sRootDir.length());
        if (sRelativePath.startsWith("/") || sRelativePath.startsWith("\\")) { //$NON-NLS-1$ //$NON-NLS-2$
          // strip new leading slash from result relativePath
          sRelativePath = sRelativePath.substring(1);
        }
        String sRootRepositoryPath = sURL.substring(sRootURL.length());
        String sRepositoryPath = new File(sRootRepositoryPath, sRelativePath).getPath();
        sRepositoryPath = SourceControlUtil.normalizeSeparators(sRepositoryPath, LOG_PATH_SEPARATOR);
        if (CASE_INSENSITIVE) {
          sRepositoryPath = sRepositoryPath.toLowerCase();
        }
        // A file with no log entry ends up with an empty history plus any branch history merged
        // in.
        List<Revision> revs = _revisionsMap.get(sRepositoryPath);
        revs = copyRevisionList(revs);
        Collections.sort(_copyInfos);
        mergeBranches(sRepositoryPath, revs);
        result.put(sFilePath, new HistoryTree(revs));
      }
    }

    /**
     * @see DefaultHandler#startElement
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      if (LOG_ENTRY.equals(qName)) {
        // remember revision number
        _sRevision = attributes.getValue(REVISION);
      } else if (PATH.equals(qName)) {
        // remember copy-from rev and path
        _sCopyFromPath = attributes.getValue(COPY_FROM);
        _sCopyFromRev = attributes.getValue(COPY_FROM_REV);

        // remember action applied to this path
        _sAction = attributes.getValue(ACTION);
      }
    }

    /**
     * @see DefaultHandler#endElement
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if (LOG_ENTRY.equals(qName)) {
        // Entries without a revision or a parseable date are dropped; reset then happens only for
        // kept entries.
        if (_sRevision != null && _date > 0) {
          // Some revisions may not have an author (such as when the svn:author
          // property has been deleted).
          if (_sAuthor == null) {
            _sAuthor = ANONYMOUS_USER;
          }

          if (_paths.isEmpty() && !_bVerbose) {
            _paths.add(_EMPTY);
          }

          for (PathActionContainer pathContainer : _paths) {
            if (_processor != null) {
              _processor.scanFile(pathContainer.sPath, _sRevision, _date, _sAuthor, _sComment, //
                  ADDED_ACTION.equals(pathContainer.sAction), //
                  DELETED_ACTION.equals(pathContainer.sAction));
            } else {
              List<Revision> history = _revisionsMap.get(pathContainer.sPath);
              if (history == null) {
                history = new ArrayList<Revision>(12);
                _revisionsMap.put(pathContainer.sPath, history);
              }
              // mark revisions in which the path was deleted
              Revision revision = new Revision(_sRevision, _date, _sAuthor, _sComment);
              revision.setDeleted(DELETED_ACTION.equals(pathContainer.sAction));
              history.add(revision);
            }
          }

          reset();
        }
      } else if (AUTHOR.equals(qName)) {
        // End of author info
        _sAuthor = _chars.toString().trim();
      } else if (DATE.equals(qName)) {
        // End of date info
        String sDate = _chars.toString().trim();
        _date = parseLogDate(sDate);
      } else if (MESSAGE.equals(qName)) {
        // End of comment
        _sComment = _chars.toString().trim();
      } else if (PATH.equals(qName)) {
        // End of a changed path
        String sPath = _chars.toString().trim();
        // The original case is kept for deleted-only mode, while the lower-cased path is used for
        // matching and copy records.
        String sPathOriginal = _chars.toString().trim();
        if (CASE_INSENSITIVE) {
          sPath = sPath.toLowerCase();
          _sCopyFromPath = _sCopyFromPath != null ? _sCopyFromPath.toLowerCase() : null;
        }

        if (_bCollectOnlyDeleted) {
          _paths.add(new PathActionContainer(sPathOriginal, _sAction));
        } else if (acceptPath(sPath)) {
          // add path to list but only if there is matching file name on list
          _paths.add(new PathActionContainer(sPath, _sAction));
        }

        if (_sCopyFromPath != null && _sCopyFromRev != null) {
          // A copy from a path onto itself is not recorded, so merging never treats it as an
          // ancestor.
          if (!_sCopyFromPath.equals(sPath)) { // don't store loopback copyfrom/copyto data
            _copyInfos.add(new CopyInfo(_sCopyFromPath, sPath, _sCopyFromRev));
          }
          _sCopyFromPath = null;
          _sCopyFromRev = null;
        }
      }

      // Text is cleared after every element, so each element reads only its own characters.
      _chars.delete(0, _chars.length());
    }

    /**
     * @see DefaultHandler#characters
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      String sValue = new String(ch, start, length);
      _chars.append(sValue);
    }

    private void reset() {
      _sRevision = null;
      _sAuthor = null;
      _sComment = ""; //$NON-NLS-1$
      _date = 0;
      _paths.clear();
    }

    private void mergeBranches(String sRepositoryPath, List<Revision> revs) {
      recursiveMergeBranches(sRepositoryPath, revs, new HashSet<String>(), 0);
    }

    private void recursiveMergeBranches(String sRepositoryPath, List<Revision> revs, Set<String> mergedPaths,
        int copyInfoIndex) {
      // Starts at copyInfoIndex so each recursion only considers copies older than the one just
      // followed, which bounds the walk back through branch origins.
      for (int i = copyInfoIndex, n = _copyInfos.size(); i < n; ++i) {
        CopyInfo info = _copyInfos.get(i);
        if (startsWith(sRepositoryPath, info.getTo())) {
          // Maps the path onto the copy source by swapping the copied-to prefix for the
          // copied-from prefix, e.g. path "/branches/b/x.c" with copy "/trunk" to "/branches/b"
          // gives "/trunk/x.c".
          String sFromPath = info.getFrom() + sRepositoryPath.substring(info.getTo().length());
          // A path copied onto itself, or one already merged, is skipped so the recursion cannot
          // loop between branches.
          if (sRepositoryPath.equals(sFromPath) || //
              mergedPaths.contains(sFromPath)) {
            continue;
          }
          List<Revision> fromHistory = _revisionsMap.get(sFromPath);
          if (fromHistory != null) {
            for (Revision r : fromHistory) {
              // Only revisions at or before the copy revision belong to this path's history; later
              // revisions of the source happened after the branch split.
              if (isOlderOrEqual(r, info.getRev())) {
                revs.add(new Revision(r.getName(), r.getDate(), r.getAuthor(), r.getComment()));
              }
            }
          }
          mergedPaths.add(sFromPath);
          recursiveMergeBranches(sFromPath, revs, mergedPaths, i + 1);
          // Only the newest matching copy is followed; older ancestors are reached through the
          // recursive call rather than through this loop.
          return;
        }
      }
    }

    private boolean startsWith(String sPath1, String sPath2) {
      if (sPath1.equals(sPath2)) {
        return true;
      }
      // Appends a separator before the prefix test so "/trunk" does not match "/trunk2/file"; an
      // empty sPath2 would throw here.
      if (sPath2.charAt(sPath2.length() - 1) != '/') {
        sPath2 += '/';
      }
      return sPath1.startsWith(sPath2);
    }

    private boolean acceptPath(String sPath) {
      if (_acceptAll) {
        return true;
      }
      String sFileName = fileName(sPath);
      return CASE_INSENSITIVE ? _namesToAccept.contains(sFileName.toLowerCase()) : _namesToAccept.contains(sFileName);
    }

    private List<Revision> copyRevisionList(List<Revision> revs) {
      if (revs == null) {
        return new ArrayList<Revision>();
      }
      List<Revision> result = new ArrayList<Revision>(revs.size());
      for (Revision r : revs) {
        Revision revision = new Revision(r.getName(), r.getDate(), r.getAuthor(), r.getComment());
        revision.setDeleted(r.isDeleted());
        result.add(revision);
      }
      return result;
    }

    /**
     * Parse a date stamp in the form: yyyy-MM-dd'T'HH:mm:ss.SSSZ
     */
    private long parseLogDate(String sDate) {
      try {
        // Remove any fractional seconds and assume the date is in GMT.
        int index = sDate.indexOf('.');
        // Fractional seconds are removed and GMT appended to match DATE_FORMAT, e.g.
        // "2020-01-02T03:04:05.123Z" becomes "2020-01-02T03:04:05 GMT".
        if (index > 0) {
          sDate = sDate.substring(0, index);
        }

        sDate += " " + TIME_ZONE; //$NON-NLS-1$

        // Add one second. Remote date resolution is down to seconds while
        // local date resolution is down to milliseconds.
        return DATE_FORMAT.parse(sDate).getTime() + 1000;
      } catch (ParseException e) {
        Logger.getLogger().warn(e);
        // A date that fails to parse gives 0, which makes endElement drop the whole entry.
        return 0L;
      }
    }

    private boolean isOlderOrEqual(Revision rev, int revNo) {
      try {
        if (Integer.parseInt(rev.getName()) <= revNo) {
          return true;
        }
      } catch (NumberFormatException e) {
        Logger.getLogger().warn(e);
      }
      return false;
    }

    private String fileName(String sPath) {
      // Checks backslash first so both Windows and SVN separators are handled; a path without
      // either is already a file name.
      int idx = sPath.lastIndexOf('\\');
      if (idx < 0) {
        idx = sPath.lastIndexOf('/');
      }
      return idx >= 0 ? sPath.substring(idx + 1) : sPath;
    }
  }

  private static final Map<String, File> LOGS_MAP = new HashMap<String, File>();

  private static final boolean CASE_INSENSITIVE = SystemInfoUtil.isWindowsOS();
 
  /** Date format used to parse svn log results **/
  private static final ConcurrentDateFormat DATE_FORMAT = new ConcurrentDateFormat("yyyy-MM-dd'T'HH:mm:ss Z");
  
  private static final ConcurrentDateFormat REV_RESTR_DATE_FORMAT = new ConcurrentDateFormat("yyyy-MM-dd'T'HH:mm:ss");
}
