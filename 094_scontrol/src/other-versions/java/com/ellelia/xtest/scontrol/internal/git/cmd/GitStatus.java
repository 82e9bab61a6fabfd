package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.FileStatus;
import com.ellelia.xtest.scontrol.api.FilesStatuses;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/** 
 * 
 * Git Status.
 * 
 */

public class GitStatus extends GitCommand {

	private final List<File> _files = new ArrayList<File>();

	private static final String CMD = "status";

	public GitStatus(IScmPreferences prefs, String sWorkspace, File file) {
		this(prefs, sWorkspace, new File[] { file });
	}

	public GitStatus(IScmPreferences prefs, String sWorkspace, File[] files) {
		super(prefs, sWorkspace);
		for (File file : files) {
			// Only files passing FileUtil.overlaps are kept. The rest are neither passed to git
			// nor given any status.
			if (FileUtil.overlaps(sWorkspace, file.getAbsolutePath())) {
				_files.add(file);
			}
		}
		File rootDir = GitSubmodules.getRootDir(_workspace, _files);
		setRunDirectory(rootDir.getAbsolutePath());
	}

	public FilesStatuses status() throws SourceControlException {
		executeCommand();
		String sOutput = getStdOut();
		FilesStatuses result = parseOutput(sOutput, getRunDirectory());
		// Git output is not returning info about not modified files. Assuming
		// that file is in repository if it is not modified.
		// There is problem with directories and not existing files.
		for (File file : _files) {
			if (!result.hasStatus(file)) {
				if (file.exists()) {
					result.addStatus(file, new FileStatus(true, false));
				}
				else {
					result.addStatus(file, FileStatus.NOT_CONTROLLED);
				}
			}
		}
		return result;
	}

	@Override
	protected String[] getCommand() throws SourceControlException {
		List<String> cmds = getBaseCommand();
		cmds.add("--porcelain");
		for (File file : _files) {
			String sLocalPath = file.getAbsolutePath();
			String sRelativePath = SourceControlUtil.getRelativePath(sLocalPath,
				getRunDirectory(), true);
			if (sRelativePath != null) {
				cmds.add(sRelativePath);
			}
			else {
				cmds.add(sLocalPath);
			}
		}
		return cmds.toArray(UString.EMPTY);
	}

	@Override
	protected String getId() {
		return CMD;
	}

	private static FilesStatuses parseOutput(String sOutput, String runDirectory) {
		// porcelain format: XY PATH, where X and Y are the index and work tree
		// status codes; "??" marks untracked files.

		FilesStatuses result = new FilesStatuses();
		StringTokenizer st = new StringTokenizer(sOutput, "\r\n");
		while (st.hasMoreTokens()) {
			// The trim happens before the split, so " M file" yields status "M". A two-letter code
			// such as "MM" stays whole, and a path keeps any spaces after the first one.
			String sLine = st.nextToken().trim();
			if (UString.isEmptyTrimmed(sLine)) {
				continue;
			}
			int index = sLine.indexOf(" ");
			// A line without a separating space is logged and skipped.
			if (index <= 0) {
				Logger.getLogger().warn("Invalid status line: " + sLine);
				continue;
			}
			String sStatus = sLine.substring(0, index);
			String sPath = sLine.substring(index + 1).trim();
			// Renamed entries such as "R a -> b" use the new path "b".
			int arrow = sPath.indexOf(" -> ");
			if (sStatus.startsWith("R") && (arrow >= 0)) {
				sPath = sPath.substring(arrow + 4);
			}
			// Porcelain paths are relative to the repository root, which is why they resolve
			// against the run directory.
			File file = new File(runDirectory, sPath);
			if (isUntracked(sStatus)) {
				result.addStatus(file, FileStatus.NOT_CONTROLLED);
			}
			else if (isModified(sStatus)) {
				result.addStatus(file, new FileStatus(true, true));
			}
			else {
				result.addStatus(file, new FileStatus(true, false));
			}
		}
		return result;
	}

	/**
	 * Any status code other than "??" and "A" counts as modified, including codes such as "MM",
	 * "AM", "D" or "R".
	 */
	private static boolean isModified(String sStatus) {
		// Modified files are shown with " M" prefix. Committed files have no
		// status at all.
		return !"??".equals(sStatus);
	}

	/**
	 * A staged new file ("A") is reported as not controlled, the same as "??".
	 */
	private static boolean isUntracked(String sStatus) {
		return ("??".equals(sStatus) || "A".equals(sStatus));
	}
}
