package com.ellelia.xtest.services.api;

/**
 * 
 * Implementations of {@code ITrustedService} carry a signature which is verified against the
 * implementation class.
 * 
 */
public interface ITrustedService extends IParasoftService {

  /**
   * Returns signed information about an implementation.
   * 
   * @return Signed information about an implementation.
   * @see com.ellelia.xtest.services.api.SignatureVerifier#verifyService(ITrustedService)
   */
  String getSignature();
}
