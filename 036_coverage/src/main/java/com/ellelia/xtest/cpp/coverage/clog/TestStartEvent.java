/*
 * Event marking a test start for a process and holding the test name; its event id is always 0.
 */
package com.ellelia.xtest.cpp.coverage.clog;

import java.util.Properties;

public class TestStartEvent extends Event {

    private final String _testName;

    public TestStartEvent( int pid, String testName ) {
        super( 0, pid );
        _testName = testName;
    }

    public String getTestName() {
        return _testName;
    }

    @Override
    protected void debugGetFields( Properties props ) {
        super.debugGetFields( props );
        props.setProperty( "TEST_NAME", _testName );
    }
}
