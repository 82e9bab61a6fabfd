/*
 * Builds an svn checkout command that fetches a URL at a revision into a destination directory, by
 * running in that directory and checking out to the current directory.
 */
package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SVN checkout command.
 */
public class SVNCheckout extends SVNCommand {

  public SVNCheckout( String sURL, File destDir, String sUser, String sPassword, IScmPreferences prefs) {
    // Defaults to the HEAD revision and a recursive checkout.
    this(sURL, destDir, "HEAD", true, sUser, sPassword, prefs);  //$NON-NLS-1$
  }

  public SVNCheckout( String sURL, File destDir, String sRevision,boolean bRecursive, String sUser, String sPassword, IScmPreferences prefs) {
    super( sURL, sUser, sPassword,prefs);
    _sRevision = sRevision;
    _bRecursive = bRecursive;
    // Runs inside the destination directory, so checkout places files there, because the target
    // path is the current directory.
    setRunDirectory( destDir.getAbsolutePath() );
  }

  protected String[] getCommand() {
    
    List<String> cmd = new ArrayList<>();
    cmd.add(COMMAND_CHECKOUT);


    cmd.add("-r");
    cmd.add(_sRevision);

    cmd.add("-q");

    // -N limits the checkout to the top directory; -q keeps output quiet.
    if(!_bRecursive) {
      cmd.add("-N");
    }
    // The URL goes in unquoted, then '.' as the target, which is destDir since the command runs
    // there.
    cmd.add( getPath() );
    cmd.add(".");
    
    return createCommand( UString.toArray( cmd ));
    
  }
  
  
  protected String getId() {
    return COMMAND_CHECKOUT;
  }


  
  private final String _sRevision;
  private final boolean _bRecursive;
  
  private static final String COMMAND_CHECKOUT = "checkout";
}
