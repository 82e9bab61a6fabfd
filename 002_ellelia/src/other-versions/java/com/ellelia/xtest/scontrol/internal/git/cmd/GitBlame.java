/*
 * Runs git blame in porcelain mode on one file and turns its output into FileAnnotations. blame()
 * executes the command and passes stdout to parseOutput. parseOutput walks the output line by
 * line, builds one annotation line per commit header block and reuses it for later lines from the
 * same commit. Author e-mail addresses found on the way are recorded in the authors preferences,
 * which are looked up lazily and cached per instance.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GitBlame extends GitCommand {
  
  /**
   * Cached by getAuthorsPreferences on the first non-null lookup; while it stays null, every call
   * asks the preferences service again.
   */
  private IAuthorsPreferences _authorsPreferences;
  
  private static final String AUTHOR_TIME_TAG = "author-time ";
  private static final String AUTHOR_TAG = "author ";
  private static final String AUTHOR_MAIL_TAG = "author-mail ";
    
  private static final String CMD = "blame";
  
  public GitBlame( IScmPreferences prefs, String sWorkspace, String sLocalPath ) {
    super( prefs, sWorkspace, GitSourceControl.getLocalFile( sLocalPath, sWorkspace ) );
  }
  
  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    // -p selects porcelain output, whose "author", "author-mail" and "author-time" tag lines
    // parseOutput depends on.
    cmds.add( "-p" );
    cmds.add( getPath() );
    return cmds.toArray( UString.EMPTY );
  }
  
  @Override
  protected String getId() {
    return CMD;
  }
  
  public FileAnnotations blame() throws SourceControlException {
    executeCommand();
    InputStream is = getStdOutStream();
    return parseOutput( is );
  }
  
  /**
   * Parses the porcelain output of git blame (-p): header lines start with the
   * commit hash, followed by "author", "author-mail" and "author-time" tags.
   */
  public FileAnnotations parseOutput( InputStream stream ) {
    FileAnnotations anno = new FileAnnotations();
    
    Map<String,FileAnnotations.AnnotationLine> lines = new HashMap<String,FileAnnotations.AnnotationLine>();
    String sNewRevision = null;
    String sNewAuthor = null;
    String sAuthorMail = null;
    long newDate = 0;
    // Holds the line read just before the current one, because the commit header that names the
    // revision comes directly before its "author" tag.
    String sPreviousLine = null;
    
    for (String sLine : VCMCommandUtil.lines(stream, "UTF-8")) {
      if (sLine.startsWith(AUTHOR_TAG)) {
        sNewAuthor = readTagFromLine(sLine);
        // For example, a previous line "a1b2c3 12 12 2" gives the revision "a1b2c3".
        sNewRevision = readRevisionFromLine(sPreviousLine);
      }
      else if (sLine.startsWith(AUTHOR_MAIL_TAG)) {
        sAuthorMail = readTagFromLine(sLine);
        sAuthorMail = StringUtil.removeChars(sAuthorMail, Arrays.asList(new Character[]{'>', '<'}));
      }
      else if (sLine.startsWith(AUTHOR_TIME_TAG)) {
        String sAuthorTime = readTagFromLine(sLine);
        try {
          // Git reports seconds since the epoch, so 1700000000 becomes 1700000000000. If parsing
          // fails, newDate keeps the value from the previous commit.
          newDate = Long.parseLong(sAuthorTime) * 1000; //convert to milliseconds
        }
        catch (NumberFormatException ex) {
          Logger.getLogger().warn(ex.getLocalizedMessage());
        }
        // Runs before the mail is reset, so the author name read earlier is paired with this
        // block's address; nothing is recorded when the block had no author-mail tag.
        updateEmailMapping(sNewAuthor, sAuthorMail);
        
        FileAnnotations.AnnotationLine line = addLine(anno, sNewRevision, newDate, sNewAuthor);
        // Keyed by revision so that later header lines of the same commit can reuse this
        // annotation line.
        lines.put(sNewRevision, line);
        // Prevents one commit's address from being attached to the next commit's author when that
        // block has no author-mail tag.
        sAuthorMail = null; //reset mail
      }
      else {
        // A repeated commit brings only a header line starting with its hash, so the first stored
        // revision that prefixes the line supplies the annotation. Lines that match nothing, such
        // as file content or other tags, add no annotation.
        Iterator<Map.Entry<String, FileAnnotations.AnnotationLine>> iterator = lines.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<String, FileAnnotations.AnnotationLine> entry = iterator.next();
          String sPreviousRevision = entry.getKey();
          if (sLine.startsWith(sPreviousRevision)) {
            anno.addLineAnnotation(entry.getValue());
            break;
          }
        }
      }
      
      sPreviousLine = sLine;
    }

    // Check if there are any merged local diffs by searching the GIT "locally modified revision"
    anno.setMergedWithLocalDiffs(lines.get("0000000000000000000000000000000000000000") != null);
    return anno;
  }
  
  private void updateEmailMapping( String sAuthor, String sAuthorMail ) {
    if (sAuthorMail == null) {
      return;
    }
    IAuthorsPreferences preferences = getAuthorsPreferences(getPreferences().getContext());
    if (preferences != null) {
      preferences.addEmail(sAuthor, sAuthorMail);
    }
  }
  
  private IAuthorsPreferences getAuthorsPreferences( IParasoftServiceContext context ) {
    if (_authorsPreferences == null) {
      _authorsPreferences = PreferencesServiceUtil.getPreferences(IAuthorsPreferences.class, context);
    }
    return _authorsPreferences;
  }
  
  /**
   * Read revision from line (for example from line: "12345678 (XYZ" it return: "12345678"
  */  
  private static String readRevisionFromLine( String sLine ) {
    // When there is no previous line, the revision is an empty string.
    if(sLine == null){
     return "";
    }
    int sep = sLine.indexOf(' ');
    // A header line with no space is taken whole as the revision.
    if (sep < 0) {
      sep = sLine.length();
    }
    return sLine.substring(0, sep).trim();
  }
  
  /**
   * Returns everything after the first space, trimmed, so "author Some Name" gives "Some Name".
   * Callers pass only lines that matched a tag prefix ending in a space, so indexOf never returns
   * -1 here.
   */
  private static String readTagFromLine(String sLine) {
    int sep = sLine.indexOf(' ');
    return sLine.substring(sep).trim();
  }
  
  /**
   * Adds new line to file
   */
  private static FileAnnotations.AnnotationLine addLine( FileAnnotations anno, String revision, long date, String author ) {
    FileAnnotations.AnnotationLine add = null;
    
    // For the special revision, the shared LOCALLY_MODIFIED entry is added in place of a new line,
    // so the date and author are not kept for it.
    if("0000000000000000000000000000000000000000".equals(revision)) {
      add = FileAnnotations.LOCALLY_MODIFIED;
    }
    else {
      add = new FileAnnotations.AnnotationLine( revision, date, author );
    }
    anno.addLineAnnotation( add );
    return add;
  }
}
