package com.ellelia.xtest.results.internal;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.iterators.GroupingIterator;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.scope.api.IScopeResult;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Groups the {@link IResult} elements by owner file.
 */

public class PostProcessorGroupingIterator
  extends GroupingIterator<IResult>
{
  /** Attribute set on an IResult object indicating this is the end of its file's results */
  private static final String EOF_ATTR = "EOF"; //$NON-NLS-1$

  /**
   * Construct a new grouping iterator.
   *
   * @param source with elements to be grouped
   */
  public PostProcessorGroupingIterator( Iterator<IResult> source )
  {
    super( source );
  }

  /**
   * Determine if the [EOF] attribute is set on the last result of the group.
   *
   * @return whether a result for a new file/config was encountered
   */
  protected boolean isReady( List<IResult> group )
  {
    // Assumes the group is never empty.
    final int size = group.size();
    final IResult last = group.get( size-1 );
    if( last instanceof IAttributedResult ) {
      final String isEOF = ((IAttributedResult)last).getAttribute( EOF_ATTR );
      // Only the presence of the attribute counts; its value is never read.
      if( isEOF != null ) {
        return true;
      }
    }
    return super.isReady(group);
  }

  /**
   * Check if the given result belongs to the current group.
   * <p>
   * Elements belong to the same group if they are of compatible types and share the same input key
   * (the input's name, or the parent directory for scope results).
   * Moreover, it adds the EOF attribute to the last result in the input group (see {@link #isReady(List)}).
   * </p>
   *
   * @param group sequence of result elements from the same input
   * @param next result element that must belong to the same group
   *
   * @return whether the group should be extended with the new element or is ready for processing
   */
  protected boolean isAccepted( List<IResult> group, IResult next )
  {
    final int size = group.size();
    final IResult last = group.get( size-1 );
    final boolean bSameFile = isSameGroup(last, next);
    // Adding the EOF mark here, when the next result starts a new input, lets isReady close the
    // group with no look-ahead. Results that are not attributed get no mark and rely on the base
    // check.
    if( !bSameFile && (last instanceof IAttributedResult) ) {
      // Mark that this result object is the last in the associated file for later identification
      ((IAttributedResult)last).addAttribute( EOF_ATTR, Boolean.TRUE.toString() );
    }
    return bSameFile;
  }

  /**
   * @return true if the given result objects are associated with the same input
   */
  private static boolean isSameGroup( IResult result1, IResult result2 )
  {
    if( !isClassCompatible(result1,result2) ) {
      return false;
    }
    String key1;
    String key2;
    // The type of result2 picks the key. isClassCompatible has already made sure result1 is also a
    // scope result, so the cast is valid.
    if( result2 instanceof IScopeResult ) {
      // Use owner resource parent dir as the key
      key1 = getParentDir((IScopeResult)result1);
      key2 = getParentDir((IScopeResult)result2);
    }
    else {
      // Use owner resource name as the key
      key1 = getInputName(result1);
      key2 = getInputName(result2);
    }
    // Two results whose inputs are both missing (null keys) count as the same group.
    return UObject.equals( key1, key2 );
  }

  private static String getInputName( IResult result )
  {
    ITestableInput input = ResultLocationUtil.getTestableInput( result );
    return (input != null) ? input.getName() : null;
  }

  /**
   * Returns the parent directory for given result.
   * @param result appropriate file content scope results are keyed by its parent directory
   */
  private static String getParentDir( IScopeResult result )
  {
    ITestableInput input = result.getInput();
    File file = TestableInputUtil.getFile( input );
    // When the input has no file, its name is used as the key instead.
    return (file != null) ? file.getParent() : input.getName();
  }

  /**
   * Check if result objects are of the same type.
   */
  private static boolean isClassCompatible( IResult result1, IResult result2 )
  {
    // All violations count as one type and so do all scope results. Any other results must be of
    // exactly the same class.
    if (result1 instanceof IViolation){
      return result2 instanceof IViolation;
    }else if( result1 instanceof IScopeResult ) {
      return result2 instanceof IScopeResult;
    }else{
      return result1.getClass().equals( result2.getClass() );
    }
  }
}
