/*
 * Collects each mail preference name and value from the mail settings store into a fresh
 * Properties object for diagnostic output. It then masks the values of keys that the system
 * service marks as sensitive, and of the mail password key.
 */
package com.ellelia.xtest.reports.internal.mail;

import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.mail.MailSettings;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.Properties;

final class MailPublisherDiagnostics {

  private MailPublisherDiagnostics() {
    // Static utility class - do not instantiate
  }

  static Properties getServiceSettings( IParasoftServiceContext context ) {
    final Properties result = new Properties();
    MailSettings settings = new MailSettings( context );
    IParasoftPreferenceStore store = settings.getStore();
    String[] prefNames = store.preferenceNames();
    if( prefNames != null ) {
      for( final String sPrefName : prefNames ) {
        result.setProperty( sPrefName, store.getString( sPrefName ) );
      }
    }
    // Default names are read after the explicit ones. Both passes store store.getString for the
    // name, so a name in both lists gets the same value, and this pass adds the names that exist
    // only as defaults.
    prefNames = store.defaultPreferenceNames();
    if( prefNames != null ) {
      for( final String sPrefName : prefNames ) {
        result.setProperty( sPrefName, store.getString( sPrefName ) );
      }
    }
    final ISystemService systemService = ServiceUtil.getService( ISystemService.class, context );
    result.forEach( ( key, value ) -> {
      final String sKey = (String)key;
      String sValue = (String)value;

      // The masked value replaces the plain one under the same key, so no unmasked copy stays in
      // the result.
      if( systemService.isSensitiveSetting( sKey ) || "mail.server.user.password".equals( sKey ) ) {
        sValue = CryptUtil.anonymize( sValue );
        result.setProperty( sKey, sValue );
      }
    } );
    return result;
  }
}
