/*
 * Confirms that the process runs on an Azure VM and then builds a VM info record keyed by its
 * trimmed system UUID and that UUID's hash. On Windows, confirmation copies a PowerShell script
 * from a classpath resource into a temp file, runs it, expects "True", and deletes the file. The
 * UUID is then read with a PowerShell WMI query. On Linux, confirmation searches the DMI chassis
 * asset tag and then two DHCP lease file locations for fixed markers, and the UUID is the first
 * line of the DMI product_uuid file. Any failure along the way yields null rather than an
 * exception.
 */
package com.ellelia.xtest.common.vm;

import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.license.ArchInfo;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.text.UString;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Scanner;

/**
 * Retrieves the UUID of the Azure virtual machine.
 * On Windows, an Azure environment is confirmed with a PowerShell script;
 * on Linux, with the chassis asset tag or the DHCP lease files.
 */
public class AzureDetector implements IVEnvDetector {

  @Override
  public boolean isAllowed( EVMStrategy vmStrategy ) {
    // On Linux the strategy is ignored; elsewhere only AZURE_VM or ALL_VM enables detection.
    if( ArchInfo.isLinux() ) { // on Linux, detection is always allowed
      return true;
    }
    if( vmStrategy == EVMStrategy.AZURE_VM || vmStrategy == EVMStrategy.ALL_VM ) {
      return true;
    }
    Logger.getLogger().debug( EVMType.Azure + ": VM UUID disabled." );
    return false;
  }

  @Override
  public IVMInfo createVMInfo() {
    PerformanceMeter meter = Profiler.getProfiler( "VM Info Profiler" ).getMeter( VMInfoFactory.class,
                                                                                  EVMType.Azure.toString() );
    meter.start();
    try {
      // Confirmation runs before the UUID read, so a generic machine UUID is never reported as an
      // Azure one.
      if( !usingAzureVM() ) {
        return null;
      }
      String sUUID = getAzureSystemUUID();
      if( UString.isEmpty( sUUID ) ) {
        Logger.getLogger().info( EVMType.Azure + ": Null or empty UUID detected." );
        return null;
      }
      // Trimming strips the line ending from the command output, so the hash depends only on the
      // UUID text.
      sUUID = sUUID.trim();
      int iMachineId = sUUID.hashCode();
      return new VMInfoFactory.BasicVMInfo( iMachineId, EVMType.Azure, sUUID );
    }
    finally {
      meter.stop();
    }
  }

  private static boolean usingAzureVM() {
    if( ArchInfo.isWindows() ) {
      File file = null;
      // An instance is needed because createConfirmVmPs1Stript resolves the script resource
      // through getClass(), relative to this class's package.
      AzureDetector azureResources = new AzureDetector();
      try {
        file = azureResources.createConfirmVmPs1Stript();
        String sResult = executePowerShellScriptFile( file );
        Logger.getLogger().debug( EVMType.Azure + ": Script result: " + sResult );
        // Only output equal to "True" after trimming, ignoring case, counts as Azure; null or any
        // other text means false.
        return sResult != null && _AZURE_SCRIPT_RESULT_TRUE.equalsIgnoreCase( sResult.trim() );
      }
      catch( Throwable thr ) {
        Logger.getLogger().warn( thr );
        return false;
      }
      finally {
        // The temp script is deleted whether the run succeeded or threw; file stays null if
        // creating it failed.
        if( file != null && file.exists() ) {
          file.delete();
        }
      }
    }
    if( ArchInfo.isLinux() ) {
      // The markers are tried in order and the first match wins, so the lease files are read only
      // when the chassis tag does not match.
      if( isAzureDetected( _CHASSIS_TAG_LOC, _CHASSIS_TAG ) ) {
        return true;
      }
      if( isAzureDetected( _NL_ETH, _NL_OPTION_UNKNOWN ) ) {
        return true;
      }
      if( isAzureDetected( _NL_ETH_ALT, _NL_OPTION_UNKNOWN ) ) {
        return true;
      }
      Logger.getLogger().debug( "Cannot detect Azure environment. None of used Azure id is valid" );
      return false;
    }
    Logger.getLogger().debug( EVMType.Azure + ": Unsupported architecture... skipping" );
    return false;
  }

  // checks whether any line of the control file contains the given key
  private static boolean isAzureDetected( String controlFileLoc, String sControlKey ) {
    // A key counts as found if it occurs anywhere inside a line, not only as a whole line; a
    // missing or unreadable file gives false.
    File controlFile = new File( controlFileLoc );
    if( controlFile.exists() && controlFile.canRead() ) {
      try( Scanner scanner = new Scanner( controlFile ) ) {
        String lineFromFile;
        while( scanner.hasNextLine() ) {
          lineFromFile = scanner.nextLine();
          if( lineFromFile.contains( sControlKey ) ) {
            return true;
          }
        }
        Logger.getLogger().debug( EVMType.Azure + ": Azure id " + sControlKey + " is not found in " + controlFileLoc );
        return false;
      }
      catch( FileNotFoundException fnfe ) {
        Logger.getLogger().debug( fnfe.getMessage() );
        return false;
      }
    }
    else {
      Logger.getLogger().debug( EVMType.Azure + ": " + controlFileLoc + " file is not found..." );
      return false;
    }

  }

  private static String getAzureSystemUUID() {
    if( ArchInfo.isWindows() ) {
      try {
        // The whole command output is returned untrimmed; createVMInfo trims it.
        String sResult = VMUtil.exec( _POWERSHELL_CMD_PREFIX + _POWERSHELL_UUID_CMD );
        return sResult;
      }
      catch( Throwable thr ) {
        Logger.getLogger().error( thr );
        return null;
      }
    }
    else if( ArchInfo.isLinux() ) {
      // on Linux, the system UUID is the first line of the product_uuid file
      File productUUIDFile = new File( _NL_PRODUCT_UUID );
      if( !productUUIDFile.exists() || !productUUIDFile.canRead() ) {
        Logger.getLogger().warn( EVMType.Azure + ": No product uuid file found..." );
        return null;
      }
      // An empty file skips the return and ends in the shared log-and-null tail below.
      try( Scanner scanner = new Scanner( productUUIDFile ) ) {
        if( scanner.hasNextLine() ) {
          return scanner.nextLine();
        }
      }
      catch( FileNotFoundException fnfe ) {
        Logger.getLogger().error( fnfe );
      }
    }
    Logger.getLogger().debug( EVMType.Azure + ": Unsupported architecture... skipping" );
    return null;
  }

  // Files checked on Linux to detect an Azure environment
  static String _NL_ETH = "/var/lib/dhclient/dhclient-eth0.lease";
  /**
   * Alternate lease file path checked when the first one has no marker.
   */
  static String _NL_ETH_ALT = "/var/lib/dhcp/dhclient.eth0.leases";
  /**
   * DMI file whose content is searched for _CHASSIS_TAG.
   */
  static String _CHASSIS_TAG_LOC = "/sys/devices/virtual/dmi/id/chassis_asset_tag";

  static String _NL_PRODUCT_UUID = "/sys/devices/virtual/dmi/id/product_uuid";

  /**
   * Resource name resolved relative to this class's package by getResourceAsStream.
   */
  private static final String _CONFIRM_AZURE_VM_PS1_FILE = "Confirm-AzureVM.ps1";

  private static final String _AZURE_SCRIPT_RESULT_TRUE = "True";

  /**
   * Runs PowerShell through cmd without loading a profile or prompting for input; the trailing
   * space separates it from what follows.
   */
  private static final String _POWERSHELL_CMD_PREFIX = "cmd /c powershell -ExecutionPolicy RemoteSigned "
      + "-noprofile -noninteractive ";
  /**
   * The path is wrapped in double quotes so that a temp directory containing spaces stays one
   * argument.
   */
  private static final String _POWERSHELL_CMD_SCRIPTFILE_PREFIX = _POWERSHELL_CMD_PREFIX + "-file \"";
  private static final String _POWERSHELL_CMD_SCRIPTFILE_SUFFIX = "\"";

  private static final String _POWERSHELL_UUID_CMD = "(Get-WmiObject -class Win32_ComputerSystemProduct "
      + "-namespace root\\CIMV2).UUID";

  /**
   * Text searched for in the DHCP lease files.
   */
  private static final String _NL_OPTION_UNKNOWN = "option unknown-245";
  /**
   * Exact marker searched for in the chassis asset tag file.
   */
  private static final String _CHASSIS_TAG = "7783-7084-3265-9085-8269-3286-77";

  /**
   * Executes powershell script file using command:
   * <pre>cmd /c powershell -ExecutionPolicy RemoteSigned -noprofile -noninteractive -file "&lt;scriptFile&gt;"</pre>
   * @param scriptFile powershell script to execute
   * @return the output of the script execution
   * @throws Exception if script file does not exists or any IO related error occurs
   */
  private static String executePowerShellScriptFile( File scriptFile ) throws Exception {
    // Checked explicitly so a missing script fails with its path instead of an unclear shell
    // error.
    if( !scriptFile.exists() ) {
      throw new Exception( "Script file doesn't exist: " + scriptFile.getAbsolutePath() );
    }
    // For C:\Temp\Confirm-AzureVM1.ps1 this gives cmd /c powershell ... -file
    // "C:\Temp\Confirm-AzureVM1.ps1".
    String cmd = _POWERSHELL_CMD_SCRIPTFILE_PREFIX + scriptFile.getAbsolutePath() + _POWERSHELL_CMD_SCRIPTFILE_SUFFIX;
    return VMUtil.exec( cmd );
  }

  private File createConfirmVmPs1Stript() throws IOException {
    // createTempFile gives a unique name and keeps the .ps1 extension that PowerShell's -file
    // option expects.
    File tmpFile = File.createTempFile( "Confirm-AzureVM", ".ps1" );
    InputStream in = null;
    BufferedReader reader = null;
    FileOutputStream fos = null;
    BufferedWriter writer = null;
    try {
      in = getClass().getResourceAsStream( _CONFIRM_AZURE_VM_PS1_FILE );
      reader = new BufferedReader( new InputStreamReader( in ) );

      fos = new FileOutputStream( tmpFile );
      writer = new BufferedWriter( new OutputStreamWriter( fos ) );
      // Copies line by line, reading and writing in the platform default charset and ending each
      // line with the platform line separator.
      String sLine = reader.readLine();
      while( sLine != null ) {
        writer.write( sLine );
        writer.newLine();
        sLine = reader.readLine();
      }
      writer.flush();
    }
    finally {
      // The streams are closed in the finally block, so the written file is released before the
      // script runs and before it is deleted.
      IOUtils.close( in );
      IOUtils.close( reader );
      IOUtils.close( writer );
    }
    return tmpFile;
  }
}
