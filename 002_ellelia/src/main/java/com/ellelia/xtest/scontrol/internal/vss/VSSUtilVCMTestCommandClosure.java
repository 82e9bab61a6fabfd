package com.ellelia.xtest.scontrol.internal.vss;

import com.ellelia.xtest.scontrol.internal.VCMCommand;
import com.ellelia.xtest.scontrol.internal.VCMProcessRunner;

/**
 * Interaction handler of the command that probes the SourceSafe command line client: every line the
 * client prints is answered with an empty line, so that a prompt (for example for a user name or a
 * database) cannot block the probe.
 */
final class VSSUtilVCMTestCommandClosure implements VCMProcessRunner.IInteractionHandler {

  private final VCMCommand _command;

  VSSUtilVCMTestCommandClosure( VCMCommand command ) {
    _command = command;
  }

  @Override
  public void processStarted( VCMProcessRunner.InputSender inputSender ) {
    // nothing to send before the client prints something
  }

  @Override
  public void outputReceived( int streamId, String sOutput, VCMProcessRunner.InputSender inputSender ) {
    // Only standard output is answered, and error output gets no input.
    if( streamId == OUT ) {
      Logger.getLogger().debug( "Answering output of " + _command.getClass().getSimpleName() + ": " + sOutput ); //$NON-NLS-1$ //$NON-NLS-2$
      // Each output chunk received is answered once.
      inputSender.sendInput();
    }
  }
}
