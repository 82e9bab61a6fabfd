/*
 * Builds per-project static analysis statistics from a stream of results. Each attributed result
 * that has location attributes is filed under a Project made from its id and name, and a
 * StaticProjectStatistics entry is created on first sight. Rule violations feed the error
 * counters. Scope results on file inputs feed the file, line and covered-line counts. Callers run
 * processResults and then read the map through getAllProjects and getStatistics.
 */
package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IFunctionalFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.reports.internal.SuppressionsUtil;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.results.xapi.handlers.IProjectStatisticsProvider;
import com.ellelia.xtest.results.xapi.handlers.Project;
import com.ellelia.xtest.scope.api.IScopeResult;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StaticProjectsStatistics implements IProjectStatisticsProvider {

  //
  // fields
  //

  private final ILocationsManager _locationsManager;
  private final PartialReportGenerationInfo _generationInfo;
  /**
   * Lookups depend on Project equality, since a new Project is built for every result and must
   * match the key stored for earlier results of the same project.
   */
  private final Map<Project,StaticProjectStatistics> _projectStatsMap = new HashMap<Project,StaticProjectStatistics>();

  //
  // ctors
  //

  public StaticProjectsStatistics( ILocationsManager locationsManager, 
                                   PartialReportGenerationInfo generationInfo ) {
    _locationsManager = locationsManager;
    _generationInfo = generationInfo;
  }

  //
  // IProjectStatisticsProvider
  //

  @Override
  public Project[] getAllProjects() {
    Set<Project> projects = _projectStatsMap.keySet();
    return projects.toArray( new Project[ projects.size() ] );
  }

  @Override
  public StaticProjectStatistics getStatistics( Project project ) {
    // Returns null for a project that no processed result belonged to.
    return _projectStatsMap.get( project );
  }
  
  public boolean hasViolations() {
    for( StaticProjectStatistics stat : _projectStatsMap.values() ) {
      // Total errors exclude suppressed violations, so a project with only suppressed ones does
      // not count as having violations.
      if( stat.getTotalErrors() > 0 ) {
        return true;
      }
    }
    return false;
  }

  //
  // API
  //

  public void processResults( Iterable<IResult> results ) {
    for( IResult result : results ) {
      // Results without attributes carry no project location and add nothing to any project.
      if( !(result instanceof IAttributedResult) ) {
        continue;
      }

      IAttributedResult attributedResult = (IAttributedResult)result;

      ILocationAttributes locationAttributes = ResultLocationUtil.adoptToLocationAttributes( attributedResult );
      if( locationAttributes == null ) {
        continue;
      }
      String sProjectName = locationAttributes.getProjectName();
      String sProjectId = locationAttributes.getProjectId();
      Project project = new Project( sProjectId, sProjectName );

      // The entry is created lazily, so a project appears only after its first located result.
      if( !_projectStatsMap.containsKey( project ) ) {
        _projectStatsMap.put( project, new StaticProjectStatistics() );
      }
      StaticProjectStatistics statistics = _projectStatsMap.get( project );

      if( result instanceof IRuleViolation ) {
        IRuleViolation violation = (IRuleViolation)result;
        // A suppressed violation raises only the suppressed count; it is kept out of the total,
        // per-author and quick-fix counts.
        if( SuppressionsUtil.isSuppressed( violation ) ) {
          statistics.incrementSuppressedErrors();
        }
        else {
          String sAuthor = violation.getAttribute( "auth" ); //NON-NLS-1$
          statistics.incrementTotalErrors( sAuthor );

          if( _generationInfo.getRulesDataProvider().hasQuickFix( violation ) ) {
            statistics.incrementQFixErrors();
          }
        }
      }

      // Not an else branch, so a result that is both a violation and a scope result feeds both
      // sets of counters.
      if( result instanceof IScopeResult ) {
        IScopeResult scopeResult = (IScopeResult)result;
        ITestableInput input = scopeResult.getInput();
        int totalLines = scopeResult.getTotalLines();

        // Functional file inputs are tested before plain file inputs, so they never reach the file
        // branch and add no files or lines.
        if( input instanceof IFunctionalFileTestableInput ) {
          // functional inputs are not counted
        } else if( input instanceof IFileTestableInput ) {
          // A negative line count leaves the file out completely, including its file reference.
          if( totalLines >= 0 ) {
            String sFileLocRef = _locationsManager.getReferenceId( locationAttributes );
            // Skips to the next result, because without a reference the file cannot be keyed.
            if( sFileLocRef == null ) continue;  // no location

            statistics.incrementTotalFiles( sFileLocRef );
            statistics.incrementTotalLines( totalLines );

            // A file that was not accepted still counts toward total files and lines but adds no
            // coverage.
            if( !scopeResult.isAccepted() ) {
              continue;
            }

            BitSet linesToCheck = scopeResult.getLinesToCheck();
            // No bitset means the whole file is checked, e.g. 120 total lines gives 120; a bitset
            // with bits 3, 4 and 7 set gives 3.
            int coveredLines = (linesToCheck == null) ? totalLines : linesToCheck.cardinality();
            if( coveredLines > 0 ) {
              statistics.incrementCoveredFiles( sFileLocRef, coveredLines );
            }
          }
        }
      }
    }

  }

}
