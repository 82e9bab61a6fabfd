package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPathContinuator;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingContext;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class PathAppender {

  /**
   * The continuator supplies a path's successors and appends the chosen one to the path.
   */
  private final IPathContinuator _pathContinuator;
  /**
   * Stores all similar MethodExit objects to support virtual calls detection.
   * When two separate library implementation of component A call save method of
   * the component B, analyzed execution path can look like : <br>
   * <br>
   * {@code A.a1 -> B.save1 -> exit -> A.a2 -> B.save2 -> exit}
   * <p>
   * When the virtual call detection algorithm correlates particular B.save in
   * execution path using only caller information then it always chooses
   * {@code B.save1} for both write methods. The {@code exit} instruction in the
   * context of {@code save1} method is similar to the next {@code save2}
   * instruction, so during path appending same MethodExit object can be
   * reused for many MethodEntering elements.
   * <p>
   */
  private List<MethodExit> _listOfSimilarMethodExit = new ArrayList<>();

  public PathAppender( IPathContinuator pathContinuator ) {
    super();
    _pathContinuator = pathContinuator;
  }

  /**
   * The method appends new element to the path based on potential successors
   * of the current last element of the path. The model
   * should support virtual calls detection and choose correct successor
   * {@link IPathElement} object according to current path state.
   * <p>
   * The {@link IPathContinuator} object is used to decide about enqueuing
   * successful {@link PathBuildingContext} object to the path.
   *
   * @param path
   * @param nextElement
   * @return true iff the one the successors match to the next element
   */
  public boolean append( FlowPath path, IPathElement nextElement ) {

    // The successors are worked out from the path's current state, so call this before changing
    // the path.
    Collection<PathBuildingContext> followingContexts = _pathContinuator
        .getFollowingElementsBuilder( path )
        .getFollowingFlowElements();

    PathBuildingContext nextContext = findNextElementContext(
        followingContexts,
        nextElement,
        _listOfSimilarMethodExit );

    if( nextContext != null ) {
      _pathContinuator.add( path, nextContext );
      return true;
    }

    return false;
  }

  /**
   * Matches in order: equal element, then an exit similar to the successor, then an entry whose
   * target object is the variable defined by a recorded exit's call and which is similar to the
   * successor.
   */
  private static PathBuildingContext findNextElementContext( Collection<PathBuildingContext> followingContexts,
      IPathElement element, List<MethodExit> listOfSimilarMethodExit ) {
    for( Iterator<PathBuildingContext> contextIterator = followingContexts.iterator(); contextIterator.hasNext(); ) {

      PathBuildingContext context = contextIterator.next();
      IPathElement nextElement = context.getElement();
      if( element.equals( nextElement ) ) {
        return context;
      }

      // The exit is recorded here even though the match is only similar, so it can later resolve
      // entries that name its defined variable.
      if( element instanceof MethodExit && ((MethodExit) element).isSimilar( nextElement ) ) {
        listOfSimilarMethodExit.add( (MethodExit) element );
        return context;
      }
      if( element instanceof MethodEntering ) {

        MethodEntering methodEntering = (MethodEntering) element;
        IMethodCall methodCall = methodEntering.getMethodCall();
        ITyped targetObject = methodCall.getTargetObject();
        // Without a target object an entry cannot be linked to a recorded exit, so it is matched
        // only by equality.
        if( targetObject == null ) {
          continue;
        }

        for( MethodExit methodExit : listOfSimilarMethodExit ) {
          ILValue definedVariable = methodExit.getMethodCall().getDefinedVariable();
          if( targetObject.equals( definedVariable ) ) {
            if( methodEntering.isSimilar( nextElement ) ) {
              return context;
            }
          }
        }
      }
    }

    // Null means no successor fits; append then leaves the path unchanged and returns false.
    return null;
  }

}
