package com.ellelia.xtest.coverage.api.results;

import com.ellelia.xtest.common.api.ITestableInput;

/**
 * Gives coverage info builders of the coverage types of a session.
 */
public interface ICoverageInfoBuilderFactory {

  /**
   * Returns a builder of the given coverage type for a testable input; the static infos stored
   * for the input are loaded.
   */
  public <T extends ICoverageInfoBuilder> T getBuilder( String sTypeId, ITestableInput input );

  /**
   * Returns a builder of the given coverage type for a testable input.
   * 
   * @param bLoadStaticInfos whether the static infos stored for the input are loaded
   */
  public <T extends ICoverageInfoBuilder> T getBuilder( String sTypeId, ITestableInput input, boolean bLoadStaticInfos );

}
