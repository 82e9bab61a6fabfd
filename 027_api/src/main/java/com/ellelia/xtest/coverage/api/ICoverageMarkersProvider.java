package com.ellelia.xtest.coverage.api;

import com.ellelia.xtest.common.api.ILocationDescriptor;
import com.ellelia.xtest.common.api.ILocationInfo;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.List;

/**
 * Gives the coverage markers of the locations of one coverage type of a session.
 */
public interface ICoverageMarkersProvider {

  /**
   * How coverage is shown in the sources.
   */
  public enum DecorationType {
    /**
     * Marker is the only constant, so getCoverageDecorationType can return only Marker or null. A
     * switch over this enum must handle any constant added here.
     */
    Marker
  }

  /**
   * Returns how coverage is shown in the sources.
   */
  public DecorationType getCoverageDecorationType();

  /**
   * Returns the markers of a location.
   */
  public List<ICoverageMarker> getMarkers( ILocationDescriptor location );

  /**
   * Returns the markers of a location counting only the coverage of the given test cases.
   */
  public List<ICoverageMarker> getMarkers( ILocationDescriptor location, List<TestCaseIdentifier> testCasesIds );

  /**
   * Returns the test cases that covered any of the given ranges of a location.
   */
  public List<TestCaseIdentifier> getTestCases( ILocationDescriptor location, List<ISourceRange> sourceRanges );

  /**
   * Returns the locations covered by a test case.
   */
  public List<ILocationInfo> getLocations( TestCaseIdentifier testCaseId );

}
