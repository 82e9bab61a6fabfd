package com.ellelia.xtest.common.vm;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.io.IOUtils;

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

public class AzureHelper {

  /**
   * Script resource name, loaded relative to this class's package.
   */
  private static final String _CONFIRM_AZURE_VM_PS1_FILE = "Confirm-AzureVM.ps1"; //$NON-NLS-1$
  private static final String _AZURE_SCRIPT_RESULT_TRUE = "True"; //$NON-NLS-1$
  private static final String _POWERSHELL_CMD_PREFIX =
    "cmd /c powershell -ExecutionPolicy RemoteSigned -noprofile -noninteractive "; //$NON-NLS-1$
  private static final String _POWERSHELL_CMD_SCRIPTFILE_PREFIX =
    "cmd /c powershell -ExecutionPolicy RemoteSigned -noprofile -noninteractive -file \""; //$NON-NLS-1$
  private static final String _POWERSHELL_CMD_SCRIPTFILE_SUFFIX = "\""; //$NON-NLS-1$

  /**
   * ID for Azure VMs is resolved by WMI command (the process is similar to AWS).
   */
  private static final String _POWERSHELL_UUID_CMD =
    "(Get-WmiObject -class Win32_ComputerSystemProduct -namespace root\\CIMV2).UUID"; //$NON-NLS-1$

  /**
   * The first file holds the product UUID, the second one is the DHCP lease file checked for the Azure option.
   */
  private static final String _NL_PRODUCT_UUID = "/sys/devices/virtual/dmi/id/product_uuid"; //$NON-NLS-1$
  /**
   * Azure is detected on Unix by the presence of this DHCP option line in the eth0 lease file.
   */
  private static final String _NL_ETH = "/var/lib/dhclient/dhclient--eth0.lease"; //$NON-NLS-1$
  private static final String _NL_OPTION_UNKNOWN = "option unknown-245"; //$NON-NLS-1$

  /**
   * Determines if the current machine is running in an Azure VM.
   * @return true if current machine is detected as running on an Azure VM, false otherwise
   */
  public static boolean usingAzureVM() {
    if( SystemInfoUtil.isWindowsOS() ) {
      AzureHelper azureResources = new AzureHelper();
      File file = null;
      try {
        // The script is copied to a temp file because PowerShell needs a file path; it is deleted
        // in finally whether detection succeeds or fails.
        file = azureResources.createConfirmVmPs1Stript();
        String sResult = executePSScript( file );
        Logger.verboseDebug( "Using azure result: " + sResult ); //$NON-NLS-1$
        // Only output equal to "True", ignoring case and surrounding whitespace, counts as Azure;
        // empty output or any other text gives false.
        return ( sResult != null && _AZURE_SCRIPT_RESULT_TRUE.equalsIgnoreCase( sResult.trim() ) );
      } catch( Throwable thr ) {
        Logger.getLogger().warn( thr );
        return false;
      } finally {
        if( file != null && file.exists() ) {
          file.delete();
        }
      }

    } else if( SystemInfoUtil.isUnixOS() ) {
      File dhcpLeaseFile = new File( _NL_ETH );
      if( !dhcpLeaseFile.exists() || !dhcpLeaseFile.canRead() ) {
        Logger.verboseDebug( "No dhcpLeaseFile found..." ); //$NON-NLS-1$
        return false;
      }
      Scanner scanner = null;
      try {
        scanner = new Scanner( dhcpLeaseFile );
        while( scanner.hasNextLine() ) {
          String lineFromFile = scanner.nextLine();
          if( lineFromFile.contains( _NL_OPTION_UNKNOWN ) ) {
            return true;
          }
        }
        Logger.verboseDebug( "Azure dhcpLeaseFile format incorrect..." ); //$NON-NLS-1$
        return false;
      } catch( FileNotFoundException e ) {
        Logger.verboseDebug( e.getMessage() );
        return false;
      } finally {
        if( scanner != null ) {
          scanner.close();
        }
      }
    }
    Logger.getLogger().debug( "Unknown architecture... skipping" ); //$NON-NLS-1$
    return false;
  }

  /**
   * If this is running in Azure, solve the machine id.
   * @return Azure UUID or null if it cannot be determined.
   */
  public static String getAzureSystemUUID() {
    if( SystemInfoUtil.isWindowsOS() ) {
      try {
        // Any failure, including anything written to stderr, makes this return null.
        String sResult = exec( _POWERSHELL_CMD_PREFIX + _POWERSHELL_UUID_CMD );
        return sResult;
      } catch( Throwable thr ) {
        Logger.getLogger().error( thr );
        return null;
      }
    } else if( SystemInfoUtil.isUnixOS() ) {
      File productUUIDFile = new File( _NL_PRODUCT_UUID );
      if( !productUUIDFile.exists() || !productUUIDFile.canRead() ) {
        Logger.getLogger().warn( "No product file found..." ); //$NON-NLS-1$
        return null;
      }
      Scanner scanner = null;
      try {
        scanner = new Scanner( productUUIDFile );
        // Only the first line of the product UUID file is returned; an empty file falls through to
        // the unsupported-architecture log and null.
        if( scanner.hasNextLine() ) {
          String sResult = scanner.nextLine();
          return sResult;
        }
      } catch( FileNotFoundException e ) {
        Logger.getLogger().error( e );
      } finally {
        if( scanner != null ) {
          scanner.close();
        }
      }
    }
    Logger.getLogger().debug( "Unsupported architecture... skipping" ); //$NON-NLS-1$
    return null;
  }

  /**
   * Executes an one line commands defined by 'command'.
   * @param command the powershell command to execute
   * @return output of the result
   * @throws Exception exception
   */
  public static String executePSCommand( String command ) throws Exception {
    return exec( _POWERSHELL_CMD_PREFIX + command );
  }

  /**
   * Executes a powershell script contained in the file 'scriptFile'.
   * @param scriptFile to be executed
   * @return command output
   * @throws Exception exception
   */
  public static String executePSScript( File scriptFile ) throws Exception {
    if( !scriptFile.exists() ) {
      throw new Exception( "Script file doesn't exist: " + scriptFile.getAbsolutePath() ); //$NON-NLS-1$
    }

    String cmd =
        _POWERSHELL_CMD_SCRIPTFILE_PREFIX + scriptFile.getAbsolutePath() + _POWERSHELL_CMD_SCRIPTFILE_SUFFIX;
    return exec( cmd );
  }

  /**
   * Extracts the powershell script out of the jar.
   * @return script file
   * @throws IOException IO exception
   */
  public File createConfirmVmPs1Stript() throws IOException {
    File tmpFile = File.createTempFile( "Confirm-AzureVM", ".ps1" );//$NON-NLS-1$ //$NON-NLS-2$
    Logger.verboseDebug( "script file: " + tmpFile.getAbsolutePath() ); //$NON-NLS-1$
    InputStream in = null;
    BufferedReader reader = null;
    FileOutputStream fos = null;
    BufferedWriter writer = null;

    try {
      in = getClass().getResourceAsStream( _CONFIRM_AZURE_VM_PS1_FILE );
      reader = new BufferedReader( new InputStreamReader( in ) );

      fos = new FileOutputStream( tmpFile );
      // Lines are rewritten with the platform line separator and default charset, so line endings
      // and encoding may differ from the resource.
      writer = new BufferedWriter( new OutputStreamWriter( fos ) );
      String sLine = reader.readLine();
      while( sLine != null ) {
        writer.write( sLine );
        writer.newLine();
        sLine = reader.readLine();
      }
      writer.flush();
      return tmpFile;
    } finally {
      IOUtils.close( in );
      IOUtils.close( reader );
      IOUtils.close( writer );
    }
  }
  
  /**
   * Executes the command defined by 'command'.
   * 
   * @param command command
   * @return command output
   * @throws Exception exception
   */
  private static String exec( String command ) throws Exception {

    StringBuffer sbInput = new StringBuffer();
    StringBuffer sbError = new StringBuffer();
    Process process = null;
    InputStream inputStream = null;
    InputStream errorStream = null;

    BufferedReader inputReader = null;
    BufferedReader errorReader = null;

    try {
      process = Runtime.getRuntime().exec( command );

      // Closing stdin right away keeps the child process from waiting for input.
      IOUtils.close( process.getOutputStream() );

      inputStream = process.getInputStream();
      inputReader = new BufferedReader( new InputStreamReader( inputStream ) );
      String line = null;
      while( ( line = inputReader.readLine() ) != null ) {
        sbInput.append( line + "\n" ); //$NON-NLS-1$
      }

      // stderr is drained only after stdout reaches end of stream; a child that fills the stderr
      // buffer first can block both sides.
      errorStream = process.getErrorStream();
      errorReader = new BufferedReader( new InputStreamReader( errorStream ) );
      while( ( line = errorReader.readLine() ) != null ) {
        sbError.append( line + "\n" ); //$NON-NLS-1$
      }

      // Any stderr output is treated as failure even if stdout held a result.
      if( sbError.length() > 0 ) {
        throw new Exception( "The command [" + command + "] failed to execute!\n" + //$NON-NLS-1$ //$NON-NLS-2$
                             "Result returned:\n" + sbError.toString() ); //$NON-NLS-1$

      }
      return sbInput.toString().trim();

    } finally {
      if( process != null ) {
        IOUtils.close( process.getOutputStream() );
        IOUtils.close( errorStream );
        IOUtils.close( inputStream );
        IOUtils.close( inputReader );
        IOUtils.close( errorReader );
      }
    }
  }
}
