package com.ellelia.xtest.common.vm;

import com.ellelia.xtest.common.encoding.EncodingUtil;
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
 * Provides a simple means of obtaining machine ID for <a href="https://en.wikipedia.org/wiki/Microsoft_Azure">Azure</a> VM.
 */
public class AzureDetector implements IVEnvDetector {
  /**
   * Fields are package-private and non-final, so the Linux probe paths can be pointed at other
   * files without touching the detection logic.
   */
  static String _NL_ETH           = "/var/lib/dhclient/dhclient-eth0.lease"; //$NON-NLS-1$
  static String _NL_ETH_ALT       = "/var/lib/dhcp/dhclient.eth0.leases"; //$NON-NLS-1$
  static String _CHASSIS_TAG_LOC  = "/sys/devices/virtual/dmi/id/chassis_asset_tag"; //$NON-NLS-1$
  static String _NL_PRODUCT_UUID  = "/sys/devices/virtual/dmi/id/product_uuid"; //$NON-NLS-1$

  private static final String _CONFIRM_AZURE_VM_PS1_FILE = "Confirm-AzureVM.ps1"; //$NON-NLS-1$
  private static final String _AZURE_SCRIPT_RESULT_TRUE  = "True"; //$NON-NLS-1$

  private static final String _POWERSHELL_CMD_PREFIX            = "cmd /c powershell -ExecutionPolicy RemoteSigned " + //$NON-NLS-1$
                                                                  "-noprofile -noninteractive ";
  private static final String _POWERSHELL_CMD_SCRIPTFILE_PREFIX = _POWERSHELL_CMD_PREFIX + "-file \"";  //$NON-NLS-1$
  private static final String _POWERSHELL_CMD_SCRIPTFILE_SUFFIX = "\"";  //$NON-NLS-1$

  private static final String _POWERSHELL_UUID_CMD = "(Get-WmiObject "   //$NON-NLS-1$
                                                   + "-class Win32_ComputerSystemProduct "  //$NON-NLS-1$
                                                   + "-namespace root\\CIMV2).UUID"; //$NON-NLS-1$

  private static final String _NL_OPTION_UNKNOWN = "option unknown-245"; //$NON-NLS-1$
  /**
   * Matched as a substring of any line of the chassis asset tag file, not as the whole file
   * content.
   */
  private static final String _CHASSIS_TAG       = "7783-7084-3265-9085-8269-3286-77"; //$NON-NLS-1$

  /**
   * {@inheritDoc}
   * @see com.ellelia.xtest.common.vm.IVEnvDetector#isAllowed(com.ellelia.xtest.common.vm.EVMStrategy)
   */
  @Override
  public boolean isAllowed( EVMStrategy vmStrategy ) {
    // On Linux detection runs whatever the strategy; elsewhere it runs only when Azure or all VMs
    // are requested.
    if ( ArchInfo.isLinux() ) {
      return true;
    }
    if ( vmStrategy == EVMStrategy.AZURE_VM || vmStrategy == EVMStrategy.ALL_VM ) {
      return true;
    }
    Logger.getLogger().debug( EVMType.Azure + ": VM UUID disabled." ); //$NON-NLS-1$
    return false;
  }

  /**
   * {@inheritDoc}
   * @see com.ellelia.xtest.common.vm.IVEnvDetector#createVMInfo()
   */
  @Override
  public IVMInfo createVMInfo() {
    PerformanceMeter meter = Profiler.getProfiler( "VM Info Profiler" ).getMeter( VMInfoFactory.class, EVMType.Azure.toString() ); //$NON-NLS-1$
    meter.start();
    try {
      // Detection runs before the UUID lookup, so a machine not recognised as Azure yields null
      // even if a UUID is readable.
      if ( !usingAzureVM() ) {
        return null;
      }

      String sUUID = getAzureSystemUUID();
      if ( UString.isEmpty( sUUID ) ) {
        Logger.getLogger().info( EVMType.Azure + ": Null or empty UUID detected." ); //$NON-NLS-1$
        return null;
      }
      // Trimmed before hashing so a trailing newline or spaces from the command or file do not
      // change the machine ID.
      sUUID = sUUID.trim();

      // Calculate a machine ID based on the system UUID of the azure cloud instance
      // computer product detected.
      int iMachineId = sUUID.hashCode();

      // Return the azure cloud machine info
      return new VMInfoFactory.BasicVMInfo( iMachineId, EVMType.Azure, sUUID );
    }
    finally {
      // Stopped in finally so every early return and exception still closes the measurement.
      meter.stop();
    }
  }

  /*---------------------------------------------------------------------------------------------------------------
   *  Private Implementation Methods
  *---------------------------------------------------------------------------------------------------------------*/

  /**
   * Checks if current environment is running on Azure virtual machine.
   * <ul>
   *   <li>if current system is <em>Windows</em>, it executes <em>Confirm-AzureVM.ps1</em> powershell script</li>
   *   <li>if current system is <em>Linux</em>, it checks the following files:
   *       <ul>
   *         <li>{@link #_CHASSIS_TAG_LOC}</li>
   *         <li>{@link #_NL_ETH}</li>
   *         <li>{@link #_NL_ETH_ALT}</li>
   *       </ul>
   *   </li>
   * </ul>
   * @return True if current environment is detected as running on Azure virtual machine, false otherwise.
   */
  private static boolean usingAzureVM() {
    if ( ArchInfo.isWindows() ) {
      // An instance is needed only because the script resource is loaded relative to this class.
      AzureDetector   azureResources = new AzureDetector();
      File            file = null;
      try {
        file = azureResources.createConfirmVmPs1Stript();
        String sResult = executePSScript( file );
        Logger.getLogger().debug( EVMType.Azure + ": Script result: " + sResult ); //$NON-NLS-1$
        // Only the text "True", ignoring case and surrounding whitespace, counts as Azure; null or
        // any other output means not Azure.
        return sResult != null && _AZURE_SCRIPT_RESULT_TRUE.equalsIgnoreCase( sResult.trim() );
      }
      catch ( Throwable thr ) {
        Logger.getLogger().warn( thr );
      }
      finally {
        // The temporary script is deleted on every path, including failure after it was created.
        if ( file != null && file.exists() ) {
          file.delete();
        }
      }
    } 
    else if ( ArchInfo.isLinux() ) {
      // Checks run in order and stop at the first hit: chassis tag, then the two DHCP lease
      // locations.
      if ( isAzureDetected( _CHASSIS_TAG_LOC, _CHASSIS_TAG ) ) {
        return true;
      }
      if ( isAzureDetected( _NL_ETH, _NL_OPTION_UNKNOWN ) ) {
        return true;
      }
      if ( isAzureDetected( _NL_ETH_ALT, _NL_OPTION_UNKNOWN ) ) {
        return true;
      }
      Logger.getLogger().debug( "Cannot detect Azure environment. None of used Azure id is valid" ); //$NON-NLS-1$
    } 
    else {
      Logger.getLogger().debug( EVMType.Azure + ": Unsupported architecture... skipping" ); //$NON-NLS-1$
    }
    return false;
  }

  /**
   * Returns true if any line of the file contains the key; a missing, unreadable or non-matching
   * file gives false.
   */
  private static boolean isAzureDetected( String controlFileLoc, String sControlKey ) {
    File controlFile = new File( controlFileLoc );
    if ( controlFile.exists() && controlFile.canRead() ) {
      try ( Scanner scanner = new Scanner( controlFile ) ) {
        while ( scanner.hasNextLine() ) {
          String sLine = scanner.nextLine();
          if ( sLine.contains( sControlKey ) ) {
            return true;
          }
        }
        Logger.getLogger().debug( EVMType.Azure + ": Azure id " + sControlKey + " is not found in " + controlFileLoc ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      catch ( FileNotFoundException fnfe ) {
        Logger.getLogger().debug( fnfe.getMessage() );
      }
    } else {
      Logger.getLogger().debug( EVMType.Azure + ": " + controlFileLoc + " file is not found..." ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return false;
  }

  /**
   * Retrieves <em>Azure</em> cloud <em>UUID</em> from currently detected environment.
   * <ul>
   *   <li>if current system is <em>Windows</em>, it executes the following powershell command <em>(Get-WmiObject -class Win32_ComputerSystemProduct -namespace root\\CIMV2).UUID</em></li>
   *   <li>if current system is <em>Linux</em>, it reads content of file {@link #_NL_PRODUCT_UUID}</li> 
   * </ul>
   * @return Azure cloud UUID or null if invalid environment is detected.
   */
  private static String getAzureSystemUUID() {
    if ( ArchInfo.isWindows() ) {
      try {
        // The command output is returned untrimmed; the caller trims it after its empty check.
        String sResult = VMUtil.exec( _POWERSHELL_CMD_PREFIX + _POWERSHELL_UUID_CMD );
        return sResult;
      }
      catch ( Throwable thr ) {
        Logger.getLogger().error( thr );
        return null;
      }
    }
    else if ( ArchInfo.isLinux() ) {
      File uuidFile = new File( _NL_PRODUCT_UUID );
      if ( uuidFile.exists() && uuidFile.canRead() ) {
        try ( Scanner scanner = new Scanner( uuidFile ) ) {
          if ( scanner.hasNextLine() ) {
            // Only the first line of the file is used; an empty file falls through to the
            // unsupported-architecture log and null.
            return scanner.nextLine();
          }
        } 
        catch ( FileNotFoundException fnfe ) {
          // The file may vanish between the exists check and opening; that case is logged and ends
          // in null.
          Logger.getLogger().error( fnfe );
        }
      }
      else {
        Logger.getLogger().warn( EVMType.Azure + ": No product UUID file found..." ); //$NON-NLS-1$
        return null;
      }
    }
    Logger.getLogger().debug( EVMType.Azure + ": Unsupported architecture... skipping" ); //$NON-NLS-1$
    return null;
  }

  /**
   * Executes the powershell script.
   * @param scriptFile Powershell script file that needs to be executed.
   * @return If the script was successfully executed then returns its result else null.
   * @throws Exception When any problem occurs.
   */
  private static String executePSScript( File scriptFile ) throws Exception {
    if ( !scriptFile.exists() ) {
      throw new Exception( "Script file doesn't exist: " + scriptFile.getAbsolutePath() ); //$NON-NLS-1$
    }

    // The path is wrapped in quotes so a temporary directory containing spaces stays one argument.
    String cmd = _POWERSHELL_CMD_SCRIPTFILE_PREFIX 
                 + scriptFile.getAbsolutePath()
                 + _POWERSHELL_CMD_SCRIPTFILE_SUFFIX;
    
    return VMUtil.exec( cmd );
  }

  /**
   * Creates the new powershell temporary file that contains the script content.
   * @return A new temporary powershell script file.
   * @throws IOException When any problem occurs during creating the file.
   */
  private File createConfirmVmPs1Stript() throws IOException {
    // Each call makes a new, uniquely named temporary file; the caller owns and deletes it.
    File tmpFile = File.createTempFile( "Confirm-AzureVM", ".ps1" ); //$NON-NLS-1$ //$NON-NLS-2$
    
    InputStream       in = null;
    BufferedReader    reader = null;

    FileOutputStream  fos = null;
    BufferedWriter    writer = null;

    try {
      // read Confirm-AzureVM.ps1 from jar and copy it to the temporary file
      in = this.getClass().getResourceAsStream( _CONFIRM_AZURE_VM_PS1_FILE );
      // The resource is read and written in the native encoding, line by line, so line endings
      // become the platform's own.
      reader = new BufferedReader( new InputStreamReader( in, EncodingUtil.getNativeEncoding() ) );

      fos = new FileOutputStream( tmpFile );
      writer = new BufferedWriter( new OutputStreamWriter( fos, EncodingUtil.getNativeEncoding() ) );

      String sLine = reader.readLine();
      while ( sLine != null ) {
        writer.write( sLine );
        writer.newLine();
        sLine = reader.readLine();
      }
      // Flushed before returning so the script is complete on disk when PowerShell runs it.
      writer.flush();
      return tmpFile;
    }
    finally {
      IOUtils.close( in );
      IOUtils.close( reader );
      IOUtils.close( writer );
    }
  }
}
