package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.DummyValidator;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.analyser.IPathContinuator;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CheckPointsPathBuilderForBackwardViolationsCompletion;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.DepthFirstPathBuilder;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.language.api.matchers.FalseMethodMatcher;

import java.util.List;

/**
 * Methods for completing violation paths backwards to method start.
 */
public class UBackwardViolationCompletion
{

  /**
   * Creates a path acceptor for a FlowPathBuilder
   * @param firstPathElement the violation start path element
   * @return the created path acceptor
   */
  public static DepthFirstPathBuilder.IPathAcceptor createPathAcceptor( final IPathElement firstPathElement )
  {
    return new DepthFirstPathBuilder.IPathAcceptor() {

      public boolean acceptPath( FlowPath flowPath )
      {
        IPathElement currentPathElement = flowPath.getFirstElementPointer().getPathElement();
        // Only paths traced back to the given starting element are accepted.
        if( currentPathElement.equals( firstPathElement ) ) {
          return true;
        }
        return false;
      }

      public boolean checkCancelledPaths()
      {
        // Cancelled paths are never checked for this completion.
        return false;
      }

    };
  }

  /**
   * Returns path builiding environment for violation completion
   * @param pathBuildingEnvironment base path building environment
   * @return the created path building environment
   */
  public static PathBuildingEnvironment getPathBuildingEnvironment( PathBuildingEnvironment pathBuildingEnvironment )
  {
    // Do backward completion in a new flow analyser environment
    PathBuildingEnvironment result = new PathBuildingEnvironment( pathBuildingEnvironment
      .getIncrementalAnalysisEnvironment(), pathBuildingEnvironment.getMethodInfoProvider(), pathBuildingEnvironment
      .getPathBuildingGuide(), pathBuildingEnvironment.getInitialCallStack(), FalseMethodMatcher.INSTANCE,
      FalseMethodMatcher.INSTANCE, FalseMethodMatcher.INSTANCE, pathBuildingEnvironment.getGlobalsMap(), pathBuildingEnvironment.getFinalsMap(),
      pathBuildingEnvironment.getHandlersMap() );

    // By default we can follow any method - this doesn't apply to local
    // transparent methods
    result.setMethodExitingGuide( IMethodExitingGuide.ALL_METHODS );

    // The new environment keeps the base maps and call stack but passes FalseMethodMatcher for
    // all matcher arguments.
    return result;
  }

  /**
   * Complete violation path backwards in order to find trace back to method start.
   * @param pathBuilderFactory factory to create a wrapped path builder
   * @param violationToComplete the violation which we would like to complete
   * @param pathContinuator the path continuator used to build initial path (e.g. unique, multiple)
   * @param pathBuildingEnvironment the env used for path building
   * @param bPathLengthValidation whether the path length should be validated
   * @param maxPathsCount the max path count to create
   * @param startingPathElement the start of the path
   * @param checkPointListForForwardCompletion the list forward check points used in forward simulation.
   * @return new completed path
   */
  public static FlowPath backwardlyCompletePath( IPathBuilderFactory pathBuilderFactory, Violation violationToComplete,
    IPathContinuator pathContinuator, PathBuildingEnvironment pathBuildingEnvironment,
    boolean bPathLengthValidation, int maxPathsCount, IPathElement startingPathElement, List<IPathElement> checkPointListForForwardCompletion )
  {
    // Use the violation end and not the last path element to construct the starting path
    FlowPath startingPath =
      pathContinuator.createStartingPath( violationToComplete.getEnd().getPathElement()
        .getCfgElement() );

    // create path builder
    CheckPointsPathBuilderForBackwardViolationsCompletion pathBuilder =
      pathBuilderFactory.createBackwardCheckpointsDepthFirstPathBuilder( startingPath,
        createPathAcceptor( startingPathElement ), pathBuildingEnvironment, bPathLengthValidation,
        maxPathsCount );
    // The violation and forward check points must be set before buildNext so the builder can steer
    // along them.
    pathBuilder.setViolation( violationToComplete, startingPathElement, checkPointListForForwardCompletion );

    // and complete it
    FlowPath result = null;
    try {
      // DummyValidator is used here; only the acceptor decides whether a path fits.
      result = pathBuilder.buildNext( DummyValidator.INSTANCE );
    }
    catch( Throwable t ) {
      // Unexpected error during backward violation completion is not
      // that important - continue checking other violations
      Logger.getParasoftLogger().error( "Exception during backward violation completion:\n" + t.toString() );
    }

    // The result is null if no path was accepted or if building threw an error, so callers must
    // handle null.
    return result;
  }

}
