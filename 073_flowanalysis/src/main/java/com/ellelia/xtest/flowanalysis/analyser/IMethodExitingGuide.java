package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * <p>
 * Method exiting guide is used during call point detection to determine
 * additional behaviour.
 * </p>
 * 
 * @see IMethodAnalysisGuide
 */

public interface IMethodExitingGuide {

  /**
   * Exiting guide that reports no known exit and always allows exiting to an unknown call point.
   */
  final static IMethodExitingGuide ALL_METHODS = new IMethodExitingGuide() {

    @Override
    public IMethodCall getKnownExit( FlowPath path, IModelMethod m ) {
      return null;
    }


    @Override
    public boolean shouldExitToUnknownCallPoint( FlowPath path, IModelMethod m ) {
      return true;
    }
  };

  /**
   * Exiting guide that reports no known exit and never exits to an unknown call point, so neither
   * way out is taken.
   */
  final static IMethodExitingGuide DONT_EXIT = new IMethodExitingGuide() {

    @Override
    public IMethodCall getKnownExit( FlowPath path, IModelMethod m ) {
      return null;
    }


    @Override
    public boolean shouldExitToUnknownCallPoint( FlowPath path, IModelMethod m ) {
      return false;
    }
  };

  /**
   * Should exit to unknown call point.
   * 
   * @return true to exit
   */
  boolean shouldExitToUnknownCallPoint( FlowPath path, IModelMethod m );

  /**
   * Reveals known call (exit) point.
   * 
   * @return call point if cfg building is known but does not exist in cfg
   *         snapshot
   */
  IMethodCall getKnownExit( FlowPath path, IModelMethod m );

}
