/*
 * Post-processor that stamps each violation with an "urgent" attribute (0 or 1) and a "goals" list
 * of per-goal levels taken from the provider's goal marker. adapt and getGoalAttributes later read
 * those attributes back into GoalAttributes. When a goals provider is found, the result stream
 * starts with a GoalsInfo entry. verifyProcessor reports false without a provider and writes its
 * console warning only once per context.
 */
package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.iterators.GroupingIterator;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IGoalsInfo;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.attributes.IGoalAttributes;
import com.ellelia.xtest.results.goals.IGoalMarker;
import com.ellelia.xtest.results.goals.IGoalsProvider;
import com.ellelia.xtest.results.internal.AbstractResultPostProcessor;
import com.ellelia.xtest.results.internal.PostProcessorGroupingIterator;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Marks and counts urgent violations basing on goal information.
 */
public class GoalsProcessor extends AbstractResultPostProcessor{

  /**
   * Constant used as key in ServiceContextLocalData.
   */

  private static final String GOALS_INFO_PRINTED_KEY = "goals.info.printed.key";


  /**
   * Default constructor.
   */
  public GoalsProcessor(){
    // nothing to do
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getName(){
    return Messages.GOALS_PROCESSOR_NAME;
  }


  @Override
  protected boolean isPostProcessRequired( IResult result ){
    return result instanceof IViolation;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public IGoalAttributes adapt( IAttributedResult result ){
    PerformanceMeter meter = getProfileMeter( "adapt" );
    meter.start();
    try{
      // Non-violations carry no goal attributes, so adapt returns null for them.
      if( !( result instanceof IViolation ) ){
        return null;
      }

      IViolation violation = (IViolation) result;
      return getGoalAttributes( violation );
    }
    finally{
      meter.stop();
    }
  }


  /**
   * Returns null for a violation not yet processed, since process always writes "urgent".
   */
  public static GoalAttributes getGoalAttributes( IViolation violation ){
    // check if it was processed previously
    String sUrgent = violation.getAttribute( "urgent" );
    if( sUrgent == null ){
      // violation was not processed yet
      return null;
    }

    // parse urg. attrib.
    int urgent = 0;
    try{
      // An unparsable value is logged and urgency falls back to 0.
      urgent = Integer.parseInt( sUrgent );
    }
    catch( NumberFormatException nfe ){
      Logger.getLogger().warn( nfe );
    }

    // parse goal urg. levels attrib.
    int[] aGoalUrgLevels = null;
    String sUrgLevels = violation.getAttribute( "goals" );
    if( sUrgLevels != null ){
      // aGoalUrgLevels stays null when the attribute is missing or cannot be parsed.
      List<Integer> urgLevels = GoalsUtil.tokenizeIntegerList( sUrgLevels );
      if( urgLevels != null ){
        aGoalUrgLevels = new int[urgLevels.size()];
        int i = 0;
        for( int level : urgLevels ){
          aGoalUrgLevels[i] = level;
          i++;
        }
      }
      else{
        Logger.getLogger().warn( new StringBuilder( "Failed to parse goal urgency levels attribute: \"" ).append( sUrgLevels ).append( '"' ).toString() );
      }
    }

    return new GoalAttributes( urgent, aGoalUrgLevels );
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected List<IResult> process( List<IResult> source, IResultsServiceContext context ){
    // Violations are changed in place and the same list is returned, with or without a provider.
    IGoalsProvider goalsProvider = ServiceUtil.getService( IGoalsProvider.class, context );
    if( goalsProvider != null ){
      for( IResult result : source ){
        if( !( result instanceof IViolation ) ){
          continue;
        }
        IViolation violation = (IViolation) result;
        process( violation, goalsProvider );
      }
      return source;
    }
    return source;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean verifyProcessor( IParasoftServiceContext context ){
    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    IGoalsProvider goalsProvider = ServiceUtil.getService( IGoalsProvider.class, context );
    if( goalsProvider == null ){
      // The flag stored under GOALS_INFO_PRINTED_KEY keeps the console warning from repeating for
      // the same context, while false is still returned each time.
      boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData( context, GOALS_INFO_PRINTED_KEY );
      if( !bInfoPrinted ){
        console.writeln( Messages.NO_GOALS_PROVIDER_WARNING );
        Logger.getLogger().warn( "IGoalsProvider is not available." );
        ServiceContextLocalData.addContextData( context, GOALS_INFO_PRINTED_KEY, Boolean.TRUE );
      }
      return false;
    }
    return true;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected GroupingIterator<IResult> getGroupingIterator( Iterator<IResult> iterator, final IResultsServiceContext context ){
    return new PostProcessorGroupingIterator( iterator ){

      // True only before the first fetch: that call puts a single-element group holding GoalsInfo
      // ahead of the real results. It is cleared even when no provider is found, so the info is
      // never added later.
      private boolean _bAppendGoalsInfo = true;


      @Override
      protected List<IResult> fetchNext(){
        if( _bAppendGoalsInfo ){
          _bAppendGoalsInfo = false;
          IGoalsProvider goalsProvider = ServiceUtil.getService( IGoalsProvider.class, context );
          if( goalsProvider != null ){
            GoalsInfo goalsInfo = new GoalsInfo( goalsProvider );
            List<IResult> next = new ArrayList<IResult>();
            next.add( goalsInfo );
            return next;
          }
        }

        return super.fetchNext();
      }
    };
  }


  /*
   * Marks violation urgency level.
   */
  private static void process( IViolation violation, IGoalsProvider goalsProvider ){
    IGoalMarker goalMarker = goalsProvider.getGoalMarker();

    int[] aUrgentLevels = goalMarker.markUrgent( violation );
    int urgentLevel = 0;
    // A null or empty array writes no "goals" attribute and leaves urgent at 0. Example: levels
    // {0,1,0} give "goals" = "0,1,0," with a trailing comma, and urgent "1".
    if( aUrgentLevels != null && aUrgentLevels.length > 0 ){
      urgentLevel = getUrgentLevel( aUrgentLevels );
      StringBuffer sbUrgLevels = new StringBuffer();
      for( int aUrgentLevel : aUrgentLevels ){
        sbUrgLevels.append( aUrgentLevel );
        sbUrgLevels.append( "," );
      }

      violation.addAttribute( "goals", sbUrgLevels.toString() );
    }

    // Written in every case, marking the violation as processed for getGoalAttributes.
    violation.addAttribute( "urgent", Integer.toString( urgentLevel ) );
  }


  /*
   * Returns overall urgency level based on urgency levels array.
   */
  private static int getUrgentLevel( int[] aUrgentLevels ){
    // overall urgency is set if at least one goal has it
    for( int aUrgentLevel : aUrgentLevels ){
      // Any positive level makes the whole violation urgent.
      if( aUrgentLevel > 0 ){
        return 1;
      }
    }
    return 0;
  }

  /**
   * Internal class representing info about goals.
   */
  private static final class GoalsInfo implements IGoalsInfo{

    private final IGoalsProvider _provider;


    private GoalsInfo( IGoalsProvider provider ){
      _provider = provider;
    }


    /**
     * {@inheritDoc}
     */
    public String getMessage(){
      return null;
    }


    /**
     * {@inheritDoc}
     */
    public String[] getActiveGoalIds(){
      // Reads the provider on each call instead of keeping a copy.
      return _provider.getActiveGoalIds();
    }


    /**
     * {@inheritDoc}
     */
    public IGoal[] getAllGoals(){
      return _provider.getAllGoals();
    }

  }

}
