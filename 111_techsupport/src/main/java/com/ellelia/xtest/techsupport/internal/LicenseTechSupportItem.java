/*
 * Builds a plain text license status report for a tech support package. getEntries runs the report
 * on an asynchronous call and waits up to 5000 ms for it. The report lists each license definition
 * provider with its controller name and version, then each String field declared on
 * ILicenseRequirement with an enabled mark and any positive limit. The text is written to a
 * temporary file packed as license_status.txt. A missing license service still yields a report
 * saying so, while a null async result or a write failure becomes a
 * TechSupportPackageCreationException.
 */
package com.ellelia.xtest.techsupport.internal;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageCreationException;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageEntry;
import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncObjectResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseRequirement;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.LicenseDefinition;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Gathers license detailed info into single file.
 */
public class LicenseTechSupportItem implements ITechSupportItem {

  private static final String LOG_FILE_NAME = "license_status.txt"; //$NON-NLS-1$

  // 5 seconds for this data creation (asynchronically)
  private static final int LICENSE_SERVER_TIMEOUT = 5000;

  //CS_JAVADOC_OFF
  @Override
  public void updateState( IParasoftServiceContext context, boolean bSupportEnabled ) {
    // do nothing
  }
  //CS_JAVADOC_ON

  @Override
  public TechSupportPackageEntry[] getEntries( IParasoftServiceContext context ) throws TechSupportPackageCreationException {
    try {
      // create temporary output file
      File file = FileUtil.createTempFile( context, LOG_FILE_NAME );
      final String sInfo = buildLicenseInfo( AsyncParams.<String> defaultAsynch(), context );
      // getBytes uses the platform default charset, so the file's encoding follows the JVM's
      // setting.
      UIO.writeFile( file, sInfo.getBytes() );
      return new TechSupportPackageEntry[] { new TechSupportPackageEntry( file, LOG_FILE_NAME, true ) };
    }
    catch( IOException e ) {
      throw new TechSupportPackageCreationException( "Cannot create license info file.", e ); //$NON-NLS-1$
    }
    catch( IllegalArgumentException e ) {
      throw new TechSupportPackageCreationException( "Cannot create license info file.", e ); //$NON-NLS-1$
    }
  }

  private static String buildLicenseInfo( AsyncParams<String> params, final IParasoftServiceContext context )
      throws TechSupportPackageCreationException {
    // The callable runs the one-argument overload, which builds the text; this overload only adds
    // the asynchronous call and the time bound.
    ICallable<String> callable = new ICallable<String>() {
      @Override
      public String call() throws Exception {
        return buildLicenseInfo( context );
      }
    };

    AsyncCallHandler<String> handler = new AsyncCallHandler<String>( callable, params );
    AsyncObjectResult<String> result = new AsyncObjectResult<String>( handler.invoke() );

    final String licenseInfo = result.waitForCompletion( LICENSE_SERVER_TIMEOUT );
    // A null result, whatever its cause, ends the item with an exception instead of writing an
    // empty file.
    if( licenseInfo == null ) {
      throw new TechSupportPackageCreationException( "Cannot create license info file" );
    }

    return licenseInfo;
  }

  private static String buildLicenseInfo( IParasoftServiceContext context ) throws IllegalArgumentException, IllegalAccessException {
    StringBuilder sbLog = new StringBuilder();
    final ILicenseService service = ServiceUtil.getService( ILicenseService.class, context );

    sbLog.append( "License status: " ).append( IStringConstants.LINE_SEPARATOR ); //$NON-NLS-1$
    // Without a license service the report holds only its header and this note, and the entry is
    // still created.
    if( service == null ) {
      sbLog.append( " License service is not present!" ).append( IStringConstants.LINE_SEPARATOR ); //$NON-NLS-1$
      return sbLog.toString();
    }
    final ILicenseDefinitionProvider[] definitionProviders = service.getDefinitionProviders();
    sbLog.append( " Definition providers (" ).append( definitionProviders.length ).append( "): " ).append( //$NON-NLS-1$ //$NON-NLS-2$
        IStringConstants.LINE_SEPARATOR );

    // log available license controllers
    for( final ILicenseDefinitionProvider provider : definitionProviders ) {
      final LicenseDefinition definition = provider.getLicenseDefinition();
      sbLog.append( "  " );//$NON-NLS-1$
      sbLog.append( definition.getControllerName() );
      sbLog.append( ' ' );
      sbLog.append( definition.getLicenseControllerInfo().getVersion() ).append( IStringConstants.LINE_SEPARATOR );
    }

    sbLog.append( IStringConstants.LINE_SEPARATOR );
    sbLog.append( " Requirements:" ).append( IStringConstants.LINE_SEPARATOR ); //$NON-NLS-1$

    // log requirements
    for( final Field field : ILicenseRequirement.class.getDeclaredFields() ) {
      // Requirement codes are found by reflection: each declared field of type String is read with
      // a null instance, which works for static constants. Fields of other types are skipped.
      if( field.getType().equals( String.class ) ) {
        final String sCode = (String)field.get( null );
        final boolean bEnabled = service.isEnabled( sCode );
        final int limit = service.getLimit( sCode );
        // A line reads like '  + CODE (limit: 3)' or '  - CODE'; the limit part appears only for
        // limits above zero.
        sbLog.append( "  " ).append( toMark( bEnabled, limit ) ).append( ' ' ).append( sCode ); //$NON-NLS-1$
        if( isLimit( limit ) ) {
          sbLog.append( " (limit: " ).append( limit ).append( ')' ); //$NON-NLS-1$
        }
        sbLog.append( IStringConstants.LINE_SEPARATOR );
      }
    }

    return sbLog.toString();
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

  //
  // Private Methods
  //

  private static char toMark( boolean bEnabled, int limit ) {
    // A positive limit gives '+' even when isEnabled was false, e.g. enabled false with limit 5
    // gives '+'; otherwise the enabled flag decides.
    if( isLimit( limit ) ) {
      return '+';
    }
    return bEnabled ? '+' : '-';
  }

  private static boolean isLimit( int limit ) {
    // Only values above zero count as a limit; 0, -1 and other negatives all give false.
    return limit != -1 && limit > 0;
  }
}
