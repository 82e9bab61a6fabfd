/*
 * Runs "git branch -a" and finds the symbolic pointer line for a given head tag, such as a remote
 * HEAD that points to a branch. getHeadPointerValue decodes the captured output with the
 * platform's native encoding. It returns the trimmed text after "->" on the first matching line,
 * or null if no line matches or reading fails.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class GitHeadPointer extends GitCommand {

  private String _headTag;

  /**
   * Protected, so it is only built from this package or by subclasses.
   */
  protected GitHeadPointer( IScmPreferences prefs, String sWorkspace, String headTag ) {
    super( prefs, sWorkspace );
    _headTag = headTag;
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    cmds.add( "-a" );
    return cmds.toArray( UString.EMPTY );
  }

  private static final String CMD = "branch";
  private static final String ARROW = "->";

  @Override
  protected String getId() {
    return CMD;
  }

  public String getHeadPointerValue() throws SourceControlException {
    executeCommand();
    final InputStream is = new ByteArrayInputStream( this.getOutputBuffer() );
    final BufferedReader bufReader = new BufferedReader( new InputStreamReader( is, EncodingUtil.getNativeEncoding() ) );
    String line = null;
    try {
      while( (line = bufReader.readLine()) != null ) {
        int arrowIndex = -1;
        // The arrow index is only computed once the trimmed line starts with the tag. Example: "
        // remotes/origin/HEAD -> origin/main" moves past the two arrow characters, then skips one
        // more for the space, giving "origin/main".
        if( line.trim().startsWith( _headTag ) && (arrowIndex = line.indexOf( ARROW )) != -1 ) {
          arrowIndex += ARROW.length();
          String headPointerValue = line.substring( arrowIndex + 1, line.length() );
          return headPointerValue.trim();
        }
      }
    }
    catch( IOException e ) {
      // A read failure is only logged, and the method then returns null as if nothing matched.
      Logger.getLogger().error( e );
    }
    return null;
  }

}
