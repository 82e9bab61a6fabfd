/*
 * Decides, for each testable input, which source lines stay in scope, based on when lines changed
 * and who last changed them. process asks acceptByDateAndAuthor for a verdict: false rejects the
 * whole input, while a filled BitSetRef narrows the input to the listed lines through
 * setPartiallyRejected. acceptByDateAndAuthor first asks the authorship service for lines changed
 * since a date picked by the changed-lines preference. If only user lines are wanted, it then
 * keeps the lines whose last author is in the configured list, and with no date limit it scans
 * every line of the file. A missing service leaves every input whole and is reported on the
 * console once per service context.
 */
package com.ellelia.xtest.scope.internal.filters;

import com.ellelia.xtest.common.IntSet;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.authors.AuthorsPreferencesUtil;
import com.ellelia.xtest.common.authors.IAuthorsPreferences;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipService;
import com.ellelia.xtest.scope.internal.settings.IScopeProcessorSettings;
import com.ellelia.xtest.scope.internal.settings.IStateFilteringSettings;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class ScopeLinesFilter extends AbstractLinesFilter {

  @Override
  public String getId() {
    return Messages.LinesFilterName;
  }

  @Override
  public boolean isEnabled( ITestConfigurationServiceContext context ) {
    // Enabled when either restriction is active: a changed-lines preference other than
    // CHECK_ALL_LINES, or the only-user-lines option. With neither, acceptByDateAndAuthor would
    // keep every line anyway.
    IScopeProcessorSettings settings = getSettings( context );
    IStateFilteringSettings lineFilterSettings = settings.getStateFilteringSettings();
    if( lineFilterSettings == null ) {
      return false;
    }
    if( lineFilterSettings.getChangedLinesPreference() != IStateFilteringSettings.EChangedLinesPreference.CHECK_ALL_LINES ) {
      return true;
    }
    if( lineFilterSettings.isCheckOnlyUserLines() ) {
      return true;
    }
    return false;
  }

  @Override
  protected void process( IAttributedTestableInput input, IResultsServiceContext context, IProgressMonitor monitor ) {
    IScopeProcessorSettings settings = getSettings( context );
    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    IStateFilteringSettings stateFilteringSettings = settings.getStateFilteringSettings();

    // Filled by acceptByDateAndAuthor only when a line restriction ran and some lines survived it.
    BitSetRef bitSetRef = new BitSetRef();
    if( !acceptByDateAndAuthor( input, stateFilteringSettings, context, bitSetRef, monitor, console ) ) {
      setRejected( input );
      return;
    }

    // A null bit set keeps the input whole, for example when no restriction applies or the
    // authorship service is missing.
    if( bitSetRef.bitSet != null ) {
      setPartiallyRejected( input, bitSetRef.bitSet, bitSetRef.totalLines );
    }
  }

  /**
   * Checks if set parameters of the filter meet those of the testable input.
   * @param file testable input to check with IStateFilteringSettings
   * @param filterSettings desired settings to test the file with. If null, true is returned.
   * @param context service context
   * @param bitSetRef bit set to fill up with allowed lines
   * @param monitor progress monitor
   * @param console console to report an unavailable authorship service to
   * @return true if accepted
   */
  protected boolean acceptByDateAndAuthor( ITestableInput file,
                                           IStateFilteringSettings filterSettings,
                                           IParasoftServiceContext context,
                                           BitSetRef bitSetRef,
                                           IProgressMonitor monitor,
                                           IConsole console ) {
    // No settings means no restriction, so the input is kept whole.
    if( filterSettings == null ) {
      return true;
    }
    IAuthorshipService service = ServiceUtil.getService( IAuthorshipService.class, context );
    // Without the service nothing can be checked, so the input is accepted whole. The flag in the
    // service context makes the HIGH-severity warning appear only once per context, however many
    // inputs pass through.
    if( service == null ) {
      boolean bNotified = ServiceContextLocalData.getBooleanContextData( context, AUTHORSHIP_SERVICE_NOTIFIED );
      if( !bNotified ) {
        ServiceContextLocalData.addContextData( context, AUTHORSHIP_SERVICE_NOTIFIED, true );
        String sMessage = NLS.getFormatted( Messages.AUTHORSHIP_SERVICE_NOT_AVAILABLE_LINES, getId() );
        console.writeln( sMessage, MessageSeverity.HIGH );

      }
      return true;
    }
    // -1 requests locally modified lines, -2 means no date restriction
    final long date;
    // The default branch covers CHECK_ALL_LINES and any constant not listed here, giving -2.
    switch( filterSettings.getChangedLinesPreference() ) {
      case CHECK_LINES_MODIFIED_SINCE:
        date = filterSettings.getModifiedSinceTime();
        break;
      case CHECK_LINES_ROLLING:
        date = ScopeFilesFilter.getRolling( filterSettings.getRollingCutoffDays() );
        break;
      case CHECK_LOCALLY_MODIFIED_LINES:
        date = -1L;
        break;
      default:
        date = -2L;
        break;
    }
    int[] aLinesToCheck = null;
    // Both -1 and a real time ask the service for changed lines. An empty answer means no line
    // changed in range, so the whole input is rejected.
    if( date > -2L ) {
      aLinesToCheck = service.changedLines( file, date );
      if( UArrays.isEmpty( aLinesToCheck ) ) {
        return false;
      }
    }
    // The author check narrows the date result when there is one and otherwise scans every line.
    // For example, changed lines {3, 5, 9}, where only 5 and 9 were last written by a listed
    // author, leave {5, 9}.
    if( filterSettings.isCheckOnlyUserLines() ) {
      IAuthorsPreferences authorsPreferences = AuthorsPreferencesUtil.getAuthorsPreferences( context );
      boolean bIgnoreCase = authorsPreferences.isIgnoreCase();
      String[] asAuthors = filterSettings.getUserNamesToCheck();
      // monitor.subTask() gives getUserLines its own monitor, whose task getUserLines starts and
      // ends.
      aLinesToCheck = getUserLines( service, file, context, aLinesToCheck, asAuthors, bIgnoreCase, monitor.subTask() );
      if( UArrays.isEmpty( aLinesToCheck ) ) {
        return false;
      }
    }
    // Stays null only when neither restriction ran, so no bit set is published and the input stays
    // whole.
    if( aLinesToCheck != null ) {
      BitSet bitSet = IntSet.toBitSet( aLinesToCheck );
      bitSetRef.bitSet = bitSet;
    }
    return true;
  }

  /**
   * Returns the lines of aLinesToCheck whose last author, as reported by the service, equals one
   * of asAuthors, keeping the order of aLinesToCheck. A null aLinesToCheck stands for every line
   * of the file, taken from getLineNumbers. If that is null too, NO_LINES comes back and the
   * caller rejects the input.
   */
  private int[] getUserLines( IAuthorshipService service,
                              ITestableInput file,
                              IParasoftServiceContext context,
                              int[] aLinesToCheck,
                              String[] asAuthors,
                              boolean bIgnoreCase,
                              IProgressMonitor monitor ) {
    List<Integer> userLines = new ArrayList<Integer>();
    if( aLinesToCheck == null ) {
      aLinesToCheck = getLineNumbers( file, context );
      if( aLinesToCheck == null ) {
        return NO_LINES;
      }
    }
    String sTask = NLS.getFormatted( Messages.FINDING_LINES, file.getName() );
    // There is one tick per checked line, and endTask sits in finally, so the progress task is
    // closed even if the service throws.
    monitor.startTask( sTask, aLinesToCheck.length );
    try {
      for( int line : aLinesToCheck ) {
         String sLineAuthor = service.lastAuthor( file, line );
         for( String sAuthor : asAuthors ) {
           // A null last author never matches, since equals and equalsIgnoreCase return false for
           // null. For example, with bIgnoreCase "Ann" matches "ann", and without it they differ.
           boolean bEquals = bIgnoreCase ? sAuthor.equalsIgnoreCase( sLineAuthor ) : sAuthor.equals( sLineAuthor );
           if( bEquals ) {
             userLines.add( Integer.valueOf(line) );
           }
         }
         monitor.tick();
      }
    }
    finally {
      monitor.endTask();
    }
    // Unboxes the collected lines into the int array the caller expects.
    int iSize = userLines.size();
    int[] aUserLines = new int[ iSize ];
    for( int i = 0; i < aUserLines.length; i++ ) {
      aUserLines[i] = userLines.get( i ).intValue();
    }
    return aUserLines;
  }


  /**
   * Key of the per-context flag that limits the missing-service warning to a single message.
   */
  private static final String AUTHORSHIP_SERVICE_NOTIFIED =
    ScopeLinesFilter.class.getName() + ".authorshipServiceNotified";

  /**
   * Shared empty result, which the caller treats as no lines and so rejects the input.
   */
  private static final int[] NO_LINES = new int[0];
}
