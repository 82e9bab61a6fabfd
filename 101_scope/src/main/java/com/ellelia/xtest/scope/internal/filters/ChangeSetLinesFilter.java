/*
 * Narrows a file to the lines whose last revision belongs to the change set named by the
 * "scope.changeset" preference. process follows the same lookup as ChangeSetFilesFilter, using its
 * getChangeSet and getRevisionsByPath, and rejects the file when its path has no revisions there.
 * It then walks the source control annotations line by line and marks matching lines in a BitSet.
 * That BitSet goes to setPartiallyRejected together with the total line count.
 */
package com.ellelia.xtest.scope.internal.filters;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scontrol.api.ChangeSet;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.IScmService;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

public class ChangeSetLinesFilter extends AbstractLinesFilter {

  private static final String CHANGESET_KEY = "scope.changeset";


  public String getId() {
    return "ChangeSet Lines Filter";
  }

  /**
   * Enabled as soon as the key is present in the preferences, whatever its value.
   */
  public boolean isEnabled( ITestConfigurationServiceContext cfgSvcCtx ) {
    return cfgSvcCtx.getPreferences().containsKey( CHANGESET_KEY );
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

      String sChangeset = ChangeSetFilesFilter.getChangeSet( resSvcCtx );
      ChangeSet changeset = scontrol.getChangeSet( sChangeset );
      Map<IRepositoryPath, List<String>> changesetItems = ChangeSetFilesFilter.getRevisionsByPath( changeset );

      IRepositoryPath path = scontrol.getRepositoryPath( fileFile );
      List<String> revs = changesetItems.get( path );
      if( (revs == null) || revs.isEmpty() ) {
        setRejected( file );
        return;
      }

      FileAnnotations annotation = scontrol.getAnnotations( fileFile );
      int lineCount = annotation.getLineCount();

      BitSet linesToCheck = new BitSet();
      for( int i = 1; i <= lineCount; i++ ) {
        FileAnnotations.AnnotationLine line = annotation.getAnnotationForLine( i );
        if( revs.contains( line.getRevision() ) ) {
          linesToCheck.set( i );
        }
      }

      // A file whose path is in the change set but whose current lines carry none of its revisions
      // is rejected whole.
      if( linesToCheck.isEmpty() ) {
        setRejected( file );
        return;
      }
      
      setPartiallyRejected(file, linesToCheck, lineCount);
    } catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, resSvcCtx );
      Logger.getLogger().warn( e );
      setRejected( file );
    }
  }

}
