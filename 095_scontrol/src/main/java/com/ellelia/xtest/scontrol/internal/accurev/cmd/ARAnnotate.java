/*
 * Runs "annotate" on one file, optionally at a given version, and turns each output line into a
 * line annotation holding a named version, a timestamp and an author. getAnnotations executes the
 * command and passes standard output to parseAnnotateOutput, which parses lines in order through
 * parseLine. parseLine maps each raw version to a named one via ARUtil, using the current depot
 * and the streams cache. In virtual versions mode the annotations are rewritten through
 * changeRealToVirtual from the file history. Lines reported as locally modified get a shared
 * marker instead.
 */
package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.ConcurrentDateFormat;
import com.ellelia.xtest.scontrol.internal.accurev.ARHistoryTree;
import com.ellelia.xtest.scontrol.internal.accurev.ARRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;
import com.ellelia.xtest.scontrol.internal.accurev.ARWorkspacesCache;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Executes annotate command to obtain code responsibility information for a changed file.
 */
public class ARAnnotate extends ARFileCommand {

  /**
   * A null or blank value leaves the -v flag out of the command.
   */
  private String _sVersion = null;
  private ARSourceControl _sourceControl = null;

  public ARAnnotate(ARSourceControl sourceControl, File file) {
    super(sourceControl, file);
    _sourceControl = sourceControl;
  }

  public void setVersion(String sVersion) {
    _sVersion = sVersion;
  }

  public FileAnnotations getAnnotations() throws SourceControlException {
    executeCommand();
    return parseAnnotateOutput(getStdOut());
  }

  /**
   * Every \r and \n is a separator, so empty lines and CRLF pairs yield no tokens, and blank-only
   * lines are skipped too. The annotation for line n therefore comes from the n-th non-blank
   * output line, and one malformed line aborts the whole parse.
   */
  public FileAnnotations parseAnnotateOutput(String sOutput) throws SourceControlException {
    FileAnnotations annots = new FileAnnotations();
    StringTokenizer tokenizer = new StringTokenizer(sOutput, "\r\n");
    while (tokenizer.hasMoreTokens()) {
      String sLine = tokenizer.nextToken();
      if (UString.isNonEmptyTrimmed(sLine)) {
        annots.addLineAnnotation(parseLine(sLine));
      }
    }

    ARRepositoryProperties properties = getProperties();
    if (properties != null && properties.isVirtualVersionsMode()) {
      annots = changeRealToVirtual(annots);
    }

    annots.setMergedWithLocalDiffs(true);
    return annots;
  }

  @Override
  protected String[] getCommand() {
    // Capacity 5 covers the longest form: subcommand, -v, version, format flag and file name.
    List<String> cmd = new ArrayList<>(5);
    cmd.add(ANNOTATE);

    if (UString.isNonEmptyTrimmed(_sVersion)) {
      cmd.add(VERSION_FLAG);
      cmd.add(_sVersion);
    }

    cmd.add(FORMAT);

    File file = getFile();
    if (file != null) {
      // Only the bare file name is passed, not its path; a null file gives a command with no file
      // argument.
      cmd.add(getQuoted(file.getName()));
    }
    String[] asCmd = cmd.toArray(new String[cmd.size()]);
    return getFullCommand(asCmd);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getId() {
    return ANNOTATE;
  }

  private FileAnnotations.AnnotationLine parseLine(String sLine)
      throws SourceControlException {
    String sUser = null;
    String sDate = null;
    String sTime = null;
    String sVersion = null;

    // After the version token the expected order is user name, date, time, and any further tokens
    // are ignored. For tokens "V A B D T rest", where only D contains '/', the user becomes "A B",
    // the date D and the time T.
    StringTokenizer tokenizer = new StringTokenizer(sLine, " ");
    if (tokenizer.hasMoreTokens()) {
      sVersion = tokenizer.nextToken();
      // A first token equal to "Modified" ends parsing at once with the shared locally-modified
      // marker; no user or date is needed.
      if (MODIFIED.equals(sVersion)) {
        return FileAnnotations.LOCALLY_MODIFIED;
      } else if (tokenizer.hasMoreTokens()) {
        sUser = tokenizer.nextToken().trim();
      } else {
        throw new SourceControlException(INVALID_LINE_MSG + sLine);
      }
    } else {
      throw new SourceControlException(INVALID_LINE_MSG + sLine);
    }

    // next line parts
    if (tokenizer.hasMoreTokens()) {
      sDate = tokenizer.nextToken();
      // In some cases the user name may contain spaces.
      while (!isDateToken(sDate) && tokenizer.hasMoreTokens()) {
        sUser += ' ' + sDate;
        sDate = tokenizer.nextToken();
      }
    } else {
      throw new SourceControlException(INVALID_LINE_MSG + sLine);
    }
    if (tokenizer.hasMoreTokens()) {
      sTime = tokenizer.nextToken();
    } else {
      throw new SourceControlException(INVALID_LINE_MSG + sLine);
    }

    long lTime = parseDate(sDate, sTime);

    String sNamedVersion = getNamedVersion(sVersion);
    return new FileAnnotations.AnnotationLine(sNamedVersion, lTime, sUser);
  }

  protected FileAnnotations changeRealToVirtual(FileAnnotations annots)
      throws SourceControlException {
    HistoryTree history = _sourceControl.getHistory(getFile());
    if (!(history instanceof ARHistoryTree)) {
      Logger.getLogger().warn("Expected " + ARHistoryTree.class.getSimpleName() + " instance. Got: " + history); //$NON-NLS-1$ //$NON-NLS-2$
      return annots;
    }

    ARHistoryTree arHistory = (ARHistoryTree)history;
    Map<String, Revision> virtualRevisions = new HashMap<>();
    FileAnnotations virtAnnots = new FileAnnotations();
    int linesCount = annots.getLineCount();
    for (int i = 1; i <= linesCount; i++) {
      FileAnnotations.AnnotationLine line = annots.getAnnotationForLine(i);
      if (annots.isLocallyModified(i)) {
        virtAnnots.addLineAnnotation(line);
        continue;
      }

      // Promotions are cached per real revision, so repeated revisions query the history once. A
      // null result is not cached and is looked up again for the next line with that revision. The
      // virtual revision supplies name and date, while the original author is kept.
      Revision virtual = virtualRevisions.get(line.getRevision());
      if (virtual == null) {
        virtual = arHistory.getNextPromotion(line.getRevision());
        if (virtual != null) {
          virtualRevisions.put(line.getRevision(), virtual);
        }
      }
      if (virtual != null) {
        String sName = virtual.getName();
        long lTime = virtual.getDate();
        virtAnnots.addLineAnnotation(new FileAnnotations.AnnotationLine(sName, lTime, line.getAuthor()));
      } else {
        virtAnnots.addLineAnnotation(line);
      }
    }
    return virtAnnots;
  }

  /**
   * Resolves the named version for the given revision.
   */
  protected String getNamedVersion(String sRevision) throws SourceControlException {
    return ARUtil.getNamedVersion(sRevision, getCurrentDepot(), _sourceControl.getStreamsCache());
  }

  /**
   * The index must be greater than 0, so a token that starts with '/' or has none is not a date.
   */
  private static boolean isDateToken(String sToken) {
    if (sToken.indexOf('/') > 0) {
      return true;
    }
    return false;
  }

  /**
   * Date and time are joined with a space and parsed as "yyyy/MM/dd HH:mm:ss". A mismatch is
   * logged and rethrown as SourceControlException whose message quotes the time token.
   */
  private static long parseDate(String sDate, String sTime)
      throws SourceControlException {
    try {
      Date date = DATE_FORMAT.parse(sDate + ' ' + sTime);
      return date.getTime();
    } catch (ParseException e) {
      Logger.getLogger().warn(e);
      throw new SourceControlException("Unexpected date format: " + sTime); //$NON-NLS-1$
    }
  }

  /**
   * The depot comes from the repository path's stream when a path is set. Otherwise the workspace
   * holding the file is looked up, and a file outside every known workspace raises an exception.
   */
  private String getCurrentDepot() throws SourceControlException {
    if (getRepositoryPath() != null) {
      String sStream = getRepositoryPath().getStream();
      return _sourceControl.getStreamsCache().getDepotName(sStream);
    }

    ARWorkspacesCache wsCache = _sourceControl.getWorkspacesCache();
    ARShowWorkspaces.ARWorkspaceInfo info = wsCache.getWorkspaceInfo(getFile());
    if (info == null) {
      throw new SourceControlException(
          "Path doesn't belong to any workspace: " + getFile().getAbsolutePath()); //$NON-NLS-1$
    }

    return info.getDepotName();
  }

  private static final ConcurrentDateFormat DATE_FORMAT = new ConcurrentDateFormat(
                                                            "yyyy/MM/dd HH:mm:ss"); //$NON-NLS-1$

  private static final String MODIFIED = "Modified"; //$NON-NLS-1$

  private static final String ANNOTATE = "annotate"; //$NON-NLS-1$

  private static final String FORMAT = "-fvud"; //$NON-NLS-1$

  private static final String INVALID_LINE_MSG = "Unexpected annotate line: "; //$NON-NLS-1$

}
