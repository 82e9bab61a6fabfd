/*
 * Serves local shares from one SimpleCacheManager rooted at the settings' root directory, turning
 * each share id into a LocalShare over the cache the manager returns for that id. Its unique id is
 * built from the same absolute root path that the factory uses as its key. Shutdown runs the
 * inherited shutdown before shutting the cache manager down.
 */
package com.ellelia.xtest.share.internal.local;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.cache.SimpleCache;
import com.ellelia.xtest.common.cache.SimpleCacheManager;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;
import com.ellelia.xtest.share.api.AbstractUniqueSharesRepository;
import com.ellelia.xtest.share.api.IShare;
import com.ellelia.xtest.share.api.ShareAccessException;

import java.io.IOException;
import java.util.Properties;

public class LocalSharingRepository extends AbstractUniqueSharesRepository implements IDiagnosableService
{

  private final LocalSharingSettings _settings;
  private final SimpleCacheManager _cacheManager;

  public LocalSharingRepository(LocalSharingSettings settings) {
    _settings = settings;
    _cacheManager = new SimpleCacheManager( _settings.getRootDir(), true );
  }

  LocalSharingSettings getSettings()
  {
    return _settings;
  }

  @Override
  public String getUniqueId()
  {
    return new StringBuilder( "local://" ).append( _settings.getRootDir().getAbsolutePath() ).toString();
  }

  @Override
  protected IShare createShare( String sShareId ) throws ShareAccessException
  {
    try {
      // A null cache and an IOException both surface as ShareAccessException, and the IOException
      // is kept as the cause.
      SimpleCache cache = _cacheManager.getSimpleCache( sShareId );
      if( cache != null ) {
        return new LocalShare( cache );
      }
      else {
        throw new ShareAccessException( new StringBuilder( "Cannot create local cache for share " ).append( sShareId ).toString() );
      }
    }
    catch( IOException e ) {
      throw new ShareAccessException( new StringBuilder( "Cannot obtain local share " ).append( sShareId ).toString(), e );
    }
  }

  @Override
  public String getPathSeparator()
  {
    // Shares normalize their paths with this same platform separator, so callers should build
    // paths with it.
    return LocalShare.PATH_SEPARATOR;
  }

  @Override
  public synchronized void shutdown()
  {
    super.shutdown();
    _cacheManager.shutdown( true );
  }

  @Override
  public AsyncBoolResult isEnabled( AsyncParams synch )
  {
    return AsyncBoolResult.getTrue( synch );
  }
 
  @Override
  public Properties getServiceSettings( IParasoftServiceContext context )
  {
    // No settings are exposed, so the result is always empty.
    Properties result = new Properties();
    return result;
  }
  
  @Override
  public String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel level )
  {
    StringBuilder sb = new StringBuilder();
    // Produces two indented lines: the enabled state, which is always true here, and the absolute
    // root directory.
    sb.append( "    Enabled: " ).append( isEnabled( AsyncParams.defaultSynch() ).booleanValue() );
    sb.append( IStringConstants.LINE_SEPARATOR );
    sb.append( "    Dir: " );
    sb.append( _settings.getRootDir().getAbsolutePath() );
    sb.append( IStringConstants.LINE_SEPARATOR );
    return sb.toString();
  }

}
