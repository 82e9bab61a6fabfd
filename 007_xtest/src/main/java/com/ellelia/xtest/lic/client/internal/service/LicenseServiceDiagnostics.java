/*
 * Collects diagnostic output for a LicenseService through two static entry points that share no
 * state. getServiceSettings may first wait for an enabled but unready OIDC service. It then merges
 * every module's preference store into one Properties and masks values that the system service
 * flags as sensitive. getDiagnosticInfo lists the class names of the registered definition
 * providers, then a table of requirement statuses that getKnownStatuses builds from the string
 * constants of ILicenseRequirement.
 */
package com.ellelia.xtest.lic.client.internal.service;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.oidc.IOidcStatefulService;
import com.ellelia.xtest.common.preferences.OidcPreferences;
import com.ellelia.xtest.common.preferences.PreferenceStoreUtil;
import com.ellelia.xtest.common.reflect.ReflectionUtil;
import com.ellelia.xtest.lic.client.LicenseModule;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.TableFormatter;
import com.ellelia.xtest.services.api.diagnostics.TableFormatter.ITableRow;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseRequirement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Diagnostic information gatherer for {@link LicenseService}.
 */
final class LicenseServiceDiagnostics {

  private LicenseServiceDiagnostics() {}

  static Properties getServiceSettings( LicenseService srv ) {
    IParasoftServiceContext ctx = srv.getContext();

    IOidcStatefulService oidcService = OidcPreferences.getStatefulOidcService( ctx );
    // The wait happens only when OIDC is enabled and not yet ready, and it lasts at most ten
    // one-second sleeps. The logged count is the number of sleeps before the break. For example,
    // if the service is ready after the third sleep, times is 2, and if it never becomes ready,
    // times is 10.
    if( oidcService != null && oidcService.isEnabled() && !oidcService.isReady() ) {
      Logger.getLogger().debug( "Holding license service diagnostics because OIDC service is not ready yet!" );
      int times = 0;
      for( ; times < 10; times++ ) {
        try {
          Thread.sleep( 1000 );
        } catch( InterruptedException e ) {
          Logger.getLogger().warn( e );
          // An interrupt stops the waiting, and the settings are still collected.
          break;
        }
        if( oidcService.isReady() ) {
          break;
        }
      }
      Logger.getLogger().debug( "Proceeding with license service diagnostics after waiting for OIDC service, times: " + times );
    }

    final Properties r = new Properties();

    // get the settings from all modules
    for( LicenseModule mdl : srv.getModules() ) {
      IParasoftPreferenceStore store = mdl.getDefinitionStorage().getDataStore();
      Properties props = PreferenceStoreUtil.toProperties( store );
      // putAll overwrites keys, so when two modules store the same key, the value from the later
      // module in getModules() is kept.
      r.putAll( props );
    }

    ISystemService system = ServiceUtil.getService( ISystemService.class, ctx );

    // Values are replaced in place only for keys the system service reports as sensitive. The
    // casts assume that every key and value in the stores is a String.
    r.forEach( ( key, value ) -> {
      String sKey = (String)key;
      String sValue = (String)value;
      if( system.isSensitiveSetting( sKey ) ) {
        sValue = CryptUtil.anonymize( sValue );
        r.setProperty( sKey, sValue );
      }
    } );

    // return the settings
    return r;
  }

  private static final String[] COUNTER_HEADER = new String[]{ "Requirement", "Enabled/Limit" };
  /**
   * Rows are ordered by column 1, the status or limit text, rather than by requirement code, so
   * requirements with equal status end up next to each other.
   */
  private static final Comparator<ITableRow> ROWS_COMPARATOR = new Comparator<ITableRow>() {
    @Override
    public int compare( ITableRow r1, ITableRow r2 ) {
      return r1.getData( 1 ).compareTo( r2.getData( 1 ) );
    }
  };

  static String getDiagnosticInfo( LicenseService service ) {
    final StringBuilder sb = new StringBuilder();
    sb.append( "Registered license definition providers:" );
    sb.append( IStringConstants.LINE_SEPARATOR );

    for( ILicenseDefinitionProvider provider : service.getProviders() ) {
      sb.append( "    " ).append( provider.getClass().getName() );
      sb.append( IStringConstants.LINE_SEPARATOR );
    }
    sb.append( IStringConstants.LINE_SEPARATOR );

    // statuses is a HashMap with no defined order, so the printed order comes only from
    // ROWS_COMPARATOR.
    final Map<String, String> statuses = getKnownStatuses( service );
    final List<ITableRow> rows = new ArrayList<ITableRow>( statuses.size() );
    for( Map.Entry<String, String> entry : statuses.entrySet() ) {
      List<String> data = Arrays.asList( entry.getKey(), entry.getValue() );
      rows.add( TableFormatter.getRow( data ) );
    }

    TableFormatter formatter = new TableFormatter( TableFormatter.getRow( COUNTER_HEADER ), null, ROWS_COMPARATOR );
    sb.append( "License requirements statuses:" );
    sb.append( formatter.format( rows ) );
    sb.append( IStringConstants.LINE_SEPARATOR );

    return sb.toString();
  }

  /**
   * @return map: k: requirement code, v: enable status or limit value
   * @see LicenseService#isEnabled(String)
   * @see LicenseService#getLimit(String)
   */
  private static Map<String, String> getKnownStatuses( LicenseService service ) {
    final Map<String, String> statuses = new HashMap<String, String>();
    // Every string constant declared on ILicenseRequirement is treated as a requirement code, so a
    // new constant appears in the table without further changes here.
    final List<String> reqs = ReflectionUtil.getConstantStrings( ILicenseRequirement.class );
    for( String key : reqs ) {
      final String value;
      // Only these two codes are read as numeric limits through getLimit. Every other code reports
      // its boolean from isEnabled, and both results are turned into text with String.valueOf.
      if( "Max-Parallel-Jobs-Value".equals( key ) ||
          "Max-Testables-Value".equals( key ) ) {
        value = String.valueOf( service.getLimit( key ) );
      } else {
        value = String.valueOf( service.isEnabled( key ) );
      }
      statuses.put( key, value );
    }
    return statuses;
  }
}
