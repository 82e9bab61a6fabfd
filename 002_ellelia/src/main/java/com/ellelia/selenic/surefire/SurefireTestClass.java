package com.ellelia.selenic.surefire;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The test cases of one test class found in Surefire reports, in report order. A test reported
 * again (a rerun) replaces the earlier entry.
 */
public class SurefireTestClass {

    private final String className;
    private final Map<String, SurefireTest> tests = new LinkedHashMap<>();

    SurefireTestClass(String className) {
        this.className = className;
    }

    void addTest(SurefireTest test) {
        // Keyed by name: a test with a name already present replaces the old entry but keeps its
        // original place in the order.
        tests.put(test.getName(), test);
    }

    public String getClassName() {
        return className;
    }

    public SurefireTest getTest(String testName) {
        return tests.get(testName);
    }

    public Set<String> getTestNames() {
        // A live view of the map, so later additions show up in it.
        return tests.keySet();
    }

    public int getTotalCount() {
        return tests.size();
    }
}
