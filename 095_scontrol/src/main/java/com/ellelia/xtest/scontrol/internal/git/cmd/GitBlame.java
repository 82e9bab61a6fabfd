/*
 * Runs git blame in porcelain mode on one file and turns its output into a FileAnnotations with
 * one entry per blamed line. blame() executes the command and passes stdout to parseOutput.
 * parseOutput walks the lines and keeps the current commit's revision, author, mail and time in
 * locals. The author-time line completes a commit's header: its annotation is built then and
 * stored by revision, so later header lines for the same commit reuse it. Author e-mails found
 * along the way are added to the authors preferences, which are fetched once and cached.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.authors.IAuthorsPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.VCMCommandUtil;
import com.ellelia.xtest.scontrol.internal.git.GitSourceControl;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manage the git blame command and output.
 */
public class GitBlame extends GitCommand {
  private static final String AUTHOR_TIME_TAG = "author-time ";
  private static final String AUTHOR_TAG = "author ";
  private static final String AUTHOR_MAIL_TAG = "author-mail ";
  private static final String CMD = "blame";

  public GitBlame(IScmPreferences preferences,String sWorkspace, String sLocalPath) {
    super(preferences, sWorkspace,GitSourceControl.getLocalFile(sLocalPath, sWorkspace));
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    // -p selects porcelain output: each header line begins with the commit hash, and the author,
    // author-mail and author-time lines appear only the first time a commit is seen; parseOutput
    // depends on that layout.
    cmds.add("-p");
    String path = getPath();
    if (!UString.isEmpty(path)) {
      cmds.add(path);
    }
    return cmds.toArray(UString.EMPTY);
  }

  @Override
  protected String getId() {
    return CMD;
  }

  public FileAnnotations blame() throws SourceControlException {
    executeCommand();
    InputStream is = getStdOutStream();
    return parseOutput(is);
  }

  public FileAnnotations parseOutput(InputStream stream) {
    FileAnnotations anno = new FileAnnotations();
    Map<String,FileAnnotations.AnnotationLine> lines = new HashMap<>();
    String sNewRevision = null;
    String sNewAuthor = null;
    String sAuthorMail = null;
    long newDate = 0;
    String sPreviousLine = null;

    for (String sLine : VCMCommandUtil.lines(stream, "UTF-8")) {
      if (sLine.startsWith(AUTHOR_TAG)) {
        sNewAuthor = readTagFromLine(sLine);
        // The author line directly follows the commit header, so the revision is the first word of
        // the previous line, e.g. "a1b2 7 7 1" gives "a1b2".
        sNewRevision = readRevisionFromLine(sPreviousLine);
      } else if (sLine.startsWith(AUTHOR_MAIL_TAG)) {
        sAuthorMail = readTagFromLine(sLine);
        // The angle brackets around the address are dropped before it is stored.
        sAuthorMail = StringUtil.removeChars(sAuthorMail, Arrays.asList(new Character[] { '>', '<' }));
      } else if (sLine.startsWith(AUTHOR_TIME_TAG)) {
        String sAuthorTime = readTagFromLine(sLine);
        try {
          // Git reports the time in seconds
          newDate = Long.parseLong(sAuthorTime) * 1000;
        } catch (NumberFormatException ex) {
          // On a bad number newDate keeps its prior value: 0 before the first commit, otherwise
          // the last parsed time.
          Logger.getLogger().warn(ex.getLocalizedMessage());
        }
        updateEmailMapping(sNewAuthor, sAuthorMail);
        lines.put(sNewRevision, addLine(anno, sNewRevision, newDate, sNewAuthor));
        // Cleared so that a later commit with no author-mail line does not map its author to this
        // address.
        sAuthorMail = null;
      } else {
        // A header line of a commit already stored starts with its revision, so that commit's
        // annotation is added once more for the blamed line; a commit's first header matches
        // nothing yet and is counted at its author-time line instead, and content lines start with
        // a tab so they never match.
        Set<Map.Entry<String,FileAnnotations.AnnotationLine>> entries = lines.entrySet();
        for (Map.Entry<String, FileAnnotations.AnnotationLine> entry : entries) {
          String sPreviousRevision = entry.getKey();
          if (sLine.startsWith(sPreviousRevision)) {
            anno.addLineAnnotation(entry.getValue());
            break;
          }
        }
      }
      sPreviousLine = sLine;
    }
    // Local changes are flagged when any line was attributed to the NOT_COMMITTED revision.
    anno.setMergedWithLocalDiffs(lines.get(NOT_COMMITTED) != null);
    return anno;
  }
  private IAuthorsPreferences _authorsPreferences;

  private void updateEmailMapping(String sAuthor, String sAuthorMail) {
    if (sAuthorMail == null) {
      return;
    }
    // The preferences are looked up once per command and cached; if none are found, the mail is
    // not recorded.
    IAuthorsPreferences preferences = getAuthorsPreferences(getPreferences().getContext());
    if (preferences != null) {
      preferences.addEmail(sAuthor, sAuthorMail);
    }
  }

  private IAuthorsPreferences getAuthorsPreferences(IParasoftServiceContext context) {
    if (_authorsPreferences == null) {
      _authorsPreferences = PreferencesServiceUtil.getPreferences(IAuthorsPreferences.class, context);
    }
    return _authorsPreferences;
  }

  private static String readRevisionFromLine(String sLine) {
    if (sLine == null) {
      return "";
    }
    int sep = sLine.indexOf(' ');
    if (sep < 0) {
      sep = sLine.length();
    }
    return sLine.substring(0, sep).trim();
  }

  private static String readTagFromLine(String sLine) {
    int sep = sLine.indexOf(' ');
    // Only called for lines starting with a tag that ends in a space, so indexOf never returns -1
    // here; e.g. "author-time 12" gives "12", which becomes 12000 ms.
    return sLine.substring(sep).trim();
  }

  private static FileAnnotations.AnnotationLine addLine(FileAnnotations anno, String revision, long date, String author) {
    FileAnnotations.AnnotationLine add = null;
    if ("0000000000000000000000000000000000000000".equals(revision)) {
      // Every uncommitted line shares the single LOCALLY_MODIFIED instance instead of getting a
      // new entry.
      add = FileAnnotations.LOCALLY_MODIFIED;
    }else {
      add = new FileAnnotations.AnnotationLine(revision, date, author);
    }
    anno.addLineAnnotation(add);
    return add;
  }


}
