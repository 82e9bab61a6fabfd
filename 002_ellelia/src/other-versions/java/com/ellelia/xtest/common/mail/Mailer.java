package com.ellelia.xtest.common.mail;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.text.UString;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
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
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Object used for sending email messages via SMTP. You need to specify
 * SMTP server parameters and define {@link IMailerSettings} interface.
 */
public class Mailer
{
  private static final String MAIL_SMTP_TLS = "mail.smtp.tls";
  private static final String MAIL_SMTP_HOST = "mail.smtp.host";
  private static final String MAIL_SMTP_PORT = "mail.smtp.port";
  private static final String MAIL_SMTP_AUTH = "mail.smtp.auth";
  private static final String MAIL_SMTP_SASL_REALM = "mail.smtp.sasl.realm";
  private static final String MAIL_SMTP_CONNECTIONTIMEOUT = "mail.smtp.connectiontimeout";
  private static final String MAIL_SMTP_TIMEOUT = "mail.smtp.timeout";
  private static final String MAIL_CONNECTIONTIMEOUT = "connectionTimeout";
  private static final String MAIL_TIMEOUT = "timeout";

  private static final String MAIL_PROTOCOL = "mail.transport.protocol";
  private static final String MAIL_PROTOCOL_SMTP = "smtp";

  private static final String MAIL_SSL_ENABLE = "mail.smtp.ssl.enable";
  private static final String MAIL_SSL_SOCKETFACTORY = "mail.smtp.ssl.socketFactory";
  private static final String MAIL_SMTP_STARTTLS = "mail.smtp.starttls.enable";

  /**
   * Milliseconds, because the mail timeout properties expect milliseconds.
   */
  private static final int CONNECTION_TIMEOUT = 30 *1000; // 30 seconds
  private static final int TIMEOUT = 30 *1000; // 30 seconds

  /**
   * Shared by all Mailer instances, because the default session it describes is one per JVM.
   */
  private static Authenticator _defaultSessionAuthenticator = null;

  //---------------------------------------------------------------------
  //  Fields
  //---------------------------------------------------------------------

  /**
   * Parameters of SMTP server for the mailer.
   */
  private IMailerSettings _settings = null;

  private static final boolean _DEBUG_SESSION = false;
  //---------------------------------------------------------------------
  //  Public methods
  //---------------------------------------------------------------------

  /**
   * Constructor.
   * @param settings  Parameters of SMTP server for the mailer.
   */
  public Mailer(IMailerSettings settings)
  {
    // Settings are read again on every send, so changes to the settings object take effect for the
    // next message.
    _settings = settings;
  }

  /**
   * Send email.
   * @param sFrom       The email of sender of this message.
   * @param sTo         The email of receiver of this message.
   * @param sSubject    Title of this message.
   * @param sBody       Text of this message.
   * @throws MailException Any MessagingException thrown while sending an email.
   */
  public void sendEmail(String sFrom,
                        String sTo,
                        String sSubject,
                        String sBody)
    throws MailException
  {
    sendEmail(sFrom, sTo, sSubject, sBody, null);
  }

  /**
   * Send email.
   * @param sFrom         The email of sender of this message.
   * @param sTo           The email of receiver of this message.
   * @param sSubject      Title of this message.
   * @param sBody         Text of this message.
   * @param sContentType  Content Type of this message.
   * @throws MailException Any MessagingException thrown while sending an email.
   */
  public void sendEmail(String sFrom,
                        String sTo,
                        String sSubject,
                        String sBody,
                        String sContentType)
    throws MailException
  {
    //Make sure that loading of message content (e.g. text/html and others)
    //will be done using context classloader or otherwise it will be
    //done using plugin classloader
    final ClassLoader tccl =  Thread.currentThread().getContextClassLoader();
    // The context class loader is switched only for building and sending the message. The finally
    // block always restores the caller's loader, even when sending fails.
    try
    {
      //mail should be send with context class loader set as mail.jar
      Thread.currentThread().setContextClassLoader(getContextClassLoaderForMail());

      final MimeMessage msg = createMimeMessage(sFrom, sTo, sSubject);
      if(sContentType != null)
      {
        msg.setContent(sBody, getContentTypeWithCharset(sContentType));
      }
      else if(getCharset() != null)
      {
        msg.setText(sBody, getCharset());
      }
      else
      {
        msg.setText(sBody);
      }
      // Transport.send uses the session stored in the message, so it gets the properties and
      // authenticator chosen in getSession.
      Transport.send(msg);
    }
    catch(MessagingException me)
    {
      throw new MailException(me);
    }
    finally
    {
      Thread.currentThread().setContextClassLoader(tccl);
    }
  }

  /**
   * Get the Classloader to use when sending Mail
   * This classloader should have activation and mail jars
   * @return The proper classloader to be used when using mail api
   */
  private static ClassLoader getContextClassLoaderForMail()
  {
    //setting mail.jar as context class loader
    return Transport.class.getClassLoader();
  }

  /**
   * Create a MimeMessage used in various
   * sendEmail* methods of this class
   * @param sFrom The email of sender of this message.
   * @param sTo The email of receiver of this message.
   * @param sSubject Title of this message.
   * @return A new MimeMessage with all the basic stuff already set
   * @throws MessagingException Any MessagingException thrown when creating a MimeMessage
   */
  private MimeMessage createMimeMessage(String sFrom,
                                        String sTo,
                                        String sSubject)
    throws MessagingException
  {
    final Session session = getSession();
    final MimeMessage msg = new MimeMessage(session);
    // A null, empty or whitespace-only sender falls back to the session default sender.
    if(UString.isNonEmptyTrimmed(sFrom))
    {
      msg.setFrom(new InternetAddress(sFrom));
    }
    else
    {
      msg.setFrom();
    }
    // sTo may hold several addresses separated by commas, and all of them become TO recipients.
    final InternetAddress[] address = InternetAddress.parse(sTo);
    msg.setRecipients(Message.RecipientType.TO, address);

    if(getCharset() != null)
    {
      msg.setSubject(sSubject, getCharset());
    }
    else
    {
      msg.setSubject(sSubject);
    }
    // The sent date is the time of building the message, not the time of delivery.
    msg.setSentDate(new Date());

    return msg;
  }

  /**
   * Send an email with a single attachment.
   * @param sFrom The email of sender of this message.
   * @param sTo The email of receiver of this message.
   * @param sSubject Title of this message.
   * @param sBody Text of this message.
   * @param sBodyContentType This message's body content type
   * @param attachment_bytes The bytes of the attachment file
   * @param attachment_content_type The content type of this attachment
   * @param attachment_filename The actual filename of the attachment
   * @throws MailException Any MessagingException thrown while sending an email.
   */
  public void sendEmailWithAttachment(final String sFrom,
                                      final String sTo,
                                      final String sSubject,
                                      final String sBody,
                                      final String sBodyContentType,
                                      final byte[] attachment_bytes,
                                      final String attachment_content_type,
                                      final String attachment_filename)
    throws MailException
  {
    //Make sure that loading of message content (e.g. text/html and others)
    //will be done using context classloader or otherwise it will be
    //done using plugin classloader
    final ClassLoader tccl =  Thread.currentThread().getContextClassLoader();
    try
    {
      //mail should be send with context class loader set as mail.jar
      Thread.currentThread().setContextClassLoader(getContextClassLoaderForMail());

      final MimeMessage msg = createMimeMessage(sFrom, sTo, sSubject);

      // Body part
      final Multipart multipart = new MimeMultipart();
      final MimeBodyPart body = new MimeBodyPart();
      if(sBodyContentType != null)
      {
        body.setContent(sBody, getContentTypeWithCharset(sBodyContentType));
      }
      else if(getCharset() != null)
      {
        body.setText(sBody, getCharset());
      }
      else
      {
        body.setText(sBody);
      }

      // Attachment part
      final MimeBodyPart attachment = new MimeBodyPart();
      // The attachment is held in memory from the given bytes; no file is read.
      final DataSource ds = new ByteArrayDataSource(attachment_bytes, attachment_content_type);
      attachment.setDataHandler(new DataHandler(ds));
      // This name is what the recipient sees as the attachment's file name.
      attachment.setFileName(attachment_filename);

      // Body first, attachment second; mail clients show the first part as the message text.
      multipart.addBodyPart(body);
      multipart.addBodyPart(attachment);

      msg.setContent(multipart);
      Transport.send(msg);
    }
    catch(MessagingException me)
    {
      throw new MailException(me);
    }
    finally
    {
      Thread.currentThread().setContextClassLoader(tccl);
    }
  }

  /**
   * Prepare a content type string embedding the proper
   * UTF-8 charset used in this class (UTF-8 ATM)
   * @param sBodyContentType the content type besides the charset
   * @return the content type string including the charset
   */
  private static String getContentTypeWithCharset(final String sBodyContentType)
  {
    // Appends the charset to the given type: "text/html" becomes text/html;charset="UTF-8".
    return new StringBuilder(sBodyContentType).
          append(";charset=\"").
          append(getCharset()).
          append('"').
          toString();
  }

  /**
   * Get the charset for this package
   * @return The preferred charset for this package's work
   */
  private static String getCharset()
  {
    // Always UTF-8, so every charset check in this class takes the charset branch.
    return "UTF-8";
  }

  /**
   * Send email with attachments.
   * @param sFrom         The email of sender of this message.
   * @param sTo           The email of receiver of this message.
   * @param sSubject      Title of this message.
   * @param sBody         Text of this message.
   * @param aAttachments  The collection of attachments files.
   * @throws MailException Any MessagingException thrown while sending an email.
   */
  public void sendEmailWithAttach(String sFrom,
                                  String sTo,
                                  String sSubject,
                                  String sBody,
                                  File[] aAttachments)
    throws MailException
  {
    sendEmailWithAttach(sFrom, sTo, sSubject, sBody, null, aAttachments);
  }

  /**
   * Send email with attachments and images inside.
   * @param sFrom         The email of sender of this message.
   * @param sTo           The email of receiver of this message.
   * @param sSubject      Title of this message.
   * @param sBody         Text of this message.
   * @param sContentType  Content Type of this message.
   * @param aAttachments  The collection of attachments files.
   * @param aImages       The collection of attached images
   * @throws MailException Any MessagingException thrown while sending an email.
   */
  public void sendEmailWithAttach(String sFrom,
                                  String sTo,
                                  String sSubject,
                                  String sBody,
                                  String sContentType,
                                  File[] aAttachments,
                                  File[] aImages)
    throws MailException
  {
    //Make sure that loading of message content (e.g. text/html and others)
    //will be done using context classloader or otherwise it will be
    //done using plugin classloader
    final ClassLoader tccl =  Thread.currentThread().getContextClassLoader();
    try
    {
      //mail should be send with context class loader set as mail.jar
      Thread.currentThread().setContextClassLoader(getContextClassLoaderForMail());

      final Session session = getSession();

      final MimeMessage msg = new MimeMessage(session);
      // Only null falls back to the default sender. Here a blank string is passed to
      // InternetAddress, unlike createMimeMessage, which also treats a blank string as missing.
      if(sFrom != null)
      {
        msg.setFrom(new InternetAddress(sFrom));
      }
      else
      {
        // setFrom() with no argument takes the sender from the session properties or the local
        // user name.
        msg.setFrom();

      }
      final InternetAddress[] address = InternetAddress.parse(sTo);
      msg.setRecipients(Message.RecipientType.TO, address);

      if(getCharset() != null)
      {
        msg.setSubject(sSubject, getCharset());
      }
      else
      {
        msg.setSubject(sSubject);
      }

      final MimeMultipart mp = new MimeMultipart();
      // With inline images the parts form a "related" multipart, so clients show the images inside
      // the body instead of as separate downloads. Without images the default "mixed" subtype is
      // kept.
      if (aImages != null && aImages.length > 0)
        mp.setSubType("related");

      MimeBodyPart mbp;

      mbp = new MimeBodyPart();
      if(sContentType != null)
      {
        mbp.setContent(sBody, getContentTypeWithCharset(sContentType));
      }
      else if(getCharset() != null)
      {
        mbp.setText(sBody, getCharset());
      }
      else
      {
        mbp.setText(sBody);
      }
      // The body must be the first part. Attachments and then images follow in array order.
      mp.addBodyPart(mbp);

      if(aAttachments != null)
      {
        for (final File aAttachment : aAttachments)
        {
          // Null entries are skipped, but an attachment file that does not exist is still added.
          // The failure then comes from reading it during send.
          if (aAttachment == null) continue;

          mbp = new MimeBodyPart();
          final FileDataSource fds = new FileDataSource(aAttachment);
          final DataHandler data = new DataHandler(fds);
          mbp.setDataHandler(data);
          mbp.setFileName(aAttachment.getName());
          mp.addBodyPart(mbp);
        }
      }

      if (aImages != null)
        attachImages(aImages, mp);

      msg.setContent(mp);
      msg.setSentDate(new Date());

      Transport.send(msg);
    }
    catch(MessagingException me)
    {
      throw new MailException(me);
    }
    finally
    {
      Thread.currentThread().setContextClassLoader(tccl);
    }
  }

  private static void attachImages(File[] aImages, MimeMultipart mp) throws MessagingException {
    for (final File file : aImages)
    {
      // Null or nonexistent image files are left out silently.
      if (file == null || !file.exists()) continue;

      final FileDataSource fileSource = new FileDataSource(file);

      final MimeBodyPart attachment = new MimeBodyPart();

      final DataHandler dataHandler = new DataHandler(fileSource);
      attachment.setDataHandler(dataHandler);

      final String sFileName = fileSource.getName();

      attachment.setFileName(sFileName);

      //detect image type and replace a generic Content-Type with the proper one
      int extIdx = -1;
      for (final String [] element : IMAGE_EXTENSIONS)
      {
        // Matches the extension anywhere in the name and is case-sensitive. "logo.png" gives
        // extIdx 4; "LOGO.PNG" finds nothing; "a.png.txt" still matches ".png" at index 1.
        extIdx = sFileName.lastIndexOf('.' + element[0]);
        if (extIdx > -1)
        {
          // Only a generic type guessed from the file (octet-stream or text/plain) is overridden
          // with the image type. A more specific type already detected is kept.
          final String defType = "application/octet-stream".equalsIgnoreCase(attachment.getContentType()) ? element[1] :
                                 "text/plain".equalsIgnoreCase(attachment.getContentType()) ? element[1] : null;

          if (defType != null)
            attachment.setHeader("Content-Type", element[1]);
          // Stops at the first extension found, even when the header was not replaced, so extIdx
          // keeps that match position.
          break;
        }
      }

      // without a known extension the whole file name is used
      final int nameEnd = extIdx > -1 ? extIdx : sFileName.length();
      // The Content-ID is the bare file name without extension. For "logo.png" it is "<logo>", so
      // an HTML body can refer to the image as "cid:logo".
      attachment.setHeader("Content-ID", new StringBuilder().
                                         append('<').
                                         append(sFileName.substring(sFileName.lastIndexOf(File.separator) + 1, nameEnd)).
                                         append('>').
                                         toString());

      mp.addBodyPart(attachment);

    }
  }

  /**
   * Send email with attachments and no images inside.
   * @param sFrom         The email of sender of this message.
   * @param sTo           The email of receiver of this message.
   * @param sSubject      Title of this message.
   * @param sBody         Text of this message.
   * @param sContentType  Content Type of this message.
   * @param aAttachments  The collection of attachments files.
   * @throws MailException Any MessagingException thrown while sending an email.
   */
  public void sendEmailWithAttach(String sFrom,
                                  String sTo,
                                  String sSubject,
                                  String sBody,
                                  String sContentType,
                                  File[] aAttachments)
    throws MailException
  {
    sendEmailWithAttach(sFrom, sTo, sSubject, sBody, sContentType, aAttachments, null);
  }

  private Session getSession() throws MessagingException
  {
    Properties props = new Properties();
    props.setProperty(MAIL_SMTP_HOST, _settings.getMailServerName());
    props.setProperty(MAIL_SMTP_PORT, String.valueOf(_settings.getMailServerPort()));
    props.setProperty(MAIL_PROTOCOL, MAIL_PROTOCOL_SMTP);

    // The security setting is compared case-insensitively. Any value other than STARTTLS or SSL,
    // including null, gives a plain unencrypted connection.
    if("STARTTLS".equalsIgnoreCase(_settings.getSecurity()))
    {
      props.setProperty(MAIL_SMTP_STARTTLS, "true");
      props.setProperty(MAIL_SMTP_TLS, "true");

      InternalSSLSocketFactory sf = new InternalSSLSocketFactory();
      // The socket factory is an object, not a string, so it is stored with put; setProperty
      // accepts strings only.
      props.put(MAIL_SSL_SOCKETFACTORY, sf);

      final String sSASLRealm = _settings.getSASLRealm();
      if(UString.isNonEmpty(sSASLRealm))
      {
        props.setProperty(MAIL_SMTP_SASL_REALM, sSASLRealm);
      }
    }
    else if("SSL".equalsIgnoreCase(_settings.getSecurity()))
    {
      // SSL encrypts the connection from the start, whereas STARTTLS upgrades a plain connection
      // after connecting.
      props.setProperty(MAIL_SSL_ENABLE, "true");

      InternalSSLSocketFactory sf = new InternalSSLSocketFactory();
      props.put(MAIL_SSL_SOCKETFACTORY, sf);

      final String sSASLRealm = _settings.getSASLRealm();
      if(UString.isNonEmpty(sSASLRealm))
      {
        props.setProperty(MAIL_SMTP_SASL_REALM, sSASLRealm);
      }
    }
    else
    {
      // Explicitly disables every TLS option, so nothing left from other settings turns encryption
      // on.
      props.setProperty(MAIL_SMTP_TLS, "false");
      props.setProperty(MAIL_SMTP_STARTTLS, "false");
      props.setProperty(MAIL_SSL_ENABLE, "false");
    }

    final String sUser = _settings.getUserName();
    final String sPassword = _settings.getUserPassword();

    // authentication
    boolean bAuthentication = UString.isNonEmpty(sUser) && UString.isNonEmpty(sPassword);
    if(bAuthentication)
    {
      final SMTPAuthenticator authenticator = new SMTPAuthenticator(sUser, sPassword);
      props.setProperty(MAIL_SMTP_AUTH, "true");
      Session session = null;
      try
      {
        // getDefaultInstance returns one session shared by the whole JVM. Its properties and
        // authenticator are fixed by the first call, so later calls may get a session built from
        // other settings. The checks below detect that case.
        session = Session.getDefaultInstance(props, authenticator);
        // Remembers the authenticator the shared default session was first created with, so later
        // calls can tell whether theirs matches. The field is static, so all Mailer instances
        // share it.
        if(_defaultSessionAuthenticator == null)
        {
          _defaultSessionAuthenticator = authenticator;
        }

        final Properties sessionProps = session.getProperties();
        // If the host, port, security or realm properties differ, or the credentials differ, a
        // private session is built from the current settings. Otherwise mail would go out with
        // another caller's server or login.
        if(!propertiesEqual(props, sessionProps) || !UObject.equals(authenticator, _defaultSessionAuthenticator))
        {
          session = Session.getInstance(props, authenticator); // create a new session if properties or authenticator changed
        }
      }
      catch(SecurityException e) // default session is not accessible
      {
        session = Session.getInstance(props, authenticator);
      }
      session.setDebug(_DEBUG_SESSION);
      // Connects and disconnects once before any message is built. Bad host, port or credentials
      // therefore fail here as a MessagingException, which the send methods wrap into
      // MailException.
      tryConnection(sUser, sPassword, session);
      return session;
    }
    else
    {
      // Without credentials a fresh private session is always created, so the shared default
      // session is never touched.
      Session session = Session.getInstance(props, null);
      session.setDebug(_DEBUG_SESSION);
      tryConnection(null, null, session);
      return session;
    }
  }

  private void tryConnection(String sUser, String sPassword, Session session) throws MessagingException
  {
    // The session properties object is changed in place, so these timeouts reach the probe
    // connection opened below. When the session is the shared default, other users of that session
    // see the change too.
    session.getProperties().setProperty(MAIL_SMTP_CONNECTIONTIMEOUT, String.valueOf(CONNECTION_TIMEOUT));
    session.getProperties().setProperty(MAIL_SMTP_TIMEOUT, String.valueOf(TIMEOUT));
    session.getProperties().setProperty(MAIL_CONNECTIONTIMEOUT, String.valueOf(CONNECTION_TIMEOUT));
    session.getProperties().setProperty(MAIL_TIMEOUT, String.valueOf(TIMEOUT));
    // Timeouts are in milliseconds: 30 * 1000 = 30000, i.e. 30 seconds for both connect and read.
    try
    {
      final Transport transport = session.getTransport();
      transport.connect(_settings.getMailServerName(), _settings.getMailServerPort(), sUser, sPassword);
      transport.close();
    }
    finally
    {
      // Runs whether or not the probe succeeds. It puts the timeouts back to 0, which JavaMail
      // treats as no timeout, so the later Transport.send is not limited to 30 seconds.
      session.getProperties().setProperty(MAIL_SMTP_CONNECTIONTIMEOUT, String.valueOf(0));
      session.getProperties().setProperty(MAIL_SMTP_TIMEOUT, String.valueOf(0));
      session.getProperties().setProperty(MAIL_CONNECTIONTIMEOUT, String.valueOf(0));
      session.getProperties().setProperty(MAIL_TIMEOUT, String.valueOf(0));
    }
  }

  /**
   * Check if SMTP recognize e-mail address as valid.
   * @param sEmailAddress SMTP e-mail address.
   * @return <code>true</code> if SMTP recognize <i>sEmailAddress</i> string as a valid address,
   *    <code>false</code> otherwise.
   */
  public static boolean isValidAddress(String sEmailAddress)
  {
    try
    {
      final InternetAddress[] parse = InternetAddress.parse(sEmailAddress);
      // An empty or blank input parses to no addresses and counts as invalid. In a comma-separated
      // list every address must pass.
      if(UArrays.isEmpty(parse))
      {
        return false;
      }
      for(final InternetAddress internetAddress : parse)
      {
        final String sAddress = internetAddress.getAddress();
        if(UString.isEmptyTrimmed(sAddress))
        {
          return false;
        }
        final String[] aSplit = sAddress.split(ADDRESS_SEPARATOR);
        if(UArrays.isEmpty(aSplit))
        {
          return false;
        }
        if(aSplit.length !=2)
        {
          return false;
        }
      }
      return true;
    }
    catch(AddressException ae)
    {
      // A parse failure is logged at info level and reported as invalid instead of being thrown.
      Logger.getLogger().info("Internet address validation for email: " + sEmailAddress + " failed", ae);
      return false;
    }
  }

  /**
   * Checks whether the mail client properties match the session properties.
   * @param props Mail client properties.
   * @param sessionProps Mail client session properties.
   * @return <code>true</code> if the properties are equal, <code>false</code> if a new session has to be created.
   */
  private static boolean propertiesEqual(Properties props, Properties sessionProps)
  {
    // Same object or equal contents returns at once; the loop below is a fallback.
    if(UObject.equals(props, sessionProps)) // quick check for equal properties
    {
      return true;
    }

    // Equal size plus every key of props mapping to an equal value means both hold the same
    // entries.
    if(props.size() != sessionProps.size()) // quick check to return early
    {
      return false;
    }

    for(Map.Entry<Object, Object> entry : props.entrySet())
    {
      if(!UObject.equals(entry.getValue(), sessionProps.get(entry.getKey())))
      {
        return false;
      }
    }
    return true;
  }

  //---------------------------------------------------------------------
  //  Nested classes
  //---------------------------------------------------------------------

  /**
   * The SMTP authenticator for email server.
   */
  protected final static class SMTPAuthenticator extends Authenticator
  {
    //-------------------------------------------------------------------
    //  Fields
    //-------------------------------------------------------------------

    /** The password for accessing email account */
    private final String _sAuthPassword;

    /** The authorized login for accessing email account */
    private final String _sAuthLogin;


    //-------------------------------------------------------------------
    //  Methods
    //-------------------------------------------------------------------

    /**
     * Constructor.
     * @param sLogin      Authorized login i.e. 'user@localhost'.
     * @param sPassword   Password for authentication.
     */
    SMTPAuthenticator(String sLogin, String sPassword)
    {
      _sAuthLogin = sLogin;
      _sAuthPassword = sPassword;
    }

    //-------------------------------------------------------------------
    //  Implemented Abstract methods
    //-------------------------------------------------------------------

    /**
     * Returns the configured login and password.
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication()
    {
      return new PasswordAuthentication(_sAuthLogin, _sAuthPassword);
    }

    @Override
    public boolean equals(Object obj)
    {
      if(!(obj instanceof SMTPAuthenticator))
      {
        return false;
      }

      SMTPAuthenticator other = (SMTPAuthenticator)obj;
      // Two authenticators are equal when both login and password match. The session reuse check
      // depends on this.
      if(_sAuthLogin.equals(other._sAuthLogin) &&
         _sAuthPassword.equals(other._sAuthPassword))
      {
        return true;
      }
      return false;
    }

    @Override
    public int hashCode()
    {
      final int BASE = 17;
      final int multiplier = 37;

      int result = BASE;

      // Combines the same two fields that equals compares: 17 * 37 + login hash, then that value *
      // 37 + password hash.
      result = multiplier * result + _sAuthLogin.hashCode();
      result = multiplier * result + _sAuthPassword.hashCode();

      return result;
    }
   }

  private static class InternalSSLSocketFactory extends SSLSocketFactory {

    /**
     * Every socket operation is passed on to this factory.
     */
    private SSLSocketFactory _FACTORY;

    public InternalSSLSocketFactory()
    {
      try
      {
        // Passing null key and trust managers to init makes the context use the JVM default key
        // and trust stores.
        SSLContext sslcontext = SSLContext.getInstance("TLS");
        sslcontext.init(null, null, null);
        _FACTORY = sslcontext.getSocketFactory();
      }
      catch(Exception ex)
      {
        Logger.getLogger().warn(ex);
      }
    }

    /**
     * Get a default instance of InternalSSLSocketFactory.
     */
    public static SocketFactory getDefault()
    {
      // Returns a new instance on every call instead of a shared one.
      return new InternalSSLSocketFactory();
    }

    @Override
    public Socket createSocket() throws IOException {
      return _FACTORY.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String sArg1, int nArg2, boolean bArg3) throws IOException {
      return _FACTORY.createSocket(socket, sArg1, nArg2, bArg3);
    }

    @Override
    public Socket createSocket(InetAddress inaddr1, int nArg2, InetAddress inaddr3, int nArg4) throws IOException {
      return _FACTORY.createSocket(inaddr1, nArg2, inaddr3, nArg4);
    }

    @Override
    public Socket createSocket(InetAddress inaddr, int nArg2) throws IOException {
      return _FACTORY.createSocket(inaddr, nArg2);
    }

    @Override
    public Socket createSocket(String sHost, int nArg2, InetAddress inaddr3, int nArg4) throws IOException {
      return _FACTORY.createSocket(sHost, nArg2, inaddr3, nArg4);
    }

    @Override
    public Socket createSocket(String sHost, int nArg2) throws IOException {
      return _FACTORY.createSocket(sHost, nArg2);
    }

    @Override
    public String[] getDefaultCipherSuites() {
      return _FACTORY.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
      return _FACTORY.getSupportedCipherSuites();
    }
  }

  /**
   * Trust manager accepting all certificates.
   */
  public static class TrustAllManager implements X509TrustManager
  {

    /**
     * One shared empty array is returned on every call, so no new array is allocated each time.
     */
    private static final X509Certificate[] EMPTY_CERTIFICATE_ARRAY = new X509Certificate[0];

    /**
     * X509TrustManager method.
     * Accepts any client certificate chain.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    /**
     * X509TrustManager method.
     * Accepts any server certificate chain.
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    /**
     * Returns empty list of accepted issuers.
     */
    public X509Certificate[] getAcceptedIssuers() {
      return EMPTY_CERTIFICATE_ARRAY;
    }
  }

  //---------------------------------------------------------------------
  //  Constants
  //---------------------------------------------------------------------

  /**
   * Content-Type header value
   */
  public final static String HTML_CONTENT_TYPE = "text/html";

  /**
   * Content-Type header value
   */
  public final static String TEXT_CONTENT_TYPE = "text/plain";

  /**
   * Separator of address and domain in e-mail address.
   */
  public static final String ADDRESS_SEPARATOR = "@";

  /**
   * Valid image file extensions with correct Content Type
   */
  public static final String[][] IMAGE_EXTENSIONS =
  {
    {"jpg",  "image/jpeg"},
    {"jpeg", "image/jpeg"},
    {"png",  "image/png"},
    {"gif",  "image/gif"}
  };
}
