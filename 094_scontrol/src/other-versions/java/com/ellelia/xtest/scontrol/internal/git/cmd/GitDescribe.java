/*
 * Runs describe --all and reduces the first line of its output to a bare branch name by stripping
 * a local-head or origin-remote ref prefix; null is returned when the output splits into no lines.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.util.List;

/** 
 * 
 * Git Describe.
 * <p>
 * Resolves the current branch name with <code>git describe --all</code>.
 * 
 */

public class GitDescribe extends GitCommand {

	private static final String CMD = "describe";
	private static final String HEADS_PREFIX = "heads/";
	private static final String REMOTES_PREFIX = "remotes/origin/";

	public GitDescribe(IScmPreferences prefs, String sWorkspace) {
		super(prefs, sWorkspace);
	}

	@Override
	protected String[] getCommand() throws SourceControlException {
		List<String> cmds = getBaseCommand();
		cmds.add("--all");
		return cmds.toArray(UString.EMPTY);
	}

	public String getBranch() throws SourceControlException {
		executeCommand();
		String sOutput = getStdOut();
		
		String[] sLines = UString.split(sOutput);
		if (UArrays.isEmpty(sLines)) {
			return null;
		}
		
		// Only the first line is used, and both prefixes are tested in turn, so "heads/main" gives
		// "main" and "remotes/origin/dev" gives "dev"; other forms such as "tags/v1" come back
		// unchanged.
		String sBranch = sLines[0].trim();
		if (sBranch.startsWith(HEADS_PREFIX)) {
			sBranch = sBranch.substring(HEADS_PREFIX.length());
		}
		if (sBranch.startsWith(REMOTES_PREFIX)) {
			sBranch = sBranch.substring(REMOTES_PREFIX.length());
		}
		return sBranch;
	}

	@Override
	protected String getId() {
		return CMD;
	}

}
