package com.ellelia.xtest.common.mail;

import com.ellelia.xtest.common.api.variables.IVariablesResolver;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.preferences.PPreferenceStore;
import com.ellelia.xtest.common.preferences.PreferenceStoreUtil;
import com.ellelia.xtest.common.services.IStorableServiceContext;
import com.ellelia.xtest.common.variables.VariableResolvingStoreWrapper;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Settings of the reports sent by mail (the <code>report.mail.*</code> keys): the SMTP server,
 * sender, recipients and message form. Read from the store of the context patched with its local
 * settings.
 */
public class MailSettings {

  public static final String MAIL_ENABLED = "report.mail.enabled";
  public static final String MAIL_SERVER = "report.mail.server";
  public static final String MAIL_PORT = "report.mail.port";
  public static final String MAIL_SECURITY = "report.mail.security";
  public static final String MAIL_USERNAME = "report.mail.username";
  public static final String MAIL_PASSWORD = "report.mail.password";
  public static final String MAIL_SASL_REALM = "report.mail.realm";
  public static final String MAIL_DOMAIN = "report.mail.domain";
  public static final String MAIL_FROM = "report.mail.from";
  public static final String MAIL_CC = "report.mail.cc";
  public static final String MAIL_SUBJECT = "report.mail.subject";
  public static final String MAIL_FORMAT = "report.mail.format";
  public static final String MAIL_INCLUDE = "report.mail.include";
  public static final String MAIL_EXCLUDE = "report.mail.exclude";
  public static final String MAIL_EXCLUDE_ALL = "report.mail.exclude.developers";
  public static final String MAIL_UNKNOWN = "report.mail.unknown";
  public static final String MAIL_ON_ERROR_ONLY = "report.mail.on.error.only";
  public static final String MAIL_ATTACHMENTS = "report.mail.attachments";
  public static final String MAIL_TIME_DELAY = "report.mail.time_delay";

  /** Default SMTP port. */
  public static final int DEFAULT_PORT = 25;

  /**
   * Key set handed to patchWithLocalSettings, mapping each report.mail.* key to itself. A new key
   * constant that is not listed in the loop below is not part of this mapping.
   */
  private static final Map<String, String> KEY_MAPPING;
  static {
    Map<String, String> mapping = new HashMap<String, String>();
    for( String sKey : new String[] { MAIL_ENABLED, MAIL_SERVER, MAIL_PORT, MAIL_SECURITY, MAIL_USERNAME,
      MAIL_PASSWORD, MAIL_SASL_REALM, MAIL_DOMAIN, MAIL_FROM, MAIL_CC, MAIL_SUBJECT, MAIL_FORMAT, MAIL_INCLUDE,
      MAIL_EXCLUDE, MAIL_EXCLUDE_ALL, MAIL_UNKNOWN, MAIL_ON_ERROR_ONLY, MAIL_ATTACHMENTS, MAIL_TIME_DELAY } ) {
      mapping.put( sKey, sKey );
    }
    // Read-only because the one static map is shared by every MailSettings instance.
    KEY_MAPPING = Collections.unmodifiableMap( mapping );
  }

  private final IParasoftPreferenceStore _store;

  public MailSettings( IParasoftServiceContext context ) {
    this( context, null );
  }

  /**
   * @param resolver resolves the variables in the values, may be <code>null</code>
   */
  public MailSettings( IParasoftServiceContext context, IVariablesResolver resolver ) {
    // A context without its own store starts from a clean store, so only its local settings, if
    // any, supply values.
    IParasoftPreferenceStore store = (context instanceof IStorableServiceContext)
      ? ((IStorableServiceContext)context).getStore() : PPreferenceStore.getCleanInstance();
    Properties localSettings = context.getPreferences();
    // A null or empty set of local settings leaves the store unpatched.
    if( (localSettings != null) && !localSettings.isEmpty() ) {
      store = PreferenceStoreUtil.patchWithLocalSettings( store, KEY_MAPPING, localSettings );
    }
    // Wrapped last, so variables in values that came from the local settings are resolved too.
    if( resolver != null ) {
      store = new VariableResolvingStoreWrapper( resolver, context, store );
    }
    _store = store;
  }

  public IParasoftPreferenceStore getStore() {
    return _store;
  }

  public boolean isMailEnabled() {
    return _store.getBoolean( MAIL_ENABLED );
  }

  public String getMailServer() {
    return getString( MAIL_SERVER );
  }

  public int getMailPort() {
    // DEFAULT_PORT (25) is used only when the key is absent; a stored value is taken as it is.
    return _store.contains( MAIL_PORT ) ? _store.getInt( MAIL_PORT ) : DEFAULT_PORT;
  }

  /** @return "STARTTLS", "SSL" or nothing for a plain connection */
  public String getSecurity() {
    return getString( MAIL_SECURITY );
  }

  public String getUserName() {
    return getString( MAIL_USERNAME );
  }

  /** @return the password, decrypted if it is kept encrypted */
  public String getPassword() {
    String sPassword = getString( MAIL_PASSWORD );
    // Only values recognized as encrypted are decrypted; a plain password is returned unchanged.
    // If decryption fails, a warning is logged and the encrypted text is returned.
    if( (sPassword != null) && CryptUtil.isEncrypted( sPassword ) ) {
      try {
        return CryptUtil.decryptPassword( sPassword );
      } catch( UnsupportedEncodingException e ) {
        Logger.getLogger().warn( "Cannot decrypt the mail password.", e );
      }
    }
    return sPassword;
  }

  public String getSASLRealm() {
    return getString( MAIL_SASL_REALM );
  }

  /** @return the domain appended to user names to make mail addresses */
  public String getMailDomain() {
    return getString( MAIL_DOMAIN );
  }

  public String getMailFrom() {
    return getString( MAIL_FROM );
  }

  /** @return the addresses the manager reports go to */
  public String[] getMailCC() {
    return getList( MAIL_CC );
  }

  public String getMailSubject() {
    return getString( MAIL_SUBJECT );
  }

  /** @return 0 for plain text, otherwise HTML */
  public int getMailFormat() {
    // An absent key means 1, i.e. HTML.
    return _store.contains( MAIL_FORMAT ) ? _store.getInt( MAIL_FORMAT ) : 1;
  }

  /** @return the developers who get reports (all if empty) */
  public String[] getMailInclude() {
    return getList( MAIL_INCLUDE );
  }

  /** @return the developers who get no reports */
  public String[] getMailExclude() {
    return getList( MAIL_EXCLUDE );
  }

  /** @return whether no developer gets reports */
  public boolean getMailExcludeAll() {
    return _store.getBoolean( MAIL_EXCLUDE_ALL );
  }

  /** @return the address of the reports of unknown authors */
  public String getMailUnknown() {
    return getString( MAIL_UNKNOWN );
  }

  /** @return whether reports are sent only when there are violations */
  public boolean isMailOnErrorOnly() {
    return _store.getBoolean( MAIL_ON_ERROR_ONLY );
  }

  /** @return whether the reports are attached instead of put in the body */
  public boolean areAttachmentsEnabled() {
    return _store.getBoolean( MAIL_ATTACHMENTS );
  }

  /** @return the pause between two mails in milliseconds */
  public long getMailTimeDelay() {
    // An absent key means 0, i.e. no pause between mails.
    return _store.contains( MAIL_TIME_DELAY ) ? _store.getLong( MAIL_TIME_DELAY ) : 0L;
  }

  private String getString( String sKey ) {
    // An absent key gives null rather than the store's default. A present value is trimmed, so a
    // blank value becomes "".
    if( !_store.contains( sKey ) ) {
      return null;
    }
    String sValue = _store.getString( sKey );
    return (sValue == null) ? null : sValue.trim();
  }

  private String[] getList( String sKey ) {
    String sValue = getString( sKey );
    List<String> result = new ArrayList<String>();
    if( sValue != null ) {
      // Splits on runs of ';', ',' and whitespace, e.g. "a@x, b@y;c" gives [a@x, b@y, c]. A
      // leading ';' yields an empty first item, which is skipped.
      for( String sItem : sValue.split( "[;,\\s]+" ) ) {
        if( !sItem.isEmpty() ) {
          result.add( sItem );
        }
      }
    }
    // Never null: an unset or blank value gives an empty array.
    return result.toArray( new String[result.size()] );
  }
}
