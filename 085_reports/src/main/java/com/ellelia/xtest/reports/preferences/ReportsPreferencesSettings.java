/*
 * Registers defaults for the mail report preferences and translates settings from a source store
 * into a destination store. applyReverseReportsSettings walks the given keys in order: the five
 * report.mail keys it knows are mapped onto destination keys, and any other key present in the
 * source is copied as its raw string. Several mapped keys write the same destination keys, so the
 * order of asKeys decides which value remains.
 */
package com.ellelia.xtest.reports.preferences;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

public final class ReportsPreferencesSettings {

   public static final String CVG_DETAILS_REPORT_BOOL_KEY = "CVG_DETAILS_REPORT_BOOL";
   public static final String CVG_DETAILS_REPORT_TYPE_KEY = "CVG_DETAILS_REPORT_TYPE";
   public static final String CS_START_DATE_BOOL_KEY = "CS_START_DATE_BOOL";
   public static final String CS_START_DATE_KEY = "CS_START_DATE";
   public static final String UE_START_DATE_BOOL_KEY = "UE_START_DATE_BOOL";
   public static final String UE_START_DATE_KEY = "UE_START_DATE";
   public static final String CVG_START_DATE_BOOL_KEY = "CVG_START_DATE_BOOL";
   public static final String CVG_START_DATE_KEY = "CVG_START_DATE";
   public static final String CR_START_DATE_BOOL_KEY = "CR_START_DATE_BOOL";
   public static final String CR_START_DATE_KEY = "CR_START_DATE";

   /**
    * DEVEL_MAILS_RADIO_KEY holds as its value one of the three *_RADIO_KEY names below, written by
    * adaptReversedMailReportsSettings.
    */
   public static final String DEVEL_MAILS_RADIO_KEY = "DEVEL_MAILS_RADIO";
   public static final String SEND_DEVEL_MAILS_BOOL_KEY = "SEND_DEVEL_MAILS_BOOL";
   public static final String SEND_REPORTS_WITHOUT_TASKS_BOOL_KEY = "SEND_REPORTS_WITHOUT_TASKS_BOOL";
   public static final String DEVEL_MAIL_EXCLUDE_LIST_KEY = "DEVEL_MAIL_EXCLUDE_LIST";
   public static final String DEVEL_MAIL_INCLUDE_LIST_KEY = "DEVEL_MAIL_INCLUDE_LIST";
   public static final String DEVEL_MAIL_EXCLUDE_RADIO_KEY = "DEVEL_MAIL_EXCLUDE_RADIO";
   public static final String DEVEL_MAIL_INCLUDE_RADIO_KEY = "DEVEL_MAIL_INCLUDE_RADIO";
   public static final String DEVEL_MAIL_ALL_RADIO_KEY = "DEVEL_MAIL_ALL_RADIO";

   public static void applyDefaults(IParasoftPreferenceStore store) {
      initMailReportsDefaults(store);
   }

   private static void initMailReportsDefaults( IParasoftPreferenceStore store ) {
      store.setDefault(SEND_DEVEL_MAILS_BOOL_KEY, true);
      store.setDefault(SEND_REPORTS_WITHOUT_TASKS_BOOL_KEY, true);

      store.setDefault("report.mail.subject", "${tool_name} Report - ${config_name}");
      store.setDefault("report.mail.exclude", "");
      store.setDefault("report.mail.include", "");
      store.setDefault("report.mail.on.error.only", false);

      // The three report.mail keys are reset only after their defaults are registered, so the
      // reset takes the values set just above; the two send flags are not reset.
      store.setToDefault("report.mail.exclude");
      store.setToDefault("report.mail.include");
      store.setToDefault("report.mail.on.error.only");
   }

   private ReportsPreferencesSettings() {
      // prevents instantiation
   }

   /**
    * A null sourceStore makes this a no-op, but otherwise destStore and asKeys must be non-null.
    * Example: an exclude.developers value of true followed by an exclude list first sets
    * SEND_DEVEL_MAILS_BOOL false, then true again with the exclude radio.
    */
   public static void applyReverseReportsSettings(
      IParasoftPreferenceStore sourceStore,
      IParasoftPreferenceStore destStore,
      String[] asKeys )
   {
      if( sourceStore == null ) {
         return;
      }
      for( String sKey : asKeys ) {
         // The adapter runs first and short-circuits the copy, so a handled key is never copied
         // raw, even when the adapter wrote nothing.
         if( !adaptReversedMailReportsSettings(sourceStore, destStore, sKey) && sourceStore.contains(sKey) ) {
            destStore.putValue(sKey, sourceStore.getString(sKey));
         }
      }
   }

   /**
    * Returns true for each of the five mapped keys, whether or not anything was written, and false
    * for any other key.
    */
   private static boolean adaptReversedMailReportsSettings( 
      IParasoftPreferenceStore sourceStore, 
      IParasoftPreferenceStore destStore, 
      String sKey )
   {
      if( "report.mail.on.error.only".equals(sKey) ) {
         // The meaning is inverted: an on.error.only value of true becomes
         // SEND_REPORTS_WITHOUT_TASKS_BOOL false.
         destStore.setValue(SEND_REPORTS_WITHOUT_TASKS_BOOL_KEY, !sourceStore.getBoolean("report.mail.on.error.only"));
         return true;
      }
      if( "report.mail.exclude.developers".equals(sKey) ) {
         // if report.mail.exclude.developers value == false & no exclude/include lists 
         // then mail all developers
         destStore.setValue(SEND_DEVEL_MAILS_BOOL_KEY, !sourceStore.getBoolean("report.mail.exclude.developers"));
         // The all-developers radio is chosen only when developers are not excluded and the source
         // has neither list key.
         if( !sourceStore.getBoolean("report.mail.exclude.developers")
            && !sourceStore.contains("report.mail.exclude")
            && !sourceStore.contains("report.mail.include") )
         {
            destStore.setValue(DEVEL_MAILS_RADIO_KEY, DEVEL_MAIL_ALL_RADIO_KEY);
         }
         return true;
      }
      // A present list turns developer mails on and selects its radio; when both list keys are
      // processed, the later one in asKeys keeps the radio.
      if( "report.mail.exclude".equals(sKey) ) {
         if( sourceStore.contains("report.mail.exclude") ) {
            destStore.setValue(SEND_DEVEL_MAILS_BOOL_KEY, true);
            destStore.setValue(DEVEL_MAIL_EXCLUDE_LIST_KEY, sourceStore.getString("report.mail.exclude"));
            destStore.setValue(DEVEL_MAILS_RADIO_KEY, DEVEL_MAIL_EXCLUDE_RADIO_KEY);
         }
         return true;
      }
      if( "report.mail.include".equals(sKey) ) {
         if( sourceStore.contains("report.mail.include") ) {
            destStore.setValue(SEND_DEVEL_MAILS_BOOL_KEY, true);
            destStore.setValue(DEVEL_MAIL_INCLUDE_LIST_KEY, sourceStore.getString("report.mail.include"));
            destStore.setValue(DEVEL_MAILS_RADIO_KEY, DEVEL_MAIL_INCLUDE_RADIO_KEY);
         }
         return true;
      }
      if( "report.mail.unknown".equals(sKey) ) {
         if( sourceStore.contains("report.mail.unknown") ) {
            // If value found in old preferences then migrate it to new preferences
            destStore.setValue("report.mail.unknown", sourceStore.getString("report.mail.unknown"));
         }
         else {
            // When the key is absent from the source, the destination is reset to its default
            // instead of keeping an older value.
            destStore.setToDefault("report.mail.unknown");
         }
         return true;
      }
      // Unhandled keys go back to the caller for a raw string copy.
      return false;
   }
}
