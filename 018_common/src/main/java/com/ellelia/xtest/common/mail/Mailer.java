/*
 * Builds and sends SMTP mail through JavaMail using the values of a settings object. Each public
 * send method points the thread's context class loader at the loader of Transport and builds a
 * MimeMessage on a Session from getSession. It fills in UTF-8 text, typed or multipart content and
 * passes the message to internalSendMail, then restores the caller's loader in a finally block.
 * getSession turns the security mode into properties, adds an authenticator only when both user
 * and password are non-empty, and makes a trial connect and close with 30-second timeouts before
 * returning. Every MessagingException reaches the caller as a MailException.
 */
package com.ellelia.xtest.common.mail;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.UObject;

import com.ellelia.xtest.common.text.UString;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class Mailer { 

  /** 
   * Enables TLS support. 
   */
  private static final String MAIL_SMTP_TLS = "mail.smtp.tls";
  private static final String MAIL_SMTP_HOST = "mail.smtp.host"; 
  private static final String MAIL_SMTP_PORT = "mail.smtp.port"; 
  private static final String MAIL_SMTP_AUTH = "mail.smtp.auth";
  private static final String MAIL_SMTP_SASL_REALM = "mail.smtp.sasl.realm";
  /**
   * Connect and read timeouts used only while tryConnection runs its trial connection; afterwards
   * they are written back as 0.
   */
  private static final String MAIL_SMTP_CONNECTIONTIMEOUT = "mail.smtp.connectiontimeout";
  private static final String MAIL_SMTP_TIMEOUT = "mail.smtp.timeout";
  /**
   * Unprefixed timeout keys, set and reset together with the mail.smtp ones in tryConnection.
   */
  private static final String MAIL_CONNECTIONTIMEOUT = "connectionTimeout";
  private static final String MAIL_TIMEOUT = "timeout";  
  private static final String MAIL_PROTOCOL = "mail.transport.protocol";
  private static final String MAIL_PROTOCOL_SMTP = "smtp";
  private static final String MAIL_SSL_ENABLE = "mail.smtp.ssl.enable";
  /**
   * Holds a socket factory object rather than a string, which is why getSession stores it with put
   * instead of setProperty.
   */
  private static final String MAIL_SSL_SOCKETFACTORY = "mail.smtp.ssl.socketFactory";
  private static final String MAIL_SMTP_STARTTLS = "mail.smtp.starttls.enable";
  /**
   * 30000 ms equals 30 seconds for both connecting and reading during the trial connection.
   */
  private static final int CONNECTION_TIMEOUT = 30000;
  private static final int TIMEOUT = 30000;
  /**
   * Static, so every Mailer in this class loader shares it: it keeps the authenticator of the
   * first authenticated call that obtained the JVM-wide default session, and later calls with
   * other credentials get a separate session instead.
   */
  private static Authenticator _defaultSessionAuthenticator = null;
  
  /**
   * Constructs a Mailer with the given settings.
   * 
   * @param settings Mailer settings. Must not be null.
   */
  public Mailer( IMailerSettings settings ) {
    _settings = settings;
  }

  /**
   * Send an email.
   * 
   * @param sFrom from address
   * @param sTo to address(s)
   * @param sSubject subject
   * @param sBody body
   * @throws MailException
   */
  public void sendEmail( String sFrom, String sTo, String sSubject, String sBody )
  throws MailException {
    
    // A null content type makes the body go out as UTF-8 plain text.
    sendEmail(sFrom, sTo, sSubject, sBody, null);
  }

  /**
   * Send an email with the given content type.
   * 
   * @param sFrom from address
   * @param sTo to address(s)
   * @param sSubject subject
   * @param sBody body
   * @param sContentType content type
   * @throws MailException
   */
  public void sendEmail( String sFrom, String sTo, String sSubject, String sBody,
      String sContentType ) throws MailException {

    // The caller's loader is saved first so the finally block can put it back even when building
    // or sending fails.
    ClassLoader tccl = Thread.currentThread().getContextClassLoader();
    try {
      // Lookups that JavaMail and its data handlers make through the context class loader then see
      // the loader that holds the mail classes, for both building and sending.
      Thread.currentThread().setContextClassLoader( getContextClassLoaderForMail() );

      // getSession inside createMimeMessage already makes the trial server connection, so an
      // unreachable server or a rejected login fails here before any content is set.
      MimeMessage msg = createMimeMessage( sFrom, sTo, sSubject );
      
      if (sContentType != null ) {
        // For example, text/html becomes text/html;charset="UTF-8".
        msg.setContent( sBody, getContentTypeWithCharset( sContentType ));
      } else {
        msg.setText( sBody, getCharset() );
      }

      // Subclasses can override internalSendMail to change how the finished message is delivered.
      internalSendMail( msg );
    } catch( MessagingException me ) {
      // Only MessagingException is wrapped; runtime exceptions pass through unchanged once the
      // loader has been restored.
      throw new MailException( me );
    } finally {
      Thread.currentThread().setContextClassLoader( tccl );
    }
  }

  /**
   * Sends a message.
   * 
   * @param msg message to send
   */
  protected void internalSendMail( MimeMessage msg ) throws MessagingException {

    // Transport.send uses the session stored in the message, so the properties and authenticator
    // from getSession apply; it opens its own connection, separate from the trial one made in
    // connect.
    Transport.send( msg );
  }

  /**
   * This is the loader that defined JavaMail's Transport class, and every send method installs it
   * as the context loader.
   */
  private static ClassLoader getContextClassLoaderForMail() {
    
    return Transport.class.getClassLoader();
  }

  private MimeMessage createMimeMessage( String sFrom, String sTo,
      String sSubject ) throws MessagingException {

    Session session = getSession();
    MimeMessage msg = new MimeMessage( session );

    // A null, empty or whitespace-only sender goes to the argument-less setFrom, which lets
    // JavaMail take the sender from the session.
    if( UString.isNonEmptyTrimmed( sFrom ) ) {
      msg.setFrom( new InternetAddress( sFrom ) );
    } else {
      msg.setFrom();
    }

    InternetAddress[] address = InternetAddress.parse( sTo );
    msg.setRecipients( Message.RecipientType.TO, address );
    // The subject is encoded with the same fixed charset as the body.
    msg.setSubject( sSubject, getCharset() );
    msg.setSentDate( new Date() );
    return msg;
  }
  
  /**
   * Send email with attachment. 
   * 
   * @param sFrom from address
   * @param sTo to address(s)
   * @param sSubject subject
   * @param sBody body
   * @param sBodyContentType content type of body, null sends the body as plain text
   * @param attachment_bytes byte content of attachment
   * @param attachment_content_type content type of attachment
   * @param attachment_filename filename of attachment
   * @throws MailException
   */
  public void sendEmailWithAttachment( 
      String sFrom, 
      String sTo, 
      String sSubject, 
      String sBody,
      String sBodyContentType,
      byte[] attachment_bytes, 
      String attachment_content_type, 
      String attachment_filename ) 
  throws MailException {

    ClassLoader tccl = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader( getContextClassLoaderForMail() );

      MimeMessage msg = createMimeMessage( sFrom, sTo, sSubject );

      // create the multipart object
      Multipart multipart = new MimeMultipart();

      // create the body
      MimeBodyPart body = new MimeBodyPart();
      if (sBodyContentType != null) {
        body.setContent( sBody, getContentTypeWithCharset( sBodyContentType ));
      } else {
        body.setText( sBody, getCharset() );
      }

      MimeBodyPart attachment = new MimeBodyPart();
      // The attachment is held in memory, and its MIME type is taken exactly as given in
      // attachment_content_type.
      DataSource ds = new ByteArrayDataSource(attachment_bytes, attachment_content_type);
      attachment.setDataHandler( new DataHandler( ds ));
      // The recipient sees this name; no file is read from disk.
      attachment.setFileName( attachment_filename );

      // The body is added first and the attachment second.
      multipart.addBodyPart( body );
      multipart.addBodyPart( attachment );

      // A MimeMultipart that is left unchanged has the subtype mixed, so the message becomes
      // multipart/mixed.
      msg.setContent( multipart );

      internalSendMail( msg );
    } catch( MessagingException me ) {
      throw new MailException( me );
    } finally {
      Thread.currentThread().setContextClassLoader( tccl );
    }
  }

  /**
   * Appends the fixed charset as a quoted parameter, for example text/plain becomes
   * text/plain;charset="UTF-8"; the caller's type is used as given, and any charset it already
   * carries is not removed.
   */
  private static String getContentTypeWithCharset( String sBodyContentType ) {

    StringBuilder sb = new StringBuilder();
    sb.append( sBodyContentType );
    sb.append( ";charset=\"" );
    sb.append( getCharset() );
    sb.append( '"');
    return sb.toString();
  }

  /**
   * One charset is used for subjects, plain text and typed bodies.
   */
  private static String getCharset() {

    return "UTF-8";
  }

  /**
   * Send an email with attachments.
   * 
   * @param sFrom from address
   * @param sTo to address(s)
   * @param sSubject subject
   * @param sBody body
   * @param aAttachments array of attachments
   * @throws MailException
   */
  public void sendEmailWithAttach( String sFrom, String sTo, String sSubject,
      String sBody, File[] aAttachments ) throws MailException {
    
    // Delegates with a null content type and no inline images, so the body is UTF-8 plain text
    // inside a mixed multipart.
    sendEmailWithAttach(sFrom, sTo, sSubject, sBody, null, aAttachments);
  }

  /**
   * Send an email with attachments and inline images.
   * 
   * @param sFrom from address
   * @param sTo to address(s)
   * @param sSubject subject
   * @param sBody body
   * @param sContentType content type
   * @param aAttachments array of attachments
   * @param aImages array of images to be included in
   * email content
   * @throws MailException
   */
  public void sendEmailWithAttach( String sFrom, String sTo, String sSubject,
      String sBody, String sContentType, File[] aAttachments, File[] aImages ) 
          throws MailException {

    ClassLoader tccl = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader( getContextClassLoaderForMail() );

      // The message is built here rather than in createMimeMessage, but getSession still makes the
      // trial connection first.
      Session session = getSession();
      MimeMessage msg = new MimeMessage( session );

      if( sFrom != null ) {
        msg.setFrom( new InternetAddress( sFrom ) );
      } else {
        msg.setFrom();
      }

      InternetAddress[] address = InternetAddress.parse( sTo );
      msg.setRecipients( Message.RecipientType.TO, address );
      msg.setSubject( sSubject, getCharset() );

      MimeMultipart mp = new MimeMultipart();
      // With at least one inline image the multipart becomes multipart/related, so the body can
      // refer to the images by their Content-ID; otherwise it stays mixed.
      if (aImages != null && aImages.length > 0) {
        mp.setSubType("related");
      }
        
      // The body part is always added first, ahead of attachments and images.
      MimeBodyPart mbp = new MimeBodyPart();
      if( sContentType != null ) {
        mbp.setContent( sBody, getContentTypeWithCharset( sContentType ));
      } else {
        mbp.setText( sBody, getCharset() );
      }
      mp.addBodyPart( mbp );
      
      // Null entries are skipped, and each remaining file becomes one part named after the file.
      // FileDataSource reads the file only when the content is written, so a missing file shows up
      // while sending.
      if( aAttachments != null ) {
        for( File aAttachment : aAttachments ) {
          if( aAttachment != null ) {
            mbp = new MimeBodyPart();
            FileDataSource fds = new FileDataSource( aAttachment );
            mbp.setDataHandler( new DataHandler( fds ) );
            mbp.setFileName( aAttachment.getName() );
            mp.addBodyPart( mbp );
          }
        }
      }

      // Images are appended after the body and all attachments.
      if (aImages != null) {
        attachImages( aImages, mp );
      }

      msg.setContent( mp );
      msg.setSentDate( new Date() );
      internalSendMail( msg );
    } catch( MessagingException me ) {
      throw new MailException( me );
    } finally {
      Thread.currentThread().setContextClassLoader( tccl );
    }
  }

  /**
   * Adds each non-null file that exists as a part whose Content-ID is the file name without a
   * known image extension. For example, logo.png gets <logo>, which an HTML body can refer to as
   * cid:logo. Files that do not exist are skipped without error.
   */
  private static void attachImages( File[] aImages, MimeMultipart mp )
      throws MessagingException {
    
    for( File file : aImages ) {
      if( file != null && file.exists()) {
        FileDataSource fileSource = new FileDataSource(file);
        MimeBodyPart attch = new MimeBodyPart();
     
        DataHandler dataHandler = new DataHandler(fileSource);
        attch.setDataHandler(dataHandler);
        String sFileName = fileSource.getName();
        attch.setFileName(sFileName);
  
        int extIdx = -1;
        // Extensions are tried in table order and the first match ends the loop; matching is
        // case-sensitive, so LOGO.PNG matches none and keeps its full name in the Content-ID.
        for (String[] element : IMAGE_EXTENSIONS) {
          extIdx = sFileName.lastIndexOf('.' + element[0]);
          if (extIdx > -1) {
            // The table's type replaces the part's Content-Type only when that type currently
            // reads as application/octet-stream or text/plain.
            if( "application/octet-stream".equalsIgnoreCase(attch.getContentType()) ||
                "text/plain".equalsIgnoreCase(attch.getContentType())) {
              attch.setHeader("Content-Type", element[1]);
            }
            break;
          }
        }
        // without a known image extension the whole file name is used
        int endIdx = extIdx > -1 ? extIdx : sFileName.length();
        // The angle brackets form the Content-ID value in the shape MIME uses for message and
        // content IDs.
        attch.setHeader("Content-ID",
            '<' + sFileName.substring(sFileName.lastIndexOf(File.separator) + 1, endIdx) + '>');
        mp.addBodyPart(attch);
      }
    }
  }

  /**
   * Same as the seven-argument variant with no inline images, so the multipart stays mixed.
   */
  public void sendEmailWithAttach( String sFrom, String sTo, String sSubject, String sBody,
      String sContentType, File[] aAttachments ) 
          throws MailException {

    sendEmailWithAttach(sFrom, sTo, sSubject, sBody, sContentType, aAttachments, null);
  }  

  /**
   * Builds fresh Properties on every call from the current settings, chooses a session and checks
   * it with a trial connection; a connection or login failure is thrown as MessagingException
   * before any message content exists.
   */
  private Session getSession() throws MessagingException {

    Properties props = new Properties();
    props.setProperty( MAIL_SMTP_HOST, _settings.getMailServerName() );
    props.setProperty( MAIL_SMTP_PORT, String.valueOf( _settings.getMailServerPort() ) );    
    props.setProperty( MAIL_PROTOCOL, MAIL_PROTOCOL_SMTP );
    // The mode is matched ignoring case: STARTTLS upgrades a plain connection, SSL encrypts from
    // the start, and any other value, including null, switches both off.
    if ("STARTTLS".equalsIgnoreCase( _settings.getSecurity() )) {
      props.setProperty( MAIL_SMTP_STARTTLS, "true");
      props.setProperty( MAIL_SMTP_TLS, "true");
      InternalSSLSocketFactory sf = new InternalSSLSocketFactory();
      props.put( MAIL_SSL_SOCKETFACTORY, sf);
      String sSASLRealm = _settings.getSASLRealm();
      // The realm is set only when it is non-empty; otherwise the property stays absent.
      if(UString.isNonEmpty(sSASLRealm)) {
        props.setProperty(MAIL_SMTP_SASL_REALM, sSASLRealm);
      }
    } else if ("SSL".equalsIgnoreCase( _settings.getSecurity() )) {
      props.setProperty( MAIL_SSL_ENABLE, "true");
      InternalSSLSocketFactory sf = new InternalSSLSocketFactory();
      props.put( MAIL_SSL_SOCKETFACTORY, sf);
      String sSASLRealm = _settings.getSASLRealm();
      if(UString.isNonEmpty(sSASLRealm)) {
        props.setProperty(MAIL_SMTP_SASL_REALM, sSASLRealm);
      }
    } else {
      props.setProperty( MAIL_SMTP_TLS, "false");
      props.setProperty( MAIL_SMTP_STARTTLS, "false");
      props.setProperty( MAIL_SSL_ENABLE, "false");
    }

    String sUser = _settings.getUserName();
    String sPassword = _settings.getUserPassword();

    // Login needs both values; a user without a password, or the reverse, connects without
    // authentication.
    boolean bAuthentication = UString.isNonEmpty( sUser ) && UString.isNonEmpty( sPassword );

    if( bAuthentication ) {
      SMTPAuthenticator authenticator = new SMTPAuthenticator( sUser, sPassword );
      props.setProperty( MAIL_SMTP_AUTH, "true" );
      Session session = null;
      try {
        // getDefaultInstance returns the JVM-wide session with the properties it was first created
        // with, so the check below falls back to a private session when those differ.
        session = Session.getDefaultInstance( props, authenticator );
        //If getDefaultInstance() won't throw SecurityException set autenticator as default
        if(_defaultSessionAuthenticator == null){
          _defaultSessionAuthenticator = authenticator;
        }
        // For example, a second Mailer with another login gets the shared default session, but the
        // stored authenticator differs, so a new session with its own credentials is used; equal
        // login and password count as the same authenticator through SMTPAuthenticator.equals.
        if(!propertiesEqual(props, session.getProperties()) || !UObject.equals(authenticator, _defaultSessionAuthenticator)){
          session = Session.getInstance( props, authenticator );
        }
      } catch( SecurityException ex){
        //getDefaultInstance() may refuse access to the default session;
        //a new session is created instead
        session = Session.getInstance( props, authenticator );
      }
      session.setDebug( _DEBUG_SESSION ); 

      // The trial connection uses the same credentials the authenticator would supply.
      tryConnection( sUser, sPassword, session );
      return session;
    }

    // Without credentials, every call creates a new session that is not the default one.
    Session session = Session.getInstance( props, null );
    session.setDebug( _DEBUG_SESSION ); 

    tryConnection( null, null, session );
    return session;
  }
  
  /**
   * Writes into the session's own Properties, setting 30-second limits only for the trial
   * connection; the finally block resets them to 0, which JavaMail treats as no timeout, so the
   * later Transport.send runs without limits even when the trial fails.
   */
  private void tryConnection( String sUser, String sPassword, Session session ) throws MessagingException { 
    session.getProperties().setProperty( MAIL_SMTP_CONNECTIONTIMEOUT, String.valueOf(CONNECTION_TIMEOUT) );
    session.getProperties().setProperty( MAIL_SMTP_TIMEOUT, String.valueOf(TIMEOUT) );
    session.getProperties().setProperty( MAIL_CONNECTIONTIMEOUT, String.valueOf(CONNECTION_TIMEOUT) );
    session.getProperties().setProperty( MAIL_TIMEOUT, String.valueOf(TIMEOUT) );
    try {
      connect( sUser, sPassword, session );
    } finally {      
      session.getProperties().setProperty( MAIL_SMTP_CONNECTIONTIMEOUT, String.valueOf(0) );
      session.getProperties().setProperty( MAIL_SMTP_TIMEOUT, String.valueOf(0) );
      session.getProperties().setProperty( MAIL_CONNECTIONTIMEOUT, String.valueOf(0) );
      session.getProperties().setProperty( MAIL_TIMEOUT, String.valueOf(0) );
    }
  }

  /**
   * Opens and closes one connection to check host, port and credentials; a subclass can override
   * this to change the check.
   */
  protected void connect( String sUser, String sPassword, Session session ) throws MessagingException, NoSuchProviderException {
    // The same Transport object that was connected is closed afterwards.
    Transport transport = session.getTransport();
    transport.connect( 
        _settings.getMailServerName(), 
        _settings.getMailServerPort(), 
        sUser, 
        sPassword );
    transport.close();
  }
  
  /**
   * Checks whether an email address is valid.
   *
   * @param sEmailAddress email address
   * @return <code>true</code> if address is valid, <code>false</code> otherwise
   */
  public static boolean isValidAddress( String sEmailAddress ) {

    try {
      InternetAddress[] parse = InternetAddress.parse( sEmailAddress );
      if( UArrays.isEmpty( parse ) ) {
        // no address
        return false;
      }
      for( InternetAddress internetAddress : parse ) {
        String sAddress = internetAddress.getAddress();
        if( UString.isEmptyTrimmed( sAddress ) ) {
          // empty address
          return false;
        }
        if( UArrays.isEmpty( sAddress.split( ADDRESS_SEPARATOR ) ) ) {
          // address consists of '@' characters only
          return false;
        }
        if( sAddress.split( ADDRESS_SEPARATOR ).length != 2 ) {
          // wrong number of '@' characters
          return false;
        }
      }
    } catch( AddressException ae ) {
      // in case of exception return false
      Logger.getLogger().info( "Internet address validation for email: " + sEmailAddress + " failed", ae );
      return false;
    }
    
    return true;
  }

  /**
   * Equal objects pass at once; otherwise the sizes must match and every key in props must map to
   * an equal value in properties, which with equal sizes also makes the key sets equal.
   */
  private static boolean propertiesEqual(Properties props, Properties properties) {
    if(UObject.equals(props, properties)) {
      return true;
    }
    if(props.size() != properties.size()) {
      return false;
    }
    for(Map.Entry<Object, Object> entry: props.entrySet()) {
      if(!UObject.equals(entry.getValue(), properties.get(entry.getKey()))) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * All connection values are read from this on every getSession call, so changes to the settings
   * object apply to the next message.
   */
  private IMailerSettings _settings;
  /**
   * Passed to setDebug on every session created here.
   */
  private static final boolean _DEBUG_SESSION = false;
  /**
   * isValidAddress splits each address on this separator and expects exactly two pieces.
   */
  public static final String ADDRESS_SEPARATOR = "@";

  /**
   * Supplies one fixed login and password to JavaMail; because equality is by value, getSession
   * can recognise the same credentials in a new instance.
   */
  protected static final class SMTPAuthenticator extends javax.mail.Authenticator {
    
    SMTPAuthenticator( String sLogin, String sPassword ) {
      
      _sAuthLogin = sLogin;
      _sAuthPassword = sPassword;
    }
    
    protected PasswordAuthentication getPasswordAuthentication() {
      
      return new PasswordAuthentication( _sAuthLogin, _sAuthPassword );
    }

    @Override
    public boolean equals( Object obj ) {
      if(!(obj instanceof SMTPAuthenticator)) {
        return false;
      }
      SMTPAuthenticator authenticator = (SMTPAuthenticator) obj;
      return _sAuthLogin.equals(authenticator._sAuthLogin) && _sAuthPassword.equals(authenticator._sAuthPassword);
    }

    @Override
    public int hashCode() {
      // Combines the same two fields that equals compares, so equal authenticators hash alike.
      int result = 17;
      result = 37*result + _sAuthLogin.hashCode();
      result = 37*result + _sAuthPassword.hashCode();
      return result;
    }

    private final String _sAuthPassword;
    private final String _sAuthLogin;
  }

  /**
   * Wraps the JVM's default SSLSocketFactory and passes every call straight to it; getDefault
   * returns a new wrapper rather than a shared one.
   */
  private static class InternalSSLSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory _FACTORY;

    public InternalSSLSocketFactory() {
      // The default factory is fetched once per wrapper, and getSession creates a new wrapper each
      // time it configures STARTTLS or SSL.
      _FACTORY = (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    public static SocketFactory getDefault() {
      return new InternalSSLSocketFactory();
    }
    /**
     * @inheritDoc
     */
    @Override
    public Socket createSocket() throws IOException {
       return _FACTORY.createSocket();
    }

    /**
     * @inheritDoc
     */
    @Override
    public Socket createSocket( Socket socket, String host, int port, boolean autoClose ) throws IOException {
      // This layered overload wraps a socket that is already connected.
      return _FACTORY.createSocket(socket, host, port, autoClose);
    }

    /**
     * @inheritDoc
     */
    @Override
    public Socket createSocket( InetAddress address, int port, InetAddress localAddress, int localPort ) throws IOException {
      return _FACTORY.createSocket(address, port, localAddress, localPort);
    }

    /**
     * @inheritDoc
     */
    @Override
    public Socket createSocket( InetAddress address, int port ) throws IOException {
      return _FACTORY.createSocket(address, port);
    }

    /**
     * @inheritDoc
     */
    @Override
    public Socket createSocket( String host, int port, InetAddress localAddress, int localPort ) throws IOException {
      return _FACTORY.createSocket(host, port, localAddress, localPort);
    }

    /**
     * @inheritDoc
     */
    @Override
    public Socket createSocket( String host, int port ) throws IOException {
      return _FACTORY.createSocket(host, port);
    }

    /**
     * @inheritDoc
     */
    @Override
    public String[] getDefaultCipherSuites() {
      return _FACTORY.getDefaultCipherSuites();
    }

    /**
     * @inheritDoc
     */
    @Override
    public String[] getSupportedCipherSuites() {
      return _FACTORY.getSupportedCipherSuites();
    }

  }

  /**
   * Pairs of extension without the dot and MIME type; attachImages tries them in this order and
   * stops at the first match.
   */
  public static final String[][] IMAGE_EXTENSIONS = {
      { "jpg", "image/jpeg" },
      { "jpeg", "image/jpeg" },
      { "png", "image/png" },
      { "gif", "image/gif" }
  };
  /**
   * Content types a caller can pass as the body type; getContentTypeWithCharset appends the UTF-8
   * charset to them.
   */
  public static final String HTML_CONTENT_TYPE = "text/html";
  public static final String TEXT_CONTENT_TYPE = "text/plain";
}
