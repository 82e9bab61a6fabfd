package com.ellelia.xtest.common.vm;

import com.ellelia.xtest.common.SystemInfoUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

/**
 * Helper class from collecting references to AWS VM machine ids.
 */
public class AWSHelper {

  /**
   * File holding the hypervisor UUID on Unix systems.
   */
  private static final String _NL_HYPERVISOR_UUID = "/sys/hypervisor/uuid"; //$NON-NLS-1$

  /**
   * Prefix of the identifier of an AWS EC2 machine.
   */
  private static final String _NL_EC2 = "EC2"; //$NON-NLS-1$

  private static final String _NL_WMIC_IDNUM_CMD = "wmic path win32_computersystemproduct get identifyingnumber"; //$NON-NLS-1$
  private static final String _NL_WMIC_UUID_CMD = "wmic path win32_computersystemproduct get uuid"; //$NON-NLS-1$

  /**
   * If this is running in AWS, solve the machine id.
   * @return AWS UUID or null if not running in AWS.
   */
  public static String getAWSSystemUUID() {
    // Windows is treated as EC2 only when the last line of the identifying-number output starts
    // with "EC2"; the last line of the UUID output is then returned as is, without trimming.
    if( SystemInfoUtil.isWindowsOS() ) {
      try {
        //get the ec2 identifier
        String[] asIdLine = VMUtil.exec( _NL_WMIC_IDNUM_CMD, true );
        if( asIdLine == null || asIdLine.length == 0 ) {
          Logger.getLogger().debug( "No idnum lines found." ); //$NON-NLS-1$
          return null;
        }
        // The last line is used because wmic prints a header line before the value.
        String sId = asIdLine[asIdLine.length -1];
        if( !sId.trim().toUpperCase().startsWith( _NL_EC2 ) ) {
          Logger.getLogger().debug( "No EC2 line found." ); //$NON-NLS-1$
          return null;
        }

        //get the UUID for the set of machines
        String[] asResultLines = VMUtil.exec( _NL_WMIC_UUID_CMD, true );
        if( asResultLines == null || asResultLines.length == 0 ) {
          Logger.getLogger().warn( "No uuid lines found." ); //$NON-NLS-1$
          return null;
        }

        String sUUID = asResultLines[asResultLines.length - 1];
        return sUUID;

      } catch( Throwable thr ) {
        Logger.getLogger().error( thr );
        return null;
      }
    } else if( SystemInfoUtil.isUnixOS() ) {
      File productUUIDFile = new File( _NL_HYPERVISOR_UUID );
      if( !productUUIDFile.exists() || !productUUIDFile.canRead() ) {
        Logger.verboseDebug( "No hypervisor file found." );
        return null;
      }

      Scanner scanner = null;
      String sUUID = null;
      try {
        scanner = new Scanner( productUUIDFile );
        if( scanner.hasNextLine() ) {
          sUUID = scanner.nextLine();
        }
        // The Unix check is case-insensitive and reads only the first line of the hypervisor file.
        if( sUUID == null || !sUUID.toUpperCase().startsWith( "EC2" ) ) {
          Logger.verboseDebug( "Id does not start with EC2" );
          return null;
        }
        return sUUID;
      } catch( FileNotFoundException e ) {
        Logger.getLogger().error( e.getMessage() );
      } finally {
        if( scanner != null ) {
          scanner.close();
        }
      }
    }
    // Also reached on Unix after a FileNotFoundException, so that case logs as an unsupported
    // architecture.
    Logger.getLogger().debug( "Unsupported architecture... skipping" );
    return null;
  }
}
