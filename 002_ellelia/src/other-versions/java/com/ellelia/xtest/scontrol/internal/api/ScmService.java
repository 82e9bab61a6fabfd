/*
 * Provides the source-control service entry point: it decides whether source control is usable,
 * resolves an ISourceControl for a file or a repository description, and reports diagnostics. File
 * lookups pass through existence and license checks and then a per-service ScmCache. Only on a
 * cache miss does the SourceControlManager create an instance, which is then cached.
 * Repository-description lookups go straight to the manager. The enabled flag is computed once
 * from the preferences and the vendor registry, and shutdown dumps post-run diagnostics before
 * shutting down the manager's instances.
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

public class ScmService implements IScmService,
                                   IDiagnosableService,
                                   IParasoftLicensedService
{
  /**
   * Creates and keeps the source-control instances, which shutdown() lists and then shuts down,
   * and supplies the preferences used throughout this class.
   */
  private final SourceControlManager _manager;
  /**
   * Per-file cache used only by the file-based getSourceControl; resetCaches() clears it together
   * with the manager's caches.
   */
  private final ScmCache _cache;

  private final IParasoftServiceContext _context;
  /**
   * Lazily computed enabled state, where null means not yet computed; resetCaches() leaves it
   * untouched, so the first answer from isEnabled() holds for the life of this object.
   */
  private Boolean _bEnabled = null;


  public ScmService( IParasoftServiceContext context ) {
    _context = context;
    _manager = new SourceControlManager( _context );
    _cache = new ScmCache();
  }

  @Override
  public boolean isLicenseEnabled( IParasoftServiceContext context ) {
    ILicenseService licenseService = ServiceUtil.getLicenseService( context );
    // A missing license service counts as unlicensed, so the result is true only when the service
    // exists and enables the "Source-Control" feature.
    if( licenseService != null && licenseService.isEnabled( "Source-Control" ) ) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public synchronized boolean isEnabled() {
    if( _bEnabled == null ) {
      // Stays false unless a vendor is found enabled; in CQA mode the vendor loop is skipped and
      // the answer remains false.
      _bEnabled = Boolean.FALSE; // default
      String sCQAMode = _context.getPreferences().getProperty( "runtime.cqa_mode" );
      // parseBoolean yields false for a missing or unrecognized value, so only the text "true", in
      // any case, selects CQA mode.
      boolean bCQAMode = Boolean.parseBoolean( sCQAMode );
      if( bCQAMode == false ) {
        SourceControlPreferences preferences = _manager.getSourceControlPreferences();
        // Becomes true as soon as any registered vendor is enabled in the preferences; with no
        // registered vendors the result stays false.
        for( String sVendorId : ScmServiceRegistry.getAllVendors() ) {
          if( preferences.isSourceControlEnabled( sVendorId ) ) {
            _bEnabled = Boolean.TRUE;
            break;
          }
        }
      }
    }
    return _bEnabled.booleanValue();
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

  @Override
  public ISourceControl getSourceControl( File file ) throws SourceControlException {
    // Relative paths are resolved against the current working directory, so the parent lookup
    // below works on a real directory path.
    if( !file.isAbsolute() ) {
      file = file.getAbsoluteFile();
    }
    File parentFile = file.getParentFile();
    // A filesystem root has no parent, so the file itself becomes the project directory; e.g.
    // /repo/src/A.java uses /repo/src, while / uses /.
    if( parentFile == null ) {
      parentFile = file;
    }
    return getSourceControl( file, parentFile );
  }

  @Override
  public ISourceControl getSourceControl( File file, File projectDir ) throws SourceControlException {
    return getSourceControl( file, projectDir, true );
  }

  @Override
  public synchronized ISourceControl getSourceControl( File file, File projectDir, boolean bCached )
    throws SourceControlException
  {
    // Checks run in this order: a missing file returns null with a warning, a missing license
    // throws, a cached "not controlled" answer returns null, and only then is an instance fetched
    // or created.
    if( !file.exists() ) {
      Logger.getLogger().warn( "Cannot get source control instance for not existing file: " + file.getAbsolutePath() );
      return null;
    }
    if( !isLicenseEnabled( _context ) ) {
      throw new ExplainedSourceControlException( Messages.SCMService_LicenseDisabled );
    }
    // The negative cache answer is honoured only when bCached is true; with bCached false the
    // lookup always goes on to the instance cache and creation.
    if( bCached && _cache.isNotControlled( file ) ) {
      return null; // file is not under source control
    }
    ISourceControl scontrol = _cache.getInstance( file, bCached );
    // On a cache miss the manager creates the instance; a null result is not cached here, while a
    // non-null one is cached before the validity check below runs.
    if( scontrol == null ) {
      scontrol = createInstance( file, projectDir, bCached );
      if( scontrol != null ) {
        _cache.addInstance( file, scontrol, bCached );
      }
    }
    // An invalid instance is never returned; the caller gets an exception naming the repository in
    // brackets, with the unrecoverable-error text when the instance reports one and the other text
    // otherwise.
    if( scontrol != null && isInvalid( scontrol ) ) {
      RepositoryDescription description = scontrol.getRepositoryDescription();
      if( isUnrecoverableError( scontrol ) ) {
        String sMsg = NLS.getFormatted( Messages.SCMService_SourceControlDisabled2,
                                        '[' + description.toString() + ']' );
        throw new ExplainedSourceControlException( sMsg );
      } else {
        String sMsg = NLS.getFormatted( Messages.SCMService_SourceControlDisabled1,
                                        '[' + description.toString() + ']' );
        throw new ExplainedSourceControlException( sMsg );
      }
    }
    return scontrol;
  }

  @Override
  public ISourceControl getSourceControl( IRepositoryProperties properties, boolean bShowDialog ) {
    SourceControlPreferences prefs = getPreferences();
    // Looks the repository up in the preferences using the IgnoreLocalData comparison and returns
    // the manager's cached instance for it; no match yields null.
    RepositoryDescription desc =
      prefs.lookUpRepository( properties, IRepositoryProperties.RepositoryComparison.IgnoreLocalData );
    if( desc != null ) {
      return getManager().getSourceControl( desc, true );
    }
    return null;
  }

  @Override
  public ISourceControl getSourceControl( RepositoryDescription description ) {
    return getSourceControl( description, true );
  }

  @Override
  public ISourceControl getSourceControl( RepositoryDescription description, boolean bCached ) {
    return getManager().getSourceControl( description, bCached );
  }

  @Override
  public RepositoryDescription recognizeRepository( File file, File projectDir ) throws SourceControlException {
    // Paths are made absolute before the manager sees them; unlike getSourceControl, this skips
    // the existence, license and cache checks.
    return getManager().recognizeRepository( file.getAbsolutePath(), projectDir.getAbsolutePath() );
  }

  @Override
  public List<SourceControlDescriptor> getAllDescriptors() {
    // return a copy of the registry collection
    return new ArrayList<>( ScmServiceRegistry.getAllDescriptors() );
  }

  @Override
  public SourceControlDescriptor getDescriptor( String sVendorId ) {
    return ScmServiceRegistry.getDescriptor( sVendorId );
  }

  // **************************************************************************
  // **************** implementation of IDiagnosableService *******************

  @Override
  public Properties getServiceSettings( IParasoftServiceContext context ) {
    return ScmServiceDiagnostics.getServiceSettings( this );
  }

  @Override
  public String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel level ) {
    return ScmServiceDiagnostics.getDiagnosticInfo( this );
  }

  // ****************************************************************************
  // **************** implementation of internal methods ************************

  public void shutdown() {
    // In CQA mode the post-run report is skipped, but instances are still shut down; the report
    // runs first, so it sees the instances before shutdown.
    String sCQAMode = this._context.getPreferences().getProperty( "runtime.cqa_mode" );
    boolean bCQAMode = Boolean.parseBoolean( sCQAMode );
    if( bCQAMode == false ) {
      ScmServiceDiagnostics.dumpPostRunDiagnostics( this, _manager.getInstances() );
    }
    getManager().shutdownInstances();
  }

  private SourceControlManager getManager() {
    return _manager;
  }

  private ISourceControl createInstance( File file, File projectDir, boolean bCached ) throws SourceControlException {
    try {
      SourceControlManager manager = getManager();
      return manager.getSourceControlInstance( file.getAbsolutePath(), projectDir.getAbsolutePath(), bCached );
    } catch( ExplainedSourceControlException e ) {
      throw e;
    } catch( SourceControlException e ) {
      String sMessage = NLS.getFormatted( Messages.SCMService_CannotRecognizeRepository, projectDir.getName() );
      throw new ExplainedSourceControlException( sMessage, e );
    }
  }

  /**
   * Only AbstractSourceControl instances can report being invalid; any other implementation is
   * treated as valid.
   */
  private static boolean isInvalid( ISourceControl scontrol ) {
    return scontrol instanceof AbstractSourceControl && ((AbstractSourceControl)scontrol).isInvalid();
  }

  /**
   * As with isInvalid, only AbstractSourceControl instances can report an unrecoverable error.
   */
  private static boolean isUnrecoverableError( ISourceControl scontrol ) {
    return scontrol instanceof AbstractSourceControl && ((AbstractSourceControl)scontrol).isUnrecoverableError();
  }
}
