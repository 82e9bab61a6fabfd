/*
 * Decodes a binary coverage log into typed events and hands each one to every registered event
 * processor. read opens the file through RecordReader and loops record by record. For each record
 * it stores the kind, process id and payload in fields, and interpretRecordData dispatches on the
 * kind to a reader method that decodes fixed payload offsets into an event. Header records set the
 * byte order later used by the fast-coverage parser. They also fix a per-process offset that
 * getFixedCallId adds to call ids, so ids of a later process are shifted above the highest fixed
 * id seen before its header. Warnings raised by processors are counted per message, and progress
 * and setup problems go back through the connector.
 */
package com.ellelia.xtest.cpp.coverage.clog;

import com.ellelia.xtest.cpp.coverage.CoverageUtil;
import com.ellelia.xtest.cpp.coverage.Logger;
import com.ellelia.xtest.cpp.coverage.map.MapUniqueId;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LogReader {

    /**
     * Callbacks the reader uses to report progress, warnings and setup problems for the file being
     * read, and to obtain pooled instances of decoded test names.
     */
    public static interface ILogReaderConnector {

        public void notifyProgress(File sourceFile, long progress);

        public void reportSetupProblem(File file, String problem, int numberOfOccurences);

        public void logWarnig(File sourceFile, String warning);

        public String getStringFromPool(String s);

    }

    /**
     * Receives every decoded event in iteration order; assigned only in the constructor.
     */
    private Collection<ICoverageEventProcessor> _covEventProcessors = null;

    /**
     * State of the record being interpreted: read overwrites these three fields before each
     * interpretRecordData call, and the read* methods decode from them.
     */
    private int _recordKind = 0;
    private int _processId = 0;
    private byte[] _recordData = null;
    /**
     * Checked before each record; read never clears it, so after cancel every later read on this
     * instance stops before its first record.
     */
    private boolean _canceled = false;

    /**
     * Taken from the latest header record and consulted only by the fast-coverage parser;
     * RecordReader decodes record fields little-endian regardless of it.
     */
    private boolean _isBigEndian = false;
    /**
     * Largest fixed call id seen so far across all processes; its value when a header arrives
     * becomes that process's call id offset.
     */
    private int _maxFuncCallId = 0;

    /**
     * Process id to call id offset, filled on each header record; a second header for the same
     * process replaces the earlier offset.
     */
    private Map<Integer, Integer> _funcCallIdOffsetMap = new HashMap<Integer, Integer>();

    /**
     * Recreated by every read and passed to the processors, so their warnings are counted in
     * _warnings.
     */
    IWarningListener _listener = null;

    private final ILogReaderConnector _connector;
    /**
     * Warning message to its number of occurrences within the current read.
     */
    private final Map<String, Integer> _warnings = new HashMap<String, Integer>();

    //
    // header tags
    //
    private static final int _TAG_HEADER = 0x3000;
    private static final int _TAG_FUNCTION = 0x3010;
    private static final int _TAG_BLOCK = 0x3020;
    private static final int _TAG_STATEMENT = 0x3030;
    private static final int _TAG_DECISION = 0x3050;
    private static final int _TAG_FUNCTION_CALL = 0x3070;
    private static final int _TAG_TEST_CASE_BEGIN = 0x3080;
    private static final int _TAG_FAST_COV = 0x3090;
    private static final int _TAG_BRANCH = 0x30A0;
    private static final int _TAG_CONDITION = 0x30B0;
    private static final int _TAG_CALL = 0x30C0;
    private static final int _TAG_COV_FILE_ID = 0x30D0;

    // test start / stop tags
    private static final int _TAG_TEST_START = 0x2010;
    /**
     * Any record kind other than these constants makes interpretRecordData throw, which aborts the
     * whole read.
     */
    private static final int _TAG_TEST_STOP = 0x2020;

    public LogReader( ILogReaderConnector connector, Collection<ICoverageEventProcessor> covEventProcessors ) {
        _connector = connector;
        _covEventProcessors = covEventProcessors;
    }

    public void read( final File file ) throws LogReaderException {
        Logger.getLogger().info( "Coverage - reading dynamic data file: " + file );
        // Clamped to 1 so an empty file cannot cause a division by zero in the progress
        // computation.
        final long PROGRESS_TOTAL = Math.max( file.length(), 1 );
        final long PROGRESS_PERCENTAGE_STEP = 10;
        long lProcessed = 0;
        long lCurrentProgress = 0;
        long lPreviousProgress = -1;

        // Counts start fresh for each file, since the map lives on the instance.
        _warnings.clear();
        // Each distinct message is logged through the connector only on its first occurrence;
        // later ones only raise its count, and all counts are reported in the finally block.
        _listener = new IWarningListener() {
            @Override
            public void reportWarning( String sMessage ) {
                Integer cnt = _warnings.get( sMessage );
                if( cnt == null ) {
                    _connector.logWarnig( file, sMessage );
                    cnt = Integer.valueOf( 0 );
                }
                _warnings.put( sMessage, Integer.valueOf( cnt.intValue() + 1 ) );
            }
        };
        RecordReader reader = null;
        try {
            reader = new RecordReader( file );
            RecordReader.ClogRecord record = null;
            // Cancellation takes effect between records; a null record means the end of the file
            // was reached.
            while( !_canceled ) {
                record = reader.readRecord();
                if( record == null ) {
                    break;
                }
                //
                // get record data
                //
                _recordKind = record.getKind();
                _processId = record.getProcessId();
                _recordData = record.getData();
                // Counts head plus payload, so the running total equals the file offset of the
                // next record.
                lProcessed += RecordReader._REC_HEAD_LEN + _recordData.length;

                // update total progress if required
                lCurrentProgress = lProcessed * PROGRESS_PERCENTAGE_STEP / PROGRESS_TOTAL;
                if( lCurrentProgress > lPreviousProgress ) {
                    _connector.notifyProgress( file, lCurrentProgress * PROGRESS_PERCENTAGE_STEP );
                    lPreviousProgress = lCurrentProgress;
                }

                //
                // interpret record data
                //
                interpretRecordData( lProcessed, PROGRESS_TOTAL );
            }
        } catch( IOException ioe ) {
            // Every failure leaves as a LogReaderException carrying the reader's byte counts; if
            // the reader could not be created, the counts stay unspecified.
            LogReaderException lre = new LogReaderException( ioe.getMessage(), ioe );
            updateLogReaderExceptionWithBytes( lre, reader );
            throw lre;
        } catch( LogReaderException lre ) {
            updateLogReaderExceptionWithBytes( lre, reader );
            throw lre;
        } catch( Throwable t ) {
            // Any other throwable, such as an index out of range from a payload shorter than its
            // layout, is reported as a corrupted or incomplete file.
            LogReaderException lre = new LogReaderException( Messages.getString( Messages.LogReader_CORRUPTED_OR_INCOMPLETE_DATA_FILE ), t );
            updateLogReaderExceptionWithBytes( lre, reader );
            throw lre;
        } finally {
            // The stream is closed and the collected warning counts are reported even when reading
            // failed.
            if( reader != null ) {
                reader.close();
            }
            for( Map.Entry<String, Integer> entry : _warnings.entrySet() ) {
                _connector.reportSetupProblem( file, entry.getKey(), entry.getValue().intValue() );
            }
        }
        if( _canceled ) {
            Logger.getLogger().info( "Coverage - dynamic data reading cancelled." );
        } else {
            Logger.getLogger().info( "Coverage - finished reading dynamic data file." );
        }
    }

    public void cancel() {
        _canceled = true;
    }

    /**
     * Processors run in collection order; an exception from one skips the rest and aborts the
     * read.
     */
    private void processEvent( Event event ) throws LogReaderException {
        for( ICoverageEventProcessor covEventProcessor : _covEventProcessors ) {
            covEventProcessor.processEvent( event, _listener );
        }
    }

    /**
     * bytesProcessed already includes the current record, so for an unknown kind the message
     * subtracts its length to give the record's start. Example: a 12-byte payload ending at 300
     * started at 300 - (12 + 8) = 280.
     */
    private void interpretRecordData( long bytesProcessed, long bytesTotal ) throws LogReaderException {
        switch( _recordKind ) {
        case _TAG_HEADER:
            readHeaderData();
            // Must follow readHeaderData: stores the highest fixed call id seen before this header
            // as the offset for this process's later call ids.
            _funcCallIdOffsetMap.put( CoverageUtil.getIntegerFromPool( Integer.valueOf( _processId ) ), CoverageUtil.getIntegerFromPool( Integer.valueOf( _maxFuncCallId ) ) );
            break;
        case _TAG_FUNCTION:
            readFunctionData();
            break;
        case _TAG_FUNCTION_CALL:
            readFunctionCallData();
            break;
        case _TAG_STATEMENT:
            readStatementData();
            break;
        case _TAG_BLOCK:
            readBlockData();
            break;
        case _TAG_DECISION:
            readDecisionData();
            break;
        case _TAG_BRANCH:
            readBranchData();
            break;
        case _TAG_CALL:
            readCallData();
            break;
        case _TAG_CONDITION:
            readConditionData();
            break;
        case _TAG_FAST_COV:
            readFastCovData();
            break;
        case _TAG_COV_FILE_ID:
            readCoverageDataFileId();
            break;
        case _TAG_TEST_CASE_BEGIN:
            readTestCaseBegin();
            break;
        case _TAG_TEST_START:
            readTestStart();
            break;
        case _TAG_TEST_STOP:
            readTestStop();
            break;
        default:
            throw new LogReaderException( Messages.getFormatted( Messages.getString( Messages.LogReader_UNKNOWN_RECORD_WARNING_FMT ), //
                    String.valueOf( bytesProcessed - ( _recordData.length + RecordReader._REC_HEAD_LEN ) ), String.valueOf( bytesTotal ), //
                    String.valueOf( _recordKind ), String.valueOf( _processId ), String.valueOf( _recordData.length ) ) );
        }
    }

    private void readHeaderData() throws LogReaderException {
        //@formatter:off
        /*
         * unsigned short:
         *     1 - big endian
         *     0 - little endian
         */
        //@formatter:on
        _isBigEndian = RecordReader.extractUnsignedShort( _recordData, 0 ) != 0;
        // Uses event id -1; the byte-order flag set above stays in effect for later records until
        // the next header.
        processEvent( new HeaderEvent( -1, _processId, _isBigEndian ) );
    }

    /**
     * Payload: static data file id as a short at 0, function definition id as a short at 2; the
     * event id is always 1.
     */
    private void readFunctionData() throws LogReaderException {
        int staticDataFileId = RecordReader.extractUnsignedShort( _recordData, 0 );
        int funcDefId = RecordReader.extractUnsignedShort( _recordData, 2 );
        processEvent( new FunctionEvent( 1, _processId, staticDataFileId, funcDefId ) );
    }

    /**
     * Same layout as a function record, plus the raw call id as an int at offset 4, which becomes
     * the event id after fixing.
     */
    private void readFunctionCallData() throws LogReaderException {
        int staticDataFileId = RecordReader.extractUnsignedShort( _recordData, 0 );
        int funcDefId = RecordReader.extractUnsignedShort( _recordData, 2 );
        int funcCallId = getFixedCallId( RecordReader.extractInt( _recordData, 4 ) );

        // Tracked after fixing, so the next header's offset lies above every id handed out so far.
        if( funcCallId > _maxFuncCallId ) {
            _maxFuncCallId = funcCallId;
        }
        processEvent( new FunctionEvent( funcCallId, _processId, staticDataFileId, funcDefId ) );
    }

    /**
     * Statement records carry no call id: offset 4 holds the statement id, and 0 is passed as call
     * id.
     */
    private void readStatementData() throws LogReaderException {
        int staticDataFileId = RecordReader.extractUnsignedShort( _recordData, 0 );
        int funcDefId = RecordReader.extractUnsignedShort( _recordData, 2 );
        int stmtId = RecordReader.extractInt( _recordData, 4 );
        processEvent( new StatementEvent( stmtId, _processId, staticDataFileId, 0, funcDefId ) );
    }

    /**
     * Layout: file id at 0, definition id at 2, call id at 4 (shifted by getFixedCallId), block id
     * at 8.
     */
    private void readBlockData() throws LogReaderException {
        int staticDataFileId = RecordReader.extractUnsignedShort( _recordData, 0 );
        int funcDefId = RecordReader.extractUnsignedShort( _recordData, 2 );
        int funcCallId = getFixedCallId( RecordReader.extractInt( _recordData, 4 ) );
        int blockId = RecordReader.extractInt( _recordData, 8 );
        processEvent( new BlockEvent( blockId, _processId, staticDataFileId, funcCallId, funcDefId ) );
    }

    /**
     * Block layout plus a one-byte outcome at offset 12; any nonzero byte means true.
     */
    private void readConditionData() throws LogReaderException {
        int staticDataFileId = RecordReader.extractUnsignedShort( _recordData, 0 );
        int funcDefId = RecordReader.extractUnsignedShort( _recordData, 2 );
        int funcCallId = getFixedCallId( RecordReader.extractInt( _recordData, 4 ) );
        int conditionId = RecordReader.extractInt( _recordData, 8 );
        boolean value = _recordData[12] != 0;
        processEvent( new ConditionEvent( conditionId, _processId, staticDataFileId, funcCallId, funcDefId, value ) );
    }

    /**
     * Same layout as condition records, with the decision id at 8 and the outcome byte at 12.
     */
    private void readDecisionData() throws LogReaderException {
        int staticDataFileId = RecordReader.extractUnsignedShort( _recordData, 0 );
        int funcDefId = RecordReader.extractUnsignedShort( _recordData, 2 );
        int funcCallId = getFixedCallId( RecordReader.extractInt( _recordData, 4 ) );
        int decisionId = RecordReader.extractInt( _recordData, 8 );
        boolean value = _recordData[12] != 0;
        processEvent( new DecisionEvent( decisionId, _processId, staticDataFileId, funcCallId, funcDefId, value ) );
    }

    /**
     * Same layout as statement records, with a branch id at offset 4 and call id 0.
     */
    private void readBranchData() throws LogReaderException {
        int staticDataFileId = RecordReader.extractUnsignedShort( _recordData, 0 );
        int funcDefId = RecordReader.extractUnsignedShort( _recordData, 2 );
        int branchId = RecordReader.extractInt( _recordData, 4 );
        processEvent( new BranchEvent( branchId, _processId, staticDataFileId, 0, funcDefId ) );
    }

    /**
     * The int at offset 4 is passed as the event id and, unlike function call ids, is not shifted
     * by getFixedCallId.
     */
    private void readCallData() throws LogReaderException {
        int staticDataFileId = RecordReader.extractUnsignedShort( _recordData, 0 );
        int funcDefId = RecordReader.extractUnsignedShort( _recordData, 2 );
        int callId = RecordReader.extractInt( _recordData, 4 );
        processEvent( new CallEvent( callId, _processId, staticDataFileId, 0, funcDefId ) );
    }

    /**
     * Payload: file id short at 0, unit size byte at 2, error-check flag byte at 3, then coverage
     * data from offset 4 to the end.
     */
    private void readFastCovData() throws LogReaderException {
        int staticDataFileId = RecordReader.extractUnsignedShort( _recordData, 0 );
        byte dataUnitSize = _recordData[2];
        boolean fastCovErrorCheckEnabled = _recordData[3] != 0;
        byte[] dataBuffer = RecordReader.extractBytes( _recordData, 4, _recordData.length - 4 );

        FastCoverageDataParser fastCoverageDataParser = new FastCoverageDataParser( dataUnitSize, dataBuffer, _isBigEndian, fastCovErrorCheckEnabled );

        byte[] data = fastCoverageDataParser.getTable();

        processEvent( new FastCoverageEvent( _processId, staticDataFileId, data ) );
    }

    private void readCoverageDataFileId() throws LogReaderException {
        int staticDataFileId = RecordReader.extractUnsignedShort( _recordData, 0 );
        // The eight bytes after the file id form the unique id of the static data file.
        byte[] staticDataUniqueId = RecordReader.extractBytes( _recordData, 2, 8 );

        processEvent( new CoverageDataFileIdEvent( _processId, staticDataFileId, new MapUniqueId( staticDataUniqueId ) ) );
    }

    private void readTestCaseBegin() throws LogReaderException {
        int iterationId = RecordReader.extractInt( _recordData, 0 );
        // The name starts after the iteration int and leaves out the record's last byte; it is
        // decoded with the native encoding and pooled through the connector.
        String testName = _connector.getStringFromPool( new String( _recordData, 4, _recordData.length - 5, CoverageUtil.getNativeEncoding() ) );
        processEvent( new TestCaseBeginEvent( 0, _processId, testName, iterationId ) );
    }

    private void readTestStart() throws LogReaderException {
        // The whole payload is the test name.
        String testName = _connector.getStringFromPool( new String( _recordData, 0, _recordData.length, CoverageUtil.getNativeEncoding() ) );
        processEvent( new TestStartEvent( _processId, testName ) );
    }

    private void readTestStop() throws LogReaderException {
        processEvent( new TestStopEvent( _processId ) );
    }

    /**
     * Turns a raw fast-coverage buffer into one byte per element: 0 uncovered, 1 covered, 2
     * corrupted.
     */
    private static class FastCoverageDataParser {

        //@formatter:off
        /*
        * data unit size 0 means bit mode: every bit holds the coverage of one element
        * (only the low 4 bits of each byte when error checking is enabled, the high
        * 4 bits then repeat them);
        * otherwise every element occupies _covDataUnitSize bytes.
        */
        //@formatter:on
        private final byte[] _dataBuffer;
        private final int _covDataUnitSize;

        protected boolean _isBigEndian;

        private final boolean _fastCovErrorCheckEnabled;

        private static final int BIT_MODE = 0;

        public FastCoverageDataParser( int covDataUnitSize, byte[] dataBuffer, boolean isBigEndian, boolean fastCovErrorCheckEnabled ) {
            _dataBuffer = dataBuffer;
            _covDataUnitSize = covDataUnitSize;
            _isBigEndian = isBigEndian;
            _fastCovErrorCheckEnabled = fastCovErrorCheckEnabled;
        }

        /**
         * Element count: in bit mode 8 per byte, or 4 with error checking; otherwise the length
         * divided by the unit size, dropping a trailing partial unit. Example: 3 bytes give 24 or
         * 12 entries, and 10 bytes at unit size 4 give 2.
         */
        public byte[] getTable() {
            int size = 0;
            if( _covDataUnitSize == FastCoverageDataParser.BIT_MODE ) {
                if( _fastCovErrorCheckEnabled ) {
                    // in bit mode we use 4 bits instead of 1 (in 1 byte) to detect coverage corruption
                    size = _dataBuffer.length * 4;
                } else {
                    size = _dataBuffer.length * 8;
                }
            } else {
                size = _dataBuffer.length / _covDataUnitSize;
            }

            byte[] table = new byte[size];

            // now iterate over all _dataBuffer entries
            for( int i = 0; i < size; i++ ) {
                table[i] = getCoverageValue( i );

            }
            // Runs after the table is filled because it overwrites whole groups of four entries.
            if( _fastCovErrorCheckEnabled && _covDataUnitSize == FastCoverageDataParser.BIT_MODE ) {
                checkBitCoverageDataConsistency( table );
            }
            return table;
        }

        /**
         * Each byte's high nibble must repeat its low nibble. Example: 0x55 passes, while 0x35
         * fails at byte i and entries 4i to 4i+3 become 2.
         */
        private void checkBitCoverageDataConsistency( byte[] table ) {
            for( int i = 0; i < _dataBuffer.length; i++ ) {
                // compare _dataBuffer[i] parity bits, if there is an inconsistency, set coverage cell to UNKNOWN
                if( ( _dataBuffer[i] >>> 4 & 0xF ) != ( _dataBuffer[i] & 0xF ) ) {
                    Logger.getLogger().debug( "Bit coverage corruption detected at coverage cell[" + i + "]: " + Integer.toBinaryString( _dataBuffer[i] ) );
                    for( int j = 0; j < 4; j++ ) {
                        table[i * 4 + j] = 2;
                    }
                }
            }
        }

        private byte getCoverageValue( int i ) {
            byte b = 0;
            if( _covDataUnitSize == FastCoverageDataParser.BIT_MODE ) {
                // Example: element 5 is bit 1 of byte 1 with checking on, and bit 5 of byte 0 with
                // it off.
                int iByte = i / ( _fastCovErrorCheckEnabled ? 4 : 8 );
                int iBit = i % ( _fastCovErrorCheckEnabled ? 4 : 8 );

                // 1 for covered statements / blocks
                // 0 for uncovered statements / blocks
                b = ( _dataBuffer[iByte] & 1 << iBit ) != 0 ? //
                        (byte)1 : 0;

            } else {
                if( _fastCovErrorCheckEnabled ) {
                    ByteBuffer covStmtByteBuffer = ByteBuffer.wrap( _dataBuffer, i * _covDataUnitSize, _covDataUnitSize );
                    // Units are read in the byte order announced by the latest header record.
                    covStmtByteBuffer.order( _isBigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN );
                    int coverageBufferValue = 0;
                    if( _covDataUnitSize == 2 ) {
                        coverageBufferValue = covStmtByteBuffer.getShort();
                    } else if( _covDataUnitSize == 4 ) {
                        coverageBufferValue = covStmtByteBuffer.getInt();
                    } else {
                        // Other unit sizes leave the value 0, so those elements read as uncovered.
                        Logger.getLogger().debug( "Invalid _covDataUnitSize used: " + _covDataUnitSize + ", no coverage info will be reported." );
                    }
                    // A covered element stores its own 1-based index. Example: element i = 2
                    // storing 3 is covered, storing 0 is uncovered, storing 7 is corrupted.
                    int currentElement = i + 1;
                    if( coverageBufferValue == 0 ) {
                        // Not covered yet
                        b = 0;

                    } else if( currentElement == coverageBufferValue ) {
                        // correct value
                        b = 1;

                    } else {
                        Logger.getLogger().debug( "Int coverage corruption detected at element:" + currentElement + ", value found was:" + coverageBufferValue );
                        // 2 for corrupted (inconsistent) coverage data
                        b = 2;
                    }
                } else {

                    // Every byte of each unit is tested; any nonzero value means covered.
                    for( int k = 0; k < _covDataUnitSize; k++ ) {
                        if( _dataBuffer[i * _covDataUnitSize + k] != 0 ) {
                            b = 1;
                        }
                    }
                }
            }
            return b;
        }

    }//end class FastCoverageDataParser

    /**
     * Without a reader both counts keep BYTES_UNSPECIFIED.
     */
    private void updateLogReaderExceptionWithBytes( LogReaderException lre, RecordReader reader ) {
        if( reader != null ) {
            lre.setReadBytes( reader.getReadBytes() );
            lre.setTotalBytes( reader.getTotalBytes() );
        }
    }

    /**
     * Ids 0 and 1 pass unchanged, as do ids of a process with no header yet. Example: a header for
     * process 7 arrives when the maximum fixed id is 40, so raw id 5 in that process becomes 45.
     */
    private int getFixedCallId( int callId ) {
        if( callId > 1 ) {
            Integer funcCallIdOffset = _funcCallIdOffsetMap.get( _processId );
            if( funcCallIdOffset != null ) {
                callId += funcCallIdOffset.intValue();
            }
        }
        return callId;
    }
}
