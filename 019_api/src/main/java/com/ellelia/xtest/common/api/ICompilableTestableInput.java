package com.ellelia.xtest.common.api;

import java.util.List;

/**
 * Testable input compiled to symbols.
 */
public interface ICompilableTestableInput extends ITestableInput
{
  /** @return ids of the compiled symbols */
  List<String> getSymbolIds();

  /** @return hash of the given symbol */
  Long getSymbolHash( String sSymbolId );

  /** @return hash of the binary compiled for the given symbol, -1 when unknown */
  long getBinaryHash( String sSymbolId );
}
