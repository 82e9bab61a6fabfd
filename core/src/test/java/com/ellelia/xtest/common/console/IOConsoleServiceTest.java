package com.ellelia.xtest.common.console;

import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.console.IConsoleService;
import com.ellelia.xtest.common.services.DefaultServicesProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOConsoleServiceTest {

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

  /** One console of the service being done leaves the shared file open for the others. */
  @Test
  public void aConsoleThatIsDoneLeavesTheSharedOutputToTheOthers() throws Exception {
    Properties props = new Properties();
    props.setProperty( ConsoleServiceUtil.CONSOLE_ID_PROPERTY, IOConsoleService.IO_CONSOLE_ID );
    _provider.registerService( IConsoleService.Factory.class, new IOConsoleServiceFactory(), props );
    IParasoftServiceContext context = () -> new Properties();
    File output = _tmp.newFile( "console.txt" );

    IOConsoleService service = IOConsoleService.getServiceAndSetOutput( context, output );
    IConsole first = service.getConsole( "first" );
    IConsole second = service.getConsole( "second" );
    first.writeln( "one" );
    first.done();
    second.writeln( "two" );
    IOConsoleService.notifyShutDown( context );

    String sText = new String( Files.readAllBytes( output.toPath() ) );
    assertTrue( sText, sText.contains( "one" ) && sText.contains( "two" ) );
  }
}
