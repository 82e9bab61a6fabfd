/*
 * Works out which Subversion repository a local path belongs to by running svn info on it. If a
 * description stored in the preferences under the SVN key covers the working copy URL, that
 * description is returned. Otherwise a new description is built from the repository root URL, with
 * empty credentials and a flag asking for user input. Explained errors are rethrown, while any
 * other source control error is read as "not a working copy" and gives null.
 */
package com.ellelia.xtest.scontrol.internal.svn;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNInfo;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNVersion;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

public class SVNRepositoryRecognizer extends AbstractRepositoryRecognizer {

  SVNRepositoryRecognizer( IScmPreferences pref ) {
    super( pref );
  }

  @Override
  public RepositoryDescription recognizeRepository( String sPath )
    throws SourceControlException {

    RepositoryDescription desc = null;

    try {
      SVNInfo svnInfo = new SVNInfo( sPath,
                                     null,
                                     null,
                                     getPreferences() );

      SVNInfo.Info info = svnInfo.getInfo();

      String sURL = info.getURL();

      // With no URL from svn info there is nothing to match, so null is returned. The finally
      // block still logs this result.
      if ( sURL == null ) {
        return null;
      }

      // Search, whether we have a predefined description with same url
      desc = findRepositoryForURL( sURL );
      // A configured description takes priority over building a new one from the root.
      if ( desc != null ) {
        return desc;
      }

      String sRootURL = info.getRootUrl();

      if ( UString.isEmpty( sRootURL ) ) {
        SVNURL url = new com.ellelia.xtest.scontrol.internal.svn.SVNURL( sURL );

        sRootURL = SVNURL.createURL( url.getProtocol(),
                                     url.getHost(),
                                     url.getPort(),
                                     "/",
                                     false );
      }

      com.ellelia.xtest.scontrol.internal.svn.SVNURL url = new com.ellelia.xtest.scontrol.internal.svn.SVNURL(
        sRootURL );

      SVNRepositoryProperties properties = new SVNRepositoryProperties( url );
      SVNRepositoryCredentials creds = new SVNRepositoryCredentials( "", "" );

      desc = new RepositoryDescription( properties, creds );
      // The credentials above are empty, so the caller is told to ask the user for them.
      desc.setUserInputRequired( true );
      return desc;
    } catch( ExplainedSourceControlException e ) {
      // This catch must come before the general one: explained errors reach the caller rather than
      // being swallowed.
      throw e;
    } catch( SourceControlException e ) {
      // no working copy
    } finally {
      // Runs on every exit, including the early returns, and logs the path together with the
      // result (possibly null).
      Logger.getLogger().debug( "recognizeSVNRepository(" + sPath + "): " + desc );
    }

    // This line is reached only after a swallowed SourceControlException, so desc is still null
    // here.
    return desc;
  }

  @Override
  public String checkAvailability() {
    String[] asCommand = new SVNVersion( getPreferences() ).getCommand();
    return SourceControlUtil.isCommandAvailable( asCommand );
  }

  /**
   * Returns the first stored description, in preference order, whose URL equals sUrl or is a path
   * prefix of it. Returns null if none matches.
   */
  private RepositoryDescription findRepositoryForURL( String sUrl ) {
    RepositoryDescription result = null;

    RepositoryDescription[] aDescriptions = getPreferences().getRepositoryDescriptions( SVNSourceControlService.KEY );

    for( RepositoryDescription desc : aDescriptions ) {
      SVNRepositoryProperties props = (SVNRepositoryProperties)desc.getRepositoryProperties();
      String sDefinedUrl = props.getURL().getURL();

      if( sUrl.equals( sDefinedUrl ) ) {
        result = desc;
        break;
      }

      if( !sDefinedUrl.endsWith( "/" ) ) {
        sDefinedUrl += '/';
      }

      if( sUrl.startsWith( sDefinedUrl ) ) {
        result = desc;
        break;
      }
    }

    return result;
  }

}
