package com.ellelia.xtest.coverage.api.results;

import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.List;

/**
 * Builds line coverage infos.
 */
public interface ILineCoverageInfoBuilder extends ICoverageInfoBuilder {

  /**
   * Adds a coverable line to the current item.
   */
  public void addCoverableLine( int line );

  /**
   * Adds a coverable item with its lines.
   */
  public void addLineCoverableItem( String sName, String sId, List<Integer> lines );

  /**
   * Adds a coverable item with its lines.
   * 
   * @param bAffectsMetrics whether the item counts in the coverage metrics
   */
  public void addLineCoverableItem( String sName, String sId, List<Integer> lines, boolean bAffectsMetrics );

  /**
   * Adds lines covered by a test case.
   */
  public void addCoveredLines( TestCaseIdentifier identifier, List<Integer> lines );

  /**
   * Adds lines of the item with the given id covered by a test case.
   */
  public void addCoveredLines( TestCaseIdentifier identifier, String sId, List<Integer> lines );

}
