/*
 * Routes each violation to a shared suppressions storage chosen by a share id, creating the
 * storage on first use and reusing it afterwards. The id comes from the violation's analyzer or,
 * failing that, from the tools of its testable input. Each new storage gets the manager's factory,
 * context filter and, when present, path context manager before it is cached.
 */
package com.ellelia.xtest.suppressions.internal.share;

import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.TestableInputTypeUtil;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.path.IPathContextManager;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.suppressions.internal.AbstractSuppressionsManager;
import com.ellelia.xtest.suppressions.share.CodingStandardSuppressionsCreator;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ShareSuppressionsManager extends AbstractSuppressionsManager {

  public ShareSuppressionsManager( String sStorageFileName, 
                                     IPathContextManager pathContextManager,
                                     IParasoftServiceContext context ) {
    super( sStorageFileName, pathContextManager, context );
  }

  protected SuppressionsFactory createSuppressionsFactory() {
    // Suppressions created through this factory use a CodingStandardSuppressionsCreator built with
    // the "shared" label.
    return new SuppressionsFactory( new CodingStandardSuppressionsCreator( "shared" ) ); //$NON-NLS-1$
  }

  protected ISuppressionsStorage getStorage( IViolation violation ) {
    String sShareId = getShareId( violation );
    return getStorage( sShareId );
  }

  protected Map<ISuppressionsStorage,Collection<IStorableSuppression>> getStorageMap( IStorableSuppression[] aSuppressions ) throws SuppressionsException {
    throw new SuppressionsException(""); //$NON-NLS-1$
  }

  /**
   * The analyzer id is used as is when getToolId returns non-zero; otherwise the first tool of the
   * result location's testable input is used, and if there is no location or no tool the id is
   * "xtest". Example: tool id 0 and tools {a, b} give a.
   */
  private String getShareId( IViolation violation ) {
    String sAnalyzerId = violation.getAnalyzerId();
    int toolId = ParasoftConstants.getToolId( sAnalyzerId );
    if( toolId != 0 ) {
      return sAnalyzerId;
    }

    IResultLocation resultLocation = violation.getResultLocation();
    if( resultLocation != null ) {
      String[] asTools = TestableInputTypeUtil.getTools( resultLocation.getTestableInput(), _context );
      if( ! UArrays.isEmpty( asTools ) ) {
        return asTools[0];
      }
    }

    return "xtest"; //$NON-NLS-1$
  }

  /**
   * Synchronized so that concurrent calls for the same id share one storage; each storage is fully
   * configured before it is put into the map.
   */
  private synchronized ISuppressionsStorage getStorage( String sShareId ) {
    ISuppressionsStorage storage = _storages.get( sShareId );
    if( storage != null ) {
      return storage;
    }

    storage = createSharedSuppressionsStorage( sShareId );
    storage.setSuppressionsFactory( getSuppressionsFactory() );
    storage.setContextFilter( _pathContextFilter );
    _storages.put( sShareId, storage );

    return storage;
  }

  private ISuppressionsStorage createSharedSuppressionsStorage( String sShareId ) {
    ShareSuppressionsStorage storage = new ShareSuppressionsStorage( _context, sShareId, _sStorageFileName );
    // When the manager has no path context manager, the storage keeps its own null default.
    if( _pathContextManager != null ) {
      storage.setPathContextManager( _pathContextManager );
    }
    return storage;
  }

  private final Map<String,ISuppressionsStorage> _storages = new HashMap<String,ISuppressionsStorage>();
}
