package com.ellelia.xtest.common.localsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.LocalSettingsUtil;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.localsettings.compatibility.LocalSettingsCompatibilityUtil;
import com.ellelia.xtest.common.localsettings.compatibility.PreferenceCompatibilityRules;
import com.ellelia.xtest.common.localsettings.validation.LocalSettingsValidator.ValidationResult;
import com.ellelia.xtest.common.localsettings.validation.LocalSettingsValidator.ValidationStatus;
import com.ellelia.xtest.common.localsettings.validation.LocalSettingsValidatorUtil;
import com.ellelia.xtest.common.localsettings.validation.LocalSettingsValidatorUtil.ValidationResults;
import com.ellelia.xtest.common.localsettings.validation.PreferenceValidationRules;
import com.ellelia.xtest.common.preferences.PPreferenceStore;
import com.ellelia.xtest.common.services.DefaultServicesProvider;
import com.ellelia.xtest.configuration.api.IPreferenceCompatibilityRules;
import com.ellelia.xtest.configuration.api.IPreferenceValidationRules;
import com.ellelia.xtest.preference.api.IParasoftPropertiesGroupListener;
import com.ellelia.xtest.preference.api.PreferenceChangeDisallowedException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads a local settings file and checks it the way the preferences service does: old keys are upgraded, then the
 * keys and values are validated against the shipped rules.
 */
public class LocalSettingsCheckTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private final DefaultServicesProvider _provider = new DefaultServicesProvider();

  private final List<String> _lines = new ArrayList<String>();

  @Before
  public void setUp() {
    _provider.install();
    _provider.registerService( IPreferenceValidationRules.class, new PreferenceValidationRules() );
    _provider.registerService( IPreferenceCompatibilityRules.class, new PreferenceCompatibilityRules() );
  }

  @After
  public void tearDown() {
    _provider.uninstall();
  }

  @Test
  public void oldKeysAreUpgradedAndUnknownKeysAndBadValuesAreReported() throws Exception {
    File file = _tmp.newFile( "local.properties" );
    Files.write( file.toPath(), ( "global.user.name=jdoe\n" + "dtp.port=abc\n" + "dtp.server=dtp.example.com\n"
      + "console.verbosity.level=high\n" + "techsupport.enabled=true \n" + "some.unknown.key=1\n" + "#dtp.port=x\n" )
        .getBytes( StandardCharsets.ISO_8859_1 ) );
    Properties settings = LocalSettingsUtil.load( file );

    LocalSettingsCompatibilityUtil.checkCompatibility( settings, new LinesConsole() );
    ValidationResults results = LocalSettingsValidatorUtil.validate( settings, settings, new LinesConsole() );

    assertNull( settings.getProperty( "global.user.name" ) );
    assertEquals( "jdoe", settings.getProperty( "ellelia.user" ) );
    assertEquals( "[some.unknown.key]", keys( results.get( ValidationStatus.UnknownKey ) ) );
    assertEquals( "[dtp.port]", keys( results.get( ValidationStatus.UnknownValue ) ) );
    assertEquals( "[techsupport.enabled]", keys( results.get( ValidationStatus.ValueNeedsTrimming ) ) );
    assertTrue( _lines.toString(), _lines.contains( "   - global.user.name => ellelia.user" ) );
    assertTrue( _lines.toString(), _lines.get( _lines.indexOf( "   - some.unknown.key=1" ) + 2 ).startsWith( "   - dtp.port=abc - " ) );
  }

  @Test
  public void settingsValidationFalseTurnsTheCheckOff() {
    Properties settings = new Properties();
    settings.setProperty( "settings.validation", "false" );
    settings.setProperty( "dtp.port", "abc" );

    ValidationResults results = LocalSettingsValidatorUtil.validate( settings, settings, new LinesConsole() );

    assertTrue( results.getProblemMessages().isEmpty() );
    assertTrue( _lines.isEmpty() );
  }

  @Test
  public void aRefusedGroupChangeOfAStoreIsStillEnded() {
    PPreferenceStore store = PPreferenceStore.getCleanInstance();
    store.addPropertiesGroupListener( new IParasoftPropertiesGroupListener() {
      @Override
      public void beginPropertiesChange() throws PreferenceChangeDisallowedException {
        throw new PreferenceChangeDisallowedException( "busy" );
      }

      @Override
      public void endPropertiesChange() {
        _lines.add( "refusing listener ended" );
      }
    } );
    store.addPropertiesGroupListener( new IParasoftPropertiesGroupListener() {
      @Override
      public void beginPropertiesChange() {
      }

      @Override
      public void endPropertiesChange() {
        _lines.add( "other listener ended" );
      }
    } );

    LocalSettingsCompatibilityUtil.checkCompatibility( store, new LinesConsole() );

    assertTrue( _lines.toString(), _lines.contains( "other listener ended" ) );
  }

  private static String keys( Collection<ValidationResult> results ) {
    List<String> keys = new ArrayList<String>();
    if( results != null ) {
      for( ValidationResult result : results ) {
        keys.add( result.getKey() );
      }
    }
    return keys.toString();
  }

  private class LinesConsole implements IConsole {

    @Override
    public void write( String message, MessageSeverity severity ) {
      _lines.add( message );
    }

    @Override
    public void writeln( String message, MessageSeverity severity ) {
      _lines.add( message );
    }

    @Override
    public void writeln( String message ) {
      _lines.add( message );
    }

    @Override
    public void clear() {
    }

    @Override
    public void done() {
    }

    @Override
    public void separator( MessageSeverity severity ) {
    }

    @Override
    public void separator() {
    }
  }
}
