package com.ellelia.xtest.flowanalysis.repository;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.cfg.building.ICfgBuildingListener;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.GraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.factory.IControlFlowGraphBundleFactory;
import com.ellelia.xtest.flowanalysis.cfg.result.IGraphCreationResult;
import com.ellelia.xtest.language.api.IModelMethod;

import org.junit.Test;

public class SimpleMethodInfoProviderTest {

  @Test
  public void methodWhoseBuildFailedIsNotRegular() {
    assertFalse( provider( new InternalGraphCreationException( "no graph" ) ).getMethodInfo( null ).isRegular() );
    assertTrue( provider( null ).getMethodInfo( null ).isRegular() );
  }

  /** A factory that throws the given failure, or builds no result when it is null. */
  private static SimpleMethodInfoProvider provider( final GraphCreationException failure ) {
    return new SimpleMethodInfoProvider( new IControlFlowGraphBundleFactory() {
      @Override
      public IGraphCreationResult create( IModelMethod method, ICfgBuildingListener listener )
        throws GraphCreationException {
        if( failure != null ) {
          throw failure;
        }
        return null;
      }

      @Override
      public void finalizeFactory( IProgressMonitor monitor ) {
      }
    } );
  }
}
