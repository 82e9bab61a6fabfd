/*
 * Keeps the suppressions of each path context as XML data in an ISuppressionCache, under the
 * folder StorageLocationUtil derives from the context path and the configured file name. Loading
 * reads that entry and parses it into the given result set. Storing serializes the set, or deletes
 * the data when the set is empty, and then invalidates the superclass cache for the context.
 */
package com.ellelia.xtest.suppressions.local;

import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.suppressions.SuppressionsXmlUtil;
import com.ellelia.xtest.suppressions.internal.share.AbstractCacheableSuppressionsStorage;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Set;

public class LocalSuppressionsStorage
        extends AbstractCacheableSuppressionsStorage {

    private final File _storageDir;
    private String _sSuppressionFileName = null;
    private ISuppressionCache _localCache = null;

    public LocalSuppressionsStorage(File storageDir, String sSuppressionFileName, ISuppressionCache sCache) {
        _storageDir = storageDir;
        _sSuppressionFileName = sSuppressionFileName;
        _localCache = sCache;
    }

    /**
     * Loads the suppressions cached for the folder of the given context, if any.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    protected void loadContextSuppressions(final IPathContext context, final Set<IStorableSuppression> resultSet)
            throws SuppressionsException {

        // With no cache, loading adds nothing and only logs a warning.
        if (this._localCache == null) {
            Logger.getLogger().warn("Local cache has not been initialized.");
            return;
        }
        byte[] abSuppressionsData = null;
        try {
            // A read error is logged and treated like missing data, so the result set is left
            // unchanged.
            abSuppressionsData = this._localCache.getSuppressionsData(StorageLocationUtil
                    .getFolder(context.getPath()), this._sSuppressionFileName);
        } catch (Exception e) {
            Logger.getLogger().error(e);
        }
        if (abSuppressionsData == null || abSuppressionsData.length == 0) {
            return;
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(abSuppressionsData);

        SuppressionsXmlUtil.loadSuppressions(stream, resultSet, getSuppressionsFactory(), getPathContextManager());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean storeSuppressions(final IPathContext storageContext, final Set<IStorableSuppression> suppressions) throws SuppressionsException {
        String teamFolder = StorageLocationUtil.getFolder(storageContext.getPath());
        try {
            // An empty set removes data: a leaf context drops everything under its folder, while
            // any other context drops only the entries for this file name.
            if (suppressions.size() == 0) {
                if (storageContext.isLeafPath()) {
                    this._localCache.deletePath(teamFolder);
                } else {
                    this._localCache.deleteEntry(teamFolder, this._sSuppressionFileName);
                }
            } else {
                byte[] abSuppressionsData = storeToByteArray(suppressions);
                // Empty when writing failed; the stored suppressions are kept rather than wiped.
                if (abSuppressionsData.length == 0) {
                    return false;
                }
                this._localCache.cacheSuppressionsData(teamFolder, this._sSuppressionFileName, abSuppressionsData);
            }
        } catch (Exception e) {
            Logger.getLogger().error(e);
            // Any cache or serialization failure becomes a SuppressionsException, and the
            // superclass cache is left unchanged.
            throw new SuppressionsException("Could not store suppressions in " + storageContext);
        }
        if(isReadOnly()) {
            throw new SuppressionsException("Could not store suppressions in " + storageContext);
        }
        // Invalidation runs only after a successful write or delete, so a store that fails keeps
        // the cached suppressions in place.
        invalidateCache(storageContext);
        return true;
    }

    @Override
    public int getStorageStatus() {
        return 1;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    public File getStorageDirectory() {
        return _storageDir;
    }

    public List<String> getAllEntries() {
        // Assumes the cache given to the constructor is a LocalSuppressionCache; any other
        // implementation fails the cast.
        return ((LocalSuppressionCache) this._localCache).listAllEntries();
    }
}
