package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.cpp.coverageanalyzer.Messages;
import com.ellelia.xtest.cpp.util.ObjectPool;
import com.ellelia.xtest.cpp.util.coverage.statical.CoverageUtil;
import com.ellelia.xtest.cpp.util.coverage.statical.MapUniqueId;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("PMD.ExcessiveClassLength")
public class LogReader {
  private Collection<ICoverageEventProcessor> _covEventProcessors = null;
  private int _recordKind = 0;
  private int _processId = 0;
  private byte _recordData[] = null;
  private ObjectPool<String> _strPool = null;
  private boolean _canceled = false;
  private boolean _isBigEndian = false;
  private int _maxFuncCallId = 0;
  /**
   * Per process id, the highest call id seen before that process's header, used as its call id
   * offset.
   */
  private Map<Integer, Integer> _funcCallIdOffsetMap = new HashMap<>();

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
  private static final int _TAG_TEST_START = 0x2010;
  private static final int _TAG_TEST_STOP = 0x2020;

  public LogReader(ObjectPool<String> strPool, Collection<ICoverageEventProcessor> covEventProcessors) {
    _strPool = strPool;
    _covEventProcessors = covEventProcessors;
  }

  /**
   * Reads dynamic data file record by record and passes the resulting events to the processors.
   */
  public void read(File file, IConsole console) {
    Logger.getLogger().info("Coverage - reading dynamic data file: " + file);

    // At least 1 so an empty file does not divide by zero.
    final long PROGRESS_TOTAL = Math.max(file.length(), 1);
    final long PROGRESS_PERCENTAGE_STEP = 10L; // 10% increase
    long lProcessed = 0L;
    long lCurrentProgress = 0L;
    long lPreviousProgress = -1L;

    RecordReader reader = null;
    try {
      reader = new RecordReader(file);
      RecordReader.Record record;
      // Stops between records on cancel; events already sent stay with the processors.
      while (!_canceled && (record = reader.readRecord()) != null) {
        _recordKind = record.getKind();
        _processId = record.getProcessId();
        _recordData = record.getData();
        // record length + (4bytes + 4bytes) for recordKind and processId
        lProcessed += (_recordData.length + 8);
        // Counts finished tenths of the file: 2500 of 10000 bytes read gives 2, printed as 20%.
        lCurrentProgress = (lProcessed * PROGRESS_PERCENTAGE_STEP) / PROGRESS_TOTAL;
        // inform about increase by step defined
        if (lCurrentProgress > lPreviousProgress) {
          console.writeln(Messages.getFormatted(Messages.COLLECTING_COVERAGE_DATA,
                                                new Object[] { file, String.valueOf(lCurrentProgress * PROGRESS_PERCENTAGE_STEP) }));
          lPreviousProgress = lCurrentProgress;
        }
        interpretRecordData();
      }
    }
    catch (IOException e) {
      Logger.getLogger().warn("IOException while reading coverage data file " + e);
    }
    finally {
      if (reader != null) {
        reader.close();
      }
    }
    if (_canceled) {
      Logger.getLogger().info("Coverage - dynamic data reading cancelled.");
    }
    else {
      Logger.getLogger().info("Coverage - finished reading dynamic data file.");
    }
  }

  public void cancel() {
    _canceled = true;
  }

  private void processEvent(Event event) {
    for (ICoverageEventProcessor covEventProcessor : _covEventProcessors) {
      covEventProcessor.processEvent(event);
    }
  }

  /**
   * Record data is taken from the fields set in read, so this must run right after they are
   * filled.
   */
  private void interpretRecordData() {
    switch (_recordKind) {
      case _TAG_HEADER:
        readHeaderData();

        // A later process's call ids start above every call id seen before its header, so joined
        // logs do not collide.
        _funcCallIdOffsetMap.put(CoverageUtil.getIntegerFromPool(_processId),
                                 CoverageUtil.getIntegerFromPool(_maxFuncCallId));
        break;

      case _TAG_FUNCTION:
        readFunctionData();
        break;

      case _TAG_BLOCK:
        readBlockData();
        break;

      case _TAG_STATEMENT:
        readStatementData();
        break;

      case _TAG_DECISION:
        readDecisionData();
        break;

      case _TAG_FUNCTION_CALL:
        readFunctionCallData();
        break;

      case _TAG_TEST_CASE_BEGIN:
        readTestCaseBegin();
        break;

      case _TAG_FAST_COV:
        readFastCovData();
        break;

      case _TAG_BRANCH:
        readBranchData();
        break;

      case _TAG_CONDITION:
        readConditionData();
        break;

      case _TAG_CALL:
        readCallData();
        break;

      case _TAG_COV_FILE_ID:
        readCoverageDataFileId();
        break;

      case _TAG_TEST_START:
        readTestStart();
        break;

      case _TAG_TEST_STOP:
        readTestStop();
        break;

      default:
        // Unknown records are skipped so the remaining records still get read.
        Logger.getLogger().warn("Unknown record!");
    }
  }

  private void readHeaderData() {
    Logger.getLogger().info("Insure Module Execution Header");
    // A nonzero first field marks big-endian data; this setting is used for fast coverage records
    // that follow.
    _isBigEndian = ((RecordReader.extractUnsignedShort(_recordData, 0)) != 0);
  }

  private void readFunctionData() {
    int staticDataFileId = RecordReader.extractUnsignedShort(_recordData, 0);
    int funcDefId = RecordReader.extractUnsignedShort(_recordData, 2);
    // Plain function records always use 1 as their call id.
    processEvent(new FunctionEvent(1, _processId, staticDataFileId, funcDefId));
  }

  private void readFunctionCallData() {
    int staticDataFileId = RecordReader.extractUnsignedShort(_recordData, 0);
    int funcDefId = RecordReader.extractUnsignedShort(_recordData, 2);
    int funcCallId = RecordReader.extractInt(_recordData, 4);
    // maintain maxFuncCallId here, in case separate process executions
    // may collide when reporting other call related ids
    funcCallId = getFixedCallId(funcCallId);

    // Tracks the shifted maximum, so each later header's offset covers all earlier processes.
    if (funcCallId > _maxFuncCallId) {
      _maxFuncCallId = funcCallId;
    }

    processEvent(new FunctionEvent(funcCallId, _processId, staticDataFileId, funcDefId));
  }

  private void readStatementData() {
    int staticDataFileId = RecordReader.extractUnsignedShort(_recordData, 0);
    int funcDefId = RecordReader.extractUnsignedShort(_recordData, 2);
    // For statements - stmtId is just a single integer value, no need to make call id offset
    int stmtId = RecordReader.extractInt(_recordData, 4);

    // Statements have no call id, so 0 is passed.
    processEvent(new StatementEvent(stmtId, _processId, staticDataFileId, 0, funcDefId));
  }

  private void readBlockData() {
    int staticDataFileId = RecordReader.extractUnsignedShort(_recordData, 0);
    int funcDefId = RecordReader.extractUnsignedShort(_recordData, 2);
    int funcCallId = RecordReader.extractInt(_recordData, 4);
    funcCallId = getFixedCallId(funcCallId);
    int blockId = RecordReader.extractInt(_recordData, 8);
    processEvent(new BlockEvent(blockId, _processId, staticDataFileId, funcCallId, funcDefId));
  }

  private void readConditionData() {
    int staticDataFileId = RecordReader.extractUnsignedShort(_recordData, 0);
    int funcDefId = RecordReader.extractUnsignedShort(_recordData, 2);
    int funcCallId = RecordReader.extractInt(_recordData, 4);
    funcCallId = getFixedCallId(funcCallId);
    int conditionId = RecordReader.extractInt(_recordData, 8);
    // Byte 12 holds the boolean outcome; any nonzero value counts as true.
    boolean value = _recordData[12] != 0;
    processEvent(new ConditionEvent(conditionId, _processId, staticDataFileId, funcCallId, funcDefId, value));
  }

  private void readDecisionData() {
    int staticDataFileId = RecordReader.extractUnsignedShort(_recordData, 0);
    int funcDefId = RecordReader.extractUnsignedShort(_recordData, 2);
    int funcCallId = RecordReader.extractInt(_recordData, 4);
    funcCallId = getFixedCallId(funcCallId);
    int decisionId = RecordReader.extractInt(_recordData, 8);
    boolean value = _recordData[12] != 0;
    processEvent(new DecisionEvent(decisionId, _processId, staticDataFileId, funcCallId, funcDefId, value));
  }

  private void readBranchData() {
    int staticDataFileId = RecordReader.extractUnsignedShort(_recordData, 0);
    int funcDefId = RecordReader.extractUnsignedShort(_recordData, 2);
    // For branches - branchId is just a single integer value, no need to make call id offset
    int branchId = RecordReader.extractInt(_recordData, 4);
    processEvent(new BranchEvent(branchId, _processId, staticDataFileId, 0, funcDefId));
  }

  private void readCallData() {
    int staticDataFileId = RecordReader.extractUnsignedShort(_recordData, 0);
    int funcDefId = RecordReader.extractUnsignedShort(_recordData, 2);
    // For calls - callId is just a single integer value, no need to make call id offset
    int callId = RecordReader.extractInt(_recordData, 4);
    processEvent(new CallEvent(callId, _processId, staticDataFileId, 0, funcDefId));
  }

  /**
   * Layout: file id in bytes 0-1, unit size in byte 2, error check flag in byte 3, coverage data
   * from byte 4 on.
   */
  private void readFastCovData() {
    int staticDataFileId = RecordReader.extractUnsignedShort(_recordData, 0);
    byte dataUnitSize = _recordData[2];
    boolean fastCovErrorCheckEnabled = _recordData[3] != 0;
    byte[] dataBuffer = RecordReader.extractBytes(_recordData, 4, _recordData.length - 4);
    FastCoverageDataParser fastCoverageDataParser = new FastCoverageDataParser(dataUnitSize,
                                                                               dataBuffer,
                                                                               _isBigEndian,
                                                                               fastCovErrorCheckEnabled);
    byte[] data = fastCoverageDataParser.getTable();
    processEvent(new FastCoverageEvent(_processId, staticDataFileId, data));
  }

  private void readCoverageDataFileId() {
    int staticDataFileId = RecordReader.extractUnsignedShort(_recordData, 0);
    // Eight bytes after the file id form the unique id of the static data.
    byte[] staticDataUniqueId = RecordReader.extractBytes(_recordData, 2, 8);
    processEvent(new CoverageDataFileIdEvent(_processId,
                                             staticDataFileId,
                                             new MapUniqueId(staticDataUniqueId)));
  }

  @SuppressWarnings("PMD.UnusedPrivateMethod")
  private void readTestCaseBegin() {
    // Test case begin records are ignored.
  }

  private void readTestStart() {
    // The whole record body is the test name, decoded with the default charset and shared through
    // the pool.
    String testName = _strPool.get(new String(_recordData, 0, _recordData.length));
    processEvent(new TestStartEvent(_processId, testName));
  }

  private void readTestStop() {
    processEvent(new TestStopEvent(_processId));
  }

  /**
   * @param callId - call id read from the log; ids of a later process execution are shifted by
   * an offset to avoid collisions after joining multiple dynamic coverage log files
   * @return - collision free call id
   */
  private int getFixedCallId(int callId) {
    // call ids 0 and 1 are left unchanged
    if (callId > 1) {
      Integer funcCallIdOffset = _funcCallIdOffsetMap.get(_processId);
      // A process with no header record gets no shift.
      if (funcCallIdOffset != null) {
        callId += funcCallIdOffset;
      }
    }
    return callId;
  }

  /**
   * Parser handling different coverage data types - bit / byte / integer.
   */
  @SuppressWarnings({ "PMD.SingularField", "PMD.UnusedPrivateField", "PMD.UnusedLocalVariable" })
  private static class FastCoverageDataParser {
    private final byte _dataBuffer[];
    private final int _covDataUnitSize;
    protected boolean _isBigEndian;
    private final boolean _fastCovErrorCheckEnabled;

    // Each element in table has one bit and it is bit level coverage.
    private static final int BIT_MODE = 0;

    public FastCoverageDataParser(int covDataUnitSize,
                                  byte[] dataBuffer,
                                  boolean isBigEndian,
                                  boolean fastCovErrorCheckEnabled) {
      _dataBuffer = dataBuffer;
      _covDataUnitSize = covDataUnitSize;
      _isBigEndian = isBigEndian;
      _fastCovErrorCheckEnabled = fastCovErrorCheckEnabled;
    }

    /**
     * Parses data buffer and maps its contents to coverage byte table.
     * Bit representation: FALSE=0; TRUE=1; CORRUPTED=2
     */
    public byte[] getTable() {
      int size = 0;

      if (_covDataUnitSize == BIT_MODE) {
        if (_fastCovErrorCheckEnabled) {
          /*
           * With error checking each byte holds 4 coverage bits in its
           * low half, mirrored in its high half for consistency checks.
           */
          size = _dataBuffer.length * 4;
        }
        else {
          /*
           * Each byte in buffer is used for 8 bits coverage information,
           * therefore it can be transformed to table where each bit
           * representation is translated to byte.
           */
          size = _dataBuffer.length * 8;
        }
      }
      else {
        // Trailing bytes that do not fill a whole unit are ignored: 10 bytes with unit size 4
        // gives 2 elements.
        size = _dataBuffer.length / _covDataUnitSize;
      }
      byte[] table = new byte[size];

      for (int i = 0; i < size; i++) {
        table[i] = getCoverageValue(i);
      }
      // Runs after decoding so CORRUPTED marks override the values just read.
      if (_fastCovErrorCheckEnabled && _covDataUnitSize == BIT_MODE) {
        checkBitCoverageDataConsistency(table);
      }
      return table;
    }

    private void checkBitCoverageDataConsistency(byte[] table) {
      for (int i = 0; i < _dataBuffer.length; i++) {
        /*
         * The high half of each byte must equal its low half;
         * otherwise the memory has been corrupted.
         */
        if ((_dataBuffer[i] >>> 4 & 0x0F) != (_dataBuffer[i] & 0x0F)) {
          Logger.getLogger().debug("Bit coverage corruption detected at coverage cell["
                                   + i
                                   + "]: "
                                   + Integer.toBinaryString(_dataBuffer[i]));

          // Mark all 4 cells represented by this byte as corrupted.
          for (int j = 0; j < 4; j++) {
            table[4 * i + j] = FastCoverageEvent.CORRUPTED;
          }
        }
      }
    }

    private byte getCoverageValue(int i) {
      byte b = 0;

      if (_covDataUnitSize == BIT_MODE) { // 0 is BIT coverage
        // With error checking only the low 4 bits hold data; element 5 is then byte 1, bit 1.
        int iByte = i / (_fastCovErrorCheckEnabled ? 4 : 8);
        int iBit = i % (_fastCovErrorCheckEnabled ? 4 : 8);
        b = ((_dataBuffer[iByte] & (1 << iBit)) != 0 ? FastCoverageEvent.TRUE
                                                    : FastCoverageEvent.FALSE);
      }
      else {
        /*
         * Integer coverage
         *
         * Coverage stored in integer units
         * - unit (byte) index: [0] [1] [2] [3] ... [10]
         * - unit (int) index: [ 0 ] [ 1 ] ...
         * 0 - no coverage
         * N - coverage in test
         *
         * Byte coverage:
         * - unit (byte) index: [0] [1] [2] [3] [4]
         * 0 - no coverage
         * not - coverage in test
         */
        if (_fastCovErrorCheckEnabled) {
          // A covered unit holds its 1-based element index
          ByteBuffer covStmtByteBuffer = ByteBuffer.wrap(_dataBuffer,
                                                         i * _covDataUnitSize,
                                                         _covDataUnitSize);
          covStmtByteBuffer.order(_isBigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

          int coverageBufferValue = 0;
          // Only unit sizes 2 and 4 are read here; any other size reads as 0 and so reports FALSE.
          if (_covDataUnitSize == 2) {
            coverageBufferValue = covStmtByteBuffer.getShort();
          }
          else if (_covDataUnitSize == 4) {
            coverageBufferValue = covStmtByteBuffer.getInt();
          }
          else {
            Logger.getLogger()
                  .debug("Invalid _covDataUnitSize used: "
                         + _covDataUnitSize
                         + ", no coverage info will be reported.");
          }
          // Element index 0 is stored as 1 so that 0 can still mean not covered.
          int currentElement = i + 1;

          if (coverageBufferValue == 0) {
            b = FastCoverageEvent.FALSE;
          }
          else if (currentElement == coverageBufferValue) {
            b = FastCoverageEvent.TRUE;
          }
          else {
            Logger.getLogger()
                  .debug("Int coverage corruption detected"
                         + " at element:"
                         + currentElement
                         + ", value found was:"
                         + coverageBufferValue);
            b = FastCoverageEvent.CORRUPTED;
          }
        }
        else {
          // Without error checking every byte of each unit is looked at; any nonzero
          // value means covered.
          b = FastCoverageEvent.FALSE;
          for (int k = 0; k < _covDataUnitSize; k++) {
            if (_dataBuffer[i * _covDataUnitSize + k] != 0) {
              b = FastCoverageEvent.TRUE;
            }
          }
        }
      }
      return b;
    }
  }
}
