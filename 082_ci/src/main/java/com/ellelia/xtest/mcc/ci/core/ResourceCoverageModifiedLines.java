/*
 * Pairs one resource's coverage with its modified lines and derives the three sorted line-number
 * lists that the CLI writes as JSON. Each getter builds a new list on every call and leaves the
 * stored coverage unchanged.
 */
package com.ellelia.xtest.mcc.ci.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResourceCoverageModifiedLines {

    public final ResourceCoverage coverage;
    public final List<Line> modifiedLines;

    public ResourceCoverageModifiedLines(ResourceCoverage coverage, List<Line> modifiedLines) {
        this.coverage = coverage;
        this.modifiedLines = modifiedLines;
    }

    public List<Integer> getModifiedLineNumbers() {
        List<Integer> modifiedLineNumbers = new ArrayList<Integer>();
        for (Line line : modifiedLines) {
            modifiedLineNumbers.add(line.lineNumber);
        }
        Collections.sort(modifiedLineNumbers);
        return modifiedLineNumbers;
    }

    public List<Integer> getCoveredLineNumbers() {
        List<Integer> coveredLineNumbers = new ArrayList<Integer>(coverage.coveredLineNumbers);
        Collections.sort(coveredLineNumbers);
        return coveredLineNumbers;
    }

    public List<Integer> getNotCoveredLineNumbers() {
        List<Integer> notCoveredLineNumbers = new ArrayList<Integer>();
        for (Line line : coverage.lines) {
            notCoveredLineNumbers.add(line.lineNumber);
        }
        notCoveredLineNumbers.removeAll(coverage.coveredLineNumbers);
        Collections.sort(notCoveredLineNumbers);
        return notCoveredLineNumbers;
    }

}
