package com.ellelia.xtest.common.ui.testassist.page.status;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.common.services.DefaultServicesProvider;
import com.ellelia.xtest.common.ui.application.IUIApplication;
import com.ellelia.xtest.common.ui.application.StandInUIHost;
import com.ellelia.xtest.common.ui.testassist.AssistantCore;
import com.ellelia.xtest.common.ui.testassist.IAssistantIDEService;
import com.ellelia.xtest.common.ui.testassist.ITestContextListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveAssistManagerTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private final DefaultServicesProvider _services = new DefaultServicesProvider();

  /** Context listeners registered with the IDE service. */
  private final List<ITestContextListener> _listeners = new ArrayList<>();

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
  public void disposedManagerNoLongerListensToTheContext() {
    AssistantCore.getInstance().setIDEService( (IAssistantIDEService)Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[] { IAssistantIDEService.class }, ( proxy, method, args ) -> {
        if( "addTestContextListener".equals( method.getName() ) ) {
          _listeners.add( (ITestContextListener)args[ 0 ] );
        }
        else if( "removeTestContextListener".equals( method.getName() ) ) {
          _listeners.remove( args[ 0 ] );
        }
        return null;
      } ) );
    LiveAssistManager manager = new LiveAssistManager();
    assertEquals( Collections.singletonList( manager ), _listeners );

    manager.dispose();
    assertEquals( Collections.emptyList(), _listeners );
  }
}
