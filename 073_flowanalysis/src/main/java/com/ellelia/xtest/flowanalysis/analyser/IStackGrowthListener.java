package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Listener of stack growth in the {@link DepthFirstPathBuilder}
 */
public interface IStackGrowthListener {

  /**
   * Arrives to check whether stack should grow deeper.
   * 
   * @param stack to be analyzed for growth
   * @param exit method which is checked for entering
   * @return true if stack should grow deeper
   */
  boolean stackToBeGrown( CallStack stack, IModelMethod exit );
}
