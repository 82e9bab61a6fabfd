/*
 * Static helpers for the source-control integration. They resolve the workset that a local file
 * belongs to through SDWorksetCache and build item and part specs from its product id. They
 * compute workset-relative paths either from the user mappings in the repository properties or
 * from the cached workset directory. They find the client install root from preferences, the
 * Windows registry or the DM_ROOT environment variable, and prepare the client executable from the
 * bundle's binaries directory. Query results are grouped per file and turned into HistoryTree
 * objects by splitting dotted revision names into a head line and branches. The binaries
 * directory, the per-version executable cache and the id prefix are shared static state, and
 * setBinariesDir resets the executable cache.
 */
package com.ellelia.xtest.scontrol.internal.serena;

import com.ellelia.xtest.common.BundleUtil;
import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.nativecode.NativeCodeException;
import com.ellelia.xtest.common.nativecode.NativeEnvironment;
import com.ellelia.xtest.common.nativecode.NativeRegistry;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.api9.DMRoot;
import com.ellelia.xtest.scontrol.internal.serena.api9.SerenaVersion;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDQueryItem;
import com.ellelia.xtest.scontrol.util.ScmUtil;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public final class SDUtil {

  private SDUtil() {

  }

  /**
   * Separators become '/' and the path is lower-cased before matching, so a path component named
   * .metadata or .dm in any case marks the path, whether it is last or in the middle. A leading
   * slash is required, so 'a/.dm' matches while '.dm' alone does not.
   */
  public static boolean isMetadataFile(String sPath) {
    sPath = SourceControlUtil.normalizeSeparators(sPath, '/').toLowerCase();
    if (sPath.endsWith("/.metadata") || sPath.contains("/.metadata/")) {
      return true;
    } else if (sPath.endsWith("/.dm") || sPath.contains("/.dm/")) {
      return true;
    }
    return false;
  }

  /**
   * Looks up the file's absolute path in the cache shared for this repository and these
   * preferences. It never returns null and throws when no workset matches.
   */
  public static SDWorkset getWSInfo(RepositoryDescription desc, IScmPreferences prefs, File file)
    throws SourceControlException {
    SDWorksetCache cache = SDWorksetCache.getInstance(desc, prefs);
    SDWorkset info = cache.getWorkset(file.getAbsolutePath());
    if (info == null) {
      throw new SourceControlException("Workset not found for folder " + file.getAbsolutePath());
    }
    return info;
  }

  /**
   * The item id is built from the file name, '~' and a generated host-and-time id. The type
   * defaults to SRC when null, and the revision is always 1.
   */
  public static SDItemSpec createItemSpec(RepositoryDescription desc, IScmPreferences prefs,
    File localFile, String sType, String sVariant) throws SourceControlException {
    String sProductId = getProductId(desc, prefs, localFile);
    String sUniqueId = localFile.getName() + '~' + generateId();
    String sItemId = SDItemSpec.createItemId(sUniqueId);
    if (sType == null) {
      sType = "SRC";
    }
    String sRevision = String.valueOf(1);
    return new SDItemSpec(sProductId, sItemId, sVariant, sType, sRevision);
  }

  /**
   * Same as the other overload, but the product id comes from an already resolved workset, the
   * type is fixed to SRC and the variant is null.
   */
  public static SDItemSpec createItemSpec(SDWorkset wsInfo, File localFile) {
    String sProductId = wsInfo.getProductId();
    String sUniqueId = localFile.getName() + '~' + generateId();
    String sItemId = SDItemSpec.createItemId(sUniqueId);
    String sRevision = String.valueOf(1);
    return new SDItemSpec(sProductId, sItemId, null, "SRC", sRevision);
  }

  /**
   * The top-level part uses the product id as both the product and the part id, with revision 1.
   */
  public static SDPartSpec getTopLevelPartSpec(RepositoryDescription desc, IScmPreferences prefs,
      File localFile) throws SourceControlException {
    String sProductId = getProductId(desc, prefs, localFile);
    return new SDPartSpec(sProductId, sProductId, null, String.valueOf(1));
  }

  public static SDPartSpec getPartSpec(SDWorkset wsInfo) {
    return new SDPartSpec(wsInfo.getProductId(), wsInfo.getProductId(), null, String
      .valueOf(1));
  }

  /**
   * User mappings take precedence. When one covers the path, the result is the path below the
   * mapping's resolved location, prefixed with the mapping's workset-relative path when that is
   * set. Otherwise the workset is found through the cache and the path is taken relative to its
   * workset directory. Both results are normalized with the leading separator stripped.
   */
  public static String getWorksetRelativePath(RepositoryDescription desc, IScmPreferences prefs,
      File localFile) throws SourceControlException {
    String sPath = localFile.getAbsolutePath();
    SDRepositoryProperties properties = (SDRepositoryProperties) desc.getRepositoryProperties();
    WorksetMappings mappings = properties.getUserMappings();
    WorksetMappings.Mapping mapping = mappings.getMapping(sPath);
    if (mapping != null) {
      String sRootLocation = mapping.getResolvedLocation();
      String sRelativePath = getRelativePath(sRootLocation, sPath);
      if (mapping.getWorksetRelativePath() != null) {
        sRelativePath = mapping.getWorksetRelativePath() + IStringConstants.FILE_SEPARATOR
            + sRelativePath;
      }
      return normalizeWorksetPath(sRelativePath);
    }
    SDWorkset wsInfo = getWSInfo(desc, prefs, localFile);
    SDWorksetCache cache = SDWorksetCache.getInstance(desc, prefs);
    String sWorksetId = wsInfo.getWorksetSpec();
    // The cache maps the workset spec to its local root directory; a missing entry is an error,
    // not a fallback.
    String sWorksetDir = cache.getWorksetDir(sWorksetId);
    if (sWorksetDir == null) {
      throw new SourceControlException(CANNOT_FIND_WORKSET_DIR + sWorksetId);
    }
    String sRelativePath = getRelativePath(sWorksetDir, sPath);
    if (sRelativePath == null) {
      throw new SourceControlException("Cannot get workspace relative path for " + sPath);
    }
    return normalizeWorksetPath(sRelativePath);
  }

  private static String getProductId(RepositoryDescription desc, IScmPreferences prefs,
      File worksetFile) throws SourceControlException {
    SDWorkset wsInfo = getWSInfo(desc, prefs, worksetFile);
    String sProductId = wsInfo.getProductId();
    return sProductId;
  }

  public static String normalizeWorksetPath(String sWorksetPath) {
    return normalizeWorksetPath(sWorksetPath, true);
  }

  /**
   * Converts both separator kinds to the platform's one, collapses doubled separators, optionally
   * drops one leading separator and always drops one trailing separator. On a '/' platform, '
   * /a//b\c/ ' trims to '/a//b\c/', becomes '/a//b/c/', then '/a/b/c/', then 'a/b/c'.
   */
  public static String normalizeWorksetPath(String sWorksetPath, boolean bFixPrefix) {
    String sResult = sWorksetPath.trim();
    if ("\\".equals(IStringConstants.FILE_SEPARATOR)) {
      // Windows version
      sResult = sResult.replace('/', '\\');
    } else {
      // Unix version
      sResult = sResult.replace('\\', '/');
    }
    int i;
    String sDoubleSep = IStringConstants.FILE_SEPARATOR + IStringConstants.FILE_SEPARATOR;
    // Each pass removes the first separator of a doubled pair, so '///' shrinks to '//' and then
    // to '/' over two passes.
    while ((i = sResult.indexOf(sDoubleSep)) != -1) {
      StringBuffer sbResult = new StringBuffer();
      if (i > 0) {
        sbResult.append(sResult.substring(0, i));
      }
      if (i + 1 < sResult.length()) {
        sbResult.append(sResult.substring(i + 1));
      }
      sResult = sbResult.toString();
    }
    // Dropping one separator is enough because doubles were already collapsed; a lone separator
    // becomes empty.
    if (bFixPrefix) {
      if (sResult.startsWith(IStringConstants.FILE_SEPARATOR)) {
        sResult = sResult.length() > 1 ? sResult.substring(1) : "";
      }
    }
    // Applied regardless of bFixPrefix, so a lone '/' also ends up empty here.
    if (sResult.endsWith(IStringConstants.FILE_SEPARATOR)) {
      sResult = sResult.length() > 1 ? sResult.substring(0, sResult.length() - 1) : "";
    }
    return sResult;
  }

  /**
   * Resolves the configured client root and its version, then gets the cached or freshly prepared
   * executable for that version. A null file is reported as an unsupported platform.
   */
  public static File getClientExe(IScmPreferences prefs) throws SourceControlException {
    DMRoot root = getDMRoot(prefs);
    File file = prepareExeFile(root.getVersion(), prefs.getContext());
    if (file == null) {
      throw new SourceControlException(Messages.PLATFORM_NOT_SUPPORTED);
    }
    return file;
  }

  /**
   * The preference value is rejected when it is empty, when it still equals the placeholder text
   * that getDefaultClientSettings returns when nothing was detected, or when no version can be
   * recognized from the directory.
   */
  public static DMRoot getDMRoot(IScmPreferences prefs) throws SourceControlException {
    String sDMRoot = prefs.getClientSettings("serena");
    if (UString.isEmpty(sDMRoot)) {
      throw new SourceControlException(Messages.CLIENT_NOT_FOUND);
    }
    if (Messages.CLIENT_INSTALL_DIR.equals(sDMRoot)) {
      throw new SourceControlException(Messages.CLIENT_NOT_FOUND);
    }
    SerenaVersion version = SerenaVersion.recognizeVersion(sDMRoot);
    if (version == null) {
      throw new SourceControlException(Messages.CLIENT_NOT_FOUND);
    }
    return new DMRoot(version, sDMRoot);
  }

  /**
   * When no root is detected, the install-dir placeholder is returned, and getDMRoot later rejects
   * that placeholder.
   */
  public static String getDefaultClientSettings() {
    DMRoot root = getDefaultDMRoot();
    return (root != null) ? root.getDMRoot() : Messages.CLIENT_INSTALL_DIR;
  }

  /**
   * On Windows, candidate roots come from the DM_ROOT value under each version subkey found in the
   * registry. The DM_ROOT environment variable is read only when no candidate was found. Among
   * candidates with a recognizable version, the greatest by SerenaVersion ordering wins; the
   * result is null when none qualifies.
   */
  public static DMRoot getDefaultDMRoot() {
    Set<String> roots = new HashSet<String>();
    if (SystemInfoUtil.isWindowsOS()) {
      String[] asVersionsRegKeys = querySerenaVersionsRegKeys();
      for (String sVersionRegKey : asVersionsRegKeys) {
        try {
          NativeRegistry.DecodedValueInfo vi = new NativeRegistry.DecodedValueInfo();
          NativeRegistry.queryValue((byte) 2, sVersionRegKey, "DM_ROOT", vi);
          // Values of any other decoded type are ignored; the String cast relies on this check.
          if (vi.type == 4) {
            String sDMRoot = (String) vi.data;
            roots.add(sDMRoot);
          }
        } catch (NativeCodeException e) {
          Logger.getLogger().warn("Cannot read registry key: " + sVersionRegKey);
        }
      }
    }
    if (roots.isEmpty()) {
      try {
        String sDMRoot = NativeEnvironment.getEnvironmentVariable("DM_ROOT");
        if (UString.isNonEmpty(sDMRoot)) {
          roots.add(sDMRoot);
        }
      } catch (NativeCodeException e) {
        Logger.getLogger().warn(e);
      }
    }
    DMRoot result = null;
    for (String sRootDir : roots) {
      SerenaVersion version = SerenaVersion.recognizeVersion(sRootDir);
      if (version != null) {
        DMRoot root = new DMRoot(version, sRootDir);
        if (result == null || result.getVersion().compareTo(root.getVersion()) < 0) {
          result = root;
        }
      } else {
        Logger.getLogger().warn(
          "Cannot detect Serena Dimensions version for DM_ROOT=" + sRootDir);
      }
    }
    Logger.getLogger().info("Default DM_ROOT: " + result);
    return result;
  }

  /**
   * Returns the text between the first <info> and the next </info> when both are present, else the
   * whole message, with whitespace then replaced by spaces.
   */
  public static String extractMessage(String sMessage) {
    int iStart = sMessage.indexOf("<info>");
    int iEnd = sMessage.indexOf("</info>", iStart + "<info>".length());
    if (iStart != -1 && iEnd != -1) {
      sMessage = sMessage.substring(iStart + "<info>".length(), iEnd);
    }
    return UString.replaceWhitespacesBySpace(sMessage);
  }

  /**
   * Synchronized so that concurrent callers resolve and cache the executable at most once per
   * version. A missing version or binaries directory returns null and caches nothing, so later
   * calls try again.
   */
  public synchronized static File prepareExeFile(SerenaVersion version,
      IParasoftServiceContext context) {
    if (version == null) {
      return null;
    }
    File resultPath = EXE_FULL_PATH.get(version);
    if (resultPath != null) {
      return resultPath;
    }
    File binDir = getBinariesDir(version, context);
    if (binDir != null) {
      resultPath = version.getClientExecutable(binDir);
      IOUtils.chmod(resultPath, 755);
      EXE_FULL_PATH.put(version, resultPath);
    }
    return resultPath;
  }

  /**
   * Enumerates the version subkeys under the first registry root that can be opened and returns
   * full key paths: a subkey named 12 is returned as that root's path followed by 12. The break
   * stops after the first readable root even if it has no subkeys; a root that fails to open is
   * skipped.
   */
  private static String[] querySerenaVersionsRegKeys() {
    List<String> versionsRegKeys = new ArrayList<String>();
    for (String sMainKey : REGKEYS_SOFTWARE_SERENA_DIMENSIONS) {
      final List<String> subKeys = new ArrayList<String>();
      try {
        Logger.getLogger().debug("Reading registry data from key: " + sMainKey);
        NativeRegistry.enumSubKeys((byte) 2, sMainKey,
          new NativeRegistry.ISubKeyCallback() {
            @Override
            public boolean regSubKeyCallback(String name) {
              subKeys.add(name);
              return true;
            }
          });
      } catch (NativeCodeException e) {
        Logger.getLogger().debug("Serena Dimensions registry not found: " + sMainKey);
        continue;
      }
      for (String sVersionSubKey : subKeys) {
        versionsRegKeys.add(sMainKey + sVersionSubKey);
      }
      break;
    }
    return versionsRegKeys.toArray(new String[versionsRegKeys.size()]);
  }

  /**
   * Computed once and then kept for all versions. The filename filter uses the version of the
   * first successful call, and later versions reuse that directory until setBinariesDir replaces
   * it. When the bundle location is unknown it stays null and is tried again on the next call.
   */
  private synchronized static File getBinariesDir(final SerenaVersion version,
      IParasoftServiceContext context) {
    if (XTEST_BINARIES_DIR == null) {
      File location = ScmUtil.getBundleLocation(context);
      if (location != null) {
        XTEST_BINARIES_DIR = BundleUtil.getBinaryDir(location.getAbsolutePath(),
          new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
              return name.contains(version.getClient());
            }
          });
      } else {
        Logger.getLogger().warn("Cannot find location for source control bundle.");
      }
    }
    return XTEST_BINARIES_DIR;
  }

  /**
   * Clearing the cache forces executables to be rebuilt from the new directory.
   */
  public static void setBinariesDir(File dir) {
    XTEST_BINARIES_DIR = dir;
    EXE_FULL_PATH.clear();
  }

  /**
   * Sorts the caller's list in place by date and takes the earliest revision as root. Revisions
   * with as many dotted parts as the root form the head line. Others attach to their nearest
   * existing ancestor, and those without one also join the head. For example, 1, 2, 1.1 and 1.1.1
   * give the head 1→2, a branch 1.1 from 1, and a branch 1.1.1 from 1.1.
   */
  public static HistoryTree createHistoryTree(List<Revision> revisions) {
    HistoryTree result = new HistoryTree();
    // sort by time
    Collections.sort(revisions, new Comparator<Revision>() {
      @Override
      public int compare(Revision rev1, Revision rev2) {
        return rev1.getDate() - rev2.getDate() < 0 ? -1 : 1;
      }
    });
    // A later revision with a duplicate name overwrites the earlier one, so parent lookups find
    // the latest-dated revision of that name.
    Map<String, Revision> revisionsMap = new HashMap<String, Revision>();
    for (Revision revision : revisions) {
      revisionsMap.put(revision.getName(), revision);
    }
    Revision root = null;
    List<Revision> head = new ArrayList<Revision>();
    Map<String, List<Revision>> branches = new HashMap<String, List<Revision>>();
    for (int i = 0, revSize = revisions.size(); i < revSize; i++) {
      Revision revision = revisions.get(i);
      if (root == null) {
        root = revision;
        head.add(revision);
      } else {
        if (isHead(revision, root)) {
          head.add(revision);
        } else {
          Revision parentBranch = findParentBranch(revision, revisionsMap);
          if (parentBranch != null) {
            List<Revision> branch = branches.get(parentBranch.getName());
            if (branch == null) {
              branch = new ArrayList<Revision>();
              branches.put(parentBranch.getName(), branch);
            }
            branch.add(revision);
          } else {
            head.add(revision);
          }
        }
      }
    }
    // Head revisions are chained in date order, each linked to the one before it.
    for (int i = 0, headSize = head.size(); i < headSize; i++) {
      if (i == 0) {
        result.add(head.get(0), null);
      } else {
        result.add(head.get(i), head.get(i - 1));
      }
    }
    // Map iteration order across branches is unspecified, but within each branch the date order is
    // kept and the first entry hangs off its parent revision.
    for (Map.Entry<String, List<Revision>> entry : branches.entrySet()) {
      String sBranchParent = entry.getKey();
      Revision branchParent = revisionsMap.get(sBranchParent);
      List<Revision> branch = entry.getValue();
      for (int i = 0, branchSize = branch.size(); i < branchSize; i++) {
        if (i == 0) {
          result.addBranch(branch.get(0), branchParent);
        } else {
          result.add(branch.get(i), branch.get(i - 1));
        }
      }
    }
    return result;
  }

  /**
   * Groups query results by file name and builds one history tree per file. Editable entries are
   * kept only when their originator equals the user name ignoring case; non-editable entries and
   * those with a null editable flag are always kept. Each revision carries the spec's revision,
   * the creation date, the originator and an empty string.
   */
  public static Map<String, HistoryTree> createHistoryFromQueryInfos(
      Collection<SDQueryItem.FileInfo> queryInfos, String sUserName) {
    Map<String, HistoryTree> result = new HashMap<String, HistoryTree>();
    Map<String, List<Revision>> revisionsMap = new HashMap<String, List<Revision>>();
    for (SDQueryItem.FileInfo info : queryInfos) {
      Boolean editable = info.getEditable();
      if ((editable != null) && editable) {
        String sAuthor = info.getOriginator();
        if (!sUserName.equalsIgnoreCase(sAuthor)) {
          continue;
        }
      }
      SDItemSpec spec = info.getSpec();
      Revision revision = new Revision(spec.getRevision(), info.getCreateDate(),
        info.getOriginator(), "");
      List<Revision> revisions = revisionsMap.get(info.getFilename());
      if (revisions == null) {
        revisions = new ArrayList<Revision>();
        revisionsMap.put(info.getFilename(), revisions);
      }
      revisions.add(revision);
    }
    Set<Map.Entry<String, List<Revision>>> entries = revisionsMap.entrySet();
    for (Map.Entry<String, List<Revision>> entry : entries) {
      String sFileName = entry.getKey();
      List<Revision> revisions = entry.getValue();
      HistoryTree tree = createHistoryTree(revisions);
      result.put(sFileName, tree);
    }
    return result;
  }

  /**
   * Only part counts are compared, so for root 1 the revisions 2 and 5 are heads while 1.1 is not;
   * an empty name yields zero parts.
   */
  private static boolean isHead(Revision revision, Revision root) {
    String[] asParts1 = splitRevision(revision.getName(), '.');
    String[] asParts2 = splitRevision(root.getName(), '.');
    if (asParts1.length == asParts2.length) { // every commit on the same level as root is a head
      return true;
    }
    return false;
  }

  private static Revision findParentBranch(Revision revision, Map<String, Revision> allRevisions) {
    String sName = revision.getName();
    int idx = sName.lastIndexOf(".");
    while (idx > 0) {
      sName = sName.substring(0, idx);
      Revision rev = allRevisions.get(sName);
      if (rev != null) {
        return rev;
      }
      idx = sName.lastIndexOf(".");
    }
    return null;
  }

  /**
   * StringTokenizer skips empty tokens, so '1..2' yields two parts.
   */
  private static String[] splitRevision(String sRevision, char sep) {
    if (UString.isEmptyTrimmed(sRevision)) {
      return new String[0];
    }
    StringTokenizer tokenizer = new StringTokenizer(sRevision, String.valueOf(sep));
    String[] asParts = new String[tokenizer.countTokens()];
    for (int i = 0; i < asParts.length; i++) {
      asParts[i] = tokenizer.nextToken();
    }
    return asParts;
  }

  /**
   * Host-hash prefix plus the current milliseconds in hex; two calls within the same millisecond
   * on one host produce equal ids.
   */
  private static String generateId() {
    String sID = genIdPrefix() + Long.toHexString(System.currentTimeMillis());
    return sID;
  }

  /**
   * Drops as many leading components from the path as the root has and joins the rest with the
   * platform separator; only the component counts are compared. Returns null when either path
   * cannot be split or the path has fewer components than the root; equal counts give an empty
   * string.
   */
  public static String getRelativePath(String sRoot, String sPath) {
    String[] asRootPath = PathUtil.splitPath(sRoot);
    String[] asPath = PathUtil.splitPath(sPath);
    if ((asRootPath == null) || (asPath == null)) {
      return null;
    }
    if (asPath.length < asRootPath.length) {
      return null;
    }
    StringBuffer path = new StringBuffer();
    for (int i = asRootPath.length; i < asPath.length; i++) {
      path.append(asPath[i]);
      if (i < asPath.length - 1) {
        path.append(IStringConstants.FILE_SEPARATOR);
      }
    }
    return path.toString();
  }

  /**
   * Tried in order by querySerenaVersionsRegKeys; each root ends with a backslash so that subkey
   * names can be appended directly.
   */
  private static final String[] REGKEYS_SOFTWARE_SERENA_DIMENSIONS = {
      "Software\\Serena\\Dimensions\\", "Software\\Wow6432Node\\Serena\\Dimensions\\" };

  private static final String CANNOT_FIND_WORKSET_DIR = "Cannot get workset dir for path: ";

  /**
   * Set lazily by genIdPrefix and reused for the life of the class.
   */
  private static String _sGenIdPrefix = null;

  /**
   * Filled lazily by getBinariesDir or set by setBinariesDir, and shared across all versions.
   */
  private static File XTEST_BINARIES_DIR = null;

  /**
   * Hex of the host name's hash followed by '_'. If getting the host name throws anything, the
   * hash of the literal localhost is used instead. Not synchronized, so concurrent first calls may
   * both compute it.
   */
  private static String genIdPrefix() {
    if (_sGenIdPrefix == null) {
      try {
        _sGenIdPrefix = Long.toHexString(SystemInfoUtil.getHostName("localhost").hashCode()) + '_';
      } catch (Throwable thr) {
        Logger.getLogger().warn(thr);
        _sGenIdPrefix = Long.toHexString("localhost".hashCode()) + '_';
      }
    }
    return _sGenIdPrefix;
  }

  /**
   * Executable per client version, filled by prepareExeFile and cleared by setBinariesDir.
   */
  private static final Map<SerenaVersion, File> EXE_FULL_PATH = Collections
    .synchronizedMap(new HashMap<SerenaVersion, File>());
}
