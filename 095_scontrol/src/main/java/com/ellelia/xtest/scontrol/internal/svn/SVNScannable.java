/*
 * Lets an SVN repository be scanned by revision. History is read by running svn log on the branch
 * URL and feeding the entries to the given scan processor. A single file is fetched with svn cat
 * at a given revision and copied into a stream. The credentials and properties come from the
 * description, and an SVNSourceControl built from the same description supplies the preferences
 * and the local-to-repository path mapping. update and cleanup do nothing.
 */
package com.ellelia.xtest.scontrol.internal.svn;

import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.scanner.IScanProcessor;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCat;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNLog;
import com.ellelia.xtest.scontrol.scanner.RevisionScannableSourceControl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class SVNScannable extends RevisionScannableSourceControl {

  private final SVNSourceControl _sc;
  private final SVNRepositoryProperties _props;
  private final SVNRepositoryCredentials _creds;

  protected SVNScannable( RepositoryDescription desc, IScmPreferences pref ) {
    super( desc );
    _props = (SVNRepositoryProperties)desc.getRepositoryProperties();
    _creds = (SVNRepositoryCredentials)desc.getRepositoryCredentials();
    _sc = new SVNSourceControl( desc, pref );
    // This private instance runs with its cache turned off.
    _sc.setCacheEnabled( false );
  }

  public void update( List<String> scanDirectories ) throws SourceControlException {
  }

  public String getRepositoryPath( String sLocalPath ) throws SourceControlException {
    File file = new File( sLocalPath );
    return _sc.getRepositoryPath( file ).toExternalForm();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doScanHistory( IScanProcessor scanProcessor, final String sRepositoryPath, final String sBranch,
                                final long lFrom, final long lTo ) throws SourceControlException {
    // A bound of zero or less means that side of the date range is open, which is passed to svn
    // log as null.
    final Date fromDate = lFrom > 0 ? new Date( lFrom ) : null;
    final Date toDate = lTo > 0 ? new Date( lTo ) : null;

    SVNLog log = new SVNLog(
      createSVNUrl( sBranch ),
      sBranch,
      new String[] { sRepositoryPath },
      _creds.getUser(),
      _creds.getPassword(),
      _sc.getPreferences(),
      fromDate,
      toDate,
      true,
      true );

    // The processor must be set before log() runs, because that call delivers the entries to it.
    log.setIncludeRevisionFlag( true );

    log.setScanProcessor( scanProcessor );
    log.log();
  }

  private String createSVNUrl( final String sBranch ) {
    SVNURL url = _props.getURL();
    String sUrlPath = createPath( url.getPath(), sBranch );
    return SVNURL.createURL(
      url.getProtocol(),
      url.getHost(),
      url.getPort(),
      sUrlPath,
      true );
  }

  /**
   * Adds a slash only when the prefix is non-blank, the branch lacks a leading slash and the
   * prefix does not already end in one. For example, "/repo" + "trunk" gives "/repo/trunk", and a
   * blank prefix + "trunk" gives "trunk". A null branch throws.
   */
  private static String createPath( final String sPathPrefix, final String sBranch ) {
    StringBuilder path = new StringBuilder();

    if( sPathPrefix != null && sPathPrefix.trim().length() > 0 ) {
      path.append( sPathPrefix );
    }

    if( !sBranch.startsWith( "/" ) && path.length() > 0 ) {
      if( path.charAt( path.length() - 1 ) != '/' ) {
        path.append( '/' );
      }
    }

    path.append( sBranch );
    return path.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doUpdateToStream(
    final String sRepositoryPath,
    final String sBranch,
    final String sRevision,
    final OutputStream outputStream ) throws SourceControlException {

    SVNURL url = _props.getURL();
    String path = url.getPath();

    // sRepositoryPath is expected to start with '/', so its first character is dropped to avoid a
    // double slash. For example, "/repo/" + "/src/A.java" gives "/repo/src/A.java".
    if( path.endsWith( "/" ) ) {
      path += sRepositoryPath.substring( 1 );
    } else {
      path += sRepositoryPath;
    }
    String scanURL = SVNURL.createURL( url.getProtocol(), url.getHost(), url.getPort(), path, true );
    // The revision is added as a peg revision after encoding, so the '@' itself is not escaped.
    scanURL += '@' + sRevision;

    SVNCat cat = new SVNCat( scanURL, _creds.getUser(), _creds.getPassword(), _sc.getPreferences() );

    InputStream content = cat.getFileContent();

    // When svn cat returns no content, nothing is written to the stream.
    if( content == null ) {
      return;
    }

    try {
      IOUtils.copy( content, outputStream );
    } catch( IOException e ) {
      throw new SourceControlException( e );
    }
  }

  public void cleanup() throws SourceControlException {
  }

}
