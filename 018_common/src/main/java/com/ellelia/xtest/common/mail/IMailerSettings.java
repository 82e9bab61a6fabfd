package com.ellelia.xtest.common.mail;

/**
 * Connection settings of the SMTP server a {@link Mailer} sends through.
 */
public interface IMailerSettings {

  /**
   * Host name of the SMTP server the mail is sent through.
   */
  String getMailServerName();

  int getMailServerPort();

  /** @return "STARTTLS", "SSL" or nothing for a plain connection */
  String getSecurity();

  String getUserName();

  String getUserPassword();

  String getSASLRealm();
}
