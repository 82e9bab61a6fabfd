/*
 * Supplies the forward-growing variant of the path-builder factory. Construction is passed
 * straight to AbstractPathBuilderFactory, growth is reported as FORWARD, and depth-first building
 * is done by a CheckPointsPathBuilder.
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPathContinuator;
import com.ellelia.xtest.flowanalysis.analyser.IPathLengthValidator;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CheckPointsPathBuilder;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.DepthFirstPathBuilder;
import com.ellelia.xtest.flowanalysis.configuration.preferences.IFAPreferences;

public class ForwardPathBuilderFactory extends AbstractPathBuilderFactory {

  public ForwardPathBuilderFactory( IListenersFactory creatorsFactory_,
                                    final IProgressMonitor progressMonitor_,
                                    final IFAPreferences faProperties_,
                                    final IPathLengthValidator pathLengthValidator_ )
  {
    super( creatorsFactory_, progressMonitor_, faProperties_, pathLengthValidator_ );
  }

  /**
   * The growth direction is reported as FORWARD for every path this factory builds.
   */
  public PathGrowthEvent.Type getGrowthType() {
    return PathGrowthEvent.Type.FORWARD;
  }

  protected DepthFirstPathBuilder createDepthFirstPathBuilder( IPathContinuator pathContinuator,
                                                               FlowPath startingPath,
                                                               DepthFirstPathBuilder.IPathAcceptor pathAcceptor,
                                                               PathBuildingEnvironment environment,
                                                               int maxPathsCount )
  {
    // Every argument, the maxPathsCount limit included, is passed unchanged to a new
    // CheckPointsPathBuilder, which is returned as the DepthFirstPathBuilder.
    return new CheckPointsPathBuilder( pathContinuator, startingPath, pathAcceptor, environment, maxPathsCount );
  }
}
