package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthListener;

/**
 * Stands for the limit of the number of paths a builder may build: builders that reach their
 * limit report this validator as the cause of cancelling path building. It never cancels a path
 * itself.
 */
public final class PathsNumberValidator extends PathGrowthListener {

  /**
   * There is one shared instance, since the constructor is private.
   */
  private static final PathsNumberValidator _INSTANCE = new PathsNumberValidator();

  private PathsNumberValidator() {}

  public static IPathGrowthListener getInstance() {
    return _INSTANCE;
  }

  @Override
  public PathBuildingInstruction pathGrown( PathGrowthEvent event ) {
    // This always continues: the limit is checked by the builders, which only name this validator
    // as the cause.
    return PathBuildingInstruction.CONTINUE_PATH;
  }
}
