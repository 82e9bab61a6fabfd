/*
 * Records testable inputs in three buckets (matched, modified and missing), each keyed first by
 * project id and then by branch name, with a null id or branch stored as the empty string. The
 * package-private add and remove calls fill the buckets. getModified and getMissing report, for
 * each project, only the inputs of the branch that has the most matched inputs, or every branch's
 * inputs when the project has no matched entry. toString adds up counts per branch across all
 * projects, and clear empties all three buckets.
 */
package com.ellelia.xtest.common.ui.importers;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.collections.DefaultMap;
import com.ellelia.xtest.common.nls.NLS;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Collects and provides statistics about file path matching.
 */
public class ImportMatchingStats {

  /**
   * Shape is project id to branch name to set of inputs; the set makes adding the same input twice
   * under one project and branch a no-op.
   */
  private final Map<String, Map<String, Set<ITestableInput>>> _matched = new HashMap<String, Map<String, Set<ITestableInput>>>();
  private final Map<String, Map<String, Set<ITestableInput>>> _modified = new HashMap<String, Map<String, Set<ITestableInput>>>();
  private final Map<String, Map<String, Set<ITestableInput>>> _missing = new HashMap<String, Map<String, Set<ITestableInput>>>();

  void addMatched(ITestableInput input, String sBranchName) {
    addInput(input, sBranchName, _matched);
  }

  void addModified(ITestableInput input, String sBranchName) {
    addInput(input, sBranchName, _modified);
  }

  void addMissing(ITestableInput input, String sBranchName) {
    addInput(input, sBranchName, _missing);
  }

  /**
   * Only the input is taken out of each set; emptied sets and maps stay, so a project keeps its
   * matched entry even after all its matched inputs are removed.
   */
  void remove(ITestableInput input, String sBranchName) {
    removeInput(input, sBranchName, _matched);
    removeInput(input, sBranchName, _modified);
    removeInput(input, sBranchName, _missing);
  }

  public Set<ITestableInput> getModified() {
    return getUnmatchedInputs(_modified);
  }

  public Set<ITestableInput> getMissing() {
    return getUnmatchedInputs(_missing);
  }

  public void clear() {
    _matched.clear();
    _modified.clear();
    _missing.clear();
  }

  private static void removeInput(ITestableInput input, String sBranchName,
    Map<String, Map<String, Set<ITestableInput>>> stats) {
    String sProjectId = getProjectId(input);
    Map<String, Set<ITestableInput>> inputsByBranch = stats.get(sProjectId);
    if (inputsByBranch == null) {
      return;
    }
    // The branch must be normalized the same way as in addInput, or inputs added with a null
    // branch could never be removed.
    sBranchName = notNull(sBranchName);
    Set<ITestableInput> inputs = inputsByBranch.get(sBranchName);
    if (inputs == null) {
      return;
    }
    inputs.remove(input);
  }

  private static void addInput(ITestableInput input, String sBranchName,
    Map<String, Map<String, Set<ITestableInput>>> stats) {
    String sProjectId = getProjectId(input);
    sBranchName = notNull(sBranchName);
    Map<String, Set<ITestableInput>> inputsByBranch = stats.get(sProjectId);
    if (inputsByBranch == null) {
      inputsByBranch = new HashMap<String, Set<ITestableInput>>();
      stats.put(sProjectId, inputsByBranch);
    }
    Set<ITestableInput> inputs = inputsByBranch.get(sBranchName);
    if (inputs == null) {
      inputs = new HashSet<ITestableInput>();
      inputsByBranch.put(sBranchName, inputs);
    }
    inputs.add(input);
  }

  /**
   * Example: project P has matched main with 3 inputs and dev with 1, and modified main={a} and
   * dev={b}, so only a is returned. Project Q has no matched entry and missing inputs in two
   * branches, so both sets are returned.
   */
  private Set<ITestableInput> getUnmatchedInputs(Map<String, Map<String, Set<ITestableInput>>> unmatched) {
    Set<ITestableInput> result = new HashSet<ITestableInput>();
    for (Entry<String, Map<String, Set<ITestableInput>>> entry : unmatched.entrySet()) {
      String sProjectId = entry.getKey();
      Map<String, Set<ITestableInput>> inputsByBranch = entry.getValue();
      String sBranch = findBestMatchBranch(sProjectId);
      if (sBranch != null) {
        Set<ITestableInput> inputs = inputsByBranch.get(sBranch);
        if (inputs != null) {
          result.addAll(inputs);
        }
      } else {
        // Project without any matched files - report inputs from all branches.
        for (Set<ITestableInput> inputs : inputsByBranch.values()) {
          result.addAll(inputs);
        }
      }
    }
    return result;
  }

  private String findBestMatchBranch(String sProjectId) {
    // Returns null only when the project was never recorded as matched, which selects the
    // all-branches path in getUnmatchedInputs.
    Map<String, Set<ITestableInput>> branchInputs = _matched.get(sProjectId);
    if (branchInputs == null) {
      return null;
    }
    String sBranch = null;
    int matchedCount = 0;
    for (Entry<String, Set<ITestableInput>> entry : branchInputs.entrySet()) {
      // The first entry is always taken, even with an empty set. Because the test is strict, ties
      // keep whichever branch the HashMap iterates first.
      if (sBranch == null || matchedCount < entry.getValue().size()) {
        sBranch = entry.getKey();
        matchedCount = entry.getValue().size();
      }
    }
    return sBranch;
  }

  @Override
  public String toString() {
    // The loops change the Stat returned by get, so the counts rely on get keeping the default it
    // supplies under the branch key.
    DefaultMap<String, Stat> map = new DefaultMap<String, Stat>(
      new DefaultMap.IDefaultValue<Stat>() {
        @Override
        public Stat getDefault() {
          return new Stat();
        }
      });
    // Counts are merged by branch name alone, so the same branch in different projects adds into
    // one line.
    for (Map<String, Set<ITestableInput>> inputs : _matched.values()) {
      for (Entry<String, Set<ITestableInput>> entry : inputs.entrySet()) {
        Stat stat = map.get(entry.getKey());
        stat._matched += entry.getValue().size();
      }
    }
    for (Map<String, Set<ITestableInput>> inputs : _modified.values()) {
      for (Entry<String, Set<ITestableInput>> entry : inputs.entrySet()) {
        Stat stat = map.get(entry.getKey());
        stat._modified += entry.getValue().size();
      }
    }
    for (Map<String, Set<ITestableInput>> inputs : _missing.values()) {
      for (Entry<String, Set<ITestableInput>> entry : inputs.entrySet()) {
        Stat stat = map.get(entry.getKey());
        stat._missing += entry.getValue().size();
      }
    }

    StringBuilder sb = new StringBuilder();
    sb.append("Files matching statistics:").append(IStringConstants.LINE_SEPARATOR); //$NON-NLS-1$
    for (Entry<String, Stat> entry : map.entrySet()) {
      String sBranch = entry.getKey();
      Stat stat = entry.getValue();
      sb.append(NLS.getFormatted(
        "    branch={0}, matchedFiles={1}, modifiedFiles={2}, missingFiles={3}", //$NON-NLS-1$
        new Object[] { sBranch, stat._matched, stat._modified, stat._missing }));
      sb.append(IStringConstants.LINE_SEPARATOR);
    }
    return sb.toString();
  }

  private static String notNull(String sBranch) {
    // An empty string stands for an absent value in both the project and the branch keys.
    return sBranch != null ? sBranch : ""; //$NON-NLS-1$
  }

  /**
   * Inputs that are not project files share the empty project id with project inputs whose id is
   * null.
   */
  private static String getProjectId(ITestableInput input) {
    String sProjectId = null;
    if (input instanceof IProjectFileTestableInput) {
      sProjectId = ((IProjectFileTestableInput) input).getProjectId();
    }
    return notNull(sProjectId);
  }

  /**
   * Mutable counters for one branch, filled only by toString.
   */
  private static final class Stat {
    private int _matched = 0;
    private int _modified = 0;
    private int _missing = 0;
  }

}
