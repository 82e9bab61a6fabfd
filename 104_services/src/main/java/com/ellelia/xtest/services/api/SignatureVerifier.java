package com.ellelia.xtest.services.api;

import com.ellelia.xtest.services.internal.SignatureManager;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

/**
 * 
 * A tool for verifying service signatures.
 * 
 */
public class SignatureVerifier extends SignatureManager {

  /**
   * See {@link SignatureVerifier#SignatureVerifier(String)}
   */
  public SignatureVerifier() {
    super();
  }

  /**
   * Creates the signature verifier.
   * 
   * @param sPublicKey - the public key
   */
  public SignatureVerifier( String sPublicKey ) {
    super( sPublicKey );
  }

  /**
   * Verifies service signature and returns true if signature matches content, otherwise returns
   * false (if signature was corrupted or content of signature was not consistent with signed
   * content).
   * 
   * @return true if signature is valid, false otherwise
   */
  public boolean verifyService( ITrustedService service ) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {

    String sSignedMessage = service.getSignature();
    // A null signature yields false instead of an exception. An empty string is not caught here.
    if( sSignedMessage == null ) {
      Logger.getLogger().error( "Empty signature for trusted service: " + service ); //$NON-NLS-1$
      return false;
    }
    // _publicKey comes from SignatureManager. When it is null, every verification fails with
    // false.
    if( _publicKey == null ) {
      Logger.getLogger().error( "Cannot verify service. Public key is null!" ); //$NON-NLS-1$
      return false;
    }
    // The signed message is built only from the service's runtime class, not from its state.
    String sMessage = createMessage( service.getClass() );
    byte[] messageBytes = sMessage.getBytes( "UTF-8" ); //$NON-NLS-1$
    // Both sides are taken as UTF-8 bytes. The signature text is not decoded here, and
    // verifyContent receives it as the encoded signature.
    return verifyContent( messageBytes, sSignedMessage.getBytes( "UTF-8" ) ); //$NON-NLS-1$
  }

  /**
   * Verifies signature and returns true if signature matches content, otherwise returns false (if
   * signature was corrupted or content of signature was not consistent with signed content).
   * 
   * @return true if signature is valid, false otherwise
   */
  public boolean verifyContent( byte[] signedContent, byte[] encodedSignature ) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

    return doVerifyContent( signedContent, encodedSignature );
  }
}
