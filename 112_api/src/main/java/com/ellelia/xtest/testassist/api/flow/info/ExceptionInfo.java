/*
 * Immutable record of one thrown exception: an id, its class name, message, source file name and
 * line number, plus an array of fail points. Every value is stored exactly as passed, with no
 * checks or defaults.
 */
package com.ellelia.xtest.testassist.api.flow.info;

public class ExceptionInfo {

    private final long _id;
    private final String _class;
    private final String _message;
    private final String _fileName;
    private final int _lineNumber;

    /**
     * Set from the constructor's failPoints parameter and returned by reference, so the caller and
     * this object share one array.
     */
    private final long[] _failures;

    public ExceptionInfo( long id,
                          String clazz,
                          String message,
                          String fileName,
                          int lineNumber,
                          long[] failPoints ) {
        _id = id;
        _class = clazz;
        _message = message;
        _fileName = fileName;
        _lineNumber = lineNumber;
        _failures = failPoints;
    }

    public long getId() {
        return _id;
    }

    public String getClassName() {
        return _class;
    }

    public String getMessage() {
        return _message;
    }

    public String getFileName() {
        return _fileName;
    }

    public int getLineNumber() {
        return _lineNumber;
    }

    public long[] getFailures() {
        return _failures;
    }
}
