/*
 * Runs an "anchor" command for one file and treats it as failed unless it ends with empty standard
 * error and no confirmation prompt. An interaction handler is installed before the run. It answers
 * each standard-output line and records whether any line contained a question mark, and
 * executeCommand reads that flag once the run returns.
 */
package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.internal.VCMProcessRunner;
import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;

import java.io.File;

/**
 * Anchor file in repository.
 */
public class ARAnchor extends ARFileCommand {

  private final String _sComment;

  public ARAnchor(ARSourceControl scontrol, File file, String sComment) {
    super(scontrol, file);
    _sComment = UString.getNotNull(sComment);
  }

  @Override
  protected String[] getCommand() {
    return getFullCommand(new String[] { ANCHOR, COMMENT_FLAG, prepareCommentArg(_sComment), getQuotedPath() });
  }

  @Override
  public int executeCommand() throws SourceControlException {
    // A fresh handler per call keeps the query flag from carrying over between runs, and it is set
    // before the superclass run so it sees output from process start.
    AnchorInteractionHandler handler = new AnchorInteractionHandler();
    setInteractionHandler(handler);
    super.executeCommand();
    if (!UString.isEmptyTrimmed(getStdErr())) {
      throw new ExplainedSourceControlException(getStdErr());
    }

    // A detected prompt counts as failure even though input was sent; otherwise 0 is returned
    // whatever exit code the superclass run reported.
    if (handler.isQueryDetected()) {
      throw new ExplainedSourceControlException("Anchor failed");
    }
    return 0;
  }

  @Override
  protected String getId() {
    return ANCHOR;
  }

  private static final String ANCHOR = "anchor";

  private static final class AnchorInteractionHandler implements VCMProcessRunner.IInteractionHandler {

    private boolean _bDetectQuery = false;

    AnchorInteractionHandler() {
    }

    @Override
    public void processStarted(VCMProcessRunner.InputSender sender) {
      // do nothing
    }

    @Override
    public void outputReceived(int streamId, String sLine, VCMProcessRunner.InputSender sender) {
      // a question mark in the output means the command asks for confirmation
      if (1 == streamId) {
        // Input is sent after every stream 1 line, whether or not it held a question mark; other
        // streams are ignored.
        if (!_bDetectQuery && -1 != sLine.indexOf('?')) {
          _bDetectQuery = true;
        }
        sender.sendInput();
      }
    }

    private boolean isQueryDetected() {
      return _bDetectQuery;
    }

  }
}
