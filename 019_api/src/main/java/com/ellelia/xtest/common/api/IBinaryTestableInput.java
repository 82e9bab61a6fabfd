package com.ellelia.xtest.common.api;

import java.net.URI;

/**
 * Testable input which is a binary symbol (e.g. a compiled class).
 */
public interface IBinaryTestableInput extends ITestableInput
{
  /** @return location of the binary */
  URI getUri();

  /** @return hash of the binary */
  long getHash();

  /** @return id of the symbol */
  String getSymbolId();

  /** @return hash of the symbol */
  long getSymbolHash();
}
