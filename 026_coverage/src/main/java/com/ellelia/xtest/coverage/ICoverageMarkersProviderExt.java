/*
 * Extends the coverage markers provider with a lookup that, for a coverable item at a given
 * location, returns a string paired with the identifiers of the related test cases.
 */
package com.ellelia.xtest.coverage;

import com.ellelia.xtest.common.api.ILocationDescriptor;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.coverage.api.ICoverageMarkersProvider;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.List;

public interface ICoverageMarkersProviderExt extends ICoverageMarkersProvider {
   Pair<String, List<TestCaseIdentifier>> getTestCases( ILocationDescriptor locationDescriptor, CoverableItem item );
}
