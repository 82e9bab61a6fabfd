package com.ellelia.xtest.common.oidc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Proof key for code exchange (RFC 7636): a random code verifier and its S256 code challenge.
 */
public final class Pkce {

  private static final String METHOD_S256 = "S256";
  /**
   * One shared generator for all verifiers.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private final String _codeVerifier;
  private final String _codeChallenge;

  private Pkce( String codeVerifier, String codeChallenge ) {
    _codeVerifier = codeVerifier;
    _codeChallenge = codeChallenge;
  }

  /**
   * @return a new verifier with its challenge
   */
  public static Pkce create() {
    // 32 random bytes give a 43-character base64url verifier without padding (32 * 8 / 6 rounded
    // up). That is the shortest length RFC 7636 allows.
    byte[] random = new byte[32];
    RANDOM.nextBytes( random );
    String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString( random );
    try {
      // The challenge is base64url(SHA-256(ASCII verifier)); the 32-byte digest also encodes to 43
      // characters.
      byte[] digest = MessageDigest.getInstance( "SHA-256" ).digest( verifier.getBytes( StandardCharsets.US_ASCII ) );
      return new Pkce( verifier, Base64.getUrlEncoder().withoutPadding().encodeToString( digest ) );
    } catch( NoSuchAlgorithmException e ) {
      throw new IllegalStateException( e );
    }
  }

  public String getCodeVerifier() {
    return _codeVerifier;
  }

  public String getCodeChallenge() {
    return _codeChallenge;
  }

  public String getCodeChallengeMethod() {
    return METHOD_S256;
  }
}
