package com.ellelia.xtest.services.internal;

import com.ellelia.xtest.services.api.ITrustedService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Scanner;

/**
 * Manages signature to Trusted services.
 */
public class SignatureManager {

  /**
   * Creates instance of the manager.
   */
  protected SignatureManager() {
    // Uses the embedded PUBLIC_KEY; if it fails to decode, the public key is null and
    // doVerifyContent will fail at initVerify.
    this(getPublicKey(), null);
  }

  /**
   * Creates instance of the manager.
   * 
   * @param sPublicKey
   *          non-null string with base64-encoded public key.
   */
  protected SignatureManager( final String sPublicKey ) {
    // A key string that cannot be decoded is logged and yields a null public key rather than an
    // exception here.
    this(getPublicKey(sPublicKey), null);
  }

  /**
   * Creates instance of the manager.
   * 
   * @param publicKey
   *          public key, must be non-null.
   * @param privateKey
   *          private generator key, null for basic use.
   */
  protected SignatureManager( final PublicKey publicKey, final PrivateKey privateKey ) {
    _publicKey = publicKey;
    _privateKey = privateKey;
  }

  /**
   * Signs content with private key.
   * 
   * @throws NoSuchAlgorithmException
   *           if the signature algorithm is not available.
   * @throws InvalidKeyException
   *           if invalid private key or if no private key is available.
   * @throws SignatureException
   *           if signature could not be produced.
   */
  public final byte[] signContent( final byte[] content )
    throws NoSuchAlgorithmException,
           InvalidKeyException,
           SignatureException {
    // Instances built for verification only have no private key, so signing must fail explicitly
    // rather than inside initSign.
    if( _privateKey == null ) {
      throw new InvalidKeyException( "Missing private key!" );
    }
    final Signature dsa = Signature.getInstance( SIGNATURE_ALGORITHM );
    dsa.initSign( _privateKey );
    dsa.update( content );
    // The result is base64 text bytes, not raw signature bytes; doVerifyContent expects this same
    // encoded form.
    return BASE64.encode( dsa.sign() );
  }

  /**
   * Verifies content using provided signature and the public key.
   * 
   * @throws NoSuchAlgorithmException
   *           if the signature algorithm is not available.
   * @throws InvalidKeyException
   *           if the public key is invalid.
   * @throws SignatureException
   *           if signature could not be verified.
   */
  protected final boolean doVerifyContent( final byte[] signedContent,
                                           final byte[] encodedSignature )
    throws NoSuchAlgorithmException,
           InvalidKeyException,
           SignatureException {
    final Signature rsa = Signature.getInstance( SIGNATURE_ALGORITHM );
    rsa.initVerify( _publicKey );
    rsa.update( signedContent );
    // The signature arrives base64-encoded, as produced by signContent, and must be decoded before
    // verification.
    final byte[] decode = BASE64.decode( encodedSignature );
    return rsa.verify( decode );
  }

  /**
   * Creates instance of signature manager.
   * 
   * @param sKeyStorePath
   *          path to the key store file.
   * @param alias
   *          alias of jks store.
   * @param password
   *          password to decode the store.
   * @param privPassword
   *          password to decode private key (can be the same as <code>password</code>).
   * 
   * @throws KeyStoreException
   *           if an error reading keystore occurs.
   * @throws IOException
   *           if an I/O error reading keystore occurs.
   * @throws NoSuchAlgorithmException
   *           if an error reading keystore occurs.
   * @throws CertificateException
   *           if an error reading keystore occurs.
   * @throws UnrecoverableKeyException
   *           if the private key cannot be recovered.
   */
  private static SignatureManager create( final String sKeyStorePath,
                                          final String alias,
                                          final String password,
                                          final String privPassword )
    throws KeyStoreException,
           IOException,
           NoSuchAlgorithmException,
           CertificateException,
           UnrecoverableKeyException {
    // Only the JKS format is accepted; the store password also checks the file's integrity on
    // load.
    KeyStore keyStore = KeyStore.getInstance( "JKS" );
    FileInputStream fileInputStream = null;
    try {
      fileInputStream = new FileInputStream( sKeyStorePath );
      keyStore.load( fileInputStream, password.toCharArray() );
      // An unknown alias yields a null certificate, which fails on the next line with a
      // NullPointerException rather than the KeyStoreException below.
      final Certificate certificate = keyStore.getCertificate( alias );
      final PublicKey publicKey = certificate.getPublicKey();
      if( publicKey == null ) {
        throw new KeyStoreException( "No public key in store " + sKeyStorePath );
      }

      // The cast fails with ClassCastException if the alias holds a secret key instead of a
      // private key.
      final PrivateKey privateKey = (PrivateKey)keyStore.getKey( alias, privPassword.toCharArray() );
      if( privateKey == null ) {
        throw new KeyStoreException( "No private key in store " + sKeyStorePath );
      }
      return new SignatureManager( publicKey, privateKey );
    } finally {
      // The stream is closed on every path, including when loading or key recovery throws.
      if( fileInputStream != null ) {
        fileInputStream.close();
      }
    }
  }

  private static PublicKey getPublicKey() {
    return getPublicKey( PUBLIC_KEY );
  }

  /**
   * Expects base64 of an X.509 SubjectPublicKeyInfo RSA key; any failure, including a null string,
   * is logged and returns null.
   */
  private static PublicKey getPublicKey( final String sKey ) {
    try {
      final KeyFactory keyFactory = KeyFactory.getInstance( KEY_FACTORY_ALGORITHM );
      byte[] encodedPublicKey = BASE64.decode( sKey.getBytes( UTF8 ) );
      X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec( encodedPublicKey );
      return keyFactory.generatePublic( x509EncodedKeySpec );
    } catch( Throwable thr ) {
      Logger.getLogger().error( thr );
      return null;
    }
  }

  private static String readInputLine( final String msg ) {
    System.out.println( msg );
    // A new Scanner is opened per prompt and never closed, so System.in stays open for later
    // prompts.
    final Scanner input = new Scanner( System.in );
    return input.nextLine().trim();
  }

  protected static String createMessage( final Class<? extends ITrustedService> clazz ) {
    return createMessage( clazz.getName() );
  }

  /**
   * Creates message to sign for a trusted service.
   */
  protected static String createMessage( final String className ) {
    return className;
  }

  /**
   * The signature bytes are base64, so decoding them as UTF-8 gives printable text.
   */
  private static String toString( byte[] bytes ) {
    try {
      return new String( bytes, UTF8 );
    } catch( UnsupportedEncodingException e ) {
      throw new IllegalStateException( "UTF-8 is required to create signatures", e );
    }
  }

  public static void main( String[] args ) {
    try {
      final String keyPath = readInputLine( "Enter path to parasoft.jks file: " );
      final File keyFile = new File( keyPath );
      if( !keyFile.isFile() ) {
        System.err.println( "Invalid path: " + keyPath );
        return;
      }

      final String keyPass = readInputLine( "Key file password:" );
      // Store and private key share one password, and the alias is fixed to "parasoft".
      final SignatureManager manager = create( keyPath, "parasoft", keyPass, keyPass );
      final String sClassName = readInputLine( "Full name of trusted service class: " );
      final String sMessage = createMessage( sClassName );
      final byte[] messageBytes = sMessage.getBytes( UTF8 );
      final byte[] signedMessageBytes = manager.signContent( messageBytes );
      // Signs then verifies with the store's own public key, catching a store whose key pair does
      // not match before the signature is handed out.
      final boolean bVerified = manager.doVerifyContent( messageBytes, signedMessageBytes );
      if( !bVerified ) {
        System.err.println( "Generated signature did not pass immediate verification! Is your key store okay?" );
        return;
      }
      System.out.println();
      System.out.println( "Use this signature to authorize:" );
      System.out.println( toString( signedMessageBytes ) );
    } catch( Throwable thr ) {
      // Only the message is printed, so exceptions with a null message print "null" with no stack
      // trace.
      System.err.println( thr.getMessage() );
    }
  }

  protected final static Base64 BASE64 = new Base64();
  protected final static String KEY_FACTORY_ALGORITHM = "RSA";
  protected final static String SIGNATURE_ALGORITHM = "SHA1withRSA";
  protected final static String UTF8 = "UTF-8";
  private final static String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA36GozxSCzp5V007iDox0JIvsDk2G/K7PztouRhecLx+jU4iDalRTcLD/YPxTwIzLtSOIEq5Nvhi/omIAYFDjPuLIv0FktiRjRaNkYup1yVvZW1nNNrAK3gSY2l3j0v6XkG2axh4xVTT24IXTNj2CQyxCD2t3bmofk8hwxP9PDew4hwcg98qYAXcCRcBGVKnoYvhGanSYOIsF+D95JKMdUskEn59opBpPdUjQPtB4cWVSWyB08pbopZz0ZcQBpmE26NBklf4F/U90VcknB6KVG9NsjFQbO1by1rmSltbMOAjAKxfzF8G5AZbiLqH9DvSmMsZ8zZmCennEnfA+uL/DGwIDAQAB";

  protected final PublicKey _publicKey;
  protected final PrivateKey _privateKey;
}
