/*
 * Reports an analyzer's progress to a monitor as inputs are handed out: for each input it updates
 * a count formatter with its item count and analyzed flag, and for analyzed inputs writes a detail
 * line built from a single- or multiple-count template. Every constructor funnels into the
 * six-argument one, which fixes the display hints, stores the stats and messages, and optionally
 * registers the formatter with the monitor. When all inputs are out, the stats are pushed to the
 * monitor before the superclass finishes.
 */
package com.ellelia.xtest.common.controller;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.controller.progress.AnalyzerCountFormatter;
import com.ellelia.xtest.common.controller.progress.ResultsIteratorsProgressManager;
import com.ellelia.xtest.common.progress.AbstractProgressStats;

import java.text.MessageFormat;

public class AnalyzerProgressManager extends ResultsIteratorsProgressManager
{

  /**
   * Always created in the constructor, even when not registered with the monitor, so
   * testableInputOut can update it unconditionally.
   */
  private AnalyzerCountFormatter _countFormatter = null;
  private MessagesProvider _messagesProvider;


  /**
   * Creates new progress manager for analyzer working on some file scope.
   * 
   * @param sToolName
   *        name of tool (see Messages.properties for analyzer).
   * @param totalTestables
   *        total number of testables to analyze (may be -1).
   * @param stats
   *        statistics provider.
   * @param monitor
   *        main monitor.
   */
  public AnalyzerProgressManager( String sToolName,
                                  long totalTestables, 
                                  AbstractProgressStats stats,
                                  IProgressMonitor monitor ) 
  {
    this( sToolName, totalTestables, stats, monitor, true );
  }

  public AnalyzerProgressManager( String sToolName,
                                  long totalTestables, 
                                  AbstractProgressStats stats,
                                  IProgressMonitor monitor, 
                                  MessagesProvider resultsMessages )
  {
	  this(sToolName, totalTestables, stats, monitor, resultsMessages, true );
  }
  /**
   * Creates new progress manager for analyzer working on some file scope.
   * 
   * @param sToolName
   *        name of tool (see Messages.properties for analyzer).
   * @param totalTestables
   *        total number of testables to analyze (may be -1).
   * @param stats
   *        statistics provider.
   * @param monitor
   *        main monitor.
   */
  public AnalyzerProgressManager( String sToolName,
                                  long totalTestables, 
                                  AbstractProgressStats stats,
                                  IProgressMonitor monitor, 
                                  boolean useCountFormatter) 
  {
    // Without a provider, the default violation messages declared at the bottom are used.
    this( sToolName, totalTestables, stats, monitor, DEFAULT_MESSAGES, useCountFormatter );
  }

  public AnalyzerProgressManager( String sToolName,
                                  long totalTestables,
                                  AbstractProgressStats stats,
                                  IProgressMonitor monitor,
                                  MessagesProvider resultsMessages,
                                  boolean useCountFormatter)
  {
    // getDisplayHints is static because it runs as a super argument before this instance exists.
    super( sToolName, totalTestables, monitor, getDisplayHints() );
    _stats = stats;
    _messagesProvider = resultsMessages; 
    _countFormatter = new AnalyzerCountFormatter( _messagesProvider.getFormatterMessagePattern() );
    // The monitor is dereferenced here, so it must be non-null whenever the formatter is
    // requested.
    if( useCountFormatter ){
      monitor.setCountFormatter( _countFormatter );
    }
  }
	
  @Override
  protected void allOut() {
    // Stats are handed to the monitor before the superclass's own allOut runs.
    _monitor.currentStats( _stats );
    super.allOut();
  }

  private static ProgressDisplayHints getDisplayHints() {
    ProgressDisplayHints hints = ProgressDisplayHints.highSeverityForTaskEdges( MessageSeverity.NORMAL );
    hints.bShowTicksInIntervals = true;
    return hints;
  }

  @Override
  protected void testableInputOut( ITestableInput input,
                                   Integer count,
                                   boolean bFinalOut,
                                   boolean bAnalyzed )
  {
    // Counts are recorded for every input, analyzed or not; count must be non-null because it is
    // unboxed below.
    _countFormatter.addItems( count );
    _countFormatter.addInput( bAnalyzed );
    
    // A count of exactly 1 picks the single template; 0 or 5 pick the multiple one.
    String sMessageTemplate = (count.intValue() == 1)
        ? _messagesProvider.getSingleDetailMessage()
        : _messagesProvider.getMultipleDetailMessage();

    // Inputs with no items are reported at LOW severity.
    MessageSeverity severity = (count.intValue() != 0)
        ? MessageSeverity.NORMAL
        : MessageSeverity.LOW;
    
    if( bAnalyzed ) {
      // The template gets the count as argument 0 and the path, run through PathUtil.skipMiddle,
      // as argument 1.
      String sMessage = MessageFormat.format( 
        sMessageTemplate, count, PathUtil.skipMiddle( TestableInputUtil.getPath( input ) ) );
      _monitor.currentDetail( sMessage, severity );
      updateMonitor();
    }
  }

  private static final MessagesProvider DEFAULT_MESSAGES = new MessagesProvider( Messages.VIOLATION_ON_ANALYZED,
                                                                                 Messages.VIOLATIONS_ON_ANALYZED,
                                                                                 Messages.FOUND_VIOLATIONS_ON_ANALYZED_INPUTS );

}
