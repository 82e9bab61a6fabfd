/*
 * Holds, for one class id, the arrays of coverable and covered line numbers; the arrays are stored
 * and returned without copying, so changes made by either side are shared.
 */
package com.ellelia.xtest.testassist.api.flow.info;

public class CoverageInfo {

    private final long _classId;
    private final int[] _aCoverableLines;
    private final int[] _aCoveredLines;

    public CoverageInfo( long classId, int[] aCoverableLines, int[] aCoveredLines ) {
        _classId = classId;
        _aCoverableLines = aCoverableLines;
        _aCoveredLines = aCoveredLines;
    }

    public long getClassId() {
        return _classId;
    }

    public int[] getCoverableLines() {
        return _aCoverableLines;
    }

    public int[] getCoveredLines() {
        return _aCoveredLines;
    }
}
