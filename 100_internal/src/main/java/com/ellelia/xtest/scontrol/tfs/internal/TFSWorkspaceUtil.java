/*
 * Refreshes the TFS workstation's cached workspace information for each TFS repository in the
 * preferences, opening a project collection with that repository's stored URL and credentials. A
 * failure on one repository is logged, and also reported as a setup problem when it can be
 * explained, and the loop goes on to the next repository.
 */
package com.ellelia.xtest.scontrol.tfs.internal;

import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.tfs.api.IElementsFactory;
import com.ellelia.xtest.scontrol.tfs.api.ITeamProjectCollection;
import com.ellelia.xtest.scontrol.tfs.api.IWorkstation;

public class TFSWorkspaceUtil {

  public static void updateWorkspaceInfoCache( IElementsFactory factory, IScmPreferences scmPreferences ) {
    IWorkstation workstation = factory.getWorkstation();
    for( RepositoryDescription repository : scmPreferences.getRepositoryDescriptions( "tfs" ) ) {
      // Each description returned for "tfs" must hold TFS properties and credentials, since these
      // casts run before the try block.
      TFSRepositoryProperties props = (TFSRepositoryProperties)repository.getRepositoryProperties();
      TFSRepositoryCredentials creds = (TFSRepositoryCredentials)repository.getRepositoryCredentials();
      try {
        ITeamProjectCollection collection = factory.getTeamProjectCollection( props.getURL(), creds.getUser(),
          creds.getPassword() );
        workstation.updateWorkspaceInfoCache( collection );
        collection.close();
      } catch( Throwable thr ) {
        ExplainedSourceControlException explainedException = TFSSourceControl.toExplainedException( thr,
          props.getURL() );
        // A null result means the error could not be explained, so only the warning below is
        // logged.
        if( explainedException != null ) {
          SetupProblemsUtil.reportSourceControlProblem( explainedException, scmPreferences.getContext() );
        }
        Logger.getLogger().warn( thr );
      }
    }
  }

}
