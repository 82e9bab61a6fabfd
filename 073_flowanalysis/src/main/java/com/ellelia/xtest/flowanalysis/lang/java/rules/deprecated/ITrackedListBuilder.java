package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;

/**
 * Interface of tracked variables builder
 */
public interface ITrackedListBuilder
{

  /**
   * Calculates tracked list for specified flow path pointer.In case of errors - logs error and returns null.
   * @param flowPath 
   * @param pathElement
   * @return tracked list for the given path element
   */
  public TrackedList calculateTrackedList( FlowPath flowPath, IFlowPathElementPointer pathElement );

  /** 
   * @return tracked list for the first code element of flow path
   */
  public TrackedList calculateTrackedList( FlowPath flowPath );
}
