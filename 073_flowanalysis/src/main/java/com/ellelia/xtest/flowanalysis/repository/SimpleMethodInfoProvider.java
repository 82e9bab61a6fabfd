package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.GraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.factory.IControlFlowGraphBundleFactory;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.EmptyMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.cfg.result.IGraphCreationResult;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Method info provider that builds the graph of a method with a graph factory; a method whose
 * graph cannot be built gets an empty info ({@link EmptyMethodInfo#EXCEPTION} when building
 * failed).
 */
public class SimpleMethodInfoProvider implements IMethodInfoProvider {

  /**
   * The factory is shared by every call and is not replaced after construction.
   */
  private final IControlFlowGraphBundleFactory _factory;

  public SimpleMethodInfoProvider( IControlFlowGraphBundleFactory factory ) {
    _factory = factory;
  }

  @Override
  public IMethodInfo getMethodInfo( IModelMethod method ) {
    try {
      // A null result gives EMPTY. A result without a graph gives EXCEPTION only when it carries
      // an exception.
      IGraphCreationResult result = _factory.create( method, null );
      if( result == null ) {
        return EmptyMethodInfo.EMPTY;
      }
      // The graph is read only from a successful result, so a failed result counts as having no
      // graph.
      IMethodCfg graph = result.isSuccessful() ? result.getGraph() : null;
      if( graph == null ) {
        return result.getException() != null ? EmptyMethodInfo.EXCEPTION : EmptyMethodInfo.EMPTY;
      }
      return new InMemorySourceMethodInfo( graph );
    } catch( GraphCreationException e ) {
      Logger.INSTANCE.debug( e );
      return EmptyMethodInfo.EXCEPTION;
    }
  }

  @Override
  public Object getModelProperty( IModelMethod method, Object key ) {
    // This provider keeps no model properties, so every key gives null.
    return null;
  }
}
