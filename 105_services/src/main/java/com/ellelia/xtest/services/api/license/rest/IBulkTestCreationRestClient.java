package com.ellelia.xtest.services.api.license.rest;

import com.ellelia.xtest.services.api.license.ILicenseService;

import java.io.IOException;
import java.util.Set;

/**
 * REST client for token checks; get one through ILicenseService.createAPIClient.
 */
public interface IBulkTestCreationRestClient extends ILicenseServerRestClient
{
  /**
   * Returns remaining tokens and consumes at most 1 token for the given set of features.
   *
   * @param setFeatures features requesting for tokens
   * @return consumed and remaining tokens
   * @throws IOException if any problem occurs while sending request or reading response
   */
  public TokenCounts consumeTokens( Set<String> setFeatures ) throws IOException;

  /**
   * Returns remaining tokens for the given set of features.
   *
   * @param setFeatures features requesting for tokens
   * @return number of remaining tokens for the requested features
   * @throws IOException if any problem occurs while sending request or reading response
   */
  public TokenCounts getRemainingTokens( Set<String> setFeatures ) throws IOException;

  /**
   * Remaining tokens bean.
   */
  public static class TokenCounts
  {
    /** Number of token consumed */
    public final int consumed;
    /** Number of tokens remaining through {@link IBulkTestCreationRestClient#getRemainingTokens(Set)} */
    public final int remaining;

    /**
     * Values are stored as given, with no range check; a remaining of ILicenseService.NO_LIMIT
     * (-1) means no limit.
     */
    public TokenCounts( int nConsumed, int nRemaining )
    {
      this.consumed = nConsumed;
      this.remaining = nRemaining;
    }
  }
  
  /**
   * Shared reply for features without a token limit: nothing consumed, remaining set to NO_LIMIT
   * (-1). Callers should test remaining against NO_LIMIT before treating it as a count.
   */
  public static final TokenCounts UNLIMITED_RESPONSE = new IBulkTestCreationRestClient.TokenCounts( 0,
                                                                                                   ILicenseService.NO_LIMIT );
}
