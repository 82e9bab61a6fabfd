package com.ellelia.xtest.common.ui.configs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.services.DefaultServicesProvider;
import com.ellelia.xtest.common.ui.application.IUIApplication;
import com.ellelia.xtest.common.ui.application.StandInUIHost;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;
import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProviderNodeTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private final DefaultServicesProvider _services = new DefaultServicesProvider();

  /** Threads that asked the provider for its configurations, in order. */
  private final List<Thread> _loaders = new CopyOnWriteArrayList<>();

  @Before
  public void setUp() throws Exception {
    _services.install();
    _services.registerService( IUIApplication.class, new StandInUIHost( _tmp.newFolder( "state" ) ) );
  }

  @After
  public void tearDown() {
    _services.uninstall();
  }

  @Test
  public void resetDuringLoadLeavesTheNodeToLoadAgain() throws Exception {
    CountDownLatch collecting = new CountDownLatch( 1 );
    CountDownLatch release = new CountDownLatch( 1 );
    ProviderNode node = newNode( () -> {
      collecting.countDown();
      await( release );
      return Collections.emptyList();
    } );
    node.load( null, null );
    assertTrue( collecting.await( 5, TimeUnit.SECONDS ) );
    node.reset();
    release.countDown();
    _loaders.get( 0 ).join( 5000 );

    assertEquals( ProviderNode.NodeState.Unintialized, node.getState() );
    assertNull( node.getRootFolder() );
  }

  @Test
  public void failedLoadIsStartedAgainByTheNextLoad() throws Exception {
    ProviderNode node = newNode( () -> {
      if( _loaders.size() == 1 ) {
        throw new IllegalStateException( "server not reached" );
      }
      return Collections.emptyList();
    } );
    node.load( null, null );
    waitForLoader( 0 );
    node.load( null, null );
    waitForLoader( 1 );

    assertEquals( ProviderNode.NodeState.Loaded, node.getState() );
  }

  private void waitForLoader( int index ) throws InterruptedException {
    for( int i = 0; i < 100 && _loaders.size() <= index; i++ ) {
      Thread.sleep( 50 );
    }
    if( _loaders.size() > index ) {
      _loaders.get( index ).join( 5000 );
    }
  }

  private static void await( CountDownLatch latch ) {
    try {
      latch.await( 5, TimeUnit.SECONDS );
    }
    catch( InterruptedException e ) {
      Thread.currentThread().interrupt();
    }
  }

  private ProviderNode newNode( Supplier<List<String>> urls ) {
    ITestConfigurationDataProvider provider = (ITestConfigurationDataProvider)Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[] { ITestConfigurationDataProvider.class },
      ( proxy, method, args ) -> {
        if( "getAllTestConfigurationUrls".equals( method.getName() ) ) {
          _loaders.add( Thread.currentThread() );
          return urls.get();
        }
        return "getProviderProtocol".equals( method.getName() ) ? "builtin" : null;
      } );
    ITreeViewer viewer = (ITreeViewer)Proxy.newProxyInstance( getClass().getClassLoader(),
      new Class<?>[] { ITreeViewer.class },
      ( proxy, method, args ) -> method.getReturnType() == boolean.class ? Boolean.FALSE
          : "getExpandedElements".equals( method.getName() ) ? new Object[ 0 ] : null );
    ConfigTreeInput input = new ConfigTreeInput( null ) {
      @Override
      public ITreeViewer getTreeViewer() {
        return viewer;
      }
    };
    return new ProviderNode( provider, input );
  }
}
