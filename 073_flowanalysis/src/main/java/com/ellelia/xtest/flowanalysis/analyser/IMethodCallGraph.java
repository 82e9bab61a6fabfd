package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.CallTarget;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.List;

/**
 * Which methods call which, found by pre-analysis over all graphs.
 */
public interface IMethodCallGraph {

  /**
   * Returns the methods that have calls in the graph.
   */
  List<IModelMethod> getMethods();

  /**
   * Returns the calls of the method found in the analysed graphs.
   */
  List<IMethodCall> getMethodCallsToMethod( IModelMethod method );

  /**
   * Returns the methods with calls of the method.
   */
  default IModelMethod[] getMethodsCallingMethod( IModelMethod method ) {
    // The LinkedHashSet lists a method that calls the target several times only once, in order of
    // its first call.
    java.util.Set<IModelMethod> result = new java.util.LinkedHashSet<IModelMethod>();
    List<IMethodCall> calls = getMethodCallsToMethod( method );
    // A null call list is treated as no callers.
    if( calls != null ) {
      for( IMethodCall call : calls ) {
        // Calls with no graph are skipped, since their calling method cannot be found.
        if( call.getCfg() != null ) {
          result.add( call.getCfg().getMethod() );
        }
      }
    }
    return result.toArray( new IModelMethod[result.size()] );
  }

  /**
   * Returns the methods the call can reach (more than one for a virtual call).
   */
  IModelMethod[] getPossibleCallTargets( IMethodCall methodCall );

  IModelMethod[] getPossibleCallTargets( CallTarget callTarget );
}
