/*
 * Orders lines by ascending line number by subtracting the two numbers, ignoring hashes.
 */
package com.ellelia.xtest.mcc.ci.core;

import java.util.Comparator;

public final class LineNumberComparator implements Comparator<Line> {

    @Override
    public int compare(Line o1, Line o2) {
        return o1.lineNumber - o2.lineNumber;
    }

}
