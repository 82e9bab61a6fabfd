package com.ellelia.xtest.common.mail;

/**
 * Simple implementation of IMailerSettings.
 */
public class SimpleMailerSettings implements IMailerSettings {

  /**
   * Conveniance for using SMTP only.
   * 
   * @param sSmtpHost SMTP server name.
   */
  public SimpleMailerSettings( String sSmtpHost ) {

    // Defaults to port 25, no credentials and security "NONE", which Mailer treats as plain SMTP
    // with TLS and SSL turned off.
    this( sSmtpHost, 25, null, null, "NONE" );
  }
  
  /**
   * Ctor without SASL realm.
   *
   * @param sHost
   * @param port
   * @param sUsername
   * @param sPassword
   * @param sSecurity
   */
  public SimpleMailerSettings( String sHost, int port, String sUsername, String sPassword, String sSecurity ) {

    // A null SASL realm makes Mailer leave mail.smtp.sasl.realm unset.
    this(sHost, port, sUsername, sPassword, null, sSecurity);
  }

  /**
   * Full ctor.
   * 
   * @param sHost
   * @param port
   * @param sUsername
   * @param sPassword
   * @param sSASLRealm
   * @param sSecurity
   */
  public SimpleMailerSettings( String sHost, int port, String sUsername, String sPassword, String sSASLRealm, String sSecurity ) {

    _sHost = sHost;
    _port = port;
    _sUsername = sUsername;
    _sPassword = sPassword;
    _sSecurity = sSecurity;
    _sSASLRealm = sSASLRealm;
  }

  /**
   *@inheritDoc
   */
  public String getMailServerName() {
    
    return _sHost;
  }

  /**
   *@inheritDoc
   */
  public int getMailServerPort() {
    
    return _port;
  }


  /** 
   * @inheritDoc 
   */
  public String getSecurity() {
    
    return _sSecurity;
  }
  
  /** 
   * @inheritDoc 
   */
  public String getUserName() {
    
    return _sUsername;
  }
  
  /** 
   * @inheritDoc 
   */
  public String getUserPassword() {
   
    return _sPassword;
  }

  /** 
   * @inheritDoc 
   */
  public String getSASLRealm() {

    return _sSASLRealm;
  }

  private final String _sSecurity;
  private final String _sHost;
  private final int _port;
  private final String _sUsername;
  private final String _sPassword;
  /**
   * Unlike the other fields this one is not final, though nothing in this class reassigns it after
   * construction.
   */
  private String _sSASLRealm;
}
