package com.ellelia.xtest.dupcode;

/**
 * immutable container for 2 parallel arrays of <tt>long</tt> values:
 * {@linkplain #lightTokens} and {@link #tokenKeys}.
 */
public class LightTokensWithKeys {
  /**
   * Both arrays are parallel, so entries at the same index describe the same token.
   */
  public final long[] lightTokens;
  public final long[] tokenKeys;
  
  public LightTokensWithKeys(long[] lightTokens, long[] tokenKeys) {
    this.lightTokens = lightTokens;
    this.tokenKeys = tokenKeys;
  }
}
