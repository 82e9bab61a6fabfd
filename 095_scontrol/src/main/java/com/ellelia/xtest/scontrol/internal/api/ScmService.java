/*
 * Implements the SCM service for one service context, mapping files or repository descriptions to
 * source control instances and checking licensing and preferences along the way. File lookups end
 * in the synchronized three-argument getSourceControl, which consults the ScmCache first and
 * otherwise asks the SourceControlManager to create an instance, storing it in the cached or
 * non-cached map as requested. Lookups by repository description go straight to the manager and
 * never touch the ScmCache. The manager and cache are built once in the constructor and shared by
 * all calls. Diagnostic output and settings are produced by ScmServiceDiagnostics.
 */
package com.ellelia.xtest.scontrol.internal.api;

import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.scontrol.AbstractSourceControl;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IScmService;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.internal.SourceControlManager;
import com.ellelia.xtest.scontrol.preferences.SourceControlPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.IParasoftLicensedService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ScmService implements IScmService, IDiagnosableService, IParasoftLicensedService {
  
  private final SourceControlManager _manager;

  private final ScmCache _cache;

  private final IParasoftServiceContext _context;

  /**
   * Tri-state flag: null means not yet computed; isEnabled is the only method that assigns it, so
   * after the first call the result stays fixed for this service.
   */
  private Boolean _bEnabled = null;

  public ScmService( IParasoftServiceContext context ) {
    _context = context;
    _manager = new SourceControlManager( _context );
    _cache = new ScmCache();
  }

  /**
   * Returns false both when the context has no license service and when the "Source-Control"
   * feature is not enabled in it.
   */
  public boolean isLicenseEnabled( IParasoftServiceContext context ) {
    ILicenseService licenseService = ServiceUtil.getLicenseService( context );
    if( licenseService != null ) {
      if( licenseService.isEnabled( "Source-Control" ) ) {
        return true;
      }
    }
    return false;
  }

  public synchronized boolean isEnabled() {
    if( _bEnabled == null ) {
      // Defaulting to FALSE before the checks means CQA mode, or no vendor with source control
      // enabled in preferences, is remembered as disabled rather than recomputed on the next call.
      _bEnabled = Boolean.FALSE;
      String sCQAMode = _context.getPreferences().getProperty( "runtime.cqa_mode" );
      boolean bCQAMode = Boolean.parseBoolean( sCQAMode );
      if( !bCQAMode ) {
        SourceControlPreferences preferences = _manager.getSourceControlPreferences();
        // One enabled vendor is enough; for example, if only one of three registered vendors is
        // enabled in preferences, the loop sets TRUE on that vendor and stops.
        for( String sVendorId : ScmServiceRegistry.getAllVendors() ) {
          if( preferences.isSourceControlEnabled( sVendorId ) ) {
            _bEnabled = Boolean.TRUE;
            break;
          }
        }
      }
    }
    return _bEnabled;
  }

  @Override
  public synchronized void resetCaches() {
    _cache.resetCaches();
    getManager().resetCaches();
  }

  @Override
  public SourceControlPreferences getPreferences() {
    return getManager().getSourceControlPreferences();
  }

  /**
   * Relative paths are resolved against the working directory, and the file's parent directory is
   * used as the project directory; a root such as "/" has no parent, so it serves as its own
   * project directory.
   */
  public ISourceControl getSourceControl( File file ) throws SourceControlException {
    if( !file.isAbsolute() ) {
      file = file.getAbsoluteFile();
    }
    File parentFile = file.getParentFile();
    if( parentFile == null )
      parentFile = file;
    return getSourceControl( file, parentFile );
  }

  public ISourceControl getSourceControl( File file, File projectDir ) throws SourceControlException {
    return getSourceControl( file, projectDir, true ); // cached by default
  }

  /**
   * Checks run in a fixed order: a missing file gives null with a warning, a missing license
   * throws, a file known to be uncontrolled gives null, then the cache is tried before a new
   * instance is created.
   */
  @Override
  public synchronized ISourceControl getSourceControl( File file, File projectDir, boolean bCached )
    throws SourceControlException {
    if( !file.exists() ) {
      Logger.getLogger().warn( "Cannot get source control instance for not existing file: " + file.getAbsolutePath() );
      return null;
    }

    if( !isLicenseEnabled( _context ) ) {
      throw new ExplainedSourceControlException( Messages.SCMService_LicenseDisabled );
    }

    // The not-controlled set is consulted only for cached requests, so a non-cached request for
    // such a file still reaches the cache lookup and creation.
    if( bCached && _cache.isNotControlled( file ) ) {
      return null;
    }

    ISourceControl scontrol = _cache.getInstance( file, bCached );
    if( scontrol == null ) {
      scontrol = createInstance( file, projectDir, bCached );
      // A null result is not stored here, so the next request for the same file asks the manager
      // again.
      if( scontrol != null ) {
        _cache.addInstance( file, scontrol, bCached );
      }
    }

    // This check also runs on instances found in the cache, so an instance that became invalid
    // after caching throws on every later call instead of being returned.
    if( scontrol != null && isInvalid( scontrol ) ) {
      RepositoryDescription description = scontrol.getRepositoryDescription();
      // Both branches throw; they differ only in the message, which gets the repository
      // description wrapped in brackets, for example "[" + description + "]".
      if( isUnrecoverableError( scontrol ) ) {
        String sMsg = NLS.getFormatted( Messages.SCMService_SourceControlDisabled2, '[' + description.toString() + ']' );
        throw new ExplainedSourceControlException( sMsg );
      }
      else {
        String sMsg = NLS.getFormatted( Messages.SCMService_SourceControlDisabled1, '[' + description.toString() + ']' );
        throw new ExplainedSourceControlException( sMsg );
      }
    }

    return scontrol;
  }

  @Override
  public ISourceControl getSourceControl( IRepositoryProperties properties, boolean bShowDialog ) {
    // 1. check whether matching repository description exists
    // 1.1 if it exists, create instance basing on it
    SourceControlPreferences prefs = getPreferences();
    // Matching ignores local data in the properties, and when no stored description matches, null
    // is returned without creating anything.
    RepositoryDescription desc =
      prefs.lookUpRepository( properties, IRepositoryProperties.RepositoryComparison.IgnoreLocalData );
    if( desc != null ) {
      return getManager().getSourceControl( desc, true );
    }

    return null;
  }

  public ISourceControl getSourceControl( RepositoryDescription description ) {
    return getSourceControl( description, true ); // cached by default
  }

  public ISourceControl getSourceControl( RepositoryDescription description, boolean bCached ) {
    return getManager().getSourceControl( description, bCached );
  }

  /**
   * Both paths are turned absolute before the manager sees them, so relative inputs resolve
   * against the working directory.
   */
  public RepositoryDescription recognizeRepository( File file, File projectDir ) throws SourceControlException {
    return getManager().recognizeRepository( file.getAbsolutePath(), projectDir.getAbsolutePath() );
  }

  /**
   * @return A list of {@link SourceControlDescriptor descriptors} for all known supported source
   *         control systems.
   */
  public List<SourceControlDescriptor> getAllDescriptors() {
    // Copying means callers can modify the returned list without changing the registry's
    // descriptors.
    return new ArrayList<SourceControlDescriptor>( ScmServiceRegistry.getAllDescriptors() );
  }

  /**
   * @return A descriptor for SCM with specified vendor Id or <code>null</code> if SCM is not found
   * @param sVendorId
   */
  public SourceControlDescriptor getDescriptor( String sVendorId ) {
    // If no descriptor has this vendor id, the registry retries by treating the argument as a
    // vendor name.
    return ScmServiceRegistry.getDescriptor( sVendorId );
  }

  public Properties getServiceSettings( IParasoftServiceContext context ) {
    return ScmServiceDiagnostics.getServiceSettings( this );
  }

  public String getDiagnosticInfo( IParasoftServiceContext context, IDiagnosableService.VerbosityLevel level ) {
    return ScmServiceDiagnostics.getDiagnosticInfo( this );
  }

  /**
   * Post-run diagnostics are skipped in CQA mode, but instances are still shut down, and always
   * before the descriptors.
   */
  public void shutdown() {
    String sCQAMode = _context.getPreferences().getProperty( "runtime.cqa_mode" );
    boolean bCQAMode = Boolean.parseBoolean( sCQAMode );
    if( !bCQAMode ) {
      ScmServiceDiagnostics.dumpPostRunDiagnostics( this, _manager.getInstances() );
    }
    getManager().shutdownInstances();
    getManager().shutdownDescriptors();
  }

  //
  // Implementation
  //

  private SourceControlManager getManager() {
    return _manager;
  }

  /**
   * Exceptions that already carry an explanation pass through unchanged; any other
   * SourceControlException is wrapped with a message naming the project directory's last path
   * element, keeping the original as the cause.
   */
  private ISourceControl createInstance( File file, File projectDir, boolean bCached ) throws SourceControlException {
    try {
      SourceControlManager manager = getManager();
      return manager.getSourceControlInstance( file.getAbsolutePath(), projectDir.getAbsolutePath(), bCached );
    }
    catch( ExplainedSourceControlException e ) {
      throw e;
    }
    catch( SourceControlException e ) {
      String sMessage = NLS.getFormatted( Messages.SCMService_CannotRecognizeRepository, projectDir.getName() );
      throw new ExplainedSourceControlException( sMessage, e );
    }

  }

  /**
   * Only AbstractSourceControl subclasses can report themselves invalid; any other implementation
   * is treated as valid.
   */
  private static boolean isInvalid( ISourceControl scontrol ) {
    if( scontrol instanceof AbstractSourceControl ) {
      if( ((AbstractSourceControl)scontrol).isInvalid() ) {
        return true;
      }
    }

    return false;
  }

  /**
   * Like isInvalid, any implementation that is not an AbstractSourceControl counts as recoverable,
   * so getSourceControl picks the first disabled message for it.
   */
  private static boolean isUnrecoverableError( ISourceControl scontrol ) {
    if( scontrol instanceof AbstractSourceControl ) {
      if( ((AbstractSourceControl)scontrol).isUnrecoverableError() ) {
        return true;
      }
    }

    return false;
  }
}
