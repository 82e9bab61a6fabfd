/*
 * Orders modified-line results alphabetically by their resource search path, using String natural
 * ordering.
 */
package com.ellelia.xtest.mcc.ci.core;

import java.util.Comparator;

public final class ResourceCoverageModifiedLinesComparator implements Comparator<ResourceCoverageModifiedLines> {

	@Override
	public int compare(ResourceCoverageModifiedLines o1, ResourceCoverageModifiedLines o2) {
		return o1.coverage.resource.searchPath.compareTo(o2.coverage.resource.searchPath);
	}

}
