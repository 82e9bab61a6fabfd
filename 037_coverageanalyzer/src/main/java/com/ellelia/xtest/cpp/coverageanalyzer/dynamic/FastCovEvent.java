/*
 * Decodes a raw coverage buffer captured for one process into per-function arrays of covered
 * flags, and keeps the result after the first calculation. getCoverageInfos runs the subclass's
 * calculateCoverageInfos once and caches it. The subclasses walk the function table and read
 * single cells through getCoverageValue, which chooses one of three layouts based on the unit size
 * and the error-check flag. Any corruption found while decoding is recorded in a flag that the
 * caller can read afterwards.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

import com.ellelia.xtest.cpp.util.coverage.statical.FastCoverageTabElement;
import com.ellelia.xtest.cpp.util.coverage.statical.Function;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

public abstract class FastCovEvent extends Event {

  protected final int _staticDataFileId;
  protected byte[] _dataBuffer = null;

  /**
   * Defines unit of a single cell.
   * 0 is for bit model (multiple values stored in one cell - bits).
   * Any other value is the number of bytes of a cell holding one value.
   */
  protected int _covDataUnitSize = 0;
  protected boolean _corruptionDetected = false;
  protected boolean _isBigEndian = false;
  protected boolean _fastCovErrorCheckEnabled = false;

  /**
   * Filled by the first getCoverageInfos call; later calls return it unchanged, whatever tables
   * they pass.
   */
  protected Map<String, boolean[]> _aCoverageInfos = null;

  protected static final int BIT_MODE = 0;

  protected FastCovEvent(int pid, 
      int staticDataFileId, 
      int covDataUnitSize,
      byte[] dataBuffer,
      boolean isBigEndian,
      boolean fastCovErrorCheckEnabled) {
    super(0, pid);
    _staticDataFileId = staticDataFileId;
    _dataBuffer = dataBuffer;
    _covDataUnitSize = covDataUnitSize;
    _isBigEndian = isBigEndian;
    _fastCovErrorCheckEnabled = fastCovErrorCheckEnabled;
  }

  public int getStaticDataFileId() {
    return _staticDataFileId;
  }

  public Map<String, boolean[]> getCoverageInfos(FastCoverageTabElement[] functionOffsets,
                                                 Map<String, Function> functions) {
    if (_aCoverageInfos == null) {
      _aCoverageInfos = calculateCoverageInfos(functionOffsets, functions);
    }
    return _aCoverageInfos;
  }

  /**
   * Set by the consistency checks that run during calculateCoverageInfos, so it should be read
   * after getCoverageInfos.
   */
  public boolean getCorruptionDetected() {
    return _corruptionDetected;
  }

  protected abstract Map<String, boolean[]> calculateCoverageInfos(FastCoverageTabElement[] functionOffsets,
                                                 Map<String, Function> functions);

  /**
   * With error checking in bit mode, the high nibble of each byte must mirror the low one: 0x55
   * passes, while 0x51 flags corruption. Every byte is checked, and each mismatch is logged.
   */
  protected void checkBitCoverageDataConsistency() {
    for (int i = 0; i < _dataBuffer.length; i++) {
      if (((_dataBuffer[i] >>> 4) & 0xf) != (_dataBuffer[i] & 0xf)) {
        Logger.getLogger().debug("Bit coverage corruption detected at coverage cell[" + i + "]: " + Integer.toBinaryString(_dataBuffer[i]));
        _corruptionDetected = true;
      }
    }
  }

  protected boolean getCoverageValue(int i) {
    boolean b = false;
    if (_covDataUnitSize == BIT_MODE) {
      // With error checking, only the low four bits of each byte hold values, so index 5 reads bit
      // 1 of byte 1; without it, index 5 reads bit 5 of byte 0.
      int iByte = i / (_fastCovErrorCheckEnabled ? 4 : 8);
      int iBit = i % (_fastCovErrorCheckEnabled ? 4 : 8);
      b = (_dataBuffer[iByte] & (1 << iBit)) != 0;
    } else if (_fastCovErrorCheckEnabled) {
      ByteBuffer covStmtByteBuffer = ByteBuffer.wrap(_dataBuffer, i * _covDataUnitSize, _covDataUnitSize);
      covStmtByteBuffer.order((_isBigEndian) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
      int coverageBufferValue = 0;
      if (_covDataUnitSize == 2) {
        coverageBufferValue = covStmtByteBuffer.getShort();
      } else if (_covDataUnitSize == 4) {
        coverageBufferValue = covStmtByteBuffer.getInt();
      } else {
        // If used will result in no coverage information to be reported
        // at all.
        Logger.getLogger().debug("Invalid _covDataUnitSize used: " + _covDataUnitSize +
                ", no coverage info will be reported.");
      }
      // A checked cell must hold its own 1-based index or zero. For i = 3, a value of 4 means
      // covered and 0 means not covered; anything else, such as 7, counts as corruption and not
      // covered.
      int currentElement = i + 1;
      if (coverageBufferValue == 0) {
         b = false;
      } else if (currentElement == coverageBufferValue) {
        b = true;
      } else {
        Logger.getLogger().debug("Int coverage corruption detected at element:"
          + currentElement + ", value found was:" + coverageBufferValue);
        _corruptionDetected = true;
        b = false;
      }
    
    } else {
      // Every byte of each cell is tested, so byte order does not matter here.
      for (int k = 0; k < _covDataUnitSize; k++) {
        b |= (_dataBuffer[i * _covDataUnitSize + k] != 0);
      }
    }

    return b; 
  }

  protected boolean fastCovErrorCheckEnabled() {
    return _fastCovErrorCheckEnabled;
  }

  /**
   * Changing this after the first getCoverageInfos call does not alter the cached result.
   */
  public void setFastCovErrorCheckEnabled(boolean fastCovErrorCheckEnabled) {
    _fastCovErrorCheckEnabled = fastCovErrorCheckEnabled;
  }
}
