/*
 * Immutable value that carries a single count and exposes it through ICoverageImportSummary.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.coverage.api.ICoverageImportSummary;

public class CoverageImportSummary implements ICoverageImportSummary {

  private final int _count;

  public CoverageImportSummary( int count )
  {
    _count = count;
  }

  @Override
  public int getCount()
  {
    return _count;
  }
}
