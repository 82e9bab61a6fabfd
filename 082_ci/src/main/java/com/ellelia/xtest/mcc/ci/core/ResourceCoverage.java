package com.ellelia.xtest.mcc.ci.core;

import java.util.List;
import java.util.Set;

public final class ResourceCoverage {

    public Resource resource;
    /**
     * Must stay sorted because the line diff walks it by position.
     */
    public List<Line> lines; // sorted ascending by line number.  Do not change.
    public Set<Integer> coveredLineNumbers;

}
