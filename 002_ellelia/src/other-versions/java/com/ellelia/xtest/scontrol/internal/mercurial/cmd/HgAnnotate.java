/*
 * Runs Mercurial annotate for a workspace file and turns each output line into an annotation
 * holding a revision name, date and author. annotate runs the command, resolves the first
 * workspace path against the run directory, and fetches that file's history from the source
 * control object. parseOutput looks up the short changeset on each line in a map built from that
 * history, keyed by the first twelve characters of each revision name.
 */
package com.ellelia.xtest.scontrol.internal.mercurial.cmd;

import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.VCMCommandUtil;
import com.ellelia.xtest.scontrol.internal.mercurial.HgSourceControl;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Command - hg annotate --changeset --file {path}
 */
public class HgAnnotate extends HgCommand {

  private static final String CMD = "annotate";

  /**
   * Prefix length used to key history revisions so they match the short changeset ids that
   * annotate prints with --changeset.
   */
  private static final int SHORT_CHANGESET_LEN = 12;


  public HgAnnotate(IScmPreferences prefs, String sWorkspace, File file) {
    super(prefs, sWorkspace, file);
  }


  public FileAnnotations annotate(HgSourceControl sc) throws SourceControlException {
    // The command runs before the path check, so it also runs when there is no workspace path and
    // an empty result is returned.
    executeCommand();

    InputStream is = getStdOutStream();
    String sPath = UCollection.getFirstElement(getWorkspacePaths());
    if (sPath == null) {
      Logger.getLogger().warn("Returning empty FileAnnotations");
      return new FileAnnotations();
    }
    File file = new File(getRunDirectory(), sPath);
    return parseOutput(is, sc.getHistory(file));
  }

  @Override
  protected String[] getCommand() {
    List<String> cmd = getBaseCommand();

    // With --file, each output line carries the file name after the changeset, the layout
    // getChangesetAndPath parses.
    cmd.add("--changeset");
    cmd.add("--file");
    List<String> paths = getWorkspacePaths();
    for (String path : paths) {
      cmd.add(path);
    }

    return UString.toArray(cmd);
  }

  @Override
  protected String getId() {
    return CMD;
  }

  /**
   * Parse output text for annotations of given file revision. Expects lines in the form
   * "changeset path: text".
   */
  public static FileAnnotations parseOutput(InputStream is, HistoryTree history) {
    FileAnnotations result = new FileAnnotations();
    Map<String,Revision> revMap = getRevMap(history);
    for (String sLine : VCMCommandUtil.lines(is)) {
      // Blank or malformed lines give null here and add no annotation.
      String[] parts = getChangesetAndPath(sLine);
      if (parts != null) {
        String changeset = parts[0];
        Revision rev = revMap.get(changeset);
        // An unknown changeset falls back to the history's first revision; a line is marked
        // locally modified only when that is also null.
        if (rev == null) {
          Logger.getLogger().warn("Missing rev in history: " + changeset);
          rev = history.getFirstRevision();
        }
        if (rev != null) {
          FileAnnotations.AnnotationLine line = new FileAnnotations.AnnotationLine(rev.getName(),
                                                                                   rev.getDate(),
                                                                                   rev.getAuthor());
          result.addLineAnnotation(line);
        } else {
          result.addLineAnnotation(FileAnnotations.LOCALLY_MODIFIED);
        }
      }
    }
    return result;
  }

  private static String[] getChangesetAndPath(String sLine) {
    if (UString.isEmptyTrimmed(sLine)) {
      return null;
    }
    // A space must come before the first colon: "a1b2c3d4e5f6 src/A.java: int x;" yields
    // ["a1b2c3d4e5f6", "src/A.java"], while a line whose first colon precedes its first space is
    // rejected.
    int index1 = sLine.indexOf(' ');
    int index2 = sLine.indexOf(':');
    if (index1 < 0 || index2 <= index1) {
      Logger.getLogger().warn("Unexpected annotate line format: " + sLine);
      return null;
    }
    String sChangeset = sLine.substring(0, index1).trim();
    String sPath = sLine.substring(index1 + 1, index2).trim();
    return new String[]{sChangeset, sPath};
  }

  private static Map<String,Revision> getRevMap(HistoryTree history) {
    Map<String,Revision> result = new HashMap<String,Revision>();
    Iterator<Revision> it = history.iterator();
    while (it.hasNext()) {
      Revision rev = it.next();
      // Each revision name needs at least twelve characters, or substring throws; revisions
      // sharing a prefix overwrite earlier entries.
      String changeset = rev.getName().substring(0, SHORT_CHANGESET_LEN);
      result.put(changeset, rev);
    }
    return result;
  }

}
