/*
 * Builds and runs a log command over one or more paths and parses its output into maps from path
 * to HistoryTree. Every constructor leads to the File[] constructor, which picks a run directory
 * through GitSubmodules.getRootDir and stores each path relative to it. getCommand turns the
 * stored limit, dates, branch and flags into arguments. log executes the command and parses the
 * output with the static parseLogOutput. When the run directory differs from the workspace, log
 * re-keys the result relative to the workspace. Without name-status, every revision goes under the
 * null key; with it, each file line is keyed by its path or handed to an IScanProcessor.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.scanner.IScanProcessor;
import com.ellelia.xtest.scontrol.internal.git.GitSourceControl;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/** 
 * 
 * Git Log.
 * 
 */

public class GitLog extends GitCommand {

	/**
	 * Paths relative to the run directory, or absolute where getRelativePath returned null.
	 */
	private final String[] _sRepoPath;
	private final String _sBranch;
	private final int _iLimit;
	private final long _after;
	private final long _before;
	private final boolean _bReverse;
	private final boolean _bNameStatus;

	private static final String CMD = "log";
	private static final String PREFIX = "#START#";
	private static final String SUFFIX = "#END#";
	/**
	 * Each commit header is wrapped in these markers, with fields joined by '|': the hash, the
	 * committer timestamp in seconds (%ct), the author name and the subject.
	 */
	private static final String FORMAT = PREFIX + "%H|%ct|%an|%s" + SUFFIX;

	public GitLog(IScmPreferences prefs, String sWorkspace, String sRepoPath,
		int limit) {
		this(prefs, sWorkspace, sRepoPath, null, 0, 0, limit, false);
	}

	public GitLog(IScmPreferences prefs, String sWorkspace, File[] files,
		int limit) {
		this(prefs, sWorkspace, files, null, 0, 0, limit, true);
	}

	public GitLog(IScmPreferences prefs, String sWorkspace, String sRepoPath,
		String sBranch, long after, long before, int limit, boolean bNameStatus) {
		this(prefs, sWorkspace, new File[] { GitSourceControl.getLocalFile(
			sRepoPath, sWorkspace) }, sBranch, after, before, limit, bNameStatus);
	}

	public GitLog(IScmPreferences prefs, String sWorkspace, File[] files,
		String sBranch, long after, long before, int limit, boolean bNameStatus) {
		super(prefs, sWorkspace);

		// The run directory must be set before the loop below, because the loop relativizes each
		// path against getRunDirectory().
		File rootDir = GitSubmodules.getRootDir(_workspace, Arrays.asList(files));
		setRunDirectory(rootDir.getAbsolutePath());

		_sRepoPath = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			String sLocalPath = files[i].getAbsolutePath();
			String sRelativePath = SourceControlUtil.getRelativePath(sLocalPath,
				getRunDirectory(), true);
			if (sRelativePath != null) {
				_sRepoPath[i] = sRelativePath;
			}
			else {
				_sRepoPath[i] = sLocalPath;
			}
		}
		_sBranch = sBranch;
		_after = after;
		_before = before;
		_iLimit = limit;
		// A limit of zero or less adds no -n and also selects oldest-first order through
		// --reverse; a positive limit keeps newest-first order, so -n takes the latest commits.
		_bReverse = (limit <= 0);
		_bNameStatus = bNameStatus;
	}

	@Override
	protected String[] getCommand() throws SourceControlException {
		List<String> cmds = getBaseCommand();
		if (_iLimit > 0) {
			cmds.add("-n");
			cmds.add(Integer.toString(_iLimit));
		}
		cmds.add("--date=raw");
		cmds.add("--format=" + FORMAT);
		cmds.add("--cc");
		if (_bReverse) {
			cmds.add("--reverse");
		}
		if (_bNameStatus) {
			cmds.add("--name-status");
		}
		// Date values of zero or less add no date bound.
		if (_after > 0) {
			cmds.add("--after=" + SourceControlUtil.getSimpleDate(_after));
		}
		if (_before > 0) {
			cmds.add("--before=" + SourceControlUtil.getSimpleDate(_before));
		}
		if (_sBranch != null) {
			cmds.add(_sBranch);
		}
		// After "--" every stored path is read as a path, never as a revision, even if it looks
		// like a branch name.
		if (_sRepoPath.length > 0) {
			cmds.add("--");
			for (String sPath : _sRepoPath) {
				cmds.add(sPath);
			}
		}
		return cmds.toArray(UString.EMPTY);
	}

	@Override
	protected String getId() {
		return CMD;
	}

	public Map<String, HistoryTree> log() throws SourceControlException {
		return log(null);
	}

	public Map<String, HistoryTree> log(IScanProcessor processor)
		throws SourceControlException {
		executeCommand();
		String sOutput = getStdOut();
		Map<String, HistoryTree> history = parseLogOutput(sOutput, processor,
			_bNameStatus);

		// Output keys are relative to the run directory. When that directory is the workspace root
		// they already match; otherwise each key is made absolute and then relative to the
		// workspace, so key a.txt from run directory ws/sub maps to the workspace-relative path of
		// ws/sub/a.txt.
		String rootDir = getRunDirectory();
		if (rootDir.equals(_workspace.getAbsolutePath())) {
			return history;
		}

		Map<String, HistoryTree> result = new HashMap<String, HistoryTree>();
		for (Map.Entry<String, HistoryTree> entry : history.entrySet()) {
			String key = entry.getKey();
			if (key != null) {
				String absPath = GitSourceControl.getLocalFile(key, rootDir)
						.getAbsolutePath();
				String relPath = SourceControlUtil.getRelativePath(absPath,
						_workspace.getAbsolutePath(), true);
				result.put(relPath, entry.getValue());
			}
			else {
				// The null key holds the whole-tree history and is carried over unchanged.
				result.put(null, entry.getValue());
			}
		}
		return result;
	}

	/**
	 * Output is split on CR/LF and blank lines are skipped. A line that starts with the start
	 * marker sets a new current Revision. With bNameStatus true, the lines that follow are file
	 * changes credited to that revision; with it false, each revision is added to the null-keyed
	 * list. A header with fewer than three fields is skipped and leaves the previous revision
	 * current.
	 */
	public static Map<String, HistoryTree> parseLogOutput(String sOutput,
		IScanProcessor processor, boolean bNameStatus) {
		// log output format:
		// #START#<rev>|<date>|<author>|<comment><#END#>
		// <schange> | <schange2> <TAB>file1
		// <schange>...

		Map<String, List<Revision>> tree = new HashMap<String, List<Revision>>();
		Revision current = null;

		StringTokenizer st = new StringTokenizer(sOutput, "\r\n");
		while (st.hasMoreTokens()) {
			String sLine = st.nextToken();
			if (UString.isEmptyTrimmed(sLine)) {
				continue;
			}
			if (sLine.startsWith(PREFIX)) {
				// this line may spread across several output lines
				StringBuffer formattedLine = new StringBuffer(sLine.length());
				// The fragments are joined with no separator until one ends with the end marker or
				// the input runs out.
				while (!sLine.endsWith(SUFFIX) && st.hasMoreTokens()) {
					formattedLine.append(sLine);
					sLine = st.nextToken();
				}
				formattedLine.append(sLine);
				sLine = formattedLine.toString();
				String[] parts = splitFormattedLine(sLine);
				if (parts.length < 3) {
					continue;
				}
				String revision = parts[0];
				// A non-numeric timestamp makes Long.parseLong throw NumberFormatException;
				// seconds are scaled to milliseconds, so 12 becomes 12000.
				long timestamp = Long.parseLong(parts[1]) * 1000L;
				String author = parts[2];
				// split keeps an empty subject as an empty fourth part; a missing subject becomes
				// "".
				String comment = (parts.length > 3) ? parts[3] : "";
				current = new Revision(revision, timestamp, author, comment);
				if (!bNameStatus) {
					// add also to whole tree
					List<Revision> history = tree.get(null);
					if (history == null) {
						history = new ArrayList<Revision>();
						tree.put(null, history);
					}
					history.add(current);
				}
			}
			else if (bNameStatus) {
				// name-status line: <status letter(s)> (one or more blanks) <path>
				char status = sLine.charAt(0);
				int index = 1;
				while (index < sLine.length()
						&& !Character.isWhitespace(sLine.charAt(index))) {
					++index;
				}
				String file = sLine.substring(index).trim();
				// rename and copy lines carry old and new path separated by a tab; keep the new one
				file = file.substring(file.lastIndexOf('\t') + 1);
				// File lines before any header are dropped. A processor receives each change
				// directly, with A marking an addition and D a deletion, and nothing is stored;
				// without a processor, a copy of the current revision, flagged deleted for D, is
				// appended to that file's list.
				if (current != null) {
					if (processor != null) {
						processor.scanFile(file, current.getName(),
							current.getDate(), current.getAuthor(), current.getComment(),
							'A' == status, 'D' == status);
					}
					else {
						Revision rev = new Revision(current);
						rev.setDeleted('D' == status);
						List<Revision> history = tree.get(file);
						if (history == null) {
							history = new ArrayList<Revision>();
							tree.put(file, history);
						}
						history.add(rev);
					}
				}
			}
		}
		// Each collected list is wrapped in a HistoryTree in output order; empty output gives an
		// empty map.
		Map<String, HistoryTree> result = new HashMap<String, HistoryTree>();
		for (Map.Entry<String, List<Revision>> entry : tree.entrySet()) {
			result.put(entry.getKey(), new HistoryTree(entry.getValue()));
		}
		return result;
	}

	private static String[] splitFormattedLine(String sLine) {
		if (sLine.startsWith(PREFIX)) {
			sLine = sLine.substring(PREFIX.length());
		}
		if (sLine.endsWith(SUFFIX)) {
			sLine = sLine.substring(0, sLine.length() - SUFFIX.length());
		}
		// The limit of 4 keeps any '|' inside the subject, so "h|12|ann|a|b" gives the subject
		// "a|b"; because the limit is positive, trailing empty strings are kept.
		return sLine.split("\\|", 4);
	}
}
