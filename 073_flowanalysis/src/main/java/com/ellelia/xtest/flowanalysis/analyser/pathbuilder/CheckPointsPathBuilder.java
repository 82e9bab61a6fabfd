/*
 * Builds paths depth-first toward a sequence of check points stored in each path's forward
 * context. adjustCheckPoints advances a path's cursor as elements are added.
 * getFollowingFlowElements stops a path once every check point is matched. At depth zero it also
 * prunes successors that cannot reach the next check point in the control flow graph.
 */
package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.flowanalysis.analyser.CfgPredecessorsProvider;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPathContinuator;
import com.ellelia.xtest.flowanalysis.analyser.ITimeValidator;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class CheckPointsPathBuilder extends DepthFirstPathBuilder {

  private final CfgPredecessorsProvider _cfgPredecessorsProvider = new CfgPredecessorsProvider();

  public CheckPointsPathBuilder(
    IPathContinuator pathContinuator,
    FlowPath startingPath,
    IPathAcceptor acceptor,
    PathBuildingEnvironment pd,
    int maxPathsCount )
  {
    super( pathContinuator, startingPath, acceptor, pd, maxPathsCount );
  }

  /**
   * Called after each growth of the path; the path's forward context must hold check points.
   */
  public static void adjustCheckPoints( FlowPath flowPath ) {
    CheckPoints checkPoints = flowPath.getForwardContext().getCheckPoints();
    IPathElement addedElement = flowPath.getLastPathElement();
    if( addedElement instanceof MethodEntering && DepthFirstPathBuilder.getDepthIndicator( flowPath ) < 1 ) {
      // a method entering at depth 0 is not matched against check points
      return;
    }
    checkPoints.visitNextPathElement( addedElement );
  }

  @Override
  protected Collection<PathBuildingContext> getFollowingFlowElements( FlowPath fp, ITimeValidator timeValidator ) {
    CheckPoints checkPoints = fp.getForwardContext().getCheckPoints();
    // An empty set ends the path here; the acceptor built by the factory judges it by the same
    // hasNext test.
    if( !checkPoints.hasNext() ) {
      return Collections.emptySet();
    }
    Collection<PathBuildingContext> contexts = super.getFollowingFlowElements( fp, timeValidator );
    if( contexts.isEmpty() ) {
      return contexts;
    }
    IPathElement addedElement = fp.getLastPathElement();
    // Pruning happens only at depth zero, not right after a method entering, and not when the next
    // check point is a method exit.
    if( addedElement instanceof MethodEntering ) {
      return contexts;
    }
    if( DepthFirstPathBuilder.getDepthIndicator( fp ) > 0 ) {
      return contexts;
    }
    IPathElement beyondNextPathElement = checkPoints.next();
    if( beyondNextPathElement instanceof MethodExit ) {
      return contexts;
    }
    // keep only elements that can lead to the next check point
    Set<IControlFlowElement> predecessorNodes =
      _cfgPredecessorsProvider.getPossiblePredecessors( beyondNextPathElement.getCfgElement(), timeValidator );
    // Removes through the iterator, so the collection from the superclass must support removal.
    for( Iterator<PathBuildingContext> iterator = contexts.iterator(); iterator.hasNext(); ) {
      PathBuildingContext pbc = iterator.next();
      IPathElement nextPathElement = pbc.getElement();
      if( nextPathElement instanceof IScopeEnd ) {
        continue; //scope ends should stay in any circumstances
      }
      // A successor survives only if its CFG element is a possible predecessor of the next check
      // point's element, as judged with the time validator.
      if( !predecessorNodes.contains( nextPathElement.getCfgElement() ) ) {
        iterator.remove();
      }
    }
    return contexts;
  }

}
