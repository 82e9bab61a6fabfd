/*
 * Makes a process runner for a command array, flagging source-control commands.
 */
package com.ellelia.xtest.scontrol.internal;

/**
 * Creates VCMProcessRunner objects.
 */
public interface IVCMProcessRunnerFactory {

    IVCMProcessRunner createProcessRunner(String[] command_array, boolean isSourceControl);
}
