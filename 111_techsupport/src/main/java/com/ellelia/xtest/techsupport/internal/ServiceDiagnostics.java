package com.ellelia.xtest.techsupport.internal;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.preferences.ITechSupportPreferences;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsProvider;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.techsupport.TechSupportService;
import com.ellelia.xtest.techsupport.TechSupportUtil;
import com.ellelia.xtest.techsupport.internal.preferences.TechSupportPreferences;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * Common code responsible for providing various diagnostic information for technical support
 * usage in services.
 */
public final class ServiceDiagnostics {

  private ServiceDiagnostics() {}

  /**
   * Builds diagnostic information about the given service: preferences class, packages directory
   * and all registered technical support items.
   * 
   * @param service
   *          service that will be converted into information entries
   * @return generated diagnostic info
   */
  public static String getDiagnosticInfo( TechSupportService service ) {
    ITechSupportPreferences preferences = service.getPreferences();
    File packagesDir = preferences.getPackagesDirectoryPath();

    StringBuilder sb = new StringBuilder();
    sb.append( "Preferences class: " ).append( preferences.getClass().getName() ).append( //$NON-NLS-1$
        IStringConstants.LINE_SEPARATOR );

    // getPackagesDirectoryPath returns null when no directory can be found or created, so the
    // output says "empty" instead of a path.
    if( packagesDir == null ) {
      // No line separator follows here, so the "Total registered items" line is appended on the
      // same line as this text.
      sb.append( "Current packages dir: empty" ); //$NON-NLS-1$
    } else {
      sb.append( "Current packages dir: " ).append( packagesDir.getAbsolutePath() ) //$NON-NLS-1$
          .append( IStringConstants.LINE_SEPARATOR );
    }

    // Items are collected again on every call, so the count and listing reflect what is registered
    // right now.
    List<ITechSupportItem> items = TechSupportUtil.collectItems();
    sb.append( "Total registered items: " ).append( items.size() ).append( //$NON-NLS-1$
        IStringConstants.LINE_SEPARATOR );
    for( ITechSupportItem item : items ) {
      sb.append( "   " ).append( item.getClass().getName() ); //$NON-NLS-1$
      // Display name is optional; items such as TestConfigurationTechSupportItem return null and
      // get only class name and key.
      if( item.getDisplayName() != null ) {
        sb.append( ", name: " ).append( item.getDisplayName() ); //$NON-NLS-1$
      }
      // A null key is printed as the text "null" by StringBuilder.
      sb.append( ", key: " ).append( item.getItemKey() ).append( //$NON-NLS-1$
          IStringConstants.LINE_SEPARATOR );
    }

    return sb.toString();
  }

  /**
   * Returns {@link Properties} for each registered setting in technical support preferences.
   * 
   * @param context
   *          service context for creating current service settings
   * @return properties for each TS setting as a raw value
   */
  public static Properties getServiceSettings( IParasoftServiceContext context ) {
    Properties result = new Properties();
    // A fresh preferences object is built for the context on each call instead of a cached one.
    TechSupportPreferences prefs = new TechSupportPreferences( context );
    ILocalSettingsProvider localSettingsProvider = prefs.getLocalSettingsProvider();
    // Without a local settings provider there are no keys to report, so an empty Properties is
    // returned.
    if( localSettingsProvider == null ) {
      return result;
    }

    IParasoftPreferenceStore store = prefs.getStore();
    List<LocalSettingsKey> keys = localSettingsProvider.getKeys();

    for( LocalSettingsKey key : keys ) {
      String sStoreKey = key.getPreferenceStoreKey();
      // Properties rejects null values, so each key is assumed to have a non-null string in the
      // store.
      result.setProperty( sStoreKey, store.getString( sStoreKey ) );
    }
    return result;
  }
}
