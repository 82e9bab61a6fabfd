package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPathContinuator;
import com.ellelia.xtest.flowanalysis.analyser.ITimeValidator;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Simplified builder for completing a {@link Violation} backward.
 * It uses a checkpoint list: before starting building the violation we calculate an intermediate checkpoint list.
 * When building for completion the path will go through the checkpoint list
 * to reach the starting point; once the checkpoints are exhausted the path is not grown any further.
 */
public class CheckPointsPathBuilderForBackwardViolationsCompletion extends SimplifiedDepthFirstPathBuilder {

   /**
    * Null until setViolation runs; getCheckPoints and getFollowingFlowElements dereference it, so
    * setViolation must be called before the first buildNext.
    */
   private CheckPoints _checkpointsForBackwardBuilding;

   public CheckPointsPathBuilderForBackwardViolationsCompletion(IPathContinuator pathContinuator,
      FlowPath startingPath,
      DepthFirstPathBuilder.IPathAcceptor pathAcceptor,
      PathBuildingEnvironment environment,
      int maxPathsCount) {

      // The continuator is always wrapped, so method-call penalties and virtual call target
      // analysis are switched off for backward completion.
      super(new PathContinuatorWrapper(pathContinuator), startingPath, pathAcceptor, environment, maxPathsCount);
   }

   @Override
   protected CheckPoints getCheckPoints(FlowPath path) {
      // Every path shares this one checkpoint list, so the cursor advances across branches rather
      // than per path.
      return _checkpointsForBackwardBuilding;
   }

   @Override
   protected Collection<PathBuildingContext> getFollowingFlowElements(FlowPath path, ITimeValidator timeValidator) {

      // Read before asking for successors, so the checkpoint compared against is the one pending
      // when this path grows.
      IPathElement nextCheckpoint = _checkpointsForBackwardBuilding.next();

      Collection<PathBuildingContext> followingFlowElements = super.getFollowingFlowElements(path, timeValidator);
      for (PathBuildingContext context : followingFlowElements) {
         // A successor equal to the pending checkpoint narrows the branch to that single element;
         // the other candidates are dropped.
         if (context.getElement().equals(nextCheckpoint)) {
            ArrayList<PathBuildingContext> result = new ArrayList<PathBuildingContext>();
            result.add(context);

            // The cursor advances only on a match; once it runs past the last checkpoint, growPath
            // stops growing any path.
            _checkpointsForBackwardBuilding.moveNext();
            return result;
         }
      }

      // With no match, all successors are kept and the same checkpoint is still awaited for the
      // next growth.
      return followingFlowElements;
   }

   /**
    * In order to start building the path for the completion, this method
    * calculates a checkpoint list. The last element of the list is the
    * starting point for violation. The preceding elements are taken from the
    * current path prefix (all elements of the path before the violation point,
    * going backward), followed by the original checkpoints without their last element,
    * in the reverse order.
    *
    * @param violationToComplete the violation to complete
    * @param startingElementForViolation starting element for the violation
    * @param checkPointListForForwardCompletion the checkpoint list used for building the violation forward "path completion"
    */
   public void setViolation(Violation violationToComplete,
      IPathElement startingElementForViolation,
      List<IPathElement> checkPointListForForwardCompletion) {

      FlowPath flowPath = violationToComplete.getPath().getFlowPath();
      ArrayList<IPathElement> elementsForCheckPoints = new ArrayList<IPathElement>();

      IFlowPathElementPointer lastElement = flowPath.getLastElementPointer();
      // The violation point itself is skipped, so the checkpoints begin at the element just before
      // it.
      if (lastElement.getPathElement().equals(violationToComplete.getEnd().getPathElement())) {
         lastElement = lastElement.getPrevious();
      } else {
         Logger.getLogger().error("Should never get here: unexpected situation during building of check points for the backward path building: last element of the violation is not the violation point.");
      }

      // Walking backward gives the prefix in reverse, for example path A, B, C, V yields C, B, A.
      for (IPathElement toAdd : lastElement.backward())
         elementsForCheckPoints.add(toAdd);

      int forwardCheckPointsCount = checkPointListForForwardCompletion.size();
      // The guard keeps an empty forward list from starting the loop at index -2.
      if (forwardCheckPointsCount > 0)
         for (int i = forwardCheckPointsCount - 2; i >= 0; i--)
            elementsForCheckPoints.add(checkPointListForForwardCompletion.get(i));

      // Always the final checkpoint, so the backward path ends by reaching the violation's
      // starting element.
      elementsForCheckPoints.add(startingElementForViolation);

      _checkpointsForBackwardBuilding = new CheckPoints(elementsForCheckPoints);
   }

}
