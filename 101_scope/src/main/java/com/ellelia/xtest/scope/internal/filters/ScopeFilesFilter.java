/*
 * Rejects files by their modification time, branch, local changes and last author, using the
 * authorship service. process puts the whole input list into one set, hands it to
 * acceptByTimeAndAuthor, and rejects every input that does not come back in the accepted set.
 * acceptByTimeAndAuthor narrows that set in a fixed order: first by the changed-files preference,
 * then by the user-name checks. When no authorship service is available, nothing is filtered and a
 * warning is written to the console once per service context.
 */
package com.ellelia.xtest.scope.internal.filters;

import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.AbstractScopeGroupFilter;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipService;
import com.ellelia.xtest.scope.internal.settings.IScopeProcessorSettings;
import com.ellelia.xtest.scope.internal.settings.IStateFilteringSettings;
import com.ellelia.xtest.scope.internal.settings.IStateFilteringSettings.EChangedFilesPreference;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Filters input out of scope based on the CLI options.
 */
public class ScopeFilesFilter extends AbstractScopeGroupFilter {

  /**
   * Key of a flag kept in the service context's local data so the missing-service warning is
   * written only once per context; the class-name prefix keeps it apart from other entries.
   */
  private static final String AUTHORSHIP_SERVICE_NOTIFIED = ScopeFilesFilter.class.getName() + ".authorshipServiceNotified";
  
  private static final long MILLISECONDS_IN_A_DAY = 24 * 60 * 60 * 1000;
  

  public String getId() {
    return Messages.FilesFilterName;
  }

  /**
   * Enabled when any setting can narrow the files: a changed-files preference other than
   * CHECK_ALL_FILES, or either user-name check; missing state settings disable it.
   */
  public boolean isEnabled( ITestConfigurationServiceContext cfgSvcCtx ) {
    IScopeProcessorSettings settings = getSettings( cfgSvcCtx );
    IStateFilteringSettings fileFilterSettings = settings.getStateFilteringSettings();
    if( fileFilterSettings == null ) {
      return false;
    }

    EChangedFilesPreference scopePrefs = fileFilterSettings.getChangedFilesPreference();
    if( scopePrefs != EChangedFilesPreference.CHECK_ALL_FILES ) {
      return true;
    }

    if( fileFilterSettings.isCheckOnlyUserFiles() ) {
      return true;
    }

    if( fileFilterSettings.isDoNotCheckRejectedUserFiles() ) {
      return true;
    }

    return false;
  }

  /**
   * Called back from process.
   */
  @Override
  protected void process( List<IAttributedTestableInput> inputs, 
                          IResultsServiceContext resCtx,
                          IProgressMonitor monitor ) {
    IScopeProcessorSettings settings = getSettings( resCtx );
    IConsole console = ConsoleServiceUtil.getConsoleSafe( resCtx );
    IStateFilteringSettings fileFilterSettings = settings.getStateFilteringSettings();
    // Copying into a HashSet merges duplicate inputs; the loop below still walks the original
    // list, so every input is checked against the result.
    Set<ITestableInput> srcFiles = new HashSet<ITestableInput>( inputs );
    Set<ITestableInput> acceptedSrcFiles = acceptByTimeAndAuthor( srcFiles, fileFilterSettings, resCtx, monitor, console );

    for( IAttributedTestableInput file : inputs ) {
      if( !acceptedSrcFiles.contains( file ) ) {
        setRejected( file );
      }
    }
  }

  /**
   * Checks if the files meet the criteria for the rolling/modified-since time and the authors.
   */
  protected Set<ITestableInput> acceptByTimeAndAuthor( Set<ITestableInput> srcFiles, 
                                                       IStateFilteringSettings fileFilterSettings,
                                                       IParasoftServiceContext svcCtx, IProgressMonitor monitor,
                                                       IConsole console ) {
    Set<ITestableInput> acceptedFiles = srcFiles;
    IAuthorshipService authSvc = ServiceUtil.getService( IAuthorshipService.class, svcCtx );
    // Without the service every file is accepted unchanged.
    if( authSvc == null ) {
      boolean bNotified = ServiceContextLocalData.getBooleanContextData( svcCtx, AUTHORSHIP_SERVICE_NOTIFIED );
      if( !bNotified ) {
        ServiceContextLocalData.addContextData( svcCtx, AUTHORSHIP_SERVICE_NOTIFIED, true );
        String sMessage =
          NLS.getFormatted( Messages.AUTHORSHIP_SERVICE_NOT_AVAILABLE, getId() );
        console.writeln( sMessage, MessageSeverity.HIGH );
      }
      return acceptedFiles;
    }

    EChangedFilesPreference scopePrefs = fileFilterSettings.getChangedFilesPreference();
    // Each branch replaces acceptedFiles with the subset the service returns; CHECK_ALL_FILES
    // matches no branch and leaves the set as is.
    if( scopePrefs == EChangedFilesPreference.CHECK_FILES_ROLLING ) {
      long modifiedBy = getRolling( fileFilterSettings.getRollingCutoffDays() );
      // -1 is the same value the modified-since branch passes when no end time is enabled.
      long modifiedBefore = -1;
      acceptedFiles = authSvc.modifiedBetween( acceptedFiles, modifiedBy, modifiedBefore, monitor.subTask() );
    } else if( scopePrefs == EChangedFilesPreference.CHECK_FILES_MODIFIED_SINCE ) {
      long modifiedBy = fileFilterSettings.getModifiedSinceTime();
      long modifiedBefore =
        fileFilterSettings.isModifiedBeforeEnabled() ? fileFilterSettings.getModifiedBeforeTime() : -1;
      acceptedFiles = authSvc.modifiedBetween( acceptedFiles, modifiedBy, modifiedBefore, monitor.subTask() );
    } else if( scopePrefs == EChangedFilesPreference.CHECK_FILES_MODIFIED_BETWEEN_BRANCHES ) {
      // When the default integration stream is selected, null is passed instead of a branch name.
      String sBranchName = 
        fileFilterSettings.isUseDefaultIntegrationStream() ? null : fileFilterSettings.getBranchName();
      acceptedFiles = authSvc.modifiedBetweenBranches( acceptedFiles, sBranchName, monitor.subTask() );
    } else if( scopePrefs == EChangedFilesPreference.CHECK_LOCALLY_MODIFIED_FILES ) {
      acceptedFiles = authSvc.locallyModified( acceptedFiles, monitor.subTask() );
    }

    // Keeps only the files the service reports as last modified by the configured user names.
    if( fileFilterSettings.isCheckOnlyUserFiles() ) {
      String[] asLastAuthors = fileFilterSettings.getUserNamesToCheck();
      acceptedFiles = authSvc.lastModifiedBy( acceptedFiles, asLastAuthors, monitor.subTask() );
    }
    
    if( fileFilterSettings.isDoNotCheckRejectedUserFiles() ) {
      String[] asLastAuthors = fileFilterSettings.getUserNamesToCheck();
      Set<ITestableInput> rejectedFiles = authSvc.lastModifiedBy( acceptedFiles, asLastAuthors, monitor.subTask() );
      // The set is copied before removeAll so that only this copy changes, not the caller's
      // srcFiles or a set the service returned.
      acceptedFiles = new HashSet<ITestableInput>( acceptedFiles );
      acceptedFiles.removeAll( rejectedFiles );
    }

    return acceptedFiles;
  }

  /**
   * Returns the time in milliseconds lying the given number of days before now.
   */
  static long getRolling( int nCutoffDays ) {
    // Example: for 7 days the result is now minus 7 * 86,400,000 = 604,800,000 milliseconds; the
    // long constant keeps the product in long arithmetic.
    Date today = new Date();
    
    return today.getTime() - (MILLISECONDS_IN_A_DAY * nCutoffDays);
  }

}
