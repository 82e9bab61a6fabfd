/*
 * Marks each violation with goal urgency as results pass through post-processing, and reads that
 * marking back. process asks the goal marker of the context's IGoalsProvider for per-goal levels
 * and stores them on the violation as the "goals" and "urgent" attributes. getGoalAttributes,
 * reached through adapt, parses those same attributes into a GoalAttributes. The grouping iterator
 * emits one GoalsInfo entry ahead of the first group taken from the source. Without a provider,
 * verifyProcessor rejects the processor and warns once per context, and process passes results
 * through unmarked.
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

public class GoalsProcessor extends AbstractResultPostProcessor {

  /**
   * Context-local flag that limits the missing-provider warning to one print per service context.
   */
  private static final String GOALS_INFO_PRINTED_KEY = "goals.info.printed.key"; //$NON-NLS-1$

  @Override
  public String getName() {
    return Messages.GOALS_PROCESSOR_NAME;
  }

  @Override
  protected boolean isPostProcessRequired( IResult result_ ) {
    return result_ instanceof IViolation;
  }

  public IGoalAttributes adapt( IAttributedResult result_ ) {
    // The finally block stops the meter on both return paths, so the timing also covers
    // non-violation results.
    PerformanceMeter meter = getProfileMeter( "adapt" ); //$NON-NLS-1$
    meter.start();
    try {
      if( !(result_ instanceof IViolation) ) {
        return null;
      }
      IViolation violation = (IViolation)result_;
      return getGoalAttributes( violation );
    }
    finally {
      meter.stop();
    }
  }

  public static GoalAttributes getGoalAttributes( IViolation violation_ ) {
    String sUrgent = violation_.getAttribute( "urgent" ); //$NON-NLS-1$
    // Without an "urgent" attribute there are no goal attributes at all, rather than a zero
    // default.
    if( sUrgent == null ) {
      return null;
    }

    int urgent = 0;
    // An unparsable value is logged and leaves urgency at 0, so the result still carries any goal
    // levels read below.
    try {
      urgent = Integer.parseInt( sUrgent );
    }
    catch( NumberFormatException nfe ) {
      Logger.getLogger().warn( nfe );
    }

    int[] aGoalUrgLevels = null;

    String sUrgLevels = violation_.getAttribute( "goals" ); //$NON-NLS-1$
    if( sUrgLevels != null ) {
      List<Integer> urgLevels = GoalsUtil.tokenizeIntegerList( sUrgLevels );
      // When the list cannot be parsed, the levels stay null while the urgency read above is kept.
      if( urgLevels != null ) {
        aGoalUrgLevels = new int[urgLevels.size()];
        int i = 0;
        for( Integer level : urgLevels ) {
          aGoalUrgLevels[ i ] = level.intValue();
          i++;
        }
      }
      else {
        Logger.getLogger().warn( "Failed to parse goal urgency levels attribute: \"" + sUrgLevels + '"' ); //$NON-NLS-1$
      }
    }

    return new GoalAttributes( urgent, aGoalUrgLevels );
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////
  //  IResultPostProcessor implementation
  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  protected List<IResult> process( List<IResult> source_, IResultsServiceContext context_ ) {
    // Violations are modified in place; the same list is returned whether or not a provider
    // exists.
    IGoalsProvider goalsProvider = ServiceUtil.getService( IGoalsProvider.class, context_ );
    if( goalsProvider != null ) {
      for( IResult result : source_ ) {
        if( !(result instanceof IViolation) ) {
          continue;
        }
        IViolation violation = (IViolation)result;
        process( violation, goalsProvider );
      }
      return source_;
    }
    else {
      return source_;
    }
  }

  @Override
  protected boolean verifyProcessor( IParasoftServiceContext context_ ) {
    IConsole console = ConsoleServiceUtil.getConsoleSafe( context_ );

    IGoalsProvider goalsProvider = ServiceUtil.getService( IGoalsProvider.class, context_ );
    if( goalsProvider == null ) {
      boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData( context_, GOALS_INFO_PRINTED_KEY );
      if( !bInfoPrinted ) {
        console.writeln( Messages.NO_GOALS_PROVIDER_WARNING );
        Logger.getLogger().warn( "IGoalsProvider is not available." ); //$NON-NLS-1$
        ServiceContextLocalData.addContextData( context_, GOALS_INFO_PRINTED_KEY, Boolean.TRUE );
      }
      return false;
    }

    return true;
  }

  @Override
  protected GroupingIterator<IResult> getGroupingIterator( Iterator<IResult> iterator_, final IResultsServiceContext context_ ) {
    return new PostProcessorGroupingIterator( iterator_ ) {
      private boolean _bAppendGoalsInfo = true;

      @Override
      protected List<IResult> fetchNext() {
        // The flag is cleared before the provider lookup, so the goals entry is attempted only on
        // the first fetch; if no provider is found then, none is added later.
        if( _bAppendGoalsInfo ) {
          _bAppendGoalsInfo = false;
          IGoalsProvider goalsProvider = ServiceUtil.getService( IGoalsProvider.class, context_ );
          if( goalsProvider != null ) {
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

  ////////////////////////////////////////////////////////////////////////////////////////////////////////
  //  Implementation
  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  private static void process( IViolation violation_, IGoalsProvider goalsProvider_ ) {
    IGoalMarker goalMarker = goalsProvider_.getGoalMarker();
    int[] aUrgentLevels = goalMarker.markUrgent( violation_ );

    int urgentLevel = 0;
    // A null or empty level array leaves "goals" unset and records urgency 0.
    if( aUrgentLevels != null && aUrgentLevels.length > 0 ) {
      urgentLevel = getUrgentLevel( aUrgentLevels );

      StringBuffer sbUrgLevels = new StringBuffer();
      // Each level is followed by a comma, so levels {0, 2} are written as "0,2," with a trailing
      // separator.
      for( int aUrgentLevel : aUrgentLevels ) {
        sbUrgLevels.append( aUrgentLevel );
        sbUrgLevels.append( ',' );
      }

      violation_.addAttribute( "goals", sbUrgLevels.toString() ); //$NON-NLS-1$
    }

    // Urgency is written for every violation reaching here, so "urgent" is present even when no
    // goal applies.
    violation_.addAttribute( "urgent", Integer.toString( urgentLevel ) ); //$NON-NLS-1$
  }

  /**
   * A violation is urgent if it is marked urgent by at least one of the goals it belongs to.
   * 
   * @param aUrgentLevels_ urgency levels assigned by the goals
   */
  private static int getUrgentLevel( int[] aUrgentLevels_ ) {
    // Levels {0, 3} give 1 and {0, 0} give 0; negative levels count as not urgent.
    for( int aUrgentLevel : aUrgentLevels_ ) {
      if( aUrgentLevel > 0 ) {
        return 1;
      }
    }
    return 0;
  }

  /**
   * Result that carries the goal list at the head of the stream; it holds the provider and asks it
   * again on each call.
   */
  private static final class GoalsInfo implements IGoalsInfo {

    private final IGoalsProvider _provider;

    private GoalsInfo( IGoalsProvider provider_ ) {
      _provider = provider_;
    }

    @Override
    public String getMessage() {
      // Has no message text; the entry carries only goal data.
      return null;
    }

    @Override
    public String[] getActiveGoalIds() {
      return _provider.getActiveGoalIds();
    }

    @Override
    public IGoal[] getAllGoals() {
      return _provider.getAllGoals();
    }
  }
}
