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
}
