package com.ellelia.xtest.services.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.services.AbstractSafeServiceFactory;
import com.ellelia.xtest.common.services.DefaultServicesProvider;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceUtilTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private final DefaultServicesProvider _provider = new DefaultServicesProvider();

  @Before
  public void setUp() {
    _provider.install();
  }

  @After
  public void tearDown() {
    _provider.uninstall();
  }

  @Test
  public void registeredServicesAreFoundByInterfaceInRankingOrder() {
    Greeter low = new Greeter( "low" );
    Greeter high = new Greeter( "high" );
    Greeter plain = new Greeter( "plain" );
    _provider.registerService( IGreeter.class, low, -5 );
    _provider.registerService( IGreeter.class, high, 10 );
    _provider.registerService( IGreeter.class, plain );

    assertSame( high, ServiceUtil.getService( IGreeter.class ) );
    assertEquals( Arrays.asList( high, plain, low ), ServiceUtil.getServices( IGreeter.class ) );
    assertNull( ServiceUtil.getService( Runnable.class ) );
  }

  @Test
  public void waitingOnARegisteredImplementationLeavesTheGivenNamesAlone() {
    _provider.registerService( IGreeter.class, new Greeter( "plain" ) );
    Set<String> names = Collections.singleton( Greeter.class.getName() );

    assertTrue( ServiceUtil.waitOnService( IGreeter.class, names, 0 ) );
    assertEquals( Collections.singleton( Greeter.class.getName() ), names );
  }

  @Test
  public void aFactoryIsAskedForTheServiceOfTheGivenContext() {
    Properties prefs = new Properties();
    prefs.setProperty( "greeting", "from factory" );
    IParasoftServiceContext context = () -> prefs;
    _provider.registerService( IGreeter.Factory.class, new GreeterFactory() );

    // without a context only services registered under the interface itself are looked up
    assertNull( ServiceUtil.getService( IGreeter.class ) );
    assertEquals( "from factory", ServiceUtil.getService( IGreeter.class, context ).greet() );
  }

  @Test
  public void aSafeFactoryLogsAFailureOfItsServiceInsteadOfThrowingIt() {
    IParasoftServiceContext context = () -> new Properties();
    _provider.registerService( IGreeter.Factory.class, new SafeGreeterFactory() );

    assertNull( ServiceUtil.getService( IGreeter.class, context ).greet() );
  }

  @Test
  public void aTrustedServiceWithoutAValidSignatureIsNotReturned() {
    Forged forged = new Forged();
    _provider.registerService( IGreeter.class, forged, 100 );
    Greeter plain = new Greeter( "plain" );
    _provider.registerService( IGreeter.class, plain );

    assertSame( plain, ServiceUtil.getService( IGreeter.class ) );
    assertEquals( Arrays.asList( plain ), ServiceUtil.getServices( IGreeter.class ) );
  }

  @Test
  public void componentsDescribedInBundlesAreRegisteredWithTheirRanking() throws Exception {
    _provider.uninstall();
    File pluginsDir = _tmp.newFolder( "plugins" );
    writeComponent( pluginsDir, "low", LowGreeter.class, 1 );
    writeComponent( pluginsDir, "high", HighGreeter.class, 7 );
    writeComponent( pluginsDir, "forged", Forged.class, 9 );
    OSGiServicesProviderSimulator simulator = new OSGiServicesProviderSimulator( new File[] { pluginsDir },
      _tmp.newFolder( "storage" ), null );
    simulator.install();
    try {
      assertEquals( "high", ServiceUtil.getService( IGreeter.class ).greet() );
      assertEquals( 2, ServiceUtil.getServices( IGreeter.class ).size() );
      assertEquals( "low", ServiceUtil.getServices( IGreeter.class ).get( 1 ).greet() );
    } finally {
      simulator.uninstall();
      _provider.install();
    }
  }

  @Test
  public void everyListenerHearsOfADisposeEvenWhenOneRemovesItselfMeanwhile() {
    IParasoftServiceContext context = () -> new Properties();
    List<String> heard = new ArrayList<String>();
    ServiceUtil.IServiceUtilListener leaving = new ServiceUtil.IServiceUtilListener() {
      @Override
      public void disposed( IParasoftServiceContext disposedContext ) {
        heard.add( "leaving" );
        ServiceUtil.removeListener( this );
      }
    };
    ServiceUtil.IServiceUtilListener staying = disposedContext -> heard.add( "staying" );
    ServiceUtil.addListener( leaving );
    ServiceUtil.addListener( staying );
    try {
      ServiceUtil.dispose( context );
      ServiceUtil.dispose( context );
    } finally {
      ServiceUtil.removeListener( leaving );
      ServiceUtil.removeListener( staying );
    }
    assertEquals( Arrays.asList( "leaving", "staying", "staying" ), heard );
  }

  private static void writeComponent( File pluginsDir, String sBundle, Class<?> impl, int rank ) throws Exception {
    File infDir = new File( new File( pluginsDir, sBundle ), "OSGI-INF" );
    infDir.mkdirs();
    String sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<scr:component xmlns:scr=\"http://www.osgi.org/xmlns/scr/v1.1.0\" name=\"" + sBundle + "\">\n"
      + "  <implementation class=\"" + impl.getName() + "\"/>\n"
      + "  <service><provide interface=\"" + IGreeter.class.getName() + "\"/></service>\n"
      + "  <property name=\"service.ranking\" type=\"Integer\" value=\"" + rank + "\"/>\n"
      + "</scr:component>\n";
    Files.write( new File( infDir, sBundle + ".xml" ).toPath(), sXml.getBytes( StandardCharsets.UTF_8 ) );
  }

  public interface IGreeter extends IParasoftService {
    String greet();

    interface Factory extends IParasoftServiceFactory<IGreeter, IParasoftServiceContext> {
    }
  }

  public static class Greeter implements IGreeter {
    private final String _sText;

    Greeter( String sText ) {
      _sText = sText;
    }

    @Override
    public String greet() {
      return _sText;
    }

    @Override
    public String toString() {
      return _sText;
    }
  }

  private static class GreeterFactory implements IGreeter.Factory {
    @Override
    public IGreeter getService( IParasoftServiceContext context ) {
      return new Greeter( context.getPreferences().getProperty( "greeting" ) );
    }
  }

  private static class SafeGreeterFactory extends AbstractSafeServiceFactory<IGreeter, IParasoftServiceContext>
    implements IGreeter.Factory {
    @Override
    protected IGreeter createService( IParasoftServiceContext context ) {
      return new FailingGreeter();
    }
  }

  public static class FailingGreeter extends Greeter {
    public FailingGreeter() {
      super( "failing" );
    }

    @Override
    public String greet() {
      throw new IllegalStateException( "no greeting" );
    }
  }

  public static class LowGreeter extends Greeter {
    public LowGreeter() {
      super( "low" );
    }
  }

  public static class HighGreeter extends Greeter {
    public HighGreeter() {
      super( "high" );
    }
  }

  public static class Forged extends Greeter implements ITrustedService {
    public Forged() {
      super( "forged" );
    }

    @Override
    public String getSignature() {
      return "bm90IGEgc2lnbmF0dXJl";
    }
  }
}
