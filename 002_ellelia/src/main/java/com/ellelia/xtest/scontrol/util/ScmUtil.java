package com.ellelia.xtest.scontrol.util;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.filters.ITypedFilter;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.ZipUtils;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IScmService;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.IControlledAppFile;
import com.ellelia.xtest.scontrol.internal.api.ScmServiceRegistry;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Utility class that provides helper methods for obtaining OSGi services.
 */
final public class ScmUtil {

  ////////////////////////////////////////////////////////////////////////////////
  // Fields

  /**
   * Directory with the content of the source control bundle.
   */
  private static File _bundleLocation = null;

  private static final String SC_TEMP_DIR = "com.ellelia.xtest.scontrol";

  ////////////////////////////////////////////////////////////////////////////////
  // Constructor

  private ScmUtil() {}

  /////////////////////////////////////////////////////////////////////////////
  // public operations

  /**
   * @param context
   * @return {@link IScmService} service with the given OSGi {@link IParasoftServiceContext} context
   *         or <code>null</code> if service couldn't be obtained.
   */
  public static IScmService getService( IParasoftServiceContext context ) {
    IScmService service = ServiceUtil.getService( IScmService.class, context );
    if( service == null ) {
      Logger.getLogger().warn( "IScmService is not available." );
    }
    return service;
  }

  /**
   * Tries to expand source control bundle and then returns directory with the content of the
   * bundle.
   * 
   * @param ctx
   * @return bundle location
   */
  public static synchronized File getBundleLocation( IParasoftServiceContext ctx ) {
    // Once set, the location is reused for the life of the class; a null result is not cached, so
    // a failed lookup is tried again on the next call.
    if( _bundleLocation != null ) {
      return _bundleLocation;
    }
    File file = ServiceUtil.getBundleLocation( ScmUtil.class );

    if( file == null ) {
      Logger.getLogger().warn( "Cannot determine source control bundle location." );
      return null;
    }

    // An unpacked bundle is used in place; a bundle packed as a single archive is extracted to a
    // temporary directory.
    if( file.isDirectory() ) {
      _bundleLocation = file;
    }
    else if( file.isFile() ) {
      // extract into temporary directory
      try {

        // clean old extractions
        File tempDir = FileUtil.getTempDir( ctx );
        // Deletes every earlier extraction whose name starts with the prefix before making a new
        // one, so runs do not pile up copies in the temp directory.
        File[] subDirs = tempDir.listFiles();
        if( subDirs != null ) {
          for( File dir : subDirs ) {
            if( dir.getName().startsWith( SC_TEMP_DIR ) ) {
              FileUtil.recursiveDelete( dir );
            }
          }
        }

        // The field is set before extraction, so if extraction throws, the partly filled directory
        // is still returned and kept for later calls.
        _bundleLocation = FileUtil.createUniqueTempDir( ctx, SC_TEMP_DIR );
        ZipUtils.extract( file, _bundleLocation, new ITypedFilter<String>() {

          public boolean accepts( String name ) {
            if( name == null ) {
              return false;
            }
            // Entries whose names start with "com" are skipped, so only the other bundle content
            // is extracted.
            return !name.startsWith( "com" );
          }
        } );

      }
      catch( IOException e ) {
        Logger.getLogger().warn( e );
      }
    }

    Logger.getLogger().info( "Source control bundle location: " + (_bundleLocation != null
                                                                                          ? _bundleLocation.getAbsolutePath()
                                                                                          : "null") );
    return _bundleLocation;
  }

  /**
   * @param service
   * @param resource
   * @return the source control used for the given resource or <code>null</code> if control couldn't
   *         be established.
   * @throws SourceControlException
   */
  public static ISourceControl getSourceControl( IScmService service, ITestableInput resource ) throws SourceControlException {
    return getSourceControl( service, resource, true );
  }

  /**
   * @param service
   * @param resource
   * @return the source control used for the given resource or <code>null</code> if control couldn't
   *         be established.
   * @throws SourceControlException
   */
  public static ISourceControl getSourceControl( IScmService service, ITestableInput resource, boolean bCached ) throws SourceControlException {
    // Controlled application files carry their own repository properties and always ask the
    // service for a cached control, ignoring bCached.
    if( resource instanceof IControlledAppFile ) {
      IRepositoryProperties props = ((IControlledAppFile)resource).getRepositoryProperties();
      return service.getSourceControl( props, true );
    }
    File file = TestableInputUtil.getFile( resource );
    // Also reached when resource itself is null, so callers get null rather than an exception.
    if( file == null ) {
      Logger.getLogger().warn(
                               "Null resource location: "
                                                          + (resource == null
                                                                             ? "ITestableInput was null"
                                                                             : resource.getName()) );
      return null;
    }
    File projectDir = TestableInputUtil.getProjectDir( resource );
    // Without a project directory, the file's parent directory is used as the search root.
    if( projectDir == null ) {
      projectDir = file.getParentFile();
    }
    return service.getSourceControl( file, projectDir, bCached );
  }

  /**
   * @param scontrol
   * @return the {@link ISourceControlHelper} for a source control.
   */
  public static ISourceControlHelper getHelper( ISourceControl scontrol ) {
    // Throws NullPointerException if scontrol is null.
    return scontrol.getHelper();
  }

  /**
   * @param sVendorId
   * @return the {@link ISourceControlHelper} for source control with the given ID.
   */
  public static ISourceControlHelper getHelper( String sVendorId ) {
    SourceControlDescriptor descriptor = ScmServiceRegistry.getDescriptor( sVendorId );
    // Unknown vendor ids give null rather than throwing.
    return descriptor != null
                              ? descriptor.getFactory().createHelper()
                              : null;
  }

  /**
   * Creates a new empty {@link RepositoryDescription} for source control with the given vendor
   * ID.
   * 
   * @param sVendorId
   * @return an empty repository description for a {@link ISourceControl} identified by the given
   *         vendor ID.
   */
  public static RepositoryDescription getEmptyDescription( String sVendorId ) {
    SourceControlDescriptor descriptor = ScmServiceRegistry.getDescriptor( sVendorId );
    return descriptor != null
                              ? descriptor.createEmptyDescription()
                              : null;
  }

  /**
   * @return A fully populated Repository description from the given properties. Returns null if an
   *         appropriate descriptor could not be found.
   * @throws IllegalArgumentException
   */
  public static RepositoryDescription getDescription( Properties properties ) throws IllegalArgumentException {
    RepositoryDescription result = null;
    // Null vendor id or unknown vendor both give a null result; properties are loaded only into an
    // empty description from a known vendor.
    String sVendorId = RepositoryDescription.getVendorId( properties );

    if( sVendorId != null ) {
      result = getEmptyDescription( sVendorId );
      if( result != null ) {
        result.load( properties );
      }
    }

    return result;
  }
}
