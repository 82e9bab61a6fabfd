/*
 * Marks a test stop for a process, with event id 0.
 */
package com.ellelia.xtest.cpp.coverage.clog;

public class TestStopEvent extends Event {

    public TestStopEvent( int pid ) {
        super( 0, pid );
    }

}
