package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.filters.IFilter;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.goals.GoalMarkerStatistics;
import com.ellelia.xtest.results.goals.IGoalData;
import com.ellelia.xtest.results.goals.ISessionGoalMarker;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.results.rules.ViolationRuleUtil;
import com.ellelia.xtest.results.suppressions.SuppressionsUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Default implementation for marking urgent violations.
 * Every session goal may have a goal marker instance within user session context.
 */
public class DefaultGoalMarker extends AbstractGoalMarker implements ISessionGoalMarker
{
  /** Compares violations by their importance levels. */
  private final static class ImportanceLevelComparator implements Comparator<IViolation>
  {
    /** Map of violation instances by their importance level to compare. */
    private final Map<IViolation, Integer> _importanceMap;

    ImportanceLevelComparator( Map<IViolation, Integer> importanceMap )
    {
      _importanceMap = importanceMap;
    }

    /**
     * Ascending order, so after sorting the most important violations sit at the end of the array.
     */
    public int compare( IViolation violation1, IViolation violation2 )
    {
      // Compare explicit statuses, if possible.
      Integer importance1 = _importanceMap.get( violation1 );
      // A missing entry is treated as equal so the sort can still complete.
      if( importance1 == null ) { // should never occur
        Logger.getLogger().error( "Error during recommended task calculation" );
        return 0;
      }
      Integer importance2 = _importanceMap.get( violation2 );
      if( importance2 == null ) { // should never occur
        Logger.getLogger().error( "Error during recommended task calculation" );
        return 0;
      }
      return importance1.compareTo( importance2 );
    }
  }

  /** Name of goal used in reporting and goal marking statistics. */
  private String _sName = null;
  /**
   * If {@link #getMode()} returns all tasks or suggested tasks mode,
   * this map will contain statuses for each violation passed in chooseUrgent method.
   */
  private Map<IViolation, Integer> _violationStatusMap = null;

  /**
   * Statistics of number of violations marked as urgent.
   * Stores data from the most recent execution of {@link #chooseUrgent(IViolation[])}.
   */
  private GoalMarkerStatistics _statistics;

  /** Date format used for storing date in XML file. */
  private final static String DATE_PATTERN = "dd/MM/yy"; // $NON-NLS-1$

  /**
   * Maximum importance of a task calculated according to its severity.
   */
  private final static int MAX_SEVERITY_IMPORTANCE = 40;

  /**
   * Defines how much importance is reduced for each decrement of severity level (range 1..4).
   */
  private final static int SEVERITY_LEVEL_REDUCTION = MAX_SEVERITY_IMPORTANCE / 4;

  /**
   * If a violation leads to already recommended file then
   * importance for the violation is increased by this value.
   */
  private final static int ALREADY_RECOMMENDED_FILE_IMPORTANCE_BONUS = 30;

  /**
   * Maximal value to compute randomly importance factor.
   * For equal importance of violations the list will be mixed somehow.
   */
  private final static int IMPORTACE_MAX_RANDOM_FACTOR = 10;

  /**
   * Create goal marker instance.
   * Callers should use {@link #chooseUrgent(IViolation[])} method to obtain urgent violations.
   * @param goalData Data describing goal definition.
   */
  public DefaultGoalMarker( IGoalData goalData )
  {
    this( goalData, null );
  }

  /**
   * Create goal marker instance.
   * Callers should use {@link #chooseUrgent(IViolation[])} method to obtain urgent violations.
   * @param goalData Data describing goal definition.
   * @param violationsFilter SSP filters allows to ignore certain suppression records.
   */
  public DefaultGoalMarker( IGoalData goalData, IFilter violationsFilter )
  {
    super( goalData, violationsFilter );

    _sName = goalData.getName();

    // The status map exists only in modes 1 and 2. getUrgentLevel returns before using it in mode
    // 0.
    if( getMode() != 0 ) {
      _violationStatusMap = new HashMap<IViolation, Integer>();
    }

    // Initiate the statistics.
    _statistics = new GoalMarkerStatistics();
  }

  /* ======================================== */
  /* === ISessionGoalMarker implementation === */
  /* ======================================== */
  /**
   * Marks given violations as urgent according to goal definition and current goal marker mode.
   * {@link #getUrgentLevel(IViolation)} method can be used to obtain marking status for a given violation.
   * {@link #getStatistics()} method can be used to obtain statistics of marking.
   * @param aViolations Violations which will be evaluated for marking.
   * @see #getUrgentLevel(IViolation)
   * @see #getStatistics()
   */
  public void chooseUrgent( IViolation[] aViolations )
  {
    // A fresh map is filled and then swapped in by updateStatistics, so earlier results stay
    // visible until marking finishes.
    aViolations = filterViolations( aViolations );
    final Map<IViolation, Integer> violationStatusMap = new HashMap<IViolation, Integer>();
    performMarking( aViolations, violationStatusMap );
    updateStatistics( violationStatusMap );
  }

  /**
   * {@inheritDoc}
   */
  public GoalMarkerStatistics getStatistics()
  {
    return _statistics;
  }

  /**
   * Gets urgent level of violation as determined by the most recent execution of {@link #chooseUrgent(IViolation[])}.
   * @param violation Violation instance to check.
   * @return Returns importance level if found.
   * @see #chooseUrgent(IViolation[])
   */
  public int getUrgentLevel( IViolation violation )
  {
    // In mode 0 nothing is ever marked urgent.
    if( getMode() == 0 ) {
      return 0;
    }
    final Integer level = _violationStatusMap.get( violation );
    if( level == null ) {
      Logger.getLogger().warn( "Unknown violation instance received." );
      return 0;
    }
    return level.intValue();
  }

  /* ===================================== */
  /* === DefaultGoalMarker internal API === */
  /* ===================================== */

  /**
   * Stores goal marker data in XML format, for the purpose of reporting.
   * @param document XML document.
   * @param sessionStartTime StartTime of current session. Allows to decide, whether supplied date was in future
   *          when the session was executed.
   * @return DOM element node representing marker object.
   */
  public Element store( Document document, long sessionStartTime )
  {
    Map<String, Object> attrMap = new HashMap<String, Object>();
    attrMap.put( "mode", UInteger.get( getMode() ) ); // $NON-NLS-1$
    attrMap.put( "name", _sName ); // $NON-NLS-1$
    if( getMode() == 2 ) {
      // Two-digit year, day first, for example 05/03/24.
      SimpleDateFormat format = new SimpleDateFormat( DATE_PATTERN );
      final String sGoalDate = format.format( getDate() );
      attrMap.put( "date", sGoalDate ); // $NON-NLS-1$
      attrMap.put( "happy", UInteger.get( getHappy() ) ); // $NON-NLS-1$
      // A goal date before the session started is flagged, so reports can tell the deadline had
      // already passed.
      if( getDate().before( new Date( sessionStartTime ) ) ) {
        attrMap.put( "onlyHappy", Boolean.TRUE.toString() ); // $NON-NLS-1$
      }
    }
    return XMLUtil.createElement( document, "Goal", attrMap ); // $NON-NLS-1$
  }

  /**
   * Performs marking of violations, without updating fields in this marker.
   * @param aViolations Violation to be marked.
   * @param violationStatusMap Map of all violations including their calculated marking statuses.
   *          On output it has to include supplied violations, even if theirs statuses were not determined.
   */
  protected void performMarking( IViolation[] aViolations, Map<IViolation, Integer> violationStatusMap )
  {
    // For each author make mapping of all Violation owned by this author
    Map<String, List<IViolation>> authorViolationsMap = getAuthorViolationsMap( aViolations );

    // Each author's violations are marked separately, so the daily quota applies per author.
    Iterator<List<IViolation>> iter = authorViolationsMap.values().iterator();
    IViolation[] aAuthorViolation = null;
    while( iter.hasNext() ) {
      List<IViolation> violationsList = iter.next();
      aAuthorViolation = new IViolation[violationsList.size()];
      aAuthorViolation = violationsList.toArray( aAuthorViolation );
      fillViolationStatusMap( aAuthorViolation, violationStatusMap );
    }
  }

  private void updateStatistics( Map<IViolation, Integer> violationStatusMap )
  {
    _violationStatusMap = violationStatusMap;
    // Give statistics information to user session's goal marker.
    _statistics.clear();
    final Iterator<Integer> itStatuses = violationStatusMap.values().iterator();
    while( itStatuses.hasNext() ) {
      final Integer urgentLevel = itStatuses.next();
      _statistics.increaseTasksCount( urgentLevel.intValue(), 1 );
    }
  }

  private static Map<String, List<IViolation>> getAuthorViolationsMap( IViolation[] aViolations )
  {
    Map<String, List<IViolation>> authorViolationsMap = new HashMap<String, List<IViolation>>();

    for( IViolation aViolation : aViolations ) {
      // HashMap allows a null key, so violations without an "auth" attribute form one group.
      String sAuthor = aViolation.getAttribute( "auth" ); // $NON-NLS-1$
      List<IViolation> violationsList = authorViolationsMap.get( sAuthor );
      if( violationsList == null ) {
        violationsList = new ArrayList<IViolation>();
        authorViolationsMap.put( sAuthor, violationsList );
      }
      violationsList.add( aViolation );
    }
    return authorViolationsMap;
  }

  private void fillViolationStatusMap( IViolation[] aViolations, Map<IViolation, Integer> violationStatusMap )
  {
    // Set status for not suppressed violation.
    fillViolationStatusMapByImportance( aViolations, violationStatusMap );
  }

  private void fillViolationStatusMapByImportance( IViolation[] aViolations, Map<IViolation, Integer> statusMap )
  {
    // Every input, including suppressed ones, is first stored as not urgent, so the map covers all
    // supplied violations.
    markAll( aViolations, statusMap, false );

    // Suppressed violations are removed before counting, so they never use up the quota.
    aViolations = copyAndTrimSuppressedViolations( aViolations );

    final int numberOfViolations = aViolations.length;
    final int numberToRecommend = calculateNumRecommend( numberOfViolations );
    Logger.getLogger().debug( "    num_recommend = " + numberToRecommend + '/' + numberOfViolations ); // $NON-NLS-1$
    // A quota of 0 (for example, max 0) leaves everything not urgent.
    if( numberToRecommend == 0 ) {
      return;
    }

    // When the quota covers all violations, sorting and scoring are skipped.
    if( numberToRecommend == numberOfViolations ) {
      // all in the list is the most urgent
      markAll( aViolations, statusMap, true );
      return;
    }

    //-- put recommended tasks at the end
    Map<IViolation, Integer> importanceLevelMap = calculateViolationsImportance( aViolations );
    ImportanceLevelComparator comparator = new ImportanceLevelComparator( importanceLevelMap );
    Arrays.sort( aViolations, comparator );

    //-- Raise importance level (file reference once again) for the rest of tasks
    //-- which are in the same direction than the recommended one (file reference!).

    List<String> alreadyReportedResources = new ArrayList<String>();

    // The top numberToRecommend entries are at the end of the ascending-sorted array.
    for( int i = 1; i <= numberToRecommend; i++ ) {
      IViolation violation = aViolations[aViolations.length - i];
      IResultLocation loc = getTestedLocation( violation );
      if( loc == null ) {
        continue;
      }
      String sLocationKey = getLocationKeyForGoals( violation );
      // Each file is boosted only once, even if several of its violations are in the top set.
      if( !alreadyReportedResources.contains( sLocationKey ) ) {
        alreadyReportedResources.add( sLocationKey );
        addImportanceToSameResourceViolations( aViolations, importanceLevelMap, loc );
      }
    }
    // Re-sorting after the file bonus can change which violations fall into the top set.
    Arrays.sort( aViolations, comparator );

    for( int i = 1; i <= numberToRecommend; i++ ) {
      IViolation violation = aViolations[aViolations.length - i];
      statusMap.put( violation, ISessionGoalMarker.URGENT_INT );
    }
  }

  /**
   * If a violation leads to already recommended file
   * then importance for the violation is increased by ALREADY_RECOMMENDED_FILE_IMPORTANCE_BONUS.
   * @param aViolations
   *            all violations
   * @param importanceLevelMap
   *            map of violation and its importance as integer
   * @param location
   *            a location that has already recommended
   */
  private static void addImportanceToSameResourceViolations( IViolation[] aViolations,
                                                             Map<IViolation, Integer> importanceLevelMap,
                                                             IResultLocation location )
  {
    String sLocationKey = getLocationKeyForGoals( location );
    if( sLocationKey == null ) {
      return;
    }
    for( IViolation aViolation : aViolations ) {
      final IResultLocation testedLoc = getTestedLocation( aViolation );
      if( testedLoc == null ) {
        continue;
      }
      if( sLocationKey.equals( getLocationKeyForGoals( testedLoc ) ) ) {
        Integer importanceInteger = importanceLevelMap.get( aViolation );
        if( importanceInteger == null ) { // should never occur
          Logger.getLogger().error( "Error during recommended task calculation" );
          continue;
        }

        int importance = importanceInteger.intValue();
        // An importance of -1 is left unchanged and receives no bonus.
        if( importance != -1 ) {
          importance += ALREADY_RECOMMENDED_FILE_IMPORTANCE_BONUS;
          importanceLevelMap.put( aViolation, new Integer( importance ) );
        }
      }
    }
  }

  /**
   * @param aViolations
   * @return map::violation -> importance
   */
  private static Map<IViolation, Integer> calculateViolationsImportance( IViolation[] aViolations )
  {
    Map<String, Long> modificationDateCache = new HashMap<String, Long>();

    Map<IViolation, Integer> resultMap = UCollection.createHashMap( aViolations.length );

    // The random part lies in 0..10 inclusive and breaks ties between equal severities.
    final int randomFactor = IMPORTACE_MAX_RANDOM_FACTOR + 1;

    for( IViolation violation : aViolations ) {
      int importance = new Random().nextInt( randomFactor );
      final IResultLocation location = getTestedLocation( violation );
      if( location != null ) {
        String sLocationKey = getLocationKeyForGoals( violation );
        Long lastModified = modificationDateCache.get( sLocationKey );
        if( lastModified == null ) {
          lastModified = 0L;
          modificationDateCache.put( sLocationKey, lastModified );
        }
      }
      // Severity 1 gives 40, and each further level subtracts 10. Severity 2 scores 30 plus 0..10,
      // so a 30 file bonus outweighs up to three severity levels.
      importance += (MAX_SEVERITY_IMPORTANCE - (ViolationRuleUtil.getSeverity( violation ) - 1)
                                               * SEVERITY_LEVEL_REDUCTION);
      resultMap.put( violation, new Integer( importance ) );
    }
    return resultMap;
  }

  /**
   * The same debug text is logged whether marking urgent or not urgent.
   */
  private static void markAll( IViolation[] violations, Map<IViolation, Integer> statusMap, boolean bUrgent )
  {
    int num_violations = violations.length;
    Logger.getLogger().debug( "fillViolationsStatusMapByRecentModifications: " + "marking all (" + num_violations
                              + ") not urgent" );
    for( int i = 0; i < num_violations; i++ ) {
      statusMap.put( violations[i], bUrgent ? ISessionGoalMarker.URGENT_INT : ISessionGoalMarker.NOT_URGENT_INT );
    }
  }

  /**
   * Returns a new array. The input array is left unchanged.
   */
  private static IViolation[] copyAndTrimSuppressedViolations( IViolation[] aViolations )
  {
    final int numViolations = aViolations.length;
    final List<IViolation> trimmed = new ArrayList<IViolation>();
    for( int i = 0; i < numViolations; i++ ) {
      if( !SuppressionsUtil.isSuppressed( aViolations[i] ) ) {
        trimmed.add( aViolations[i] );
      }
    }
    return trimmed.toArray( new IViolation[trimmed.size()] );
  }

  /* ===================================== */
  /* === DefaultGoalMarker utility API === */
  /* ===================================== */

  /**
   * Gets an IResultLocation associated with a given violation.
   * @param violation Violation instance whose location should be returned.
   * @return Returns IResultLocation object, if location was stored in violation object; null otherwise.
   */
  private static IResultLocation getTestedLocation( IViolation violation )
  {
    return violation.getResultLocation();
  }

  /* ====================================================== */
  /* === Convert IViolation to some resource identifier === */
  /* ====================================================== */

  private static String getLocationKeyForGoals( IViolation violation )
  {
    return ResultLocationUtil.getExternalLocationString( violation );
  }

  private static String getLocationKeyForGoals( IResultLocation location )
  {
    return ResultLocationUtil.getExternalLocationString( location );
  }
}
