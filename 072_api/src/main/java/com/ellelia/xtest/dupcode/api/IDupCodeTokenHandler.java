package com.ellelia.xtest.dupcode.api;

import com.ellelia.xtest.common.api.IFileTestableInput;

public interface IDupCodeTokenHandler {

  /**
   * Updates attributes of the given token, mainly for low level sequences of operators
   *
   * E.g. sequence like '[', ']' shouldn't be considered as duplicated code
   *
   * @param collector stream reference
   * @param a         1st newest token
   * @param context   stored context
   */
  void updateTokenAttributes( ITokenCollector collector, IDupCodeToken a, Object context );

  /**
   * Returns true when the handler wants the reference token left out for this input.
   */
  boolean isTokenIgnored( IFileTestableInput testableInput, IDupCodeToken referenceToken, Object context );

}
