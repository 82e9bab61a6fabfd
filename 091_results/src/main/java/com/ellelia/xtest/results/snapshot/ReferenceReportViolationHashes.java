package com.ellelia.xtest.results.snapshot;

import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.locations.ResultLocationUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Reference report kept as the hashes of its rule violations: rule, location and line hash (or
 * message when there is no line hash).
 */
public class ReferenceReportViolationHashes implements IGoalReferenceReport {

  /**
   * Holds the joined key strings themselves, not numeric hashes.
   */
  private final Set<String> _hashes = new HashSet<String>();

  public ReferenceReportViolationHashes() {}

  /**
   * Synchronized together with contains and size so the set can be filled while it is being read.
   */
  public synchronized void addToReferenceReport( IRuleViolation violation ) {
    _hashes.add( getHash( violation ) );
  }

  @Override
  public synchronized boolean contains( IRuleViolation violation ) {
    return _hashes.contains( getHash( violation ) );
  }

  public synchronized int size() {
    return _hashes.size();
  }

  private static String getHash( IRuleViolation violation ) {
    // The line hash is preferred, so a violation still matches when only its message changed; the
    // message is used when there is no line hash.
    String sLineHash = violation.getAttribute( "lnHash" ); //$NON-NLS-1$
    // For example, rule "R1", location "a/B.java" and line hash "x" give "R1|a/B.java|x".
    return violation.getRuleId() + '|' + ResultLocationUtil.getExternalLocationString( violation ) + '|'
      + (sLineHash != null ? sLineHash : violation.getMessage());
  }

}
