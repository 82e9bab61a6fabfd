package com.ellelia.xtest.reports.xml.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransformerLauncherMainTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void theReportsServicesFromThePluginsDirectoryTransformTheXmlReport() throws Exception {
    File work = _tmp.newFolder( "work" );
    File xml = new File( work, "report.xml" );
    try( InputStream in = getClass().getResourceAsStream( "/com/ellelia/xtest/reports/report.xml" ) ) {
      Files.copy( in, xml.toPath(), StandardCopyOption.REPLACE_EXISTING );
    }
    File settings = new File( work, "localsettings.properties" );
    // Three formats, each checked below: csv, xunit and html.
    Files.write( settings.toPath(), "report.format=html,csv,xunit\n".getBytes( StandardCharsets.UTF_8 ) );
    // The launcher finds the reports services only through this plugins folder.
    File plugins = createReportsBundle( _tmp.newFolder( "plugins" ) );
    File out = new File( work, "out" );

    // A separate JVM; its storage folder lies inside the temporary folder.
    Process process = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(),
                                          "-cp", System.getProperty( "java.class.path" ),
                                          "-Dparasoft.local.storage.dir=" + _tmp.newFolder( "storage" ),
                                          TransformerLauncherMain.class.getName(),
                                          "-ls", settings.getPath(), "-pluginsDir", plugins.getPath(),
                                          "-xml", xml.getPath(), "-out", out.getPath() )
        .redirectErrorStream( true ).redirectOutput( new File( work, "console.txt" ) ).start();
    // Bounded at 120 seconds, so a hung launcher fails the test instead of blocking it.
    assertTrue( process.waitFor( 120, TimeUnit.SECONDS ) );
    String console = new String( Files.readAllBytes( new File( work, "console.txt" ).toPath() ), StandardCharsets.UTF_8 );
    // The console text is the assertion message.
    assertEquals( console, 0, process.exitValue() );
    assertTrue( console, console.contains( Messages.XSLT_STARTED_MESSAGE ) );

    String csv = new String( Files.readAllBytes( new File( out, "report.csv" ).toPath() ), StandardCharsets.UTF_8 );
    assertTrue( csv.contains( "\"/demo/src/main.c\",58,\"BD-PB-NP\",1" ) );
    String xunit = new String( Files.readAllBytes( new File( out, "report_xunit.xml" ).toPath() ), StandardCharsets.UTF_8 );
    assertTrue( xunit.contains( "<failure message=\"expected 12 but was 11\"" ) );
    assertTrue( new File( out, "report.html" ).isFile() );
  }

  /**
   * A bundle folder named as the reports bundle, holding the reports and chart service components.
   */
  private static File createReportsBundle( File plugins ) throws Exception {
    // The folder name matches the Bundle-SymbolicName written into the manifest.
    File bundle = new File( plugins, "com.ellelia.xtest.reports" );
    File osgiInf = new File( bundle, "OSGI-INF" );
    File metaInf = new File( bundle, "META-INF" );
    osgiInf.mkdirs();
    metaInf.mkdirs();
    // A minimal manifest: only the name and version the bundle needs.
    Files.write( new File( metaInf, "MANIFEST.MF" ).toPath(),
                 "Manifest-Version: 1.0\nBundle-SymbolicName: com.ellelia.xtest.reports\nBundle-Version: 1.0.0\n"
                   .getBytes( StandardCharsets.UTF_8 ) );
    // The classpath OSGI-INF folder is found through one known descriptor; new File(URI) works
    // only for a file: URL, so it must be a folder on disc, not inside a jar.
    File components = new File( TransformerLauncherMainTest.class
      .getResource( "/OSGI-INF/com.ellelia.xtest.reports.ReportsServiceFactory.xml" ).toURI() ).getParentFile();
    for( File component : components.listFiles() ) {
      String sName = component.getName();
      // Only reports and chart components are copied, so the bundle holds no other services.
      if( sName.startsWith( "com.ellelia.xtest.reports." ) || sName.startsWith( "com.ellelia.xtest.chart." ) ) {
        Files.copy( component.toPath(), new File( osgiInf, sName ).toPath() );
      }
    }
    return plugins;
  }
}
