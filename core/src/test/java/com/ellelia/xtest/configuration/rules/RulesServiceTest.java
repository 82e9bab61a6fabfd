package com.ellelia.xtest.configuration.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationsService;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleRun;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.configuration.api.rules.IUnifiedRule;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A test configuration is loaded through the registered test configurations service and its rules
 * are resolved by the registered rules service from a rules file and a rule map.
 */
public class RulesServiceTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private OSGiServicesProviderSimulator _services;

  @Before
  public void setUp() throws Exception {
    Set<File> pluginDirs = new LinkedHashSet<File>();
    // Each OSGI-INF directory on the class path is taken two levels up, to the folder holding its
    // plugin; the set drops repeats. A resource inside a jar has no File form and makes this
    // throw.
    for( URL url : Collections.list( getClass().getClassLoader().getResources( "OSGI-INF" ) ) ) {
      pluginDirs.add( new File( url.toURI() ).getParentFile().getParentFile() );
    }
    _services = new OSGiServicesProviderSimulator( pluginDirs.toArray( new File[0] ), _tmp.newFolder( "storage" ), null );
    _services.install();
  }

  @After
  public void tearDown() {
    _services.uninstall();
  }

  @Test
  public void configurationIsLoadedAndItsRulesResolved() throws Exception {
    File dir = _tmp.newFolder( "install" );
    // Three rules in two categories; the rule map clones NAMING.Short as NAMING.VeryShort, which
    // gives four rules in all.
    write( new File( dir, "rules.xml" ), "<rules><builtin>"
      + "<category name=\"NAMING\" description=\"Naming\">"
      + "<rule id=\"Short\" header=\"Use short names\" severity=\"2\" scope=\"method\">"
      + "<parameters><param id=\"max\" defaultValue=\"30\"/></parameters></rule>"
      + "<rule id=\"Case\" header=\"Use camel case\" severity=\"3\"/></category>"
      + "<category name=\"FORMAT\" description=\"Formatting\">"
      + "<rule id=\"Tabs\" header=\"Avoid tabs\" severity=\"5\"/></category>"
      + "</builtin></rules>" );
    write( new File( dir, "rulemap.xml" ),
      "<rulemap><clone id=\"NAMING.Short\" newId=\"NAMING.VeryShort\" header=\"Use very short names\"/></rulemap>" );
    File configsDir = new File( dir, "configs" );
    configsDir.mkdirs();
    // Short is on with max=10, VeryShort and Case are on without parameters, Tabs is off.
    write( new File( configsDir, "Naming.properties" ), "configuration.name=Naming\n"
      + "NAMING.Short=true\nNAMING.Short.max=10\nNAMING.VeryShort=true\nNAMING.Case=true\nFORMAT.Tabs=false\n" );

    Properties prefs = new Properties();
    prefs.setProperty( "configuration.dir.builtin", configsDir.getAbsolutePath() );
    // All four keys of one rules provider share the "rules.provider1" prefix.
    prefs.setProperty( "rules.provider1.id", "test" );
    prefs.setProperty( "rules.provider1.analyzer", "com.test.analyzer" );
    prefs.setProperty( "rules.provider1.data", new File( dir, "rules.xml" ).toURI().toString() );
    prefs.setProperty( "rules.provider1.mapping", new File( dir, "rulemap.xml" ).toURI().toString() );
    IParasoftServiceContext context = () -> prefs;

    ITestConfigurationsService configs = ServiceUtil.getService( ITestConfigurationsService.class, context );
    ITestConfiguration config = configs.getTestConfiguration( "builtin://Naming" );
    assertEquals( "Naming", config.getName() );
    // An unknown configuration gives null rather than throwing.
    assertNull( configs.getTestConfiguration( "builtin://Missing" ) );

    IRulesService rules = ServiceUtil.getService( IRulesService.class, context );
    assertEquals( 4, rules.getRules().size() );
    IRuleDescription clone = rules.getRule( "NAMING.VeryShort" );
    assertEquals( "Use very short names", clone.getHeader() );
    // The clone takes the header from the rule map but keeps the original's severity 2 and its
    // default max of 30.
    assertEquals( 2, clone.getSeverity() );
    assertEquals( "30", clone.getDefaultParameters().get( "max" ) );
    assertEquals( "Formatting", rules.getCategory( "FORMAT" ).getDescription() );

    List<String> active = new ArrayList<String>();
    for( IUnifiedRule unified : rules.getUnifiedRules( config.getProperties() ) ) {
      for( IRuleRun run : unified.getRuleRuns() ) {
        for( IRuleDescription rule : run.getRules() ) {
          active.add( rule.getRuleId() + run.getParameters() );
        }
      }
    }
    Collections.sort( active );
    // Sorted so the run order doesn't matter. Tabs is off and missing, VeryShort falls back to the
    // default 30 because only Short sets max, and Case has no parameters.
    assertEquals( "[NAMING.Case{}, NAMING.Short{max=10}, NAMING.VeryShort{max=30}]", active.toString() );
    assertNotNull( rules.getCategory( "NAMING" ) );
  }

  private static void write( File file, String sText ) throws Exception {
    Files.write( file.toPath(), sText.getBytes( StandardCharsets.UTF_8 ) );
  }
}
