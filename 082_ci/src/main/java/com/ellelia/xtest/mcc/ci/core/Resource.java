/*
 * The immutable identity of a source file: its derived search path plus the file's hash. Equality
 * needs both, so the same path with a changed hash counts as a different resource.
 */
package com.ellelia.xtest.mcc.ci.core;

import java.util.Objects;

public final class Resource {

    public final String searchPath;
    public final long hash;

    public Resource(String searchPath, long hash) {
        this.searchPath = searchPath;
        this.hash = hash;
    }

    @Override
    public int hashCode() {
        return Objects.hash(searchPath, hash);
    }

    /** Compares the search path and hash. */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Resource) {
            Resource other = (Resource) obj;
            return searchPath.equals(other.searchPath) && hash == other.hash;
        } else {
            return false;
        }
    }

}
