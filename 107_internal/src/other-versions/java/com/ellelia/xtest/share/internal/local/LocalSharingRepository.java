/*
 * Keeps shares on local disk. One SimpleCacheManager rooted at the settings' root directory hands
 * out a SimpleCache per share id, and each cache is wrapped in a LocalShare. The repository always
 * reports itself enabled, and its unique id comes from the absolute root path. shutdown stops the
 * base repository first, then the cache manager.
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

public class LocalSharingRepository extends AbstractUniqueSharesRepository implements IDiagnosableService {

	private final LocalSharingSettings _settings;
	private final SimpleCacheManager _cacheManager;

	public LocalSharingRepository(LocalSharingSettings settings) {
		_settings = settings;
		// One manager serves every share of this repository and is shut down together with it.
		_cacheManager = new SimpleCacheManager(_settings.getRootDir(), true);
	}

	/**
	 * Gets underlying settings
	 * @return settings
	 */
	LocalSharingSettings getSettings() {
		return _settings;
	}

	public String getUniqueId() {
		// Two repositories on the same root directory get the same id.
		return "local://" + _settings.getRootDir().getAbsolutePath();
	}

	@Override
	protected IShare createShare(String sShareId) throws ShareAccessException {
		try {
			SimpleCache cache = _cacheManager.getSimpleCache(sShareId);
			// A null cache becomes a ShareAccessException, so callers never receive a LocalShare
			// without a cache.
			if (cache == null) {
				throw new ShareAccessException("Cannot create local cache for share " + sShareId);
			}
			return new LocalShare(cache);
		} catch (IOException e) {
			throw new ShareAccessException("Cannot obtain local share " + sShareId, e);
		}
	}

	public String getPathSeparator() {
		return LocalSharingSettings.PATH_SEPARATOR;
	}

	@Override
	public synchronized void shutdown() {
		// The base class shutdown runs before the cache manager stops, under this object's lock.
		super.shutdown();
		_cacheManager.shutdown(true);
	}

	public AsyncBoolResult isEnabled(AsyncParams synch) {
		// No condition is checked; a local repository is always enabled.
		return AsyncBoolResult.getTrue(synch);
	}

	public Properties getServiceSettings(IParasoftServiceContext context) {
		// No settings apply, so an empty Properties is returned.
		Properties result = new Properties();
		return result;
	}

	public String getDiagnosticInfo(IParasoftServiceContext context, VerbosityLevel level) {
		StringBuilder sb = new StringBuilder();
		sb.append("    Enabled: ").append(this.isEnabled(AsyncParams.SYNCH).booleanValue());
		sb.append(IStringConstants.LINE_SEPARATOR);
		sb.append("    Dir: ");
		sb.append(_settings.getRootDir().getAbsolutePath());
		sb.append(IStringConstants.LINE_SEPARATOR);
		return sb.toString();
	}

}
