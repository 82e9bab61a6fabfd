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
import java.util.Base64;
import java.util.Scanner;

/**
 * Handles Parasoft services signatures. <br>
 *
 */
public class SignatureManager {

  protected final PrivateKey _privateKey;
  protected final PublicKey  _publicKey;

  protected static final String KEY_FACTORY_ALGORITHM = "RSA";
  protected static final String SIGNATURE_ALGORITHM   = "SHA1withRSA";
  protected static final String UTF8                  = "UTF-8";

  /**
   * Base64 text of an X.509-encoded RSA public key, read by the no-argument constructor through
   * getPublicKey().
   */
  private static final String PUBLIC_KEY =
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA36GozxSCzp5V007iDox0JIvsDk2G"
      + "/K7PztouRhecLx+jU4iDalRTcLD/YPxTwIzLtSOIEq5Nvhi/omIAYFDjPuLIv0FktiRjRaN"
      + "kYup1yVvZW1nNNrAK3gSY2l3j0v6XkG2axh4xVTT24IXTNj2CQyxCD2t3bmofk8hwxP9PDew"
      + "4hwcg98qYAXcCRcBGVKnoYvhGanSYOIsF+D95JKMdUskEn59opBpPdUjQPtB4cWVSWyB08pb"
      + "opZz0ZcQBpmE26NBklf4F/U90VcknB6KVG9NsjFQbO1by1rmSltbMOAjAKxfzF8G5AZbiLq"
      + "H9DvSmMsZ8zZmCennEnfA+uL/DGwIDAQAB";

  /**
   * Constructor
   */
  protected SignatureManager() {
    // getPublicKey() returns null when the key cannot be decoded, so this manager can then hold a
    // null public key and fails only on verification.
    this( getPublicKey(), (PrivateKey)null );
  }

  /**
   * Constructor
   */
  protected SignatureManager( String sPublicKey ) {
    this( getPublicKey( sPublicKey ), (PrivateKey)null );
  }

  /**
   * Constructor
   */
  protected SignatureManager( PublicKey publicKey, PrivateKey privateKey ) {
    _publicKey = publicKey;
    _privateKey = privateKey;
  }

  /**
   * Sign unsigned content using private key.
   * @throws NoSuchAlgorithmException when SHA-1-RSA algorithm is not available
   * @throws InvalidKeyException if private key of this {@link SignatureManager} is invalid
   * @throws SignatureException
   */
  public final byte[] signContent( byte[] content )
    throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    // A manager built from a public key alone cannot sign; this check turns the null key into an
    // InvalidKeyException before Signature is touched.
    if( _privateKey == null ) {
      throw new InvalidKeyException( "Missing private key!" );
    }

    Signature dsa = Signature.getInstance( SIGNATURE_ALGORITHM );

    dsa.initSign( _privateKey );
    dsa.update( content );

    // The result is Base64 bytes, not raw signature bytes; doVerifyContent decodes them again, so
    // both sides must keep this encoding.
    return Base64.getEncoder().encode( dsa.sign() );
  }

  /**
   * Verify signature of content using public key.
   * @throws NoSuchAlgorithmException when SHA-1-RSA algorithm is not available
   * @throws InvalidKeyException if public key of this {@link SignatureManager} is invalid
   * @throws SignatureException
   */
  protected final boolean doVerifyContent( byte[] signedContent, byte[] encodedSignature )
    throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    // A new Signature object per call keeps concurrent verifications from sharing state.
    Signature rsa = Signature.getInstance( SIGNATURE_ALGORITHM );

    rsa.initVerify( _publicKey );
    rsa.update( signedContent );

    // encodedSignature must be Base64; malformed input makes the decoder throw
    // IllegalArgumentException, not return false.
    byte[] decode = Base64.getDecoder().decode( encodedSignature );
    return rsa.verify( decode );
  }

  /**
   * Creates manager with keys obtained from key store.
   * 
   * @throws IOException
   * @throws KeyStoreException
   * @throws UnrecoverableKeyException
   * @throws CertificateException
   * @throws NoSuchAlgorithmException
   */
  private static SignatureManager create( String sKeyStorePath,
                                          String alias,
                                          String password,
                                          String privPassword )
    throws KeyStoreException,
           IOException,
           NoSuchAlgorithmException,
           CertificateException,
           UnrecoverableKeyException {
    // The store is read as JKS, so other key store formats fail in load.
    KeyStore keyStore = KeyStore.getInstance( "JKS" );
    FileInputStream fileInputStream = null;

    try {
      fileInputStream = new FileInputStream( sKeyStorePath );
      keyStore.load( fileInputStream, password.toCharArray() );

      // An unknown alias yields a null certificate, which surfaces here as a NullPointerException
      // and not as the KeyStoreException below.
      Certificate certificate = keyStore.getCertificate( alias );
      PublicKey publicKey = certificate.getPublicKey();
      if( publicKey == null ) {
        throw new KeyStoreException( "No public key in store " + sKeyStorePath );
      }

      // The private key may have its own password, separate from the store password used in load.
      PrivateKey privateKey = (PrivateKey)keyStore.getKey( alias, privPassword.toCharArray() );
      if( privateKey == null ) {
        throw new KeyStoreException( "No private key in store " + sKeyStorePath );
      }

      return new SignatureManager( publicKey, privateKey );
    } finally {
      if( fileInputStream != null ) {
        fileInputStream.close();
      }
    }
  }

  /**
   * Generate RSA public key.
   * 
   * @return RSA {@link PublicKey} from base64 encoded key or null when encoding cannot be decoded or retrieved.
   */
  private static PublicKey getPublicKey() {
    return getPublicKey( PUBLIC_KEY );
  }

  /**
   * Generate RSA public key.
   * 
   * @return RSA {@link PublicKey} from base64 encoded key or null when encoding cannot be decoded or retrieved.
   */
  private static PublicKey getPublicKey( String sKey ) {
    try {
      KeyFactory keyFactory = KeyFactory.getInstance( KEY_FACTORY_ALGORITHM );
      // The key text is decoded as UTF-8 bytes of Base64; any failure, including a null string, is
      // logged and gives null.
      byte[] encodedPublicKey = Base64.getDecoder().decode( sKey.getBytes( UTF8 ) );
      X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec( encodedPublicKey );
      return keyFactory.generatePublic( x509EncodedKeySpec );
    } catch( Throwable thr ) {
      Logger.getLogger().error( thr );
      return null;
    }
  }

  /**
   * Ask for stdin input.
   */
  private static String readInputLine( String msg ) {
    System.out.println( msg );
    // The Scanner is not closed, because closing it would also close System.in for later prompts.
    Scanner input = new Scanner( System.in );
    return input.nextLine().trim();
  }

  /**
   * Create service message to be signed.
   */
  protected static String createMessage( Class<? extends ITrustedService> clazz ) {
    return createMessage( clazz.getName() );
  }

  /**
   * Create service message to be signed.
   */
  protected static String createMessage( String className ) {
    // The signed message is the plain class name, so a signature is only valid for that exact
    // fully-qualified name.
    return className;
  }

  /**
   * Convert byte array to UTF-8 string.
   */
  private static String toString( byte[] bytes ) {
    try {
      return new String( bytes, UTF8 );
    } catch( UnsupportedEncodingException exc ) {
      throw new IllegalStateException( UTF8 + " is required to create signatures", exc );
    }
  }

  /**
   * Creates signature from user inputs.
   */
  public static void main( String[] args ) {
    try {
      String keyPath = readInputLine( "Enter path to parasoft.jks file: " );
      File keyFile = new File( keyPath );
      if( !keyFile.isFile() ) {
        System.err.println( "Invalid path: " + keyPath );
        return;
      }

      String keyPass = readInputLine( "Key file password:" );
      // The same password opens both the store and the private key under the "parasoft" alias.
      SignatureManager manager = create( keyPath, "parasoft", keyPass, keyPass );

      String sClassName = readInputLine( "Full name of trusted service class: " );
      String sMessage = createMessage( sClassName );
      byte[] messageBytes = sMessage.getBytes( UTF8 );
      byte[] signedMessageBytes = manager.signContent( messageBytes );

      // immediate sanity check
      boolean bVerified = manager.doVerifyContent( messageBytes, signedMessageBytes );
      if( !bVerified ) {
        System.err.println(
          "Generated signature did not pass immediate verification! Is your key store okay?" );
        return;
      }

      System.out.println();
      System.out.println( "Use this signature to authorize:" );
      // The printed signature is the Base64 text from signContent, read back as UTF-8.
      System.out.println( toString( signedMessageBytes ) );

    } catch( Throwable thr ) {
      // Only the message is printed, so an exception with a null message shows as "null".
      System.err.println( thr.getMessage() );
    }
  }
}
