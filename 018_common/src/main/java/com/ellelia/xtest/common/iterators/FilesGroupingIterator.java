/*
 * Groups testable inputs from a source iterator into lists. A group closes when it reaches the
 * size limit, or when the next input's directory or project differs from that of the last grouped
 * input. GroupingIterator adds the first element of each group on its own and asks isAccepted
 * about each later one; a rejected element becomes the first of the next group. The settings are
 * plain fields read on every isAccepted call, so a setter called mid-iteration affects the groups
 * built after it.
 */
package com.ellelia.xtest.common.iterators;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.ITestableInput;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * General testable grouping implementation.
 * 
 */
public class FilesGroupingIterator extends GroupingIterator<ITestableInput> {
  // variables ------------------------------------------------------------------------------------

  private int _maxGroupSize = -1;
  /**
   * When both flags are set, grouping by directory takes precedence.
   */
  private boolean _bGroupByDir = false;
  private boolean _bGroupByProject = false;

  // constructors ---------------------------------------------------------------------------------

  public FilesGroupingIterator( Iterator<ITestableInput> iterator ) {
    super( iterator );
  }

  public FilesGroupingIterator( Iterator<ITestableInput> iterator, int maxGroupSize ) {
    super( iterator );
    _maxGroupSize = maxGroupSize;
  }

  // methods --------------------------------------------------------------------------------------

  public void setMaxGroupSize( int count ) {
    _maxGroupSize = count;
  }

  public void setGroupByDir( boolean bGroupByDir ) {
    _bGroupByDir = bGroupByDir;
  }

  public void setGroupByProject( boolean bGroupByProject ) {
    _bGroupByProject = bGroupByProject;
  }

  @Override
  protected boolean isAccepted( List<ITestableInput> group, ITestableInput element ) {
    if( group.isEmpty() ) {
      return true;
    }

    int size = group.size();
    // A limit of zero or less, including the default -1, means no size limit. For example, with a
    // limit of 3 and a group of 3, the fourth input is rejected and starts the next group.
    if( _maxGroupSize > 0 && size >= _maxGroupSize ) {
      return false;
    }

    if( _bGroupByDir || _bGroupByProject ) {
      File dir = null;
      File groupDir = null;
      if( _bGroupByDir ) {
        dir = getDir( element );
        // Only the last member is compared, because every earlier member already matched it when
        // it was accepted.
        groupDir = getDir( group.get( size - 1 ) );
      } else if( _bGroupByProject ) {
        dir = getProject( element );
        groupDir = getProject( group.get( size - 1 ) );
      }

      return UObject.equals( dir, groupDir );
    }

    return true;
  }

  /**
   * Falls back to the parent directory of the input's file when no project directory is found.
   */
  private static File getProject( ITestableInput input ) {
    File projectDir = TestableInputUtil.getProjectDir( input );
    if( projectDir != null ) {
      return projectDir;
    }
    return getDir( input );
  }

  /**
   * Returns null when the input has no file.
   */
  private static File getDir( ITestableInput input ) {
    File file = TestableInputUtil.getFile( input );
    if( file != null ) {
      return file.getParentFile();
    }
    return null;
  }
}
