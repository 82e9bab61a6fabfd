package com.ellelia.xtest.common.progress.depr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps its own work units onto a fixed share of the parent's work, and prefixes subtask labels
 * with the main task label.
 */
public class ParasoftSubProgressMonitor extends ParasoftProgressMonitorWrapper {

  public ParasoftSubProgressMonitor( IParasoftProgressMonitor parent, int workFromParent ) {
    this( parent, workFromParent, true );
  }

  public ParasoftSubProgressMonitor( IParasoftProgressMonitor parent, int workFromParent,
                                     boolean prependMainTask ) {
    super( parent );
    _workFromParent = workFromParent;
    _prependMainTask = prependMainTask;
  }

  @Override
  public void beginTask( String label, int amountToWork ) {
    // Only the outermost beginTask takes effect; nested calls just raise the depth that done later
    // unwinds.
    _nestedBeginTasks++;
    if( _nestedBeginTasks > 1 ) {
      return;
    }
    // For example, a share of 50 with amountToWork 200 gives scale 0.25, so worked(8) sends 2. A
    // non-positive amount gives scale 0, so nothing is sent until done passes on the remainder.
    _scale = amountToWork <= 0 ? 0 : (double)_workFromParent / amountToWork;
    if( _prependMainTask ) {
      _sMainTaskLabel = label;
    }
    // Shows the main task label on its own at the start.
    subTask( "" );
  }

  @Override
  public void done() {
    done( "" );
  }

  protected void done( String sDoneMessage ) {
    // done without a matching beginTask is ignored.
    if( _nestedBeginTasks == 0 ) {
      return;
    }
    if( --_nestedBeginTasks <= 0 ) {
      // At the outermost done, any part of the share not yet sent goes to the parent. For example,
      // with a share of 50 and 30 already sent, 20 is sent.
      double remainder = _workFromParent - _sentToParent;
      if( remainder > 0.0 ) {
        super.internalWorked( remainder );
      }
      subTask( sDoneMessage );
      _sentToParent = 0.0;
    }
  }

  @Override
  public void internalWorked( double work ) {
    // Work is dropped before beginTask, inside nested tasks, and once the full share has been
    // sent.
    if( _bUsedUp || _nestedBeginTasks != 1 ) {
      return;
    }
    double realWork = _scale * work;
    super.internalWorked( realWork );
    _sentToParent += realWork;
    if( _sentToParent >= _workFromParent ) {
      _bUsedUp = true;
    }
  }

  @Override
  public void subTask( String name ) {
    List<String> subTaskNameSegments = new ArrayList<>();
    subTaskNameSegments.add( name );
    setSubTask( subTaskNameSegments );
  }

  @Override
  public void detailSubTask( String name ) {
    List<String> subTaskNameSegments = new ArrayList<>();
    subTaskNameSegments.add( name );
    setDetailSubTask( subTaskNameSegments );
  }

  @Override
  public void setSubTask( List<String> subTaskNameSegments ) {
    // Inserts into the caller's list rather than into a copy.
    appendMainTaskName( subTaskNameSegments );
    super.setSubTask( subTaskNameSegments );
  }

  @Override
  public void setDetailSubTask( List<String> subTaskNameSegments ) {
    appendMainTaskName( subTaskNameSegments );
    super.setDetailSubTask( subTaskNameSegments );
  }

  /**
   * @see IParasoftProgressMonitor#worked(int)
   */
  @Override
  public void worked( int work ) {
    internalWorked( work );
  }

  @Override
  public String toString() {
    IParasoftProgressMonitor parent = getWrappedProgressMonitor();
    Map<String, Comparable> map = new HashMap<>();
    map.put( "Progress", super.toString() );
    map.put( "workFromParent", new Integer( _workFromParent ) );
    map.put( "parent", parent == null ? null : parent.toString() );
    return map.toString();
  }

  /**
   * Only when prependMainTask was set at construction. For example, main label "Build" and segment
   * "a.c" join to "Build a.c"; a label that already ends in whitespace gets no extra space.
   */
  private void appendMainTaskName( List<String> subTaskNameSegments ) {
    if( _sMainTaskLabel != null && _sMainTaskLabel.length() > 0 ) {
      StringBuffer sbLabel = new StringBuffer();
      sbLabel.append( _sMainTaskLabel );
      char lastChar = _sMainTaskLabel.charAt( _sMainTaskLabel.length() - 1 );
      if( !Character.isWhitespace( lastChar ) ) {
        sbLabel.append( ' ' );
      }
      subTaskNameSegments.add( 0, sbLabel.toString() );
    }
  }

  /** the amount of work reserved for the child progress monitor */
  private int _workFromParent = 0;
  /** the amount actually sent to the parent progress monitor for work done in here */
  private double _sentToParent = 0;
  /** the scaling to apply to internal work done */
  private double _scale = 0;
  /** the number of nested beginTask called on this progress monitor */
  private int _nestedBeginTasks = 0;
  /** flag set to true after entire allotment given to parent is used up. */
  private boolean _bUsedUp = false;
  /** the label of the main task */
  private String _sMainTaskLabel = null;
  /** flag which tells if we should prepend the main task name */
  private final boolean _prependMainTask;
}
