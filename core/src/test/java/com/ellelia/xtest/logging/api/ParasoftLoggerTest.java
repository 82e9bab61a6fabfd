package com.ellelia.xtest.logging.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.logging.log4j.Log4jHandlerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParasoftLoggerTest {

  private static final String STORAGE_PROPERTY = "parasoft.local.storage.dir";

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private String _oldStorage;
  private ILoggerHandlerFactory _oldFactory;

  @Before
  public void setUp() throws Exception {
    _oldStorage = System.getProperty( STORAGE_PROPERTY );
    // The storage folder is redirected so the logs folder is created under the temporary folder,
    // as asserted below.
    System.setProperty( STORAGE_PROPERTY, _tmp.getRoot().getAbsolutePath() );
    // The global factory is saved so tearDown can put it back for other tests.
    _oldFactory = ParasoftLogger.getCurrentFactory();
  }

  @After
  public void tearDown() {
    // closes the log file; later loggers stay silent
    Logger.getLogger( "com.ellelia" ).removeAllAppenders();
    Logger.getLogger( "com.ellelia" ).setLevel( Level.OFF );
    ParasoftLogger.setCurrentFactory( _oldFactory );
    // Restores the previous value or clears it; System.setProperty throws on a null value.
    if( _oldStorage == null ) {
      System.clearProperty( STORAGE_PROPERTY );
    } else {
      System.setProperty( STORAGE_PROPERTY, _oldStorage );
    }
  }

  @Test
  public void messagesGoThroughLog4jToTheSessionLogFile() throws Exception {
    Log4jHandlerFactory factory = new Log4jHandlerFactory();
    ParasoftLogger.setCurrentFactory( factory );
    // With the first flag false, the debug message below is dropped.
    factory.setEnabled( false, true );

    ParasoftLogger logger = ParasoftLogger.getLogger( "test.Logging" );
    logger.info( "first message" );
    logger.debug( "not verbose yet" );
    logger.error( "failed", new IllegalStateException( "cause of failure" ) );
    factory.setEnabled( true, true );
    // The logger is fetched again after the switch; the time message must reach the same file.
    logger = ParasoftLogger.getLogger( "test.Logging" );
    logger.time( "timed message" );

    File logDir = LoggingUtil.getLogsDir();
    // The session folder is <storage>/logs/run_..., one per run.
    assertEquals( new File( new File( _tmp.getRoot(), "logs" ), logDir.getName() ), logDir );
    assertTrue( logDir.getName().startsWith( "run_" ) );
    File[] files = factory.getFiles();
    assertEquals( 1, files.length );
    assertEquals( "xtest.log", files[0].getName() );

    String sLog = new String( Files.readAllBytes( files[0].toPath() ), StandardCharsets.UTF_8 );
    // The name "test.Logging" is logged as "com.ellelia.test.Logging", under the logger that
    // tearDown clears.
    assertTrue( sLog, sLog.contains( "INFO  [main] com.ellelia.test.Logging - first message" ) );
    assertFalse( sLog, sLog.contains( "not verbose yet" ) );
    assertTrue( sLog, sLog.contains( "ERROR [main] com.ellelia.test.Logging - failed" ) );
    // the project's layout writes the stack trace lines with its own prefix
    assertTrue( sLog, sLog.contains( "[java.lang.IllegalStateException: cause of failure" ) );
    assertTrue( sLog, sLog.contains( "TIME  [main] com.ellelia.test.Logging - timed message" ) );
  }

  @Test
  public void levelNamesAreParsedWithTheGivenDefault() {
    // Case and surrounding spaces are ignored: " warn " gives WARN.
    assertEquals( ParasoftLevel.WARN, ParasoftLevel.toLevel( " warn ", ParasoftLevel.OFF ) );
    assertEquals( ParasoftLevel.TIME, ParasoftLevel.toLevel( "TIME", ParasoftLevel.OFF ) );
    // An unknown name gives the default passed in, not an error.
    assertEquals( ParasoftLevel.OFF, ParasoftLevel.toLevel( "verbose", ParasoftLevel.OFF ) );
    // TIME ranks numerically between TRACE and DEBUG.
    assertTrue( ParasoftLevel.TIME.getLevel() > ParasoftLevel.TRACE.getLevel() );
    assertTrue( ParasoftLevel.TIME.getLevel() < ParasoftLevel.DEBUG.getLevel() );
  }
}
