package com.ellelia.xtest.scontrol.internal.ccase.cmd;

import com.ellelia.xtest.common.collections.BidirectionalMap11;
import com.ellelia.xtest.common.collections.IBidirectionalMap11;
import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.GroupedPathArrayIterator;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.ccase.CCaseRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.ccase.CCaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ClearLsVTree {
  private ClearLsVTree() {}

  public static Map<String, VTree> getMergeInfo(final CCaseRepositoryProperties props,
                                                final IScmPreferences preferences,
                                                final List<String> localPaths)
  throws SourceControlException {
    final Map<String, VTree> result = new HashMap<String, VTree>();
    final GroupedPathArrayIterator iterator = new GroupedPathArrayIterator(localPaths);
    // Paths go in groups of at most 50 per lsvtree call, which keeps each command line bounded;
    // results from all groups are merged into one map.
    iterator.setFileLimit(50);
    while (iterator.hasNext()) {
      final String[] asPaths = iterator.next();
      final String[] asCommand = getCommand(asPaths);
      final String sOutput = CleartoolCommand.execute(preferences, asCommand, props.getVobRootDirectory());
      final Map<String, VTree> map = parseOutput(sOutput, props.getExtendedNamingSuffix());
      result.putAll(map);
    }

    return result;
  }

  private static String[] getCommand(final String[] asPaths) {
    final List<String> cmd = new ArrayList<String>(4 + asPaths.length);
    cmd.add("lsvtree");//$NON-NLS-1$
    cmd.add("-nco");//$NON-NLS-1$
    cmd.add("-short");//$NON-NLS-1$
    cmd.add("-merge");//$NON-NLS-1$
    for (final String sPath : asPaths) {
      cmd.add(CCaseUtil.quote(sPath));
    }
    return cmd.toArray(new String[cmd.size()]);
  }

  /**
   *
   * @param sOutput is command output
   * @param sVersionSeparator is extended naming version separator
   * @return revision trees mapped by file path
   */
  public static Map<String, VTree> parseOutput(final String sOutput, final String sVersionSeparator) {
    // create empty results map and read output
    final Map<String, VTree> result = new HashMap<String, VTree>();
    final List<String> lines = CCaseUtil.getNonEmptyLines(sOutput, true);
    // iterate through lines
    TwoString fileSpec = null;
    for (String sLine : lines) {
      // check if line contains merge information
      if (sLine.startsWith("->") && fileSpec != null) {//$NON-NLS-1$
        sLine = sLine.substring(2).trim();
        final String sFromRevision = fileSpec.getSecondString();
        // Not null because the previous spec line always put this path in the map.
        final VTree tree = result.get(fileSpec.getFirstString()); // last revision must exist in map
        // The merge map is keyed by source revision and its value is the target, so getKey looks
        // up the source that merged into a given revision.
        tree._merges.put(sFromRevision, sLine);
        continue;
      }

      // parse file specification, store revision and create a new revision tree if necessary
      fileSpec = CCaseUtil.parseFileSpec(sLine, sVersionSeparator);
      VTree tree = result.get(fileSpec.getFirstString());
      if (tree == null) {
        tree = new VTree(fileSpec.getFirstString());
        result.put(tree._path, tree);
      }
      // A revision whose trailing number is zero or not a number is not stored, though its path
      // still gets a tree.
      tree.addRevision(fileSpec.getSecondString());
    }

    // return results
    return result;
  }

  /**
   * Returns the number after the last slash or backslash, e.g. "/main/br/7" gives 7. It returns 0
   * when there is no separator past position 0 or when the tail is not a number.
   */
  private static int getNumber(final String sRevision) {
    final String sNormalized = sRevision.replace('\\', '/');
    final int index = sNormalized.lastIndexOf('/');
    if (index <= 0) {
      return 0;
    }

    try {
      return Integer.parseInt(sNormalized.substring(index + 1));
    } catch (final NumberFormatException exception) {
      return 0;
    }
  }

  public static final class VTree {
    private final String _path;
    private final List<String> _revList = new ArrayList<String>();
    private final Map<String, Integer> _revPosMap = new HashMap<String, Integer>();
    private final IBidirectionalMap11<String, String> _merges = new BidirectionalMap11<String, String>();

    // constructs revision tree for specified file path
    private VTree(final String sPath) {
      _path = sPath;
    }

    /**
     *
     * @param sRevision for which to find a previous revision.
     * @param sTargetStream is a target stream selector.
     * @return previous revision or null if the previous one does not exist.
     */
    public String getPreviousRevision(final String sRevision, final String sTargetStream) {
      // check if current revision lead to a given stream
      String sMergedFrom = _merges.getKey(sRevision);
      if (isTargetStream(sMergedFrom, sTargetStream)) {
        return sMergedFrom;
      }

      // traverse tree to find the first revision that belong to stream
      final Integer index = _revPosMap.get(sRevision);
      // Position 0 has nothing before it, so null is returned.
      if (index == null || index <= 0) {
        return null;
      }

      for (int i = index - 1; i >= 0; --i) {
        String sPrevRevision = _revList.get(i);
        if (isTargetStream(sPrevRevision, sTargetStream)) {
          return sPrevRevision;
        }

        if (isSameOrParentBranch(sRevision, sPrevRevision)) {
          sMergedFrom = _merges.getKey(sPrevRevision);
          if (isTargetStream(sMergedFrom, sTargetStream)) {
            return sMergedFrom;
          }

          final String sMergedTo = _merges.get(sPrevRevision);
          if (isTargetStream(sMergedTo, sTargetStream)) {
            return sMergedTo;
          }
        }
      }

      // cannot find a previous revision
      return null;
    }

    // adds specified revision to revision tree
    private void addRevision(final String sRevision) {
      // check if revision is valid
      final int number = getNumber(sRevision);
      if (number <= 0) {
        return;
      }

      // add previous revision to tree if necessary
      if (number > 1) {
        final String sPrevRevision = CCaseUtil.getPreviousRevision(sRevision);
        if (!_revPosMap.containsKey(sPrevRevision)) {
          addRevision(sPrevRevision);
        }
      }

      // add revision to tree
      _revList.add(sRevision);
      _revPosMap.put(sRevision, _revList.size() - 1);
    }

    private static boolean isTargetStream(final String sRevision, final String sTargetStream) {
      // A null or empty revision, such as when no merge exists, never matches.
      if (UString.isEmpty(sRevision)) {
        return false;
      }

      final String sBranch = CCaseUtil.getBranchName(sRevision);
      final String sStream = CCaseUtil.getStream(sBranch);
      return sTargetStream.equals(sStream);
    }

    private static boolean isSameOrParentBranch(final String sRevision, final String sPrevRevision) {
      final String sBranch = CCaseUtil.getBranchName(sRevision);
      final String sPrevBranch = CCaseUtil.getBranchName(sPrevRevision);
      // A prefix test on branch paths: "/main/dev" counts "/main" as its parent. The prefix must end
      // at a separator, so "/main/a_1" is not under "/main/a".
      if (!sBranch.startsWith(sPrevBranch)) {
        return false;
      }
      final int len = sPrevBranch.length();
      return sBranch.length() == len || "\\/".indexOf(sBranch.charAt(len)) >= 0 //$NON-NLS-1$
        || (len > 0 && "\\/".indexOf(sPrevBranch.charAt(len - 1)) >= 0); //$NON-NLS-1$
    }
  }
}
