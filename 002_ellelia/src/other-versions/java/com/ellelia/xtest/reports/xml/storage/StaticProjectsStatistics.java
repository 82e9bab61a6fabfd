/*
 * Groups attributed results by project and keeps per-project counters for violations, files, lines
 * and covered lines. processResults is the only method here that fills the map: it creates a
 * StaticProjectStatistics the first time a project id and name pair appears, and the other methods
 * only read that map, so they reflect only results already processed. The locations manager turns
 * a result's location into the file reference used to count each file once. The generation info
 * supplies the rules data that decides which violations count as quick-fix ones.
 */
package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.api.IFileTestableInput;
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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Tracks statistics for projects, and source files with violations.
 */
public class StaticProjectsStatistics implements IProjectStatisticsProvider {

  private final ILocationsManager _locationsManager;
  private final PartialReportGenerationInfo _generationInfo;
  /**
   * Filled only by processResults; a project gets an entry even when none of its results add to
   * any counter, so it can show up with all counts at zero.
   */
  private final Map<Project, StaticProjectStatistics> _projectStatsMap = new HashMap<>();
  
  public StaticProjectsStatistics( ILocationsManager locationsManager,
                                   PartialReportGenerationInfo generationInfo ){
    _locationsManager = locationsManager;
    _generationInfo = generationInfo;
  }
  
  @Override
  public Project[] getAllProjects(){
    final Set<Project> projects = _projectStatsMap.keySet();
    return projects.toArray( new Project[ projects.size() ] );
  }
  
  @Override
  public StaticProjectStatistics getStatistics( Project project ){
    // Returns null for a project that no processed result carried.
    return _projectStatsMap.get( project );
  }
    
  @Override
  public boolean hasViolations(){
    // Looks only at unsuppressed violations, since suppressed ones never reach getTotalErrors; an
    // empty map yields false.
    Iterator<StaticProjectStatistics> statisticsItr = _projectStatsMap.values().iterator();
    StaticProjectStatistics stat = null;
    while(statisticsItr.hasNext()){
      stat = statisticsItr.next();
      if(stat.getTotalErrors() > 0)
        return true;
    }
    return false;
  }
  
  /**
   * Processes the given results to generate per project statistics (number of violations,
   * number of files).
   */
  @Override
  public void processResults( Iterable<IResult> results ){
    for( IResult result : results){
      if( !(result instanceof IAttributedResult) )
        continue;
      IAttributedResult attributedResult = (IAttributedResult)result;

      ILocationAttributes locationAttributes = ResultLocationUtil.getLocationAttributes( attributedResult );
      if( locationAttributes == null )
        continue; //ignore results without location attributes

      String sProjectName = locationAttributes.getProjectName();
      String sProjectId = locationAttributes.getProjectId();
      Project project = new Project( sProjectId, sProjectName );
      
      if( !_projectStatsMap.containsKey( project ) ){
        _projectStatsMap.put( project, new StaticProjectStatistics() );
      }
      StaticProjectStatistics statistics = _projectStatsMap.get( project );
      
      if( result instanceof IRuleViolation ){
        IRuleViolation violation = (IRuleViolation)result;

        // Suppressed violations are counted on their own and never reach the total or per-author
        // counts, and quick fixes are counted only among unsuppressed violations.
        if( SuppressionsUtil.isSuppressed( violation ) ) {
          statistics.incrementSuppressedErrors();
        } else {          
          String sAuthor = violation.getAttribute( "auth" );
          statistics.incrementTotalErrors( sAuthor );
          if( _generationInfo.getRulesDataProvider().hasQuickFix( violation ) ) {
            statistics.incrementQFixErrors();
          }
        }
      }
      
      // Not an else-if: a result that is both a rule violation and a scope result feeds both sets
      // of counters.
      if( result instanceof IScopeResult ){
        IScopeResult scopeResult = (IScopeResult)result;
        ITestableInput input = scopeResult.getInput();
        
        int totalLines = scopeResult.getTotalLines();
        if( input instanceof IFileTestableInput && totalLines >= 0 ) {
          // increment the total number of files
          String sFileLocRef = _locationsManager.getReferenceId( locationAttributes );
          // A file with no reference id adds neither a file nor its lines to the totals.
          if( sFileLocRef == null )
            continue;
          
          statistics.incrementTotalFiles( sFileLocRef );
          
          // handle the coverage part
          statistics.incrementTotalLines( totalLines );
          
          // A rejected result has already added its file and lines to the totals above, but adds
          // nothing to coverage.
          if( !scopeResult.isAccepted()) continue; // skip rejected result
          
          BitSet linesToCheck = scopeResult.getLinesToCheck(); // null interpreted as all lines
          
          // For example, with 120 total lines and a bitset with bits 3, 4 and 9 set, 3 lines are
          // covered; a null bitset covers all 120. A count of 0 records no covered file.
          int coveredLines = (linesToCheck == null) ? totalLines : linesToCheck.cardinality();
          if( coveredLines > 0 ) {
            statistics.incrementCoveredFiles( sFileLocRef, coveredLines );
          }
        }
      }
    }
  }
}
