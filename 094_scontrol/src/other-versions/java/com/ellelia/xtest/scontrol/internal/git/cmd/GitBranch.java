/*
 * Runs rev-parse with --abbrev-ref HEAD in a workspace and turns its standard output into a branch
 * name, or null when no branch name is printed.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.util.List;

/** 
 * 
 * Git Branch.
 * <p>
 * Resolves the current branch name with <code>git rev-parse --abbrev-ref HEAD</code>.
 * 
 */

public class GitBranch extends GitCommand {

	static final String HEAD = "HEAD";
	private static final String CMD = "rev-parse";

	public GitBranch(IScmPreferences prefs, String sWorkspace) {
		super(prefs, sWorkspace);
	}

	@Override
	protected String[] getCommand() throws SourceControlException {
		List<String> cmds = getBaseCommand();
		cmds.add("--abbrev-ref");
		cmds.add(HEAD);
		return cmds.toArray(UString.EMPTY);
	}

	public String getBranch() throws SourceControlException {
		executeCommand();
		String sOutput = getStdOut();
		// The trim drops the trailing newline of the command output, so "main\n" gives "main".
		String sBranch = UString.getNullOrNonEmpty(sOutput);
		if (sBranch != null) {
			sBranch = sBranch.trim();
		}
		// On a detached HEAD the command prints the literal HEAD instead of a branch name, so that
		// answer is reported as null too.
		if (HEAD.equals(sBranch)) {
			sBranch = null;
		}
		return sBranch;
	}

	@Override
	protected String getId() {
		return CMD;
	}

}
