/*
 * Runs svn cat for one path, optionally at a given revision, and returns the command's standard
 * output as the file content stream; the command runs when getFileContent is called.
 */
package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.io.InputStream;

/**
 * SVN cat command. Reads file content and returns it
 * as a input stream. 
 */
public class SVNCat extends SVNCommand {

  public SVNCat( String sPath, String sUser, String sPassword, IScmPreferences prefs ) {
    this( sPath, null, sUser, sPassword, prefs );
  }
  
  public SVNCat( String sPath, String sRevision, String sUser, String sPassword, IScmPreferences prefs ) {
    super( sPath, sUser, sPassword, prefs );
    _sRevision = sRevision;
  }
  
  public InputStream getFileContent() throws SourceControlException {
    executeCommand();
    return getStdOutStream();
  }

  protected String[] getCommand() {
    String[] asArgs;
    // The shorter constructor leaves the revision null; a revision that UString.isEmptyTrimmed
    // accepts omits -r, and any other is passed to -r unchanged.
    if ( UString.isEmptyTrimmed(_sRevision) ){
      asArgs = new String[] { "cat", quotedPath() };
    }
    else{
     asArgs = new String[] { "cat", "-r", _sRevision, quote( getPath() ) };
    }
   
    return createCommand( asArgs );
  }
  
  protected String getId() {
    return "cat";
  }

  private String _sRevision = null;
}
