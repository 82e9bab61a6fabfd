package com.ellelia.selenic.session;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * What the recorder knows about a test class (suite.json): its names and, for a nested class, the
 * suite that encloses it. Null fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SuiteMetaData {

    /**
     * The class name used for storage and matching.
     */
    private String name;

    /**
     * The name the test framework reports, when it differs from name (e.g. Outer$Inner).
     */
    private String originalName;

    private String displayName;

    /**
     * Null for a top-level class. The parent is written nested inside this suite, so a chain of
     * parents must never loop back on itself.
     */
    private SuiteMetaData parent;

    public SuiteMetaData() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public SuiteMetaData getParent() {
        return parent;
    }

    public void setParent(SuiteMetaData parent) {
        this.parent = parent;
    }
}
