package com.ellelia.xtest.common.progress.depr;

import java.util.List;

/**
 * Base for monitors that accept a subtask label as a list of segments, joins the segments into one
 * label and routes it to subTask or detailSubTask.
 */
public abstract class AbstractBaseProgressMonitor implements IParasoftProgressMonitor {

  /**
   * Adds a subtask label to this progress monitor.
   * {@link IParasoftProgressMonitor#subTask(String)}.
   * The default implementation composes the subtask label from all segments provided in
   * the list.
   * @param subTaskNameSegments The subtask label segments.
   */
  public void setSubTask( List<String> subTaskNameSegments ) {
    subTask( getSubTaskName( subTaskNameSegments ) );
  }

  /**
   * Adds a detail subtask label to this progress monitor.
   * {@link IParasoftProgressMonitor#detailSubTask(String)}.
   * The default implementation composes the detail subtask label from all
   * segments provided in the list.
   * @param subTaskNameSegments The subtask label segments.
   */
  public void setDetailSubTask( List<String> subTaskNameSegments ) {
    detailSubTask( getSubTaskName( subTaskNameSegments ) );
  }

  /**
   * Joins the segments in order with no separator, then trims the result. For example ["Build ",
   * "a.c "] gives "Build a.c". An empty list gives "", and a null list throws.
   */
  public static String getSubTaskName( List<String> subTaskNameSegments ) {
    StringBuffer sbBuffer = new StringBuffer();
    for( int i = 0, size = subTaskNameSegments.size(); i < size; i++ ) {
      sbBuffer.append( subTaskNameSegments.get( i ) );
    }
    return sbBuffer.toString().trim();
  }

  /**
   * Returns the most specific (last) task segment which is not empty (after removing
   * leading and trailing white space).
   * @param subTaskNameSegments can't be null
   * @return never null
   */
  public static String getLastSegmentSubTaskName( List<String> subTaskNameSegments ) {
    for( int i = subTaskNameSegments.size() - 1; i >= 0; i-- ) {
      Object segmentObj = subTaskNameSegments.get( i );
      // The instanceof test also skips null segments, since null is not an instance of String.
      if( segmentObj instanceof String ) {
        String sSegment = ((String)segmentObj).trim();
        if( sSegment.length() > 0 ) {
          return sSegment;
        }
      }
    }
    return "";
  }

  /**
   * Concatenates the last two segments if both are non-empty (after removing
   * leading and trailing white space), otherwise returns the last non-empty segment.
   * @param subTaskNameSegments
   * @return never null, may be empty
   */
  protected static String getLastTaskAndSubTaskName( List<String> subTaskNameSegments ) {
    // For example ["Scan", " x.c "] gives "Scan: x.c". With fewer than two segments, or with
    // either of the last two blank, the last non-blank segment is used.
    int size = subTaskNameSegments.size();
    if( size > 1 ) {
      String sSubTask = subTaskNameSegments.get( size - 1 ).trim();
      String sTask = subTaskNameSegments.get( size - 2 ).trim();

      if( sSubTask.length() > 0 && sTask.length() > 0 ) {
        return sTask + SEPARATOR_LABEL + sSubTask;
      }
    }
    return getLastSegmentSubTaskName( subTaskNameSegments );
  }

  /**
   * Sets the detailed subtask in the progress monitor.
   * @param monitor Progress monitor.
   * @param subTaskNameSegments Segments forming the detail subtask name.
   */
  protected static void setDetailSubTask( IParasoftProgressMonitor monitor,
                                          List<String> subTaskNameSegments ) {
    // The list form is passed on as a list, so a subclass that overrides it (for example to
    // prepend a label) still sees the separate segments.
    if( monitor instanceof AbstractBaseProgressMonitor ) {
      ((AbstractBaseProgressMonitor)monitor).setDetailSubTask( subTaskNameSegments );
    }
    else {
      monitor.detailSubTask( getSubTaskName( subTaskNameSegments ) );
    }
  }

  /**
   * Sets the subtask in the progress monitor.
   * @param monitor Progress monitor.
   * @param subTaskNameSegments Segments forming the subtask name.
   */
  protected static void setSubTask( IParasoftProgressMonitor monitor,
                                    List<String> subTaskNameSegments ) {
    if( monitor instanceof AbstractBaseProgressMonitor ) {
      ((AbstractBaseProgressMonitor)monitor).setSubTask( subTaskNameSegments );
    }
    else {
      monitor.subTask( getSubTaskName( subTaskNameSegments ) );
    }
  }
}
