/*
 * Reads a history file into FlowTreeInputData, using a workspace file matcher and a progress
 * monitor, and reports the outcome as a ReadResult. Each ReadResult carries a status and at most
 * one of an error message or the input data, the others left null.
 */
package com.ellelia.xtest.testassist.api.flow.reader;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.testassist.api.flow.FlowTreeInputData;

import java.io.File;

public interface IInputDataReader {

    public enum ReadStatus {
        Failed, Succeeded, Cancelled, UnrecognizedInput
    };

    public final class ReadResult {
        private final ReadStatus _status;
        private final String _sErrorMessage;
        private final FlowTreeInputData _inputData;

        /**
         * The flag picks the status: true gives Cancelled, false gives UnrecognizedInput; neither
         * carries a message or data.
         */
        public ReadResult( boolean cancelled ) {
            this( cancelled ? ReadStatus.Cancelled : ReadStatus.UnrecognizedInput, null, null );
        }

        /**
         * Always gives Failed status, with the given message and no data.
         */
        public ReadResult( String sErrorMessage ) {
            this( ReadStatus.Failed, sErrorMessage, null );
        }

        public ReadResult( FlowTreeInputData inputData ) {
            this( ReadStatus.Succeeded, null, inputData );
        }

        private ReadResult( ReadStatus status, String sErrorMessage, FlowTreeInputData inputData ) {
            _status = status;
            _sErrorMessage = sErrorMessage;
            _inputData = inputData;
        }

        public ReadStatus getStatus() {
            return _status;
        }

        public String getErrorMessage() {
            return _sErrorMessage;
        }

        public FlowTreeInputData getInputData() {
            return _inputData;
        }
    }

    public ReadResult readInputData( File historyFile,
                                     IWorkspaceFilesMatcher matcher, IProgressMonitor monitor );
}
