/*
 * Rejects each source file that has no revision in the change set named by the "scope.changeset"
 * preference, so only files touched by that change set stay in scope. process finds the file's
 * source control and loads the change set. getRevisionsByPath groups the change set's items by
 * repository path, and process then looks up the file's own path. A missing SCM service, local
 * file or source control, or a SourceControlException, rejects the file. ChangeSetLinesFilter
 * reuses getChangeSet and getRevisionsByPath for the same lookup.
 */
package com.ellelia.xtest.scope.internal.filters;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.DefaultMap;
import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scontrol.api.ChangeSet;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.IScmService;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scope.AbstractScopeFilter;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ChangeSetFilesFilter extends AbstractScopeFilter {

  /**
   * Preference key read by getChangeSet; its value names the change set passed to
   * ISourceControl.getChangeSet.
   */
  private static final String CHANGESET_KEY = "scope.changeset";
  
  public String getId() {
    return Messages.ChangeSetFilterName;
  }

  public boolean isEnabled( ITestConfigurationServiceContext cfgSvcCtx ) {
    // The filter runs only when the preference holds a non-empty value.
    String sChangeset = getChangeSet(cfgSvcCtx);
    return UString.isNonEmpty( sChangeset );
  }

  
  @Override
  protected void process( IAttributedTestableInput file, IResultsServiceContext resSvcCtx, IProgressMonitor monitor ) {
    IScmService scmSvc = ServiceUtil.getService( IScmService.class, resSvcCtx );
    if( scmSvc == null ) {
      setRejected( file );
      return;
    }

    File fileFile = TestableInputUtil.getFile( file );
    if( fileFile == null ) {
      setRejected( file );
      return;
    }

    try {
      ISourceControl scontrol = scmSvc.getSourceControl( fileFile );
      if( scontrol == null ) {
        setRejected( file );
        return;
      }

      String sChangeset = getChangeSet(resSvcCtx);
      ChangeSet changeset = scontrol.getChangeSet( sChangeset );
      Map<IRepositoryPath, List<String>> changesetItems = getRevisionsByPath( changeset );

      IRepositoryPath path = scontrol.getRepositoryPath( fileFile );
      List<String> revs = changesetItems.get( path );
      // A file is kept only if its path maps to at least one revision; a path absent from the
      // change set gives null here and is rejected.
      if( (revs == null) || revs.isEmpty() ) {
        setRejected( file );
      }
    } catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, resSvcCtx );
      Logger.getLogger().warn( e );
      setRejected( file );
    }
  }

  static String getChangeSet( IParasoftServiceContext svcCtx )
  {
    Properties prefs = svcCtx.getPreferences();
    return prefs.getProperty( CHANGESET_KEY );
  }


  static Map<IRepositoryPath, List<String>> getRevisionsByPath( ChangeSet changeset )
  {
    // The loop appends straight to result.get(path), so the map from defaultListMap is expected to
    // hand back a list for a path not seen yet. Example: items (A, r5), (A, r6), (B, r6) give A ->
    // [r5, r6] and B -> [r6].
    Map<IRepositoryPath, List<String>> result = DefaultMap.defaultListMap();

    for( ChangeSet.Item item : changeset.getItems() )
    {
      result.get( item.getPath() ).add( item.getRevision() );
    }

    return result;
  }
}
