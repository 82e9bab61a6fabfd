package com.ellelia.xtest.common.ui.dtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.application.IApplication;
import com.ellelia.xtest.common.dtp.DtpPreferencesFactory;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.preferences.GeneralPreferencesFactory;
import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.services.DefaultServicesProvider;
import com.ellelia.xtest.common.ui.application.IUIApplication;
import com.ellelia.xtest.common.ui.application.StandInUIHost;
import com.ellelia.xtest.common.ui.application.UIServiceContext;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The report server preference page, opened in the example host: it shows the stored settings,
 * checks what the user types and stores it on Apply (the password encrypted).
 */
public class DtpPreferencePageTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private final DefaultServicesProvider _provider = new DefaultServicesProvider();

  private StandInUIHost _host;

  @Before
  public void setUp() throws Exception {
    _host = new StandInUIHost( _tmp.newFolder( "state" ) );
    _provider.install();
    _provider.registerService( IUIApplication.class, _host );
    _provider.registerService( IApplication.class, _host );
    _provider.registerService( IPreferences.Factory.class, new DtpPreferencesFactory(), idProperty( "dtp.preferences.id" ) );
    _provider.registerService( IPreferences.Factory.class, new GeneralPreferencesFactory(), idProperty( "general.preferences.id" ) );
  }

  @After
  public void tearDown() {
    _provider.uninstall();
  }

  @Test
  public void pageShowsChecksAndStoresTheSettings() throws Exception {
    StandInUIHost.PageUI ui = new StandInUIHost.PageUI();
    DtpPreferencePage page = new DtpPreferencePage( UIServiceContext.get(), ui );
    page.addAllControls();
    page.initialize();

    StandInUIHost.Text port = (StandInUIHost.Text)ui.find( "dtp.port" );
    assertEquals( "8443", port.getValue() );
    assertTrue( ui.valid );

    port.type( "no port" );
    assertFalse( ui.valid );
    assertNotNull( ui.error );

    ((StandInUIHost.Text)ui.find( "dtp.server" )).type( "reports.example.com" );
    port.type( "9443" );
    ((StandInUIHost.Text)ui.find( "dtp.password" )).type( "s3cret" );
    assertTrue( ui.valid );
    assertNull( ui.error );
    ui.pressApply();

    IDtpPreferences preferences = PreferencesServiceUtil.getPreferences( IDtpPreferences.class, UIServiceContext.get() );
    assertEquals( "reports.example.com", preferences.getServerName() );
    assertEquals( 9443, preferences.getPort() );
    assertEquals( "s3cret", preferences.getPassword() );
    assertNotEquals( "s3cret", UIServiceContext.get().getStore().getString( "dtp.password" ) );
    assertEquals( "dtp.preferences.id", page.getPreferences().getId() );
  }

  private static Properties idProperty( String sId ) {
    Properties properties = new Properties();
    properties.setProperty( PreferencesServiceUtil.PREFERENCES_ID_PROPERTY, sId );
    return properties;
  }
}
