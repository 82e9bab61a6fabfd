package com.ellelia.xtest.common.vm;

import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.license.ArchInfo;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.text.UString;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Scanner;

/**
 * Strategy for detecting virtual machines that are running on AWS.
 * Supports following detection approaches:
 * <ul>
 * <li>Amazon's hypervisor UUID</li>
 * <li>Product UUID</li>
 * <li>AWS metadata service</li>
 * </ul>
 */
public class AWSDetector implements IVEnvDetector 
{
  /***** Implementation of IVEnvDetector ***************************************/

  /**
   * UUIDs can be used only if strategy is all or enabled specifically.
   * @see com.ellelia.xtest.common.vm.IVEnvDetector#isAllowed(com.ellelia.xtest.common.vm.EVMStrategy)
   */
  public boolean isAllowed( EVMStrategy vmStrategy )
  {
    // Any strategy other than AWS_VM or ALL_VM disables this detector.
    if( vmStrategy != EVMStrategy.AWS_VM && vmStrategy != EVMStrategy.ALL_VM ) {
      Logger.getLogger().info( EVMType.AWS + ": VM UUID disabled." );
      return false;
    }
    return true;
  }

  /**
   * @see com.ellelia.xtest.common.vm.IVEnvDetector#createVMInfo()
   */
  public IVMInfo createVMInfo()
  {
    // Time spent detecting is measured; the finally block stops the meter on every return path.
    PerformanceMeter meter = Profiler.getProfiler( "VM Info Profiler" ) //NON-NLS-1
      .getMeter( VMInfoFactory.class, EVMType.AWS.toString() );
    meter.start();
    try {
      String sUUID = getAWSSystemUUID();
      if( UString.isEmpty( sUUID ) ) {
        return null;
      }
      // The UUID is trimmed before hashing, so trailing whitespace or line endings do not change
      // the machine id.
      sUUID = sUUID.trim();
      // The machine id is the String hash of the UUID, so it is stable for the same UUID across
      // runs.
      int iMachineId = sUUID.hashCode();
      return new VMInfoFactory.BasicVMInfo( iMachineId, EVMType.AWS, sUUID );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * @return The UUID string for the instance if it's an AWS machine.
   * Returns "null" if can't be determined, it is not an AWS machine, or machine's OS is not supporter by this detector.
   */
  private static String getAWSSystemUUID()
  {
    // Only Windows and Linux are probed; any other OS falls through to the final null.
    if ( ArchInfo.isWindows() ) {
      try {
        // check identifying number
        String[] asIdLine = VMUtil.exec( _NL_WMIC_IDNUM_CMD, true );

        // When both commands succeed, the last output line is taken as the value, after any header
        // line.
        if( asIdLine == null || asIdLine.length == 0 ) {
          Logger.getLogger().debug( EVMType.AWS + ": No identifying number found." );
          return null;
        }

        String sId = asIdLine[asIdLine.length - 1];
        // Not an EC2 machine unless the identifying number starts with EC2, ignoring case and
        // surrounding spaces.
        if( !sId.trim().toUpperCase().startsWith( _NL_EC2 ) ) {
          Logger.getLogger().debug( EVMType.AWS + ": No " + _NL_EC2 + " found." );
          return null;
        }

        String[] asResultLines = VMUtil.exec( _NL_WMIC_UUID_CMD, true );
        if (asResultLines == null || asResultLines.length == 0) {
          Logger.getLogger().warn( EVMType.AWS + ": No UUID found." );
          return null;
        }

        return asResultLines[asResultLines.length - 1];
      } 

      catch (Throwable thr) {
        Logger.getLogger().error(thr);
        return null;
      }
    }
    else if ( ArchInfo.isLinux() ) {

      // Amazon's hypervisor UUID
      String sUUID = getUUIDFromFile( _NL_HYPERVISOR_UUID );

      // The hypervisor file is preferred; the product UUID file or the metadata service is only
      // tried when it gives nothing.
      if( UString.isNonEmpty( sUUID )) {
        return sUUID;
      }

      // The property chooses exactly one fallback: the product UUID file when true, otherwise the
      // metadata service.
      if ( Boolean.parseBoolean(USystem.getPropOrEnv( _USE_PRODUCT_UUID_FILE_PROPERTY )) ) {
        // Product UUID
        Logger.getLogger().debug( EVMType.AWS + ": Checking product UUID file." ); //NON-NLS-1
        // check sys vendor has the string "Amazon EC2"
        if ( isAmazonAws() ) {
          sUUID = getUUIDFromFile( _NL_PRODUCT_UUID );
          if( UString.isNonEmpty( sUUID)) {
            return sUUID;
          }
        }
      } else {
        // AWS meta-data service
        sUUID = getInstanceIdFromAwsMetaData();
        if( UString.isNonEmpty( sUUID )) {
          return sUUID;
        }
      }
    }

    // This message is also logged when every Linux source fails, not only on other operating
    // systems.
    Logger.getLogger().debug( EVMType.AWS + ": Unsupported architecture... skipping" );
    return null;
  }

  /**
   * @param path Path of file to be scanned for UUID.
   * @return The UUID string for the instance, starting with EC2 hypervisor,
   * or "null" if it the file is empty, does not exist
   * or we ended up in permission trouble.
   */
  private static String getUUIDFromFile( String path )
  {
    // Only the first line is read, and it is accepted only if it starts with EC2, ignoring case.
    File UUIDFile = new File(path);

    Logger.getLogger().debug( EVMType.AWS + ": Checking: " + path ); //NON-NLS-1
    if( UUIDFile.exists() && UUIDFile.canRead() ) {
      Logger.getLogger().debug( EVMType.AWS + ": Processing file: " + path ); //NON-NLS-1
      try( Scanner scanner = new Scanner( UUIDFile ); )
      {
        String content = null;
        if (scanner.hasNextLine()) {
          content = scanner.nextLine();
        }

        if( content != null && content.toUpperCase().startsWith( _NL_EC2 ) ) {
          return content;
        }
        Logger.getLogger().debug( EVMType.AWS + ": UUID does not contains " + _NL_EC2 ); //NON-NLS-1
      }
      catch( IOException exc ) {
        Logger.getLogger().error( exc.getMessage());
      }
    }
    else {
      Logger.getLogger().debug( EVMType.AWS + ": No UUID file" );
    }

    return null;
  }

  private static boolean isAmazonAws()
  {
    File sysVendorFile = new File( _NL_SYS_VENDOR );

    Logger.getLogger().debug( EVMType.AWS + ": Checking: " + _NL_SYS_VENDOR );
    if( sysVendorFile.exists() && sysVendorFile.canRead() ) {
      Logger.getLogger().debug( EVMType.AWS + ": Processing file: " + _NL_SYS_VENDOR );
      try( Scanner scanner = new Scanner( sysVendorFile ); )
      {
        String content = null;
        if (scanner.hasNextLine()) {
          content = scanner.nextLine();
        }

        // The first line only needs to contain the vendor string anywhere, and the match is
        // case-sensitive.
        if( content != null && content.contains(_NL_AMAZON_VENDOR_ID) ) {
          return true;
        }
        Logger.getLogger().debug( EVMType.AWS + ": sys vendor does not contains " + _NL_AMAZON_VENDOR_ID ); //NON-NLS-1
      }
      catch( IOException exc ) {
        Logger.getLogger().error( exc.getMessage() );
      }
    }
    else {
      Logger.getLogger().debug( EVMType.AWS + ": No sys vendor file" ); //NON-NLS-1
    }
    return false;
  }

  private static String getInstanceIdFromAwsMetaData()
  {
    Logger.getLogger().debug( EVMType.AWS + ": Checking AWS meta-data service" ); //NON-NLS-1
    try {
      // Timeout defaults to 1 second; the total time allowed is twice that, so 1 gives a 1 second
      // connect and 2 second overall limit.
      int timeout = USystem.getIntPropOrEnv( _METADATA_TOKEN_TIMEOUT_PROPERTY, 1 );
      int twoTimeout = 2 * timeout;
      String[] token = VMUtil.exec( MessageFormat.format( _CREATE_TOKEN_COMMAND, timeout, twoTimeout ), false );
      // Exactly one non-empty output line is required for the token; anything else counts as
      // failure.
      if (token.length != 1 || UString.isEmpty(token[0])) {
        Logger.getLogger().debug( EVMType.AWS + ": Cannot obtain token" );
        return null;
      }

      String[] instanceId = VMUtil.exec( MessageFormat.format( _GET_INSTANCE_ID_COMMAND, timeout, twoTimeout, token[0] ), false );
      // The reply is accepted only if it starts with "i-", which rejects error pages or empty
      // replies.
      if (instanceId.length != 1 || UString.isEmpty(instanceId[0]) || !instanceId[0].startsWith( _INSTANCE_ID_PREFIX ) ) {
        Logger.getLogger().debug( EVMType.AWS + ": Cannot obtain instance-id" );
        return null;
      }

      return instanceId[0];
    }
    catch( Exception exc ) {
      Logger.getLogger().error( exc );
    }

    return null;
  }

  /*
   * Files used for hypervisor UUIDs:
   */
  public static String _NL_HYPERVISOR_UUID = "/sys/hypervisor/uuid"; //NON-NLS-1
  public static String _NL_SYS_VENDOR = "/sys/devices/virtual/dmi/id/sys_vendor"; //NON-NLS-1
  public static String _NL_PRODUCT_UUID = "/sys/devices/virtual/dmi/id/product_uuid"; //NON-NLS-1

  /**
   * Placeholders are the connect timeout, the total time limit and, for the second command, the
   * token.
   */
  private static final String _CREATE_TOKEN_COMMAND = "curl -s --connect-timeout {0} -m {1} -X PUT "
    + "http://169.254.169.254/latest/api/token -H X-aws-ec2-metadata-token-ttl-seconds:10"; //NON-NLS-1
  private static final String _GET_INSTANCE_ID_COMMAND = "curl -s --connect-timeout {0} -m {1} "
    + "-H X-aws-ec2-metadata-token:{2} http://169.254.169.254/latest/meta-data/instance-id"; //NON-NLS-1
  private static final String _INSTANCE_ID_PREFIX = "i-";
  private static final String _USE_PRODUCT_UUID_FILE_PROPERTY
    = "PARASOFT_CLOUDVM_AWS_USE_PRODUCT_UUID_FILE"; //NON-NLS-1
  private static final String _METADATA_TOKEN_TIMEOUT_PROPERTY
    = "PARASOFT_CLOUDVM_AWS_METADATA_TOKEN_TIMEOUT"; //NON-NLS-1
  private static final String _NL_AMAZON_VENDOR_ID = "Amazon EC2";
  private static final String _NL_EC2 = "EC2";
  private static final String _NL_WMIC_IDNUM_CMD = "wmic path win32_computersystemproduct get identifyingnumber"; //NON-NLS-1
  private static final String _NL_WMIC_UUID_CMD = "wmic path win32_computersystemproduct get uuid"; //NON-NLS-1
}
