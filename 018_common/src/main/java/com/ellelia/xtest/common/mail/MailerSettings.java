/*
 * Adapts a MailSettings object to IMailerSettings by reading each value from it on every call, so
 * changes to that object reach Mailer the next time it builds a session.
 */
package com.ellelia.xtest.common.mail;

public class MailerSettings implements IMailerSettings {

  public MailerSettings( MailSettings mailSettings ) {
    
    _mailSettings = mailSettings;
  }

  /**
   *@inheritDoc
   */
  public String getMailServerName() {

    String sServer = _mailSettings.getMailServer();
    // The host name is trimmed of surrounding whitespace, null is passed through, and every other
    // value is returned exactly as stored.
    if( sServer != null ) {
      sServer = sServer.trim();
    }
    return sServer;
  }

  /**
   *@inheritDoc
   */
  public int getMailServerPort() {

    return _mailSettings.getMailPort();
  }

  /** 
   * @inheritDoc 
   */
  public String getSecurity() {

    return _mailSettings.getSecurity();
  }

  /** 
   * @inheritDoc 
   */
  public String getUserName() {

    return _mailSettings.getUserName();
  }
  
  /** 
   * @inheritDoc 
   */
  public String getUserPassword() {

    return _mailSettings.getPassword();
  }

  /** 
   * @inheritDoc 
   */
  public String getSASLRealm() {

    return _mailSettings.getSASLRealm();
  }

  private final MailSettings _mailSettings;
  
}
