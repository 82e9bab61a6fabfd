package com.ellelia.xtest.scontrol.util;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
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
import java.util.Properties;

/**
 * Utility methods for SCM extensions.
 */
public final class ScmUtil {

  private ScmUtil() {
    // prevent instantiation
  }

  /**
   * Utility method to find a {@link IScmService SCM service}.
   * 
   * @param context A {@link IParasoftServiceContext Parasoft service context}.
   * @return {@link IScmService Extension point service}, otherwise {@code null}.
   */
  public static IScmService getService( IParasoftServiceContext context ) {
    IScmService service = ServiceUtil.getService( IScmService.class, context );
    if (service == null) {
      // Only warns; callers still receive null and must check for it.
      Logger.getLogger().warn( IScmService.class.getSimpleName() + " is not available." );
    }
    return service;
  }

  /**
   * Returns an {@link ISourceControl} object for the specified <code>ITestableInput</code> resource.
   * 
   * @param resource The <code>ITestableInput</code> resource to be tested.
   * @see #getSourceControl(IScmService, ITestableInput, boolean)
   * @param service The SCM service.
   */
  public static ISourceControl getSourceControl( IScmService service, ITestableInput resource )
                                                                                              throws SourceControlException {
    return getSourceControl( service, resource, true );
  }

  /**
   * Returns <code>ISourceControl</code> object for the specified <code>ITestableInput</code> resource.
   * 
   * @param resource The <code>ITestableInput</code> resource to be tested.
   * @param bCached <code>true</code> to use cached object. Use <code>false</code> to load fresh object,
   *          therefore to gather as much data as possible for consistency results.
   * @param service The SCM service.
   */
  public static ISourceControl getSourceControl( IScmService service, ITestableInput resource, boolean bCached )
                                                                                                               throws SourceControlException {
    // Controlled app files carry their own repository properties, so no file lookup is needed;
    // these always request the cached source control.
    if (resource instanceof IControlledAppFile) {
      IRepositoryProperties props = ((IControlledAppFile)resource).getRepositoryProperties();
      return service.getSourceControl( props, true );
    }

    File file = TestableInputUtil.getFile( resource );
    // A resource without a file location cannot be mapped to a source control, so null is returned
    // after logging.
    if (file == null) {
      Logger
        .getLogger()
        .warn(
               "Null resource location: " + (resource == null ? "ITestableInput was null" : resource.getName()) );
      return null;
    }

    // When no project directory is known, the file's parent directory is used as the working root.
    File projectDir = TestableInputUtil.getProjectDir( resource );
    if (projectDir == null) {
      projectDir = file.getParentFile();
    }
    return service.getSourceControl( file, projectDir, bCached );
  }

  /**
   * Get helper instance for specified {@link ISourceControl} instance.
   * 
   * @param scontrol A {@link ISourceControl} object.
   * @return {@link ISourceControlHelper} instance, otherwise <code>null</code>.
   */
  public static ISourceControlHelper getHelper( ISourceControl scontrol ) {
    return scontrol.getHelper();
  }

  /**
   * Get helper instance for the specified vendor id.
   * 
   * @param sVendorId The vendor ID.
   * @return {@link ISourceControlHelper} instance, otherwise <code>null</code>.
   */
  public static ISourceControlHelper getHelper( String sVendorId ) {
    SourceControlDescriptor descriptor = ScmServiceRegistry.getDescriptor( sVendorId );
    // A fresh helper is created from the factory on every call.
    return (descriptor != null) ? descriptor.getFactory().createHelper() : null;
  }

  /**
   * @param sVendorId The vendor ID.
   * @return An instance of {@link RepositoryDescription} subclass for the specified {@code sVendorId}.
   *          The returned value is not initialized with any properties.
   */
  public static RepositoryDescription getEmptyDescription( String sVendorId ) {
    SourceControlDescriptor descriptor = ScmServiceRegistry.getDescriptor( sVendorId );
    // Null when no descriptor is registered for the vendor id.
    return (descriptor != null) ? descriptor.createEmptyDescription() : null;
  }

  /**
   * @param properties Collection of properties for a repository.
   * @return An instance of {@link RepositoryDescription} subclass which is initialized with the
   *         properties for the specified repository or {@code null} if <code>properties</code> does not
   *         contain required information about the repository.
   */
  public static RepositoryDescription getDescription( Properties properties )
                                                                             throws IllegalArgumentException {

    RepositoryDescription result = null;
    final String sVendorId = RepositoryDescription.getVendorId( properties );
    // Properties without a vendor id, or with an unregistered one, give null rather than an
    // exception.
    if (sVendorId != null) {
      result = getEmptyDescription( sVendorId );
      if (result != null) {
        // Loads the properties into the empty description created for the vendor.
        result.load( properties );
      }
    }
    return result;
  }
}
