package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;

/**
 *
 * Checks:
 * <ul>
 * <li>if a pattern is found in the path:
 * it is every sequence, that is at least 4 elements long and is continuous,
 * i.e. its cfg elements are equal to the cfg elements in the preceding sequence</li>
 * </ul>
 */
public class NoPatternRepetitionValidator extends PathGrowthListener {
  // event with grown path
  private PathGrowthEvent _event = null;
  // whether the search for the same element left the current method
  private boolean _leftMethod = false;
  // index from first find
  private int _index = 0;

  private static final int _MIN_PATH_LEN = 4;

  private static final int _PATTERN_REPETITION_FOUND = -1;
  private static final int _END_OF_PATH_REACHED = 1;
  private static final int _INEQUALITY_FOUND = 2;

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.PathGrowthListener#pathGrown(com.ellelia.xtest.flowanalysis.analyser.
   * PathGrowthEvent)
   */
  @Override
  public PathBuildingInstruction pathGrown( PathGrowthEvent event ) {
    _leftMethod = false;
    _event = event;
    // Paths shorter than 4 elements cannot hold a repeated pattern.
    if( _event.getPath().getSize() < _MIN_PATH_LEN ) {
      return PathBuildingInstruction.CONTINUE_PATH;
    }

    ISimulationContext context = event.getPath().getSimulationContext();
    if( context != null && context.getLoopExecutor() != null ) {
      // A loop executor may decide on its own; a null instruction falls through to generic pattern
      // detection.
      PathBuildingInstruction instruction = context.getLoopExecutor().handlePatternRepetition( context );
      if( instruction != null ) {
        return instruction;
      }
    }

    IFlowPathElementPointer first = _event.getLastAdded();
    IFlowPathElementPointer second = findTheSame( first, true );
    if( second == null ) {
      return PathBuildingInstruction.CONTINUE_PATH;
    }
    // Saved before the second findTheSame overwrites _index; it is the distance to the first
    // earlier copy.
    int loopFragmentLength = _index;
    int result = comparePatterns( first, second, 0 );
    if( result == _PATTERN_REPETITION_FOUND ) {
      return PathBuildingInstruction.CANCEL_PATH_REPEAT_PATTERN;
    } else if( result == _END_OF_PATH_REACHED ) {
      return PathBuildingInstruction.CONTINUE_PATH;
    }
    // The third search may leave the method only if the second one already did.
    IFlowPathElementPointer third = findTheSame( second, _leftMethod );
    if( third != null ) {
      // Passing the first distance makes a second copy longer than that count as repetition.
      result = comparePatterns( first, third, loopFragmentLength );
      if( result == _PATTERN_REPETITION_FOUND ) {
        return PathBuildingInstruction.CANCEL_PATH_REPEAT_PATTERN;
      }
    }
    return PathBuildingInstruction.CONTINUE_PATH;
  }

  // compare whether the fragment of path ending with first is repeated by the fragment ending with last;
  // for a do/while condition the repetition is reported only if the preceding elements are equal as well
  private int comparePatterns( IFlowPathElementPointer first, IFlowPathElementPointer last, int loopFragmentLength ) {
    IFlowPathElementPointer second = last;
    // first and second matched already, so counting starts at 2.
    int comparedElementsCount = 2; // two first elements already equal
    while( true ) {
      // precondition: first and second are equal
      first = _event.getPreviousAddedElement( first );
      second = _event.getPreviousAddedElement( second );
      // Reaching the start of the second fragment means the whole fragment repeated.
      if( UObject.equals( first, last ) ) {
        boolean bShouldReportPatternRepetition = true;
        IControlFlowElement cfe = last.getPathElement().getCfgElement();
        // For do/while conditions one extra preceding pair must also match, so a single body pass
        // is not taken as a loop repeat.
        if( cfe instanceof IIfStatement && UControlFlowElement.isDoWhile( (IIfStatement)cfe ) ) {
          bShouldReportPatternRepetition = first != null && second != null
            && UPathElement.compareGraphElements( first.getPathElement(), second.getPathElement() );
        }
        if( bShouldReportPatternRepetition ) {
          // both first and second reaches beginning and looks as original, so repetition of paths is reported
          return _PATTERN_REPETITION_FOUND;
        }
      }
      if( second == null ) {
        // end of path reached, so it is assumed not to be a repetition
        return _END_OF_PATH_REACHED;
      }
      if( loopFragmentLength > 0 && comparedElementsCount >= loopFragmentLength ) {
        // second pattern is too long
        return _PATTERN_REPETITION_FOUND;
      }
      if( !UPathElement.compareGraphElements( first.getPathElement(), second.getPathElement() ) ) {
        // elements are no equal
        return _INEQUALITY_FOUND;
      }
      // next step
      comparedElementsCount++;
    }
  }

  // find the element equal to last in whole flow path (only iterator is used)
  private IFlowPathElementPointer findTheSame(
    IFlowPathElementPointer first,
    boolean canLeaveMethodWithEmptyStack ) {
    // _index ends as the distance from first to the match, counting from 1.
    _index = 1;

    IFlowPathIterator iterator = _event.getIteratorToPreviouslyAddedElements( first );
    IPathElement element = iterator.next();
    // Forward paths are walked backwards, so entering a caller shows up as +1; backward paths the
    // opposite way, hence the sign flip.
    int stackDepthBorder = (_event.getGrowthType() == PathGrowthEvent.Type.FORWARD) ? 1 : -1;
    int stackDepth = 0;
    while( iterator.hasNext() ) {
      IPathElement currentElement = iterator.next();
      if( currentElement instanceof MethodCallPathElement ) {
        if( currentElement instanceof MethodExit ) {
          stackDepth--;
        } else {
          stackDepth++;
        }
        if( stackDepth == stackDepthBorder ) {
          _leftMethod = true;
          if( !canLeaveMethodWithEmptyStack ) {
            return null;
          }
        }
      }
      // Compares graph elements, not path element identity.
      if( UPathElement.compareGraphElements( currentElement, element ) ) {
        return iterator.getPointerToLastReturned();
      }
      _index++;
    }
    return null;
  }

}
