package com.ellelia.xtest.coverage.api.results;

import com.ellelia.xtest.common.api.ITestableInput;

import java.util.List;
import java.util.Set;

/**
 * Builds the static and dynamic coverage infos of a testable input.
 */
public interface ICoverageInfoBuilder {

  /**
   * Starts a coverable item; items started before it is ended are nested in it.
   * 
   * @param sName the display name
   * @param sId the id
   */
  public void startCoverableItem( String sName, String sId );

  /**
   * Starts a coverable item; items started before it is ended are nested in it.
   * 
   * @param sName the display name
   * @param sId the id
   * @param bAffectsMetrics whether the item counts in the coverage metrics
   */
  public void startCoverableItem( String sName, String sId, boolean bAffectsMetrics );

  /**
   * Ends the current coverable item.
   */
  public void endCoverableItem();

  /**
   * Returns the static coverage infos built.
   */
  public List<IStaticCoverageInfo> getStaticInfos();

  /**
   * Returns the dynamic coverage infos built.
   */
  public List<IDynamicCoverageInfo> getDynamicInfos();

  /**
   * Returns the ids of the symbols changed since the stored coverage was collected.
   */
  public Set<String> getModifiedSymbolIds();

  /**
   * Returns the ids of the symbols of the given input changed since the stored coverage was
   * collected.
   */
  public Set<String> getModifiedSymbolIds( ITestableInput input );

}
