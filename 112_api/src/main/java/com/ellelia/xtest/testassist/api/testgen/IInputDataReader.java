package com.ellelia.xtest.testassist.api.testgen;

import com.ellelia.xtest.testassist.api.flow.FlowTreeInputData;

import java.io.File;

/**
 * Base interface for all services reading input data.
 */
public interface IInputDataReader {

  /**
   * Constants identifying the output status.
   */
  enum ReadStatus {
    Failed,               // error during processing
    Succeeded,            // reading succeeded
    UnrecognizedInput     // input not recognized
  }

  /**
   * Returns result of the input data reading.
   * @param whenSource file with the input data
   */
  ReadResult readInputData(File whenSource);

  /**
   * Immutable result whose status fixes which fields are set: Succeeded carries only input data,
   * Failed only an error message, UnrecognizedInput neither.
   */
  final class ReadResult {
    private final ReadStatus _status;
    private final String _sErrorMessage;
    private final FlowTreeInputData _inputData;

    /**
     * Default result means the reader did not recognize the input, so both getters return null.
     */
    public ReadResult() {
      this(ReadStatus.UnrecognizedInput, null, null);
    }

    /**
     * A failure carries the message but no input data.
     */
    public ReadResult(String sErrorMessage) {
      this(ReadStatus.Failed, sErrorMessage, null);
    }

    /**
     * A success has a null error message, so callers should check the status rather than the
     * message.
     */
    public ReadResult( FlowTreeInputData inputData ) {
      this(ReadStatus.Succeeded, null, inputData);
    }

    private ReadResult(ReadStatus status, String sErrorMessage, FlowTreeInputData inputData) {
      _status = status;
      _sErrorMessage = sErrorMessage;
      _inputData = inputData;
    }

    /**
     * Returns status of the reading.
     */
    public ReadStatus getStatus() {
      return _status;
    }

    /**
     * Returns description of the reading failure.
     */
    public String getErrorMessage() {
      return _sErrorMessage;
    }

    /**
     * Returns a tree with read values.
     */
    public FlowTreeInputData getInputData() {
      return _inputData;
    }
  }
}
