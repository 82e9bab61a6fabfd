/*
 * A path builder factory whose builders all grow paths backward. Construction is passed straight
 * to the base factory, and the only override is the growth type, which the base uses to create
 * every elements provider.
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.IPathLengthValidator;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.configuration.preferences.IFAPreferences;

public class BackwardPathBuilderFactory extends AbstractPathBuilderFactory {

  public BackwardPathBuilderFactory( IListenersFactory creatorsFactory,
                                     IProgressMonitor progressMonitor,
                                     IFAPreferences faProperties,
                                     IPathLengthValidator pathLengthValidator ) {
    super( creatorsFactory, progressMonitor, faProperties, pathLengthValidator );
  }

  @Override
  public PathGrowthEvent.Type getGrowthType() {
    // Makes every elements provider from this factory extend paths backward.
    return PathGrowthEvent.Type.BACKWARD;
  }

}
