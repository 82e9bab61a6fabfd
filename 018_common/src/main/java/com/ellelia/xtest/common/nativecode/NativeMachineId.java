package com.ellelia.xtest.common.nativecode;

import com.ellelia.xtest.common.MachineIdInfo;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.text.UString;

/**
 * Machine ID getter implemented using native code.
 */
public final class NativeMachineId {

  /**
   * Get the current machine id using native code.
   * @return machine id or 0 in case of error.
   *         <p>
   *         For the variable holding additional Linux network interfaces, see the
   *         constant {@link #LINUX_INTERFACES}.
   */
  public static int getMachineId() throws NativeCodeException {
    return getMachineIdWithErrorCode().getFirst();
  }

  /**
   * Get machine id with error code using native code.
   * @return pair of machine id and status, <code>MachineIdInfo.Status.OK</code> if no error
   *         occurred.
   */
  public static Pair<Integer, MachineIdInfo.Status> getMachineIdWithErrorCode() throws NativeCodeException {

    NativeDLL.loadLibrary();

    try {
      // Must come before the native call, since the interface variable is read when the id is
      // computed.
      setLinuxInterfaces();

      int machineId = machineId();

      Pair<Integer, MachineIdInfo.Status> structuredResult = new Pair<Integer, MachineIdInfo.Status>( machineId, MachineIdInfo.Status.OK );

      // Zero marks failure; the id stays zero and only the status changes.
      if( machineId == 0 ) {
        String sLastError = errorMessage();
        // Only this text in the native message maps to missing admin rights; other failures keep
        // status OK with id zero.
        if( sLastError != null && sLastError.contains( "return code: 5" ) ) {
          structuredResult = new Pair<Integer, MachineIdInfo.Status>( machineId, MachineIdInfo.Status.NoAdminPrivileges );
        }
        Logger.getLogger().error( "Cannot obtain machineId. Native error message: " + sLastError );
      }

      return structuredResult;
    } catch( Throwable thr ) {
      throw new NativeCodeException( thr );
    }
  }

  /**
   * Native method implementation. Obtains the machine id using native code.
   * @return Machine id or <code>0</code> in case of failure.
   */
  private static native int machineId();

  /**
   * Native method implementation.
   * @return Error message for the last error occurred in <code>machineId</code> call.
   */
  private static native String errorMessage();

  /**
   * On Unix, appends the additional network interface names to the environment variable
   * read by the native code when computing the machine id.
   * @see #FIXED_NET_INTERFACES_VARIABLE
   */
  private static void setLinuxInterfaces() {

    // The list is empty, so this method currently always returns here.
    if( ADDITIONAL_LINUX_INTERFACES.length == 0 ) {
      // No additional Linux network interfaces provided, we should do nothing.
      return;
    }

    if( !SystemInfoUtil.isUnixOS() ) {
      // Only for Unix OS we should set these additional interfaces.
      return;
    }

    try {
      // Retrieve existing environment variable.
      String sExisting = NativeEnvironment.getEnvironmentVariable( LINUX_INTERFACES );

      // Concatenate the additional network interfaces.
      String sAdditional = UString.concatenate( ADDITIONAL_LINUX_INTERFACES, INTERFACE_SEP );

      // Construct final interfaces for setting environment variable.
      if( UString.isNonEmpty( sExisting ) ) {
        // Skips when the list is already at the end, so repeated calls do not append it again.
        if( sExisting.endsWith( sAdditional ) ) {
          // Nothing should be done, other interfaces already set.
          return;
        }
        // Appends comma-separated, e.g. "eth0" plus "eth1" becomes "eth0,eth1".
        sExisting += INTERFACE_SEP + sAdditional;
      } else {
        sExisting = sAdditional;
      }

      // Set the environment variable.
      NativeEnvironment.setEnvironmentVariable( LINUX_INTERFACES, sExisting );
    } catch( Throwable thr ) {
      // Failures only log a warning, so machine id computation still proceeds.
      Logger.getLogger().warn( thr );
    }

  }

  private static final String[] ADDITIONAL_LINUX_INTERFACES = new String[0];

  /**
   * Name of the variable containing Linux network interfaces.
   * <p>
   * This variable contains a comma-separated list of Linux network interfaces.
   */
  public static final String FIXED_NET_INTERFACES_VARIABLE = "PARASOFT_SUPPORT_NET_INTERFACES";

  /** Constant for non-standard Linux network interfaces environment variable */
  private static final String LINUX_INTERFACES = FIXED_NET_INTERFACES_VARIABLE;

  /** Constant for network interface separator. */
  private static final String INTERFACE_SEP = ",";

  private NativeMachineId() {
    // Prevent from instantiation
  }

}
