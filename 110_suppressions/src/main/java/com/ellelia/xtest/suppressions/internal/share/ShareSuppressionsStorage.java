/*
 * Stores suppressions for each path context as a zipped file inside a shared repository, in a
 * folder built from a fixed prefix plus the context path. The inner container tracks the first
 * enabled repository and resolves the configured share on demand. On each availability,
 * unavailability or shutdown event it clears this storage's caches, then passes the event to an
 * optional listener. Writes check editability first, delete or replace the zipped entry, then
 * invalidate the context's cache. Reads map a context to a share path, retry with the context's
 * file path when that fails, and parse the zipped XML into the result set.
 */
package com.ellelia.xtest.suppressions.internal.share;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.results.api.suppressions.ISuppression;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.share.api.IRepositoryStateListener;
import com.ellelia.xtest.share.api.IShare;
import com.ellelia.xtest.share.api.ISharingRepository;
import com.ellelia.xtest.share.api.ShareAccessException;
import com.ellelia.xtest.share.api.util.FirstEnabledRepositoryContainer;
import com.ellelia.xtest.share.api.util.SharePathsFinder;
import com.ellelia.xtest.share.api.util.SharingPathUtil;
import com.ellelia.xtest.share.api.util.SharingUtil;
import com.ellelia.xtest.share.api.util.SharingZipUtil;
import com.ellelia.xtest.suppressions.SuppressionsUtil;
import com.ellelia.xtest.suppressions.SuppressionsXmlUtil;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Resources suppression storage implementation. Suppression storage contents is
 * persisted as single zip files along suppressed resources. Writes are committed
 * immediately.
 */
public class ShareSuppressionsStorage extends AbstractCacheableSuppressionsStorage{
  /**
   * Top-level folder for every suppression folder; the paths finder gets the same prefix, so
   * writes and lookups share one root.
   */
  private static final String     PATH_PREFIX = "suppressions";   // NON-NLS-1
  private final RepositoryContainerImpl _container;
  private final String                  _sShareId;
  private final String                  _sSuppressionFileName;
  private final SharePathsFinder        _pathsFinder;

 /**
  * Constuctor. Ctreate new suppression storage using share as a suppression files storage
  * Share must bi activated by IParasoftContext
  * @param context xtest services context
  * @param sShareId share identifier where suppressions are stored
  * @param sSupressionFileName file name of context suppressions
  */
  public ShareSuppressionsStorage(IParasoftServiceContext context, String sShareId, String sSupressionFileName) {
    super();
    _sShareId=sShareId;
    _sSuppressionFileName=sSupressionFileName;
    _container = new RepositoryContainerImpl(context);
    // The separator is read once, at construction, and handed to the finder.
    _pathsFinder = new SharePathsFinder(PATH_PREFIX, _container.getSeparator());
  }

  /**
   * Set repository state listener
   * @param listener listener to notify abount repository (Share) state change
   */
  public void setRepositoryStateListener(IRepositoryStateListener listener) {
    _container.setStateListener(listener);
  }

  @Override
  protected void invalidateCache(IPathContext storageContext) {
    super.invalidateCache(storageContext);
    // The paths finder keeps its own cache, so it is cleared along with the superclass cache and
    // no stale path mapping survives.
    _pathsFinder.resetCache();
  }
  
  @Override
  protected void resetCaches() {
   super.resetCaches();
   _pathsFinder.resetCache();
  }

  @Override
  public boolean isReadOnly() {
    // Read-only when there is no repository or share, when the repository is unavailable or the
    // share not editable, or when share access fails (logged).
    try {
      ISharingRepository repository = _container.getRepository();
      IShare share = _container.getShare();
      if (repository == null || share == null) {
        return true;
      }
      String sPath = repository.getPathSeparator();
      return !SharingUtil.isAvailable(repository) || !SharingUtil.isEditable(share, sPath);
    } catch (ShareAccessException e) {
      Logger.getLogger().warn(e);
      return true;
    }
  }

  @Override
  public int getStorageStatus() {
    ISharingRepository repository = _container.getRepository();
    // Only the presence of a repository is checked here, not availability or editability as in
    // isReadOnly.
    return ((repository != null) ? 1 : 2);
  }
  
  @Override
  protected boolean storeSuppressions(IPathContext storageContext, Set<IStorableSuppression> suppressions) throws SuppressionsException {
    try {
      IShare share = _container.getShare();
      // No share means nothing is written and false is returned without an exception; an existing
      // but read-only share throws instead.
      if (share == null) {
        return false;
      }
      if(isReadOnly()) {
        throw new SuppressionsException("Could n//ressions in " + storageContext);
      }
      String sFolder = getFolder(storageContext, _container.getSeparator());
      // An empty set removes stored data: for a leaf path the whole folder is deleted, otherwise
      // only the zipped suppression file, leaving the folder and anything else in it.
      if (suppressions.size() == 0) {
        if (storageContext.isLeafPath()) {
          share.deletePath(sFolder);
        } else {
          SharingZipUtil.deleteZippedFile(share, sFolder, _sSuppressionFileName);
        }
      } else {
        byte[] abSuppression = storeToByteArray(suppressions);
        // Empty when writing failed; the stored suppressions are kept rather than wiped.
        if (abSuppression.length == 0) {
          return false;
        }
        SharingZipUtil.putZippedFile(share, sFolder, _sSuppressionFileName, abSuppression);
      }
    } catch (IOException ioe) {
      Logger.getLogger().error(ioe);
      throw new SuppressionsException(ioe.getMessage());
    } catch (ShareAccessException se) {
      throw new SuppressionsException(se);
    }
    // Reached only after a successful write or delete; the early false returns and the exceptions
    // skip invalidation.
    invalidateCache(storageContext);
    return true;
  }

  @Override
  protected void loadContextSuppressions(IPathContext context, Set<IStorableSuppression> resultSet) throws SuppressionsException {
    byte[] abSuppressionsData = null;
    try {
      IShare share = _container.getShare();
      if (share == null) {
        return;
      }
      // Resolves the context path against the share through the finder; null means no matching
      // share path.
      String sContextPath = _pathsFinder.getSharePath(share, context.getPath());
      if (sContextPath == null) { // file context must get recalculated
        File file = SuppressionsUtil.getFile(context);
        if (file != null) {
          // Fallback uses the absolute path of the context's file, when the context has one.
          sContextPath = _pathsFinder.getSharePath(share, file.getAbsolutePath());
        }
      }
      if (sContextPath == null) { // bad context path, nothing to load
        return;
      }
      // Unlike storeSuppressions, the folder here is built from the resolved share path rather
      // than the raw context path.
      String sFolder = getFolder(sContextPath, _container.getSeparator());
      abSuppressionsData = SharingZipUtil.getZippedFile(share, sFolder, _sSuppressionFileName);
    } catch (IOException ioe) {
      Logger.getLogger().errorTrace(ioe);
      throw new SuppressionsException(ioe);
    } catch (ShareAccessException sae) {
      throw new SuppressionsException(sae);
    }
    // Null or empty data means no file was stored; the caller's set is left unchanged.
    if (abSuppressionsData == null || abSuppressionsData.length <= 0) {
      return;
    }
    ByteArrayInputStream stream = new ByteArrayInputStream(abSuppressionsData);
    // Parsed entries are added to the caller's set, using this storage's factory and path context
    // manager.
    SuppressionsXmlUtil.loadSuppressions(stream, resultSet, getSuppressionsFactory(), getPathContextManager());
  }
  
  private static String getFolder(IPathContext context, String sPathSeparator) {
    return getFolder(context.getPath(), sPathSeparator);
  }
  
  private static String getFolder(String sContextPath, String sPathSeparator) {
    // With separator "/" and context path "a/b", this yields "suppressions/a/b" before
    // normalization.
    String sFolder = PATH_PREFIX + sPathSeparator + sContextPath;
    return SharingPathUtil.normalizePath(sFolder, sPathSeparator);
  }
  

  /**
   * Repository state listener. Used for storage cache invalidation
   * 
   */
  private final class RepositoryContainerImpl extends FirstEnabledRepositoryContainer{
    /**
     * Optional; while null, repository events only reset this storage's caches.
     */
    private IRepositoryStateListener _listener=null;
    
    public RepositoryContainerImpl(IParasoftServiceContext context){
      super(context);
    }
    
    /**
     * Set repository state listener
     * @param listener listener to notify abount repository (Share) state change
     */
    public void setStateListener(IRepositoryStateListener listener){
      _listener=listener;
    }
    
    @Override
    public synchronized void repositoryAvailable(ISharingRepository sharingRepository) {
      super.repositoryAvailable(sharingRepository);
      // Caches are cleared before the listener is told, so a listener that reloads suppressions
      // does not read stale cached data.
      ShareSuppressionsStorage.this.resetCaches();
      if(_listener!=null){
        _listener.repositoryAvailable(sharingRepository);
      }
    }

    @Override
    public synchronized void repositoryNotAvailable(ISharingRepository sharingRepository) {
      super.repositoryNotAvailable(sharingRepository);
      ShareSuppressionsStorage.this.resetCaches();
      if(_listener!=null){
        _listener.repositoryNotAvailable(sharingRepository);
      }
    }

    @Override
    public void repositoryShutDown(ISharingRepository repository) {
      super.repositoryShutDown(repository);
      ShareSuppressionsStorage.this.resetCaches();
      if(_listener!=null){
        _listener.repositoryShutDown(repository);
      }
    }
    
    IShare getShare() throws ShareAccessException {
      ISharingRepository repository = getRepository();
      if (repository == null) {
        return null;
      }
      // The share is looked up on every call, so it follows whatever repository the container
      // currently holds; null when there is none.
      return repository.getShare(_sShareId);
    }
    
  }
  
  @Override
  public boolean storeSuppressions(ISuppression[] aSuppressions, IProgressMonitor progress) throws SuppressionsException {
    // This array-based overload stores nothing and always returns false.
    return false;
  }
}
