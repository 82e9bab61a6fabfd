/*
 * Maps a child task's own work units onto a fixed share of a parent monitor's work, and puts the
 * main task name in front of every sub-task label it passes on. The outermost beginTask fixes the
 * scale, worked and internalWorked send scaled work to the parent only while exactly one beginTask
 * is open, and the outermost done sends any share still unsent. Nested beginTask/done pairs only
 * move a counter. All output reaches the parent through the delegation in
 * ParasoftProgressMonitorWrapper.
 */
package com.ellelia.xtest.common.progress.depr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParasoftSubProgressMonitor extends ParasoftProgressMonitorWrapper {

  private int _workFromParent = 0;
  private double _sentToParent = 0;
  private double _scale = 0;
  private int _nestedBeginTasks = 0;
  private boolean _bUsedUp = false;
  private String _sMainTaskLabel = null;
  private final boolean _prependMainTask;

  public ParasoftSubProgressMonitor( IParasoftProgressMonitor parentProgress, int workFromParent ) {
    this( parentProgress, workFromParent, true );
  }

  public ParasoftSubProgressMonitor( IParasoftProgressMonitor parentProgress, int workFromParent, boolean prependMainTask ) {
    super( parentProgress );
    _workFromParent = workFromParent;
    _prependMainTask = prependMainTask;
  }

  /**
   * Begin a subtask in such a way that the subtasks worked units represents this entire subtask.
   * @see com.ellelia.xtest.common.progress.depr.ParasoftProgressMonitorWrapper#beginTask(java.lang.String, int)
   */
  @Override
  public void beginTask( String sName, int totalWork ) {
    _nestedBeginTasks++;

    if( _nestedBeginTasks > 1 ) {
      return;
    }

    // For example, workFromParent 10 and totalWork 40 give scale 0.25, so worked(4) sends 1.0 to
    // the parent. A totalWork of 0 or less gives scale 0: every worked call then sends nothing,
    // and done sends the whole 10.
    _scale = totalWork <= 0 ? 0.0 : (double)_workFromParent / totalWork;

    if( _prependMainTask ) {
      _sMainTaskLabel = sName;
    }

    // Runs after the label is stored, so the parent at once shows the main task name with an empty
    // sub-task.
    this.subTask( "" );
  }

  /**
   * Just call done(String sDoneMessage) with an empty message.
   * @see com.ellelia.xtest.common.progress.depr.ParasoftProgressMonitorWrapper#done()
   */
  @Override
  public void done() {
    this.done( "" );
  }

  /**
   * Optionally set a message for the parent task when this subtask is finished.
   * @param sDoneMessage the nessage to set.
   */
  protected void done( String sDoneMessage ) {

    // A done without a matching beginTask is ignored, so the counter never goes negative.
    if( _nestedBeginTasks == 0 ) {
      return;
    }

    // Only the outermost done tops up the parent. For example, with 7.5 of 10 units sent, it sends
    // the remaining 2.5.
    if( --_nestedBeginTasks <= 0 ) {

      // Use up any slop from the subtask worktotal
      double remaining = _workFromParent - _sentToParent;

      if( remaining > 0 ) {
        super.internalWorked( remaining );
      }

      this.subTask( sDoneMessage );

      _sentToParent = 0;
    }
  }

  /**
   * Override to do internal reallocation of work.
   */
  @Override
  public void internalWorked( double work ) {

    // Work is dropped before beginTask, after the last done, and while a nested beginTask is open
    // (counter above 1).
    if( _bUsedUp || _nestedBeginTasks != 1 ) {
      return;
    }

    double realWork = _scale * work;
    super.internalWorked( realWork );
    _sentToParent += realWork;

    // Once the sent total reaches the share, later calls are dropped. The call that crosses the
    // line is still sent in full, so 9.5 plus 1.0 leaves 10.5.
    if( _sentToParent >= _workFromParent ) {
      _bUsedUp = true;
    }
  }

  @Override
  public void subTask( String sName ) {
    List<String> subTaskNameSegments = new ArrayList<String>();
    subTaskNameSegments.add( sName );
    this.setSubTask( subTaskNameSegments );
  }

  @Override
  public void detailSubTask( String sName ) {
    List<String> subTaskNameSegments = new ArrayList<String>();
    subTaskNameSegments.add( sName );
    this.setDetailSubTask( subTaskNameSegments );
  }

  @Override
  public void setSubTask( List<String> subTaskNameSegments ) {
    // The prefix is inserted into the caller's list, so the list must be mutable.
    appendMainTaskName( subTaskNameSegments );
    super.setSubTask( subTaskNameSegments );
  }

  @Override
  public void setDetailSubTask( List<String> subTaskNameSegments ) {
    appendMainTaskName( subTaskNameSegments );
    super.setDetailSubTask( subTaskNameSegments );
  }

  @Override
  public void worked( int work ) {
    // Integer work goes through the same scaling as internalWorked instead of going straight to
    // the parent.
    this.internalWorked( work );
  }

  @Override
  public String toString() {
    IParasoftProgressMonitor parent = getWrappedProgressMonitor();
    // The map holds Strings and an Integer. The raw Comparable value type lets both go in one map.
    Map<String, Comparable> map = new HashMap<String, Comparable>();
    map.put( "Progress", super.toString() );
    map.put( "workFromParent", _workFromParent );
    map.put( "parent", ( parent == null ) ? null : parent.toString() );
    return map.toString();
  }

  /**
   * Adds a space unless the label already ends in whitespace, so "Build" becomes "Build " at index
   * 0. A null or empty label adds nothing.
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
}
