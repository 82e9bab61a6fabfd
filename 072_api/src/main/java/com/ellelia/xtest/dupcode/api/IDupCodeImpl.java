package com.ellelia.xtest.dupcode.api;

import java.util.List;
import java.util.Map;

public interface IDupCodeImpl {

  /**
   * Decides from the token key and flags whether a match counts as a duplication.
   */
  public boolean isValidDuplication( long tokenKey, int flags );

  public int getLookupID( long tokenKey );

  /**
   * Method used to split a list of token indices into several separate ones.
   *
   * @param tokenIndices indices of the tokens to be split
   * @return <strong>null</strong> when no re-split is needed; <strong>split</strong> map with token indices for
   *         particular source ranges
   */
  public Map<String, List<Integer>> splitTokenIndices( List<Integer> tokenIndices );

}
