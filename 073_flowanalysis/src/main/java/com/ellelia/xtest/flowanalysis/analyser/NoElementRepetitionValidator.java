/*
 * Cancels a growing path when the if-statement just added already appears earlier in the same
 * method invocation more times than the limit allows. It walks backwards from the new element and
 * tracks call depth through the growth direction's stack push and pop tests. Only occurrences at
 * depth zero count, and the walk stops once it leaves the invocation.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

/**
 *
 * Checks:
 * <ul>
 * <li>if if-element is repeated more times than the repetition limit.
 * Repetition here means than specified element follows itself.</li>
 * </ul>
 */
public class NoElementRepetitionValidator extends PathGrowthListener {

  /**
   * Number of earlier occurrences tolerated; with limit 2 the third one found cancels the path.
   */
  private final int _repetitionLimit;

  /**
   * The default constructor.
   * @param repetitionLimit
   */
  public NoElementRepetitionValidator( int repetitionLimit ) {
    _repetitionLimit = repetitionLimit;
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.PathGrowthListener#pathGrown(com.ellelia.xtest.flowanalysis.analyser.
   * PathGrowthEvent)
   */
  @Override
  public PathBuildingInstruction pathGrown( PathGrowthEvent event ) {
    IFlowPathElementPointer element = event.getLastAdded();
    IPathElement lastElement = element.getPathElement();
    if( !(lastElement.getCfgElement() instanceof IIfStatement) ) {
      return PathBuildingInstruction.CONTINUE_PATH;
    }
    PathGrowthEvent.Type direction = event.getGrowthType();
    // If the new element itself pushes the stack, the walk starts one level deep, so its earlier
    // copies are not counted until a matching pop returns to depth zero.
    int stackDepth = direction.isStackPush( lastElement ) ? 1 : 0;
    IFlowPathIterator iterator = event.getIteratorToPreviouslyAddedElements( element );
    // The first element returned is skipped and never counted.
    iterator.next();
    int repetitionsCount = 0;
    while( iterator.hasNext() ) {
      IPathElement currentElement = iterator.next();
      // Identity comparison: the very same path element object must recur.
      if( (stackDepth == 0) && (lastElement == currentElement) ) {
        repetitionsCount++;
        if( repetitionsCount > _repetitionLimit ) {
          return PathBuildingInstruction.CANCEL_PATH_REPEAT_ELEMENT;
        }
      }
      if( direction.isStackPush( currentElement ) ) {
        stackDepth++;
      } else if( direction.isStackPop( currentElement ) ) {
        // A pop at depth zero means the walk left the method of the new element, so older
        // occurrences are ignored.
        if( stackDepth == 0 ) {
          return PathBuildingInstruction.CONTINUE_PATH;
        }
        stackDepth--;
      }
    }
    return PathBuildingInstruction.CONTINUE_PATH;
  }

}
