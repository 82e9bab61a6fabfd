/*
 * Decides whether a local path lies in a TFS workspace and matches it to a repository from the
 * preferences. Before the lookup, the workstation's workspace cache is refreshed once per class
 * load by connecting to every TFS repository in the preferences; a static flag shared by all
 * instances gates this refresh. The path is then mapped to its workspace's server URI, which is
 * decoded. The result is the configured repository equal to one built from that URI, or else a new
 * description flagged for user input.
 */
package com.ellelia.xtest.scontrol.tfs.internal;

import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.scontrol.AbstractRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.tfs.api.IElementsFactory;
import com.ellelia.xtest.scontrol.tfs.api.ITeamProjectCollection;
import com.ellelia.xtest.scontrol.tfs.api.IWorkspaceInfo;
import com.ellelia.xtest.scontrol.tfs.api.IWorkstation;

/**
 * TFS-specific repository recognition and identification.
 */
public class TFSRepositoryRecognizer extends AbstractRepositoryRecognizer {

  final private IElementsFactory _factory;

  /**
   * Static, so the refresh runs once for all instances; it is set after the loop even if every
   * connection failed, so failed servers are not retried.
   */
  private static boolean _bCacheUpdated = false;

  TFSRepositoryRecognizer( IScmPreferences preferences, IElementsFactory factory ) {
    super( preferences );
    _factory = factory;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.AbstractRepositoryRecognizer#recognizeRepository(java.lang.String)
   */
  @Override
  protected RepositoryDescription recognizeRepository( String path ) throws SourceControlException {
    RepositoryDescription result = null;

    // Runs before getLocalWorkspaceInfo so the lookup below reads the refreshed cache.
    updateWorkspaceInfoCache();

    try {
      IWorkstation workstation = _factory.getWorkstation();
      IWorkspaceInfo info = workstation.getLocalWorkspaceInfo( path );

      // A path outside any known workspace is not a TFS repository.
      if( info == null ) {
        return null;
      }

      String sUrl = info.getServerURI();

      sUrl = PreferenceUtil.decode( sUrl );

      // The decoded URL may be null, which is also treated as no repository.
      if( sUrl == null ) {
        return null;
      }

      // search for repository with the same url
      for( RepositoryDescription repository : getPreferences().getRepositoryDescriptions( TFSSourceControlService.KEY ) ) {

        // The cast assumes every description stored under the TFS key holds
        // TFSRepositoryProperties.
        TFSRepositoryProperties props = (TFSRepositoryProperties)repository.getRepositoryProperties();

        if( isSameRepository( sUrl, props ) ) {
          result = repository;
          break;
        }
      }

      // The new description has empty credentials and is only returned here, not added to the
      // preference list.
      if( result == null ) {
        // repository with such url does not exist in user's preference repository list, so add one!
        TFSRepositoryProperties props = new TFSRepositoryProperties( sUrl );
        TFSRepositoryCredentials creds = new TFSRepositoryCredentials();
        result = new RepositoryDescription( props, creds );

        result.setUserInputRequired( true );
        return result;
      }

      return result;
    }
    finally {
      // Runs on every exit, so early returns and exceptions log null.
      Logger.getLogger().debug( "recignizeTFSRepository(" + path + "): " + result );
    }
  }

  @Override
  public String checkAvailability() {
    // TODO Check availability of TFS API
    return null;
  }

  //--------------------- private

  private static boolean isSameRepository( String sWorkstationUrl, TFSRepositoryProperties userProps ) {
    // Builds properties from the workstation URL so both sides are compared through
    // equalsRepository.
    TFSRepositoryProperties tfsProps = new TFSRepositoryProperties( sWorkstationUrl );
    return tfsProps.equalsRepository( userProps );
  }

  /**
   * Each configured repository is connected with its stored URL and credentials, its collection's
   * workspace info is pushed into the workstation cache, and the collection is closed.
   */
  private synchronized void updateWorkspaceInfoCache() {
    if( _bCacheUpdated ) {
      return;
    }
    IWorkstation workstation = _factory.getWorkstation();
    for( RepositoryDescription repository : getPreferences().getRepositoryDescriptions( TFSSourceControlService.KEY ) ) {
      TFSRepositoryProperties props = (TFSRepositoryProperties)repository.getRepositoryProperties();
      TFSRepositoryCredentials creds = (TFSRepositoryCredentials)repository.getRepositoryCredentials();
      try {
        ITeamProjectCollection collection = _factory.getTeamProjectCollection( props.getURL(), creds.getUser(),
                                                                               creds.getPassword() );
        workstation.updateWorkspaceInfoCache( collection );
        collection.close();
      }
      catch( Throwable thr ) {
        ExplainedSourceControlException explainedException = TFSSourceControl.toExplainedException(thr, props.getURL());
        if (explainedException != null){
          SetupProblemsUtil.reportSourceControlProblem( explainedException, getPreferences().getContext());
        }
        // ignore any problem
        Logger.getLogger().warn( thr );
      }
    }
    _bCacheUpdated = true;
  }

}
