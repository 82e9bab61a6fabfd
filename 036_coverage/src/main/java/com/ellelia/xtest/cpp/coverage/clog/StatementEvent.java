/*
 * Coverage hit for one statement; LogReader passes 0 as its function call id.
 */
package com.ellelia.xtest.cpp.coverage.clog;

public class StatementEvent extends FunctionMemberEvent {

    public StatementEvent( int id, int pid, int staticDataFileId, int functionCallId, int functionDefId ) {
        super( id, pid, staticDataFileId, functionCallId, functionDefId );
    }

}
