/*
 * Detects whether the process runs on an AWS EC2 instance and, if so, builds a VM info record
 * keyed by the instance UUID. createVMInfo times the lookup with a profiler meter and asks
 * getAWSSystemUUID for the raw UUID. It then trims that UUID and uses its String hash as the
 * numeric machine id. On Windows the UUID comes from two WMIC queries, where the first acts as a
 * gate requiring an identifying number that begins with "EC2". On Linux it is the first line of
 * the hypervisor UUID file, accepted only when it begins with "EC2".
 */
package com.ellelia.xtest.common.vm;

import com.ellelia.xtest.common.license.ArchInfo;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.text.UString;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

/**
 * Retrieves the UUID of the AWS virtual machine.
 * On Windows, the UUID is only returned if the identifying number starts with "EC2".
 * On Linux, the AWS UUID will only be recognized if it
 * starts with "EC2".
 * Otherwise, no UUID is returned.
 */
public class AWSDetector implements IVEnvDetector {

  @Override
  public boolean isAllowed( EVMStrategy vmStrategy ) {
    // On Linux the strategy is ignored; on any other OS only AWS_VM or ALL_VM enables detection.
    if( ArchInfo.isLinux() ) { // on Linux, detection is always allowed
      return true;
    }
    if( vmStrategy == EVMStrategy.AWS_VM || vmStrategy == EVMStrategy.ALL_VM ) {
      return true;
    }
    Logger.getLogger().info( EVMType.AWS + ": VM UUID disabled." );
    return false;
  }

  @Override
  public IVMInfo createVMInfo() {
    PerformanceMeter meter = Profiler.getProfiler( "VM Info Profiler" ).getMeter( VMInfoFactory.class,
                                                                                  EVMType.AWS.toString() );
    // The meter is started before the try so that the finally block stops it on every exit,
    // including the null returns.
    meter.start();
    try {
      String sUUID = getAWSSystemUUID();
      if( UString.isEmpty( sUUID ) ) {
        return null;
      }
      // Trimming before hashing makes "EC2abc\n" and "EC2abc" yield the same machine id, because
      // String.hashCode depends only on the characters.
      sUUID = sUUID.trim();
      int iMachineId = sUUID.hashCode();
      return new VMInfoFactory.BasicVMInfo( iMachineId, EVMType.AWS, sUUID );
    }
    finally {
      meter.stop();
    }
  }

  private static String getAWSSystemUUID() {
    if( ArchInfo.isWindows() ) {
      try {
        String[] asIdLine = VMUtil.exec( _NL_WMIC_IDNUM_CMD, true );
        if( asIdLine == null || asIdLine.length == 0 ) {
          Logger.getLogger().debug( EVMType.AWS + ": No identifying number found." );
          return null;
        }
        // The last returned line is taken as the value, since WMIC prints the column header before
        // it.
        String sId = asIdLine[asIdLine.length - 1];
        // The match ignores case and surrounding spaces, so " ec2abc" passes; a non-EC2 machine
        // returns here without running the UUID query.
        if( !sId.trim().toUpperCase().startsWith( _NL_EC2 ) ) {
          Logger.getLogger().debug( EVMType.AWS + ": No " + _NL_EC2 + " found." );
          return null;
        }
        String[] asResultLines = VMUtil.exec( _NL_WMIC_UUID_CMD, true );
        if( asResultLines == null || asResultLines.length == 0 ) {
          Logger.getLogger().warn( EVMType.AWS + ": No UUID found." );
          return null;
        }
        return asResultLines[asResultLines.length - 1];
      }
      catch( Throwable thr ) {
        Logger.getLogger().error( thr );
        return null;
      }
    }
    if( ArchInfo.isLinux() ) {
      File productUUIDFile = new File( _NL_HYPERVISOR_UUID );
      if( !productUUIDFile.exists() || !productUUIDFile.canRead() ) {
        Logger.getLogger().debug( EVMType.AWS + ": No hypervisor file found." );
        return null;
      }
      String sUUID = null;
      try( Scanner scanner = new Scanner( productUUIDFile ) ) {
        if( scanner.hasNextLine() ) {
          sUUID = scanner.nextLine();
        }
        // The Linux check ignores case but does not trim, so a line with leading whitespace is
        // rejected.
        if( sUUID != null && sUUID.toUpperCase().startsWith( _NL_EC2 ) ) {
          return sUUID;
        }
        else {
          Logger.getLogger().debug( EVMType.AWS + ": UIID does not contains " + _NL_EC2 );
          return null;
        }
      }
      catch( FileNotFoundException fnfe ) {
        Logger.getLogger().error( fnfe.getMessage() );
      }
    }
    Logger.getLogger().debug( EVMType.AWS + ": Unsupported architecture... skipping" );
    return null;
  }

  // To obtain system UUID on Linux we just get content of Hypervisor UUID file
  static String _NL_HYPERVISOR_UUID = "/sys/hypervisor/uuid";

  /**
   * Prefix required by both the Windows identifying number and the Linux hypervisor UUID.
   */
  private static final String _NL_EC2 = "EC2";

  private static final String _NL_WMIC_IDNUM_CMD = "wmic path win32_computersystemproduct get identifyingnumber";
  private static final String _NL_WMIC_UUID_CMD = "wmic path win32_computersystemproduct get uuid";

}
