package com.ellelia.xtest.cpp.flowanalyzer.multiprocess.master;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.scope.SourceFileInput;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The socket analysis hands files only to the slave it started.
 */
public class CppFlowAnalysisMasterRunnerTest {

  private static final String ENGINE_DIR_PROPERTY = "com.ellelia.xtest.engine.location";
  private static final String ROOT_DIR_PROPERTY = "com.ellelia.xtest.cpp.launcher.rootdir";

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @After
  public void tearDown() {
    System.clearProperty( ENGINE_DIR_PROPERTY );
    System.clearProperty( ROOT_DIR_PROPERTY );
  }

  @Test
  public void aPeerWithoutTheTokenGetsNoFilePath() throws Exception {
    Assume.assumeFalse( File.separatorChar == '\\' );
    // the launcher of the slave only records its arguments, so the test knows the port
    File root = _tmp.newFolder( "root" );
    File arguments = new File( root, "arguments.txt" );
    new File( root, "etc" ).mkdirs();
    new File( root, "etc/cpptestcli.jvm" ).createNewFile();
    File launcher = new File( root, "bin/cpptestcc1" );
    launcher.getParentFile().mkdirs();
    Files.write( launcher.toPath(), ( "#!/bin/sh\necho \"$@\" > '" + arguments + ".tmp' && mv '" + arguments + ".tmp' '"
                                      + arguments + "'\n" ).getBytes( StandardCharsets.UTF_8 ) );
    launcher.setExecutable( true );
    System.setProperty( ENGINE_DIR_PROPERTY, root.getPath() );
    System.setProperty( ROOT_DIR_PROPERTY, root.getPath() );

    CppFlowAnalysisMasterRunner runner =
      new CppFlowAnalysisMasterRunner( new CppFlowAnalysisMasterDataProvider( _tmp.newFolder( "session" ) ), null, null, null );
    FilesToTestProvider files =
      new FilesToTestProvider( Collections.<ISourceFileScope>singletonList( new SourceFileInput( new File( "a.cpp" ), null ) ) );
    Thread master = new Thread( () -> runner.performAnalysisSocket( files, null ) );
    master.start();
    for( int i = 0; i < 100 && !arguments.exists(); i++ ) {
      Thread.sleep( 100 );
    }
    String sArguments = new String( Files.readAllBytes( arguments.toPath() ), StandardCharsets.UTF_8 );
    int port = Integer.parseInt( sArguments.replaceAll( "(?s).*-port (\\d+).*", "$1" ) );

    try( Socket peer = new Socket( InetAddress.getLoopbackAddress(), port ) ) {
      peer.setSoTimeout( 10000 );
      peer.shutdownOutput();
      assertEquals( -1, peer.getInputStream().read() );
    }
    master.join( 10000 );
  }
}
