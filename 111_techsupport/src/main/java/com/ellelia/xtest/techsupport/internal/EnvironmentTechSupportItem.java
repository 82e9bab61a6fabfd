/*
 * Writes two properties files for a tech support package: a copy of the JVM system properties, and
 * a set of extra values holding the machine ID and the runtime's memory figures. Both pass through
 * the system service first, which replaces the value of any key it flags as sensitive. Each file
 * is a temporary file marked for deletion on JVM exit and packed under env/. Write failures are
 * logged, not thrown, so the entries are returned even if a file stays empty.
 */
package com.ellelia.xtest.techsupport.internal;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageCreationException;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageEntry;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.nativecode.NativeCodeException;
import com.ellelia.xtest.common.nativecode.NativeMachineId;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Collects all environment info build from system properties and other data.
 * The result is being stored in properties format in two files.
 */
public class EnvironmentTechSupportItem implements ITechSupportItem {

  private static final String _JVM_PROPS_FILE_IN_PKG_NAME = "jvm.properties"; //$NON-NLS-1$
  private static final String _ADDITIONAL_PROPS_FILE_IN_PKG_NAME = "additional.properties"; //$NON-NLS-1$
  /**
   * Prefix for both entry names, e.g. env/jvm.properties; the trailing slash is part of the
   * constant.
   */
  private static final String _TARGET_SUBDIR = "env/";//$NON-NLS-1$

  private static final String _MACHINE_ID_PROP = "parasoft.license.machineId"; //$NON-NLS-1$

  private static final String _MAX_MEM_PROP = "java.runtime.maxMem"; //$NON-NLS-1$
  private static final String _TOTAL_MEM_PROP = "java.runtime.totalMem"; //$NON-NLS-1$
  private static final String _FREE_MEM_PROP = "java.runtime.freeMem"; //$NON-NLS-1$

  @Override
  public void updateState( IParasoftServiceContext context, boolean bSupportEnabled ) {
    // do nothing
  }

  @Override
  public TechSupportPackageEntry[] getEntries( IParasoftServiceContext context ) throws TechSupportPackageCreationException {
    try {
      // Fetched once and passed to both saves so the same sensitivity rules apply to both files.
      final ISystemService systemService = ServiceUtil.getService( ISystemService.class, context );

      final File systemPropsFile = FileUtil.createTempFile( context, _JVM_PROPS_FILE_IN_PKG_NAME );
      saveProperties( systemPropsFile, System.getProperties(), systemService );

      final File additionalPropsFile = FileUtil.createTempFile( context, _ADDITIONAL_PROPS_FILE_IN_PKG_NAME );
      saveProperties( additionalPropsFile, getAdditionalProps(), systemService );

      return new TechSupportPackageEntry[] { new TechSupportPackageEntry( systemPropsFile, _TARGET_SUBDIR + _JVM_PROPS_FILE_IN_PKG_NAME, true),
                                             new TechSupportPackageEntry( additionalPropsFile, _TARGET_SUBDIR + _ADDITIONAL_PROPS_FILE_IN_PKG_NAME, true ) };
    } catch( final IOException ioe ) {
      // Errors while writing a file never get here, since storeProperties logs them instead.
      throw new TechSupportPackageCreationException( "Failed creating env entry", ioe ); //$NON-NLS-1$
    }
  }

  private static Properties getAdditionalProps() {
    final Properties result = new Properties();
    String machineId = null;
    try {
      // The numeric machine ID is stored in hex, e.g. 255 becomes ff. If native code fails, the
      // property is still set, to an error text, so the key is present in both cases.
      machineId = Integer.toHexString( NativeMachineId.getMachineId() );
    } catch( final NativeCodeException e ) {
      Logger.getLogger().error( e );
      machineId = "*** ERROR: Cannot obtain machine ID! ***"; //$NON-NLS-1$
    }
    result.setProperty( _MACHINE_ID_PROP, machineId );
    appendMemProps( result );
    return result;
  }

  private static void appendMemProps( Properties props ) {
    final Runtime runtime = Runtime.getRuntime();
    // All three values are in bytes and are taken at the moment of the call, so free and total
    // memory differ between packages.
    final long maxMemory = runtime.maxMemory();
    final long totalMemory = runtime.totalMemory();
    final long freeMemory = runtime.freeMemory();

    props.setProperty( _MAX_MEM_PROP, String.valueOf( maxMemory ) );
    props.setProperty( _TOTAL_MEM_PROP, String.valueOf( totalMemory ) );
    props.setProperty( _FREE_MEM_PROP, String.valueOf( freeMemory ) );
  }

  private static void saveProperties( File file, Properties properties, ISystemService systemService ) {
    // Marking for deletion before writing means the temp file is removed at JVM exit even if the
    // write fails.
    file.deleteOnExit();
    storeProperties( file, properties, systemService );
  }

  private static void storeProperties( File file, Properties properties, ISystemService systemService ) {
    PrintWriter writer = null;
    OutputStream outputStream = null;
    // Filtering happens before the file is opened, so unfiltered sensitive values are not written
    // to disk.
    final Properties safeProperties = prepareStorableProperties( properties, systemService );
    try {
      outputStream = new FileOutputStream( file );
      // A null comment makes store write only its timestamp header line before the key=value
      // pairs.
      safeProperties.store( outputStream, null );
    } catch( final FileNotFoundException fnfe ) {
      Logger.getLogger().warn( "Properties file not found", fnfe ); //$NON-NLS-1$
    } catch( final IOException ioe ) {
      Logger.getLogger().warnTrace( ioe );
    } finally {
      UIO.close( writer );
      UIO.close( outputStream );
    }
  }

  private static Properties prepareStorableProperties( Properties properties, ISystemService systemService ) {
    final Properties storableProperties = new Properties();

    // propertyNames also walks keys from any default Properties chained to the source, so
    // inherited values are copied too.
    final Enumeration<?> enumeration = properties.propertyNames();
    while( enumeration.hasMoreElements() ) {
      final String key = (String)enumeration.nextElement();
      final String value = properties.getProperty( key );
      // getProperty returns null when the stored value is not a String; such keys are logged and
      // left out.
      if( value != null ) {
        // Sensitive keys keep their name, but their value is replaced by what
        // anonymizeSensitiveValue returns.
        if( systemService.isSensitiveSetting( key ) ) {
          storableProperties.setProperty( key, systemService.anonymizeSensitiveValue( value ) );
        } else {
          storableProperties.setProperty( key, value );
        }
      } else {
        Logger.getLogger().warn( "Invalid key in properties skipped:" + key ); //$NON-NLS-1$
      }
    }
    return storableProperties;
  }

  //CS_JAVADOC_OFF
  @Override
  public String getDisplayName() {
    return null;
  }

  @Override
  public String getItemKey() {
    return null;
  }
  //CS_JAVADOC_ON
}
