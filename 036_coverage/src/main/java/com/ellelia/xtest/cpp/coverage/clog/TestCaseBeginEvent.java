/*
 * Event for the start of a test case iteration, holding the test name and iteration id; LogReader
 * creates it with event id 0.
 */
package com.ellelia.xtest.cpp.coverage.clog;

import java.util.Properties;

public class TestCaseBeginEvent extends Event {

    private final String _testName;
    private final int _iterationId;

    public TestCaseBeginEvent( int ID, int pid, String testName, int iterationId ) {
        super( ID, pid );
        _testName = testName;
        _iterationId = iterationId;
    }

    public String getTestName() {
        return _testName;
    }

    public int getIterationId() {
        return _iterationId;
    }

    @Override
    protected void debugGetFields( Properties props ) {
        super.debugGetFields( props );
        // Properties rejects null values, so a null name throws here.
        props.setProperty( "TEST_NAME", _testName );
        props.setProperty( "ITER_ID", String.valueOf( _iterationId ) );
    }
}
