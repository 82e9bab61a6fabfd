/*
 * Finds, for each target resource coverage, which lines changed relative to the baseline, matching
 * the two sides by search path. The baseline is indexed into a map first, then each target is
 * looked up in it. No baseline entry means every target line counts as modified, an equal hash
 * means none, and otherwise the line-level comparison decides. Targets with no modified lines are
 * left out of the result.
 */
package com.ellelia.xtest.mcc.ci.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ResourceCoverageModifiedLinesCalculator{
	static List<ResourceCoverageModifiedLines> findModifiedLines(Collection<ResourceCoverage> baselineCoverages, Collection<ResourceCoverage> targetCoverages) {
		final Map<String, ResourceCoverage> baselineSearchPathToCoverage = createSearchPathToCoverageMap(baselineCoverages); 
		
		final List<ResourceCoverageModifiedLines> result = new ArrayList<>();
		for(ResourceCoverage targetCoverage: targetCoverages){
			final ResourceCoverage baselineCoverage = baselineSearchPathToCoverage.get(targetCoverage.resource.searchPath);
			final List<Line> modifiedLines = findModifiedLinesForResource(baselineCoverage, targetCoverage);
			if(!modifiedLines.isEmpty()){
				result.add(new ResourceCoverageModifiedLines(targetCoverage, modifiedLines));
			}
		}
		
		return result;
	}
	
	private static List<Line> findModifiedLinesForResource(ResourceCoverage baselineCoverage,
			ResourceCoverage targetCoverage) {
		// A resource absent from the baseline is treated as wholly new.
		if(baselineCoverage == null){
			return targetCoverage.lines;
		}
		if(baselineCoverage.resource.hash == targetCoverage.resource.hash){
			//no modified lines if hashes are equal, otherwise calculate modified lines
			return Collections.emptyList();
		}
		return ModifiedLinesCalculator.findModifiedLines(baselineCoverage.lines, targetCoverage.lines);
	}

	private static Map<String, ResourceCoverage> createSearchPathToCoverageMap(Collection<ResourceCoverage> resourceCoverages){
		final Map<String, ResourceCoverage> result = new HashMap<>();
		
		for(ResourceCoverage coverage: resourceCoverages){
			// If two baseline coverages share a search path, the later one overwrites the earlier.
			result.put(coverage.resource.searchPath, coverage);
		} 
		
		return result;
	}
	
}
