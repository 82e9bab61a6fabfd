/*
 * Combines the coverage read from several report files into one entry per search path. The first
 * coverage seen for a path supplies the resource and a copy of its lines, and later entries for
 * that path add only their covered line numbers to a union. Call merge for every list before
 * getMergedResult.
 */
package com.ellelia.xtest.mcc.ci.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class ResourceCoverageMerger {

    private Map<String, ResourceCoverage> _searchPathToCoverage = new HashMap<String, ResourceCoverage>();

    void merge(List<ResourceCoverage> resourceCoverages) {
        for (ResourceCoverage resourceCoverage : resourceCoverages) {
            merge(resourceCoverage);
        }
    }

    private void merge(ResourceCoverage resourceCoverage) {
        // Keyed by search path alone, so a later entry with a different hash keeps the first
        // entry's hash and lines.
        ResourceCoverage merged = _searchPathToCoverage.get(resourceCoverage.resource.searchPath);

        if (merged == null) {
            merged = new ResourceCoverage();
            merged.resource = resourceCoverage.resource;
            merged.lines = new ArrayList<Line>(resourceCoverage.lines);
            merged.coveredLineNumbers = new HashSet<Integer>();

            _searchPathToCoverage.put(merged.resource.searchPath, merged);
        }

        merged.coveredLineNumbers.addAll(resourceCoverage.coveredLineNumbers);
    }

    /**
     * Gets a copy of the merged result. Changing the returned list will not
     * change the internal state of the merger.
     */
    List<ResourceCoverage> getMergedResult() {
        return new ArrayList<ResourceCoverage>(_searchPathToCoverage.values());
    }

}
