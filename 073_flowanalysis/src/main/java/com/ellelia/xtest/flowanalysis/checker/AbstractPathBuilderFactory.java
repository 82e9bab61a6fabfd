/*
 * Creates the flow-analysis path builders (breadth-first, depth-first, reusable depth-first and
 * backward checkpoint completion), each fed by an elements provider for the growth direction that
 * the subclass chooses. Every builder then goes through initialize. Initialize adds validators in
 * order: progress-monitor cancellation, pattern repetition, recursion, the separate-code-parts
 * validator when a test configuration property is set, and the length validator when requested. It
 * then applies the preferred maximum path count, attaches listeners from the listeners factory and
 * finally registers the environment's incremental path growth listener.
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CheckPointsPathBuilderForBackwardViolationsCompletion;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.AbstractPathBuilder;
import com.ellelia.xtest.flowanalysis.analyser.BreadthFirstPathBuilder;
import com.ellelia.xtest.flowanalysis.analyser.ElementsProviderFactory;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPathContinuator;
import com.ellelia.xtest.flowanalysis.analyser.IPathLengthValidator;
import com.ellelia.xtest.flowanalysis.analyser.NoPatternRepetitionValidator;
import com.ellelia.xtest.flowanalysis.analyser.NoRecursionValidator;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.ReusableDepthFirstPathBuilder;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.analyser.SeparateCodePartsValidator;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.DepthFirstPathBuilder;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IPathNumberLimitedPathBuilder;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.ProgressMonitorCancelValidator;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.configuration.preferences.IFAPreferences;

public abstract class AbstractPathBuilderFactory implements IPathBuilderFactory {
  /**
   * Passed to the cancellation validator of every builder this factory initializes.
   */
  private IProgressMonitor _progressMonitor = null;
  private final IFAPreferences _faProperties;
  private final IPathLengthValidator _lengthValidator;
  /**
   * One provider factory serves all builders created by this factory.
   */
  private final ElementsProviderFactory _elementsProviderFactory = new ElementsProviderFactory();
  /**
   * May be null, in which case builders get no extra listeners.
   */
  private final IListenersFactory _listenersFactory;

  protected AbstractPathBuilderFactory( IListenersFactory listenersFactory,
                                        IProgressMonitor progressMonitor,
                                        IFAPreferences faProperties, IPathLengthValidator pathLengthValidator ) {
    _listenersFactory = listenersFactory;
    _progressMonitor = progressMonitor;
    _lengthValidator = pathLengthValidator;
    _faProperties = faProperties;
  }

  /**
   * Breadth-first builders are always length-validated, with the given validator or, when it is
   * null, the factory's default validator.
   */
  @Override
  public BreadthFirstPathBuilder createPathBuilder( PathBuildingEnvironment environment,
                                                    IPathLengthValidator validator ) {
    BreadthFirstPathBuilder pathBuilder =
        new BreadthFirstPathBuilder( _elementsProviderFactory.getElementsProvider( environment, getGrowthType() ) );
    initialize( pathBuilder,
                true,
                environment,
                validator == null
                                  ? _lengthValidator
                                  : validator );
    return pathBuilder;
  }

  @Override
  public DepthFirstPathBuilder createDepthFirstPathBuilder( FlowPath startingPath,
                                                            DepthFirstPathBuilder.IPathAcceptor pathAcceptor,
                                                            PathBuildingEnvironment environment,
                                                            boolean bPathLengthValidation,
                                                            int maxPathsCount ) {
    // The count passed here is given to the constructor. Initialize later calls setMaxPathsCount
    // with the preference value when the builder implements IPathNumberLimitedPathBuilder.
    DepthFirstPathBuilder pathBuilder =
        createDepthFirstPathBuilder( _elementsProviderFactory.getElementsProvider( environment, getGrowthType() ),
                                     startingPath,
                                     pathAcceptor,
                                     environment,
                                     maxPathsCount );
    // Length validation uses the factory's default validator, and only when bPathLengthValidation
    // is true.
    initialize( pathBuilder, bPathLengthValidation, environment, _lengthValidator );
    return pathBuilder;
  }

  @Override
  public CheckPointsPathBuilderForBackwardViolationsCompletion createBackwardCheckpointsDepthFirstPathBuilder( FlowPath startingPath,
                                                                                                            DepthFirstPathBuilder.IPathAcceptor pathAcceptor,
                                                                                                            PathBuildingEnvironment environment,
                                                                                                            boolean bPathLengthValidation,
                                                                                                            int maxPathsCount ) {
    CheckPointsPathBuilderForBackwardViolationsCompletion pathBuilder =
        new CheckPointsPathBuilderForBackwardViolationsCompletion( _elementsProviderFactory.getElementsProvider( environment,
                                                                                                                 getGrowthType() ),
                                                                   startingPath,
                                                                   pathAcceptor,
                                                                   environment,
                                                                   maxPathsCount );
    initialize( pathBuilder, bPathLengthValidation, environment, _lengthValidator );
    return pathBuilder;
  }

  @Override
  public ReusableDepthFirstPathBuilder createDepthFirstPathBuilder( PathBuildingEnvironment environment ) {
    ReusableDepthFirstPathBuilder pathBuilder =
        new ReusableDepthFirstPathBuilder( _elementsProviderFactory.getElementsProvider( environment, getGrowthType() ) );
    // Reusable builders are always length-validated with the factory's default validator.
    initialize( pathBuilder, true, environment, _lengthValidator );
    return pathBuilder;
  }

  /**
   * Overridable hook so subclasses can build a different DepthFirstPathBuilder. The public method
   * calls this hook and then initializes the result.
   */
  protected DepthFirstPathBuilder createDepthFirstPathBuilder( IPathContinuator pathContinuator,
                                                               FlowPath startingPath,
                                                               DepthFirstPathBuilder.IPathAcceptor pathAcceptor,
                                                               PathBuildingEnvironment environment,
                                                               int maxPathsCount ) {
    return new DepthFirstPathBuilder( pathContinuator, startingPath, pathAcceptor, environment, maxPathsCount );
  }

  /**
   * Decides the direction in which every elements provider created here grows paths.
   */
  public abstract PathGrowthEvent.Type getGrowthType();

  private void initialize( AbstractPathBuilder pathBuilder,
                           boolean bPathLengthValidation,
                           PathBuildingEnvironment environment,
                           IPathLengthValidator validator ) {

    // Validators are added in this order, so cancellation is registered first.
    pathBuilder.addPathValidator( new ProgressMonitorCancelValidator( _progressMonitor ) );

    pathBuilder.addPathValidator( new NoPatternRepetitionValidator() );
    pathBuilder.addPathValidator( NoRecursionValidator._INSTANCE );
    // The property is read each time a builder is initialized. Any value that is not blank after
    // trimming enables the validator, and the default "" leaves it off.
    if( FAGlobalProperties.INSTANCE.getTestConfigPropertyString( "com.ellelia.xtest.checker.flowanalysis.impossiblePaths",
                                                                 "", null ).trim().length() > 0 ) {
      pathBuilder.addPathValidator( new SeparateCodePartsValidator() );
    }
    if( bPathLengthValidation ) {
      pathBuilder.addPathValidator( validator );
    }

    if( pathBuilder instanceof IPathNumberLimitedPathBuilder ) {
      ((IPathNumberLimitedPathBuilder)pathBuilder).setMaxPathsCount( _faProperties.getMaxPathsCount() );
    }

    addPathBuilderListeners( pathBuilder );

    // Requires the environment to have an incremental analysis environment. This listener is
    // registered after all other listeners.
    pathBuilder.addPathGrowthListener( environment.getIncrementalAnalysisEnvironment().getPathGrowthListener() );
  }

  private void addPathBuilderListeners( AbstractPathBuilder pathBuilder ) {
    if( _listenersFactory != null ) {
      // Each builder gets the listeners returned by its own createPathBuilderListeners call.
      IPathBuilderListener[] pathBuilderListeners = _listenersFactory.createPathBuilderListeners();
      for( IPathBuilderListener pathBuilderListener : pathBuilderListeners ) {
        pathBuilder.addPathBuilderListener( pathBuilderListener );
      }
    }

  }
}
