/*
 * Runs diff for one path against zero, one or two revisions and converts the output into
 * Difference objects with the SVN diff parser. The constructor resolves the local path against the
 * workspace. getCommand builds the arguments from the stored revisions and the whitespace flag.
 * diff executes the command, splits standard output into lines and normalizes one hunk header
 * before parsing.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.git.GitSourceControl;
import com.ellelia.xtest.scontrol.internal.svn.SVNDiffParser;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/** 
 * 
 * Git Diff.
 * 
 */

public class GitDiff extends GitCommand {

	private final String _sFirstRev;
	private final String _sSecondRev;
	private final boolean _bIgnoreWhitespaces;

	private static final String CMD = "diff";

	public GitDiff(IScmPreferences prefs, String sWorkspace, String sLocalPath,
		String sFirstRev, String sSecondRev, boolean bIgnoreWhitespaces) {
		super(prefs, sWorkspace, GitSourceControl.getLocalFile(sLocalPath,
			sWorkspace));
		_sFirstRev = sFirstRev;
		_sSecondRev = sSecondRev;
		_bIgnoreWhitespaces = bIgnoreWhitespaces;
	}

	@Override
	protected String[] getCommand() throws SourceControlException {
		List<String> cmds = getBaseCommand();
		if (_bIgnoreWhitespaces) {
			cmds.add("-w");
		}
		// Two revisions give a range such as "a1..b2", and a first revision alone is passed as a
		// single argument; when the first revision is null, the second is ignored.
		if ((_sFirstRev != null) && (_sSecondRev != null)) {
			cmds.add(_sFirstRev + ".." + _sSecondRev);
		}
		else if (_sFirstRev != null) {
			cmds.add(_sFirstRev);
		}
		// The "--" separator keeps the path from being read as a revision; an empty or blank path
		// adds neither argument.
		String path = getPath();
		if (!UString.isEmptyTrimmed(path)) {
			cmds.add("--");
			cmds.add(path);
		}
		return cmds.toArray(UString.EMPTY);
	}

	@Override
	protected String getId() {
		return CMD;
	}

	public List<Difference> diff() throws SourceControlException {
		executeCommand();
		String sOutput = getStdOut();
		StringTokenizer st = new StringTokenizer(sOutput, "\r\n");
		List<String> lines = new LinkedList<String>();
		while (st.hasMoreTokens()) {
			lines.add(st.nextToken());
		}
		// Index 4 is the first hunk header when git prints four header lines (diff, index, --- and
		// +++), and blank lines were already dropped by the tokenizer. Text after the closing @@
		// is cut off so that the parser sees only the range part.
		if (lines.size() > 4) {
			String diff = lines.get(4);
			String prefix = "@@";
			if (diff.startsWith(prefix) && !diff.endsWith(prefix)) {
				// fix header only "@@ -47,8 +47,8 @@ void foo()"
				diff = diff.substring(0, diff.indexOf(prefix, 2) + 2);
				lines.set(4, diff);
			}
		}
		return SVNDiffParser.parseDiffOutput(lines);
	}

}
