/*
 * Collects the mail preference store's settings into a Properties object for diagnostics. A
 * MailSettings built from the context supplies the store, and each name the store lists as set or
 * as having a default is mapped to store.getString of that name.
 */
package com.ellelia.xtest.reports.internal.mail;

import com.ellelia.xtest.common.mail.MailSettings;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Properties;

/**
 * Methods for supporting testing of settings in diagnostics. 
 */
final class MailPublisherDiagnostics {

  
  private MailPublisherDiagnostics() {}

  
  static Properties getServiceSettings( IParasoftServiceContext context ) {
    
    Properties result = new Properties();
    
    MailSettings mailSettings = new MailSettings( context );
    
    IParasoftPreferenceStore store = mailSettings.getStore();
  
    String[] preferenceNames = store.preferenceNames();
    
    if( preferenceNames != null ) {

      for( String sPrefName : preferenceNames ) {
        
        result.setProperty( sPrefName, store.getString( sPrefName ) );
      }
    }
    
    // A name found in both lists is written again here with the same getString value, so it still
    // ends up as a single entry.
    String[] defaultPreferenceNames = store.defaultPreferenceNames();
    
    if( defaultPreferenceNames != null ) {

      for( String sPrefName : defaultPreferenceNames ) {
        
        result.setProperty( sPrefName, store.getString( sPrefName ) );
      }
    }
    
    return result;
  }
}
