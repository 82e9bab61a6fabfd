/*
 * An immutable pair of a line number and that line's content hash, with equality over both fields.
 * Two lines with the same number but different hashes are unequal, and so are equal hashes at
 * different numbers.
 */
package com.ellelia.xtest.mcc.ci.core;

import java.util.Objects;

public final class Line {

    public final int lineNumber;
    public final int hash;

    public Line(int lineNumber, int hash) {
        this.lineNumber = lineNumber;
        this.hash = hash;
    }

    @Override
    public int hashCode() {
        return Objects.hash(lineNumber, hash);
    }

    /** Compares the line number and hash. */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Line) {
            Line other = (Line) obj;
            return lineNumber == other.lineNumber && hash == other.hash;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Line(" + lineNumber + ", " + hash + ")";
    }

}
