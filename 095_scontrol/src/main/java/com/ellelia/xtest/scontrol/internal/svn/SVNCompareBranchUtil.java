/*
 * Maps Subversion URLs between trunk, branches and tags, and turns branch-comparison changes into
 * changes that carry revision numbers. The URL work is plain string handling: tryFindBranch,
 * tryFindTag and tryFindTrunk find the layout segment, and getUrlForBranch, getBranchFromUrl and
 * getParentBranch build on it, asking the repository through exists or svn log where a guess has
 * to be checked. Callers build Change records with addAddedChange, addModifiedChange and
 * addDeletedChange and pass them to fillRevisions. fillRevisions fetches svn info for their URLs
 * in one batch and rebuilds each change with its revisions. Deleted changes instead go through
 * findDeletedRevision, which merges log histories.
 */
package com.ellelia.xtest.scontrol.internal.svn;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.FullHistoryChange;
import com.ellelia.xtest.scontrol.RepositoryPath;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.Change;
import com.ellelia.xtest.scontrol.api.extensions.Change.ChangeType;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNInfo;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCommand;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNInfo.Info;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNLog;
import com.ellelia.xtest.scontrol.util.RepositoryPathUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class compare branches (trunk, tags, branches).
 */
public final class SVNCompareBranchUtil {

  private SVNCompareBranchUtil() {
    // prevent instantiation
  }

  /**
   * Creates svn url for local file path using version controlled url (svn) and url for branch
   * 
   * @param sLocalDirUrl current URL for local
   * @param sBranchFileUrl URL of branch file
   * @return URL for local representing branch URL.
   */
  public static String getLocalFileUrl(String sLocalDirUrl, String sBranchFileUrl) {
    // The code treats len as the length of the part both URLs share at the start, because it cuts
    // both of them at len.
    int len = UString.getCommonSubstringLenght(sLocalDirUrl, sBranchFileUrl);
    // Nothing in common, for example different hosts, so no local URL can be built.
    if (len == 0) {
      return null;
    }
    if (len == sLocalDirUrl.length()) {
      // both paths belong to the same folder
      return sBranchFileUrl;
    }
    // Only the parts after the shared start differ; the local part is split into path components
    // so it can be matched piece by piece.
    String sLocalRelPath = sLocalDirUrl.substring(len);
    String[] asLocalRelPath = PathUtil.splitPath(sLocalRelPath);
    String sBranchRelPath = sBranchFileUrl.substring(len);

    StringBuilder result = new StringBuilder(sLocalDirUrl.substring(0, len));
    // Each step looks for the local components from index i onward, as UString.concatenate joins
    // them, inside the branch relative path. On a hit, the branch path from there on ends the
    // result; otherwise the component is kept and the search moves one level deeper. Example:
    // local dir "h/r/branches/b1/src" and branch file "h/r/trunk/src/A.java" share "h/r/". The
    // components "branches", "b1" and "src" are not found and not found, so "branches/" and "b1/"
    // are kept. Then "src" is found, which gives "h/r/branches/b1/src/A.java".
    for (int i = 0; i < asLocalRelPath.length; i++) {
      String subPath = UString.concatenate(asLocalRelPath, i, String.valueOf('/'));
      int index = sBranchRelPath.indexOf(subPath);
      if (index >= 0) {
        result.append(sBranchRelPath.substring(index));
        break;
      }
      result.append(asLocalRelPath[i]);
      result.append(String.valueOf('/'));
    }
    return result.toString();
  }

  /**
   * Calculates new URL for the file basing on current branch. This method tries to extract branch
   * part from the URL and then replace it with the new one creating the proper repository path.
   * 
   * @param scontrol Source control
   * @param sUrl Current URL str
   * @param sTargetBranch New branch name
   * @return URL str for the file on new branch. Null, if cannot determine the proper one
   */
  public static String getUrlForBranch(ISourceControl scontrol, String sUrl, String sTargetBranch)
      throws SourceControlException {
    // A full URL as target: the file's path below the shared start is tried under the target URL.
    // The code tries the whole remaining path first, then shorter tails. It returns the first one
    // the repository reports as existing.
    if (SVNURL.isURL(sTargetBranch)) {
      int len = UString.getCommonSubstringLenght(sUrl, sTargetBranch);
      if (len == 0) {
        return null;
      }
      if (len == sUrl.length()) {
        // both paths belong to the same folder
        return sUrl;
      }

      String sLocalRelPath = sUrl.substring(len);
      String[] asLocalRelPath = PathUtil.splitPath(sLocalRelPath);
      for (int i = 0; i < asLocalRelPath.length; i++) {
        String subPath = UString.concatenate(asLocalRelPath, i, String.valueOf('/'));
        String sBranchDirUrl = sTargetBranch + '/' + subPath;
        if (scontrol.exists(new RepositoryPath(sBranchDirUrl))) {
          return sBranchDirUrl;
        }
      }

      // No tail exists under the target, so the target URL itself is returned.
      return sTargetBranch;
    }
    // The layout segment is looked for in the order branches, tags, trunk, and the first one found
    // decides what is replaced. So a URL containing both "/branches/" and "/trunk/" is treated as
    // a branch URL.
    String sSourceBranch = tryFindBranch(sUrl);
    if (sSourceBranch != null) {
      return doReplaceBranch(scontrol, sUrl, sSourceBranch, sTargetBranch);
    }
    sSourceBranch = tryFindTag(sUrl);
    if (sSourceBranch != null) {
      return doReplaceBranch(scontrol, sUrl, sSourceBranch, sTargetBranch);
    }

    sSourceBranch = tryFindTrunk(sUrl);
    if (sSourceBranch != null) {
      return doReplaceBranch(scontrol, sUrl, sSourceBranch, sTargetBranch);
    }
    Logger.getLogger().warn(
        "Could not find proper branch name to replace for rep path:" + sUrl);
    return null;
  }

  /**
   * Finds the branch that the branch (or tag) of the given working copy root was copied from.
   * 
   * @param creds credentials for the repository
   * @param prefs source control preferences
   * @param rootInfo svn info of a directory of the working copy
   * @return the name of the parent branch (for example "trunk" or the name of a branch), or null
   *         if the directory is on the trunk or its branch was not copied from another one
   */
  public static String getParentBranch(SVNRepositoryCredentials creds, IScmPreferences prefs, Info rootInfo)
      throws SourceControlException {
    String sUrl = rootInfo.getURL();
    if (sUrl == null) {
      return null;
    }
    String sBranch = tryFindBranch(sUrl);
    if (sBranch == null) {
      sBranch = tryFindTag(sUrl);
    }
    if (sBranch == null) {
      // trunk or a layout without branches: no parent
      return null;
    }
    // "/branches/b1/" (or "/branches/b1" at the end of the URL) gives the branch path "/branches/b1"
    String sBranchPath = sBranch.endsWith("/") ? sBranch.substring(0, sBranch.length() - 1) : sBranch;
    String sBranchUrl = sUrl.substring(0, sUrl.indexOf(sBranch) + sBranchPath.length());
    // The svn log run on the branch root yields the changed paths of its first revision as XML,
    // with copy sources in copyfrom-path attributes.
    String sOutput = new CopySourceCommand(sBranchUrl, creds, prefs).getOutput();
    // <path copyfrom-path="/trunk" copyfrom-rev="2" action="A">/branches/b1</path>
    Matcher matcher = COPY_FROM_PATTERN.matcher(sOutput);
    // Only the path entry whose text ends with this branch's own path is used, so other paths
    // copied in the same revision are ignored.
    while (matcher.find()) {
      String sPath = matcher.group(2).trim();
      if (sPath.endsWith(sBranchPath)) {
        String sFromPath = matcher.group(1);
        // A copy from trunk gives the fixed name "trunk". Any other source is named by
        // getBranchFromUrl, for example "/branches/b0" becomes "/branches/b0/" and yields "b0".
        if (sFromPath.equals(TRUNK2) || sFromPath.endsWith(TRUNK2)) {
          return TRUNK_NAME;
        }
        return getBranchFromUrl(sFromPath + '/');
      }
    }
    // The first revision lists no copy of this branch path, so no parent can be named.
    return null;
  }

  /**
   * Lists the first revision of a branch (the one that created it by a copy): svn log
   * --stop-on-copy -v --xml -r 1:HEAD -l 1 URL.
   */
  private static final class CopySourceCommand extends SVNCommand {

    /**
     * Credentials are optional; without them a null user and password reach the command.
     */
    CopySourceCommand(String sUrl, SVNRepositoryCredentials creds, IScmPreferences prefs) {
      super(sUrl, creds != null ? creds.getUser() : null, creds != null ? creds.getPassword() : null, prefs);
    }

    /**
     * The command must run before its standard output is read; the raw XML is returned for the
     * caller to parse.
     */
    String getOutput() throws SourceControlException {
      executeCommand();
      return getStdOut();
    }

    @Override
    protected String[] getCommand() {
      return createCommand(new String[] { SVNLog.LOG, "--stop-on-copy", VERBOSE_FLAG, XML_OUTPUT_FLAG, //$NON-NLS-1$
        REVISION_FLAG, "1:HEAD", "-l", "1", quotedPath() }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    protected String getId() {
      return SVNLog.LOG;
    }
  }

  /**
   * Group 1 is the copyfrom-path value and group 2 is the element text, the changed path. The lazy
   * attribute match lets other attributes come first. Path entries without copyfrom-path do not
   * match at all.
   */
  private static final Pattern COPY_FROM_PATTERN =
    Pattern.compile("<path[^>]*?copyfrom-path=\"([^\"]*)\"[^>]*>([^<]*)</path>"); //$NON-NLS-1$

  /**
   * Extracts branch name from given URL.
   * @param sUrl URL value
   * @return branch name or null.
   */
  public static String getBranchFromUrl(String sUrl) {
    String sBranchName = tryFindBranch(sUrl);
    if (UString.isEmptyTrimmed(sBranchName)) {
      sBranchName = tryFindTag(sUrl);
      if (UString.isEmptyTrimmed(sBranchName)) {
        sBranchName = tryFindTrunk(sUrl);
      }
    }
    if (UString.isNonEmpty(sBranchName)) {
      String[] asComponents = PathUtil.splitPath(sBranchName);
      if (asComponents.length > 0) {
        return asComponents[asComponents.length - 1];
      }
      else {
        // A segment made only of separators has no components.
        Logger.getLogger().warn("Unexpected branch name: " + sBranchName);
      }
    }

    return null;
  }

  private static String extractPath(String sFullPath) {
    int idx = sFullPath.lastIndexOf("/");
    if (idx < 0) {
      throw new IllegalArgumentException(MessageFormat.format("Got invalid path: {0}", sFullPath));
    }

    return sFullPath.substring(0, idx);
  }

  /**
   * Runs svn log on the parent directory of the deleted file's after-path, then picks the log
   * entry for that file. Its first head revision must be a deletion. The result joins the history
   * of the before-path with the file's history into one tree, and keeps the first head revision of
   * the before-path and the deletion revision. Null means the file's entry, its deletion or the
   * before history was not found.
   */
  private static Change findDeletedRevision(Change change, Revision revision,
    SVNSourceControl scontrol) throws SourceControlException, UnsupportedEncodingException {
    IRepositoryPath pathBefore = change.getPathBefore();
    IRepositoryPath pathAfter = change.getPathAfter();
    String sPathAfter = pathAfter.toExternalForm();
    String sPath = extractPath(sPathAfter);
    SVNInfo.Info rootInfo = scontrol.getInfo(sPath);
    String sResolvedPath = scontrol.resolvePath(sPath);
    SVNLog logCmd = new SVNLog(rootInfo, sResolvedPath, new String[0], scontrol.getUser(),
      scontrol.getPassword(), scontrol.getPreferences(), true, null, null);
    // The only caller passes null, so the log start is left to SVNLog.
    if (revision != null) {
      logCmd.setStartingRevision(revision.getName());
    }
    Map<String, HistoryTree> log = logCmd.log();
    Set<Entry<String, HistoryTree>> entrySet = log.entrySet();
    for (Entry<String, HistoryTree> entry : entrySet) {
      // Log keys come URL-encoded; they are decoded so they can be compared with paths that
      // addDeletedChange stored decoded.
      String key = decodeUrl(entry.getKey());
      if (sPathAfter.endsWith(key)) {
        HistoryTree afterHistoryTree = entry.getValue();
        List<Revision> headWithDeletedRev = afterHistoryTree.getHead();
        if (headWithDeletedRev.size() > 0) {
          Revision delRevision = headWithDeletedRev.get(0);
          if (delRevision.isDeleted()) {
            HistoryTree beforeHistoryTree = scontrol.getHistory(change.getPathBefore());
            HistoryTree history = mergeTrees(beforeHistoryTree, afterHistoryTree);
            List<Revision> head = beforeHistoryTree.getHead();
            // Without a head revision on the before-path there is no start revision for the
            // change.
            if (head.isEmpty()) {
              Logger.getLogger().warnTrace(
                MessageFormat.format("Got invalid history for path:{0}", change.getPathBefore()
                    .toExternalForm()));
              return null;
            }
            else {
              // Both paths are turned into repository paths through scontrol, just as
              // fillRevisions does for the other change types.
              pathBefore = pathBefore != null
                  ? scontrol.getRepositoryPathForUrl(pathBefore.toExternalForm())
                  : null;
              pathAfter = pathAfter != null
                  ? scontrol.getRepositoryPathForUrl(pathAfter.toExternalForm())
                  : null;
              return new FullHistoryChange(change.getLocalFile(), ChangeType.Deleted,
                pathBefore, head.get(0).getName(), pathAfter, delRevision.getName(), history);
            }
          }
          else {
            Logger.getLogger().debug("Expected deleted revision!");
          }
        }
        else {
          Logger.getLogger().debug("Got an empty history??");
        }
      }
    }
    return null;
  }

  /**
   * Copies the revision chain of the first tree, then that of the second, into a new tree. The
   * start of the second chain is added without a predecessor.
   */
  private static HistoryTree mergeTrees(HistoryTree historyTree1, HistoryTree historyTree2) {
    HistoryTree result = new HistoryTree();
    addRevisions(result, historyTree1.getFirstRevision());
    addRevisions(result, historyTree2.getFirstRevision());
    return result;
  }

  /**
   * Follows getNext from the given first revision and adds each revision with the one before it as
   * its predecessor; the first gets null. A null start adds nothing.
   */
  private static void addRevisions(HistoryTree result, Revision revisionParam) {
    if (revisionParam == null) {
      Logger.getLogger().warn("Null revision!");
      return;
    }
    Revision revision = revisionParam;
    Revision predecessor = null;
    do {
      result.add(revision, predecessor);
      predecessor = revision;
      revision = revision.getNext();
    } while (revision != null);
  }

  /**
   * A deleted change whose deletion cannot be found is left out of the result.
   */
  private static void fillDeletedChangeType(Change change, List<Change> result,
    SVNSourceControl scontrol) throws SourceControlException, UnsupportedEncodingException {
    Change changeForDelete = findDeletedRevision(change, null, scontrol);
    if (changeForDelete != null) {
      result.add(changeForDelete);
    }
  }

  /**
   * The branch URL goes in the before-slot and the local URL in the after-slot, both decoded and
   * without revisions. findDeletedRevision later runs its log on the after-path.
   */
  static void addDeletedChange(List<Change> result, String sTargetUrl, String sLocalUrl,
    File localFile) throws UnsupportedEncodingException {
    Change change = new Change(localFile, ChangeType.Deleted, new RepositoryPath(
        decodeUrl(sTargetUrl)), null, new RepositoryPath(decodeUrl(sLocalUrl)), null);
    result.add(change);
  }

  static void addModifiedChange(List<Change> result, String sTargetUrl, String sLocalUrl,
    File localFile) throws UnsupportedEncodingException {
    Change change = new Change(localFile, ChangeType.Version, new RepositoryPath(
        decodeUrl(sTargetUrl)), null, new RepositoryPath(decodeUrl(sLocalUrl)), null);
    result.add(change);
  }

  static void addAddedChange(List<Change> result, String sLocalUrl, File localFile)
      throws UnsupportedEncodingException {
    Change change = new Change(localFile, ChangeType.Added, null, null, new RepositoryPath(
        decodeUrl(sLocalUrl)), null);
    result.add(change);
  }

  /**
   * Works in two passes. The first pass collects the URLs of all changes that are not deletions
   * and fetches their svn info in one call. The second pass rebuilds the changes in input order
   * with revisions from that info. Deletions go through findDeletedRevision instead. A change
   * whose URL got no info is dropped, so the result can be shorter than the input.
   */
  static List<Change> fillRevisions(List<Change> changes, SVNSourceControl scontrol)
      throws SourceControlException, UnsupportedEncodingException {
    List<String> urlList = new ArrayList<>(changes.size());
    for (Change change : changes) {
      if (change.getType() == ChangeType.Deleted) {
        continue;
      }
      IRepositoryPath pathBefore = change.getPathBefore();
      IRepositoryPath pathAfter = change.getPathAfter();
      addUrl(urlList, pathBefore);
      addUrl(urlList, pathAfter);
    }
    List<Info> infos = scontrol.getInfos(urlList, 10);
    Map<String, Info> infosMap = new HashMap<>();
    for (Info info : infos) {
      // The map is keyed by the decoded URL because the stored paths were decoded when the changes
      // were built.
      String sUrl = decodeUrl(info.getURL());
      infosMap.put(sUrl, info);
    }
    List<Change> result = new ArrayList<>(changes.size());
    for (Change change : changes) {
      if (change.getType() == ChangeType.Deleted) {
        fillDeletedChangeType(change, result, scontrol);
        continue;
      }
      IRepositoryPath pathBefore = change.getPathBefore();
      IRepositoryPath pathAfter = change.getPathAfter();
      String sVersionBefore = null;
      String sVersionAfter = null;
      if (pathBefore != null) {
        Info info = infosMap.get(pathBefore.toExternalForm());
        if (info == null) {
          Logger
              .getLogger()
              .debug(
                MessageFormat.format("Cannot get SVNInfo.Info for path={0}",
                  pathBefore.toExternalForm()));
          // Missing info skips the change entirely instead of adding it without a revision.
          continue;
        }
        sVersionBefore = info.getRevision();
      }
      if (pathAfter != null) {
        Info info = infosMap.get(pathAfter.toExternalForm());
        if (info == null) {
          Logger
              .getLogger()
              .debug(
                MessageFormat.format("Cannot get SVNInfo.Info for path={0}",
                  pathAfter.toExternalForm()));
          continue;
        }
        sVersionAfter = info.getRevision();
      }
      pathBefore = pathBefore != null
          ? scontrol.getRepositoryPathForUrl(pathBefore.toExternalForm())
          : null;
      pathAfter = pathAfter != null
          ? scontrol.getRepositoryPathForUrl(pathAfter.toExternalForm())
          : null;
      result.add(new Change(change.getLocalFile(), change.getType(), pathBefore, sVersionBefore,
          pathAfter, sVersionAfter));
    }
    return result;
  }

  /**
   * URLDecoder turns %xx escapes into UTF-8 characters and also turns each '+' into a space.
   */
  private static String decodeUrl(String sUrl) throws UnsupportedEncodingException {
    return URLDecoder.decode(sUrl, "UTF-8"); //$NON-NLS-1$
  }

  private static void addUrl(List<String> urlList, IRepositoryPath path) {
    if (path != null) {
      urlList.add(path.toExternalForm());
    }
  }

  private static String doReplaceBranch(ISourceControl scontrol, String sUrl,
    String sSourceBranch, String sTargetBranch) throws SourceControlException {
    if (TRUNK_NAME.equals(sTargetBranch)) {
      return sUrl.replaceFirst(sSourceBranch, "/" + sTargetBranch + "/");
    }
    String sBranchPath = sUrl.replaceFirst(sSourceBranch, BRANCHES + sTargetBranch + "/");
    IRepositoryPath branchPath = RepositoryPathUtil.toRepositoryPath(scontrol, sBranchPath);
    if (scontrol.exists(branchPath)) {
      return sBranchPath;
    }
    String sTagPath = sUrl.replaceFirst(sSourceBranch, TAGS + sTargetBranch + "/");
    IRepositoryPath tagPath = RepositoryPathUtil.toRepositoryPath(scontrol, sTagPath);
    if (scontrol.exists(tagPath)) {
      return sTagPath;
    }
    Logger.getLogger().warn(
      MessageFormat
          .format(
            "Could not find proper branch name to replace. Following paths are not controlled:{0} and {1}",
            sBranchPath, sTagPath));

    return null;
  }

  private static String tryFindBranch(String sUrl) {
    return tryFindToken(sUrl, BRANCHES);
  }

  private static String tryFindTag(String sUrl) {
    return tryFindToken(sUrl, TAGS);
  }

  private static String tryFindToken(String sUrl, String sToken) {
    int indexOf = sUrl.indexOf(sToken);
    if (indexOf < 0 && sToken.startsWith("/")) {
      sToken = sToken.substring(1);
      if (sUrl.startsWith(sToken)) {
        indexOf = 0;
      }
    }
    if (indexOf < 0) {
      return null;
    }
    // A URL that ends right after the token has no branch name.
    if (indexOf + sToken.length() == sUrl.length()) {
      Logger.getLogger().warn(MessageFormat.format("Got invalid path to process:{0}", sUrl));
      return null;
    }
    int slashIndex = sUrl.indexOf("/", indexOf + sToken.length());
    if (slashIndex < 0) {
      return sUrl.substring(indexOf);
    }
    else {
      return sUrl.substring(indexOf, slashIndex + 1);
    }
  }

  private static String tryFindTrunk(String sUrl) {
    int indexOf = sUrl.indexOf(TRUNK);
    if (indexOf > 0) {
      return sUrl.substring(indexOf, indexOf + TRUNK.length());
    }
    indexOf = sUrl.indexOf(TRUNK2);
    if (indexOf > 0) {
      return sUrl.substring(indexOf);
    }
    return null;
  }

  /**
   * The slashes on both sides make only a complete path component match.
   */
  private static final String BRANCHES = "/branches/";
  private static final String TAGS = "/tags/";
  private static final String TRUNK = "/trunk/";
  private static final String TRUNK2 = "/trunk";
  public static final String TRUNK_NAME = "trunk";
}
