/*
 * Caches which team configurations a sharing repository holds, plus the names stored there as the
 * active and the multi-tool active configuration, and moves configuration files between that
 * repository and local temp files. Every cache is keyed by the repository's string form. refresh
 * holds the write lock and rebuilds only when the repository root's timestamp differs from the one
 * recorded at the last load; it then clears every cache and reloads the listing and both
 * properties. Cache readers hold the read lock, so they never see a cache that is only half
 * rebuilt. The inner container also clears all caches whenever its chosen repository becomes
 * available, becomes unavailable or shuts down.
 */
package com.ellelia.xtest.configuration.internal;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.ConfigurationUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.share.api.IPropertiesSupportingShare;
import com.ellelia.xtest.share.api.ISharingRepository;
import com.ellelia.xtest.share.api.ShareAccessException;
import com.ellelia.xtest.share.api.ShareAttributes;
import com.ellelia.xtest.share.api.remote.IRemoteRepository;
import com.ellelia.xtest.share.api.util.FirstEnabledRepositoryContainer;
import com.ellelia.xtest.share.api.util.PrefixedShare;
import com.ellelia.xtest.share.api.util.SharingUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SharedConfigManager {
  /**
   * Readers hold the read lock and rebuilds hold the write lock. Because the lock is reentrant,
   * refresh can call resetCaches while it already holds the write lock.
   */
  private final ReadWriteLock _refreshLock = new ReentrantReadWriteLock();

  /**
   * Keyed by getRepositoryKey, so each repository gets its own entry until resetCaches clears them
   * all.
   */
  private final Map<String, ConfigsCache> _sharedConfigsMap = Collections
      .synchronizedMap(new HashMap<String, ConfigsCache>());
  private final Map<String, ConfigurationUrl> _sharedActiveConfigsMap = Collections
      .synchronizedMap(new HashMap<String, ConfigurationUrl>());

  private final Map<String, ConfigurationUrl> _sharedActiveMultiToolConfigsMap = Collections
      .synchronizedMap(new HashMap<String, ConfigurationUrl>());

  /**
   * Maps a ConfigurationUrl's external form to the temp file made for it in getSharedConfigFile;
   * resetCaches deletes those files.
   */
  private final Map<String, File> _configUrlToFile = Collections.synchronizedMap(new HashMap<String, File>());

  private final String _sShareId;
  private final String _sShareConfigsPath;
  private final IParasoftServiceContext _context;

  private final RepositoryContainerImpl _repositoryContainer;

  /**
   * Null means not yet computed. isEditable fills it in, and refresh sets it back to null.
   */
  private Boolean _bEditable = null;

  private static final String SHARED_CONFIGS_DIR = "tcmconfigs";
  private static final String PROPERTIES_EXT = ".properties";

  public SharedConfigManager (IParasoftServiceContext context, String sShareId, String sShareConfigsPath) {
    _context = context;
    _sShareId = sShareId;
    _sShareConfigsPath = sShareConfigsPath;
    _repositoryContainer = new RepositoryContainerImpl(context);
  }

  boolean isRepositoryEnabled () {
    ISharingRepository repos = _repositoryContainer.getRepository();
    if (repos != null) {
      return true;
    }
    return false;
  }

  /**
   * The answer is computed once and kept until refresh clears it. With no repository or no share
   * it is false; otherwise the repository must be reachable and the share must be editable under
   * the repository's path separator.
   */
  synchronized boolean isEditable () {
    if (_bEditable == null) {
      ISharingRepository repo = _repositoryContainer.getRepository();
      PrefixedShare share = _repositoryContainer.getShare();
      if (repo == null || share == null) {
        _bEditable = false;
      } else {
        String sPath = repo.getPathSeparator();
        _bEditable = SharingUtil.isAvailable(repo) && SharingUtil.isEditable(share, sPath);
      }
    }
    return _bEditable;
  }

  /**
   * With false this only checks that a repository is selected; with true it also asks SharingUtil
   * whether that repository is reachable.
   */
  boolean isRepositoryAvailable (boolean bForceConnectionCheck) {
    if (!isRepositoryEnabled()) {
      return false;
    }
    if (bForceConnectionCheck) {
      ISharingRepository repo = _repositoryContainer.getRepository();
      return SharingUtil.isAvailable(repo);
    }
    return true;
  }

  /**
   * Host, port and user name exist only for remote repositories; for others these return null, -1
   * and null.
   */
  String getHost () {
    ISharingRepository repository = _repositoryContainer.getRepository();
    if (!(repository instanceof IRemoteRepository)) {
      return null;
    }
    IRemoteRepository remote = (IRemoteRepository) repository;
    return remote.getHost();
  }

  int getPort () {
    ISharingRepository repository = _repositoryContainer.getRepository();
    if (!(repository instanceof IRemoteRepository)) {
      return -1;
    }
    IRemoteRepository remote = (IRemoteRepository) repository;
    return remote.getPort();
  }

  String getUserName () {
    ISharingRepository repository = _repositoryContainer.getRepository();
    if (!(repository instanceof IRemoteRepository)) {
      return null;
    }
    IRemoteRepository remote = (IRemoteRepository) repository;
    return remote.getUserName();
  }

  /**
   * Returns an empty list when no repository is selected, but null when one is selected and no
   * refresh has loaded its listing yet. Otherwise it returns the cache's own list object.
   */
  List<ConfigurationUrl> getSharedConfigsFromCache () {
    if (!isRepositoryEnabled()) {
      return java.util.Collections.emptyList();
    }

    Lock readLock = _refreshLock.readLock();
    readLock.lock();

    try {
      String sRepoKey = getRepositoryKey();
      ConfigsCache cache = _sharedConfigsMap.get(sRepoKey);

      return cache != null ? cache.getConfigs() : null;

    } finally {
      readLock.unlock();
    }
  }

  /**
   * Returns null both when no repository is selected and when the loaded "global" property was
   * missing or blank.
   */
  ConfigurationUrl getActiveSharedConfigurationFromCache () {
    if (!isRepositoryEnabled()) {
      return null;
    }
    Lock lock = _refreshLock.readLock();
    lock.lock();
    try {
      String sKey = getRepositoryKey();
      return _sharedActiveConfigsMap.get(sKey);
    } finally {
      lock.unlock();
    }
  }

  ConfigurationUrl getActiveMultiToolConfigurationFromCache () {
    if (!isRepositoryEnabled()) {
      return null;
    }
    Lock readLock = _refreshLock.readLock();
    readLock.lock();
    try {
      String sKey = getRepositoryKey();
      return _sharedActiveMultiToolConfigsMap.get(sKey);
    } finally {
      readLock.unlock();
    }
  }

  /**
   * The file is stored under getTarget(url), so the spec gets a .properties suffix if it lacks
   * one. With no share it silently does nothing; a share failure is logged and rethrown as
   * IOException.
   */
  void uploadConfigurationFile (final File file, final ConfigurationUrl url) throws IOException {
    PrefixedShare share = _repositoryContainer.getShare();
    if (share == null) {
      return;
    }
    try {
      share.putFile(getTarget(url), IOUtils.toByteArray(file));
    } catch (ShareAccessException e) {
      Logger.getLogger().error(e);
      throw new IOException("Unable to upload configuration " + url);
    }
  }

  /**
   * Each URL gets one temp file, which is reused until resetCaches deletes it. The read lock stops
   * a reset from running during creation, and the monitor on this object keeps two callers from
   * creating two files for the same URL.
   */
  File getSharedConfigFile (ConfigurationUrl url) throws IOException {
    Lock readLock = _refreshLock.readLock();
    readLock.lock();
    try {
      synchronized (this) {
      File file = _configUrlToFile.get(url.toExternalForm());
      if (file != null) {
        return file;
      }
      File configDir = new File(PathUtil.tmpDir(_context), SHARED_CONFIGS_DIR
          + IStringConstants.FILE_SEPARATOR + _sShareId);
      configDir.mkdirs();
      String sName = ConfigurationUtil.getNameWithoutExtension(url.getSpec());
      file = FileUtil.createTempFile(_context, sName, PROPERTIES_EXT);
      if (file == null) {
        throw new IOException("Unable to create shared configuration file for: " + url);
      }
      // The file is also removed when the JVM exits, in case no reset happens before then.
      file.deleteOnExit();

      _configUrlToFile.put(url.toExternalForm(), file);

      return file;
      }

    } finally {
      readLock.unlock();
    }
  }

  /**
   * Errors are logged and not thrown. When the share has no data for the name, the local file is
   * left untouched.
   */
  void downloadConfigurationFile (final File file, final ConfigurationUrl url) {
    PrefixedShare share = _repositoryContainer.getShare();
    if (share == null) {
      return;
    }
    String sName = getTarget(url);
    try {
      byte[] data = share.getFile(sName);
      if (data == null) {
        return;
      }

      IOUtils.writeFile(file, data);

    } catch (ShareAccessException e) {
      Logger.getLogger().error(e);
    } catch (IOException e) {
      Logger.getLogger().error(e);
    }
  }

  /**
   * If the deleted configuration is cached as active or multi-tool active, the matching property
   * entry is deleted first, so the repository never names a configuration that no longer exists.
   */
  void deleteConfigurationEntry (ConfigurationUrl url) {
    PrefixedShare share = _repositoryContainer.getShare();
    if (share == null) {
      return;
    }

    ConfigurationUrl activeConfig = getActiveSharedConfigurationFromCache();
    ConfigurationUrl globalActiveConfig = getActiveMultiToolConfigurationFromCache();
    try {
      if (activeConfig != null && activeConfig.equals(url)) {
        share.deleteEntry("global");
      }

      if (globalActiveConfig != null && globalActiveConfig.equals(url)) {
        share.deleteEntry("global.multitool");
      }

      share.deleteEntry(getTarget(url));

      // Removing the URL from the cached list keeps the cache consistent without a full refresh.
      ConfigsCache cache = getConfigsCache();
      if (cache != null) {
        cache.removeConfig(url);
      }

    } catch (ShareAccessException e) {
      Logger.getLogger().error(e);
    }
  }

  /**
   * tryLock fails while another refresh runs or any reader holds the read lock; refresh then
   * returns at once, and callers keep seeing the old caches.
   */
  void refresh () {
    if (!_refreshLock.writeLock().tryLock()) {
      return;
    }
    PerformanceMeter meter = null;
    try {
      meter = Profiler.getDefault().getMeter(getClass(), "SharedConfigManager.refresh");
      meter.start();

      if (!isRepositoryEnabled()) {
        return;
      }

      if (!isRefreshNeeded()) {
        return;
      }

      resetCaches();

      // Cleared so that the isEditable call below recomputes it for the current repository.
      _bEditable = null;

      isEditable(); // editable caching

      loadConfigs();
      loadActiveConfig();
      loadActiveMultiToolConfig();

    } finally {
      if (meter != null) {
        meter.stop();
      }
      _refreshLock.writeLock().unlock();
    }
  }

  /**
   * True when nothing is cached or the root timestamp has changed. For example, a cache built at
   * 1000 with the server now at 1200 triggers a reload. Because a failed timestamp read gives -1,
   * a cache built with -1 is not reloaded while the read keeps failing.
   */
  private boolean isRefreshNeeded () {
    ConfigsCache cache = getConfigsCache();
    if (cache == null) {
      return true;
    }

    long lastChangeOnServer = downloadLastServerConfigChange();
    if (lastChangeOnServer != cache.getLastModified()) {
      return true;
    }

    return false;
  }

  /**
   * The timestamp is read before the listing, so a change made during listing leaves a newer
   * server timestamp and causes a reload next time. If listing fails, no cache is stored and the
   * next refresh tries again.
   */
  private List<ConfigurationUrl> loadConfigs () {
    String sKey = getRepositoryKey();
    if (sKey == null) {
      return java.util.Collections.emptyList();
    }
    PrefixedShare share = _repositoryContainer.getShare();
    if (share == null) {
      return java.util.Collections.emptyList();
    }

    long lastChangeOnServer = downloadLastServerConfigChange();

    String[] aConfPaths = null;
    try {
      aConfPaths = share.listFiles();
    } catch (Exception x) {
      Logger.getLogger().error(x);
    }
    if (aConfPaths == null) {
      return java.util.Collections.emptyList();
    }
    ConfigsCache cache = new ConfigsCache(lastChangeOnServer);
    for (String sConfPath : aConfPaths) {
      cache.addConfig(getConfigurationUrl(sConfPath));
    }
    _sharedConfigsMap.put(sKey, cache);
    return cache.getConfigs();
  }

  /**
   * Only shares that support properties can name an active configuration. A missing or blank
   * value, or an access error, removes any cached entry for this repository.
   */
  private ConfigurationUrl loadActiveConfig () {
    PrefixedShare share = _repositoryContainer.getShare();
    if (share == null) {
      return null;
    }
    String sKey = getRepositoryKey();
    if (sKey == null) {
      return null;
    }

    ConfigurationUrl result = null;
    try {
      String sTeamGlobal = null;
      if (share instanceof IPropertiesSupportingShare) {
        sTeamGlobal = ((IPropertiesSupportingShare) share).getProperty(_sShareConfigsPath, "global");
      }

      if (UString.isNonEmptyTrimmed(sTeamGlobal)) {
        result = getConfigurationUrl(sTeamGlobal);

        _sharedActiveConfigsMap.put(sKey, result);
      }

    } catch (ShareAccessException e) {
      Logger.getLogger().warn(e);
    }
    if (result == null) {
      _sharedActiveConfigsMap.remove(sKey);
    }

    return result;
  }

  /**
   * The raw property value is cached as a URL first. If it parses as a tool and configuration pair
   * whose tool equals this share id, the configuration part replaces it; a pair for another tool
   * leaves the raw-value URL in place.
   */
  private ConfigurationUrl loadActiveMultiToolConfig () {
    PrefixedShare share = _repositoryContainer.getShare();
    if (share == null) {
      return null;
    }
    String sKey = getRepositoryKey();
    if (sKey == null) {
      return null;
    }

    ConfigurationUrl result = null;
    try {
      String sGlobalIdPair = null;
      if (share instanceof IPropertiesSupportingShare) {
        sGlobalIdPair = ((IPropertiesSupportingShare) share).getProperty(_sShareConfigsPath, "global.multitool");
      }

      if (UString.isNonEmptyTrimmed(sGlobalIdPair)) {
        result = getConfigurationUrl(sGlobalIdPair);
        _sharedActiveMultiToolConfigsMap.put(sKey, result);
      }

      Pair<String, String> toolConfigPair = ConfigurationUtil.parseMultiToolConfigId(sGlobalIdPair);
      if (toolConfigPair != null) {
        String sTool = toolConfigPair.getFirst();
        if (sTool.equals(_sShareId)) {
          String sGlobalName = toolConfigPair.getSecond();
          result = getConfigurationUrl(sGlobalName);
          _sharedActiveMultiToolConfigsMap.put(sKey, result);
        }
      }

    } catch (ShareAccessException e) {
      Logger.getLogger().warn(e);
    }
    if (result == null) {
      _sharedActiveMultiToolConfigsMap.remove(sKey);
    }

    return result;
  }

  /**
   * Takes the write lock itself, so the container callbacks can call it without holding the lock.
   * It deletes the temp files before forgetting them.
   */
  private void resetCaches () {
    Lock writeLock = _refreshLock.writeLock();
    writeLock.lock();
    try {
      for (File file : _configUrlToFile.values()) {
        file.delete();
      }
      _configUrlToFile.clear();
      _sharedConfigsMap.clear();
      _sharedActiveConfigsMap.clear();
      _sharedActiveMultiToolConfigsMap.clear();
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Returns the timestamp of the share's root entry, or -1 when there is no share, no attributes,
   * or an access error.
   */
  private long downloadLastServerConfigChange () {
    PrefixedShare share = _repositoryContainer.getShare();
    if (share == null) {
      return -1L;
    }
    PerformanceMeter meter = Profiler.getDefault().getMeter(getClass(), "SharedConfigManager.downloadLastServerConfigChange");
    meter.start();
    try {
      ShareAttributes entryAttributes = share.getEntryAttributes("");
      if (entryAttributes == null) {
        return -1L;
      }

      return entryAttributes.timestamp;

    } catch (ShareAccessException e) {
      Logger.getLogger().error(e);
    }
    return -1L;
  }

  /**
   * Keeps only the file name without its extension and always builds a "team" URL with a null
   * analyzer id.
   */
  private static ConfigurationUrl getConfigurationUrl (String sPath) {
    String sName = PathUtil.getNameWithoutExtension(new File(sPath));
    String sAnalyzerId = null;
    return new ConfigurationUrl(sAnalyzerId, "team", sName);
  }

  /**
   * Null when no repository is selected; the caches are then never read or written.
   */
  private String getRepositoryKey () {
    ISharingRepository repository = _repositoryContainer.getRepository();
    if (repository == null) {
      return null;
    }
    return repository.toString();
  }

  private ConfigsCache getConfigsCache () {
    return _sharedConfigsMap.get(getRepositoryKey());
  }

  /**
   * For example, "strict" becomes "strict.properties", while "strict.properties" is left
   * unchanged.
   */
  private static String getTarget (ConfigurationUrl url) {
    String sTarget = url.getSpec();
    if (!sTarget.endsWith(PROPERTIES_EXT)) {
      sTarget += PROPERTIES_EXT;
    }
    return sTarget;
  }

  /**
   * Clears the caches on every availability change of the repository chosen by
   * FirstEnabledRepositoryContainer, so the next refresh finds no cache and reloads everything.
   */
  private final class RepositoryContainerImpl extends FirstEnabledRepositoryContainer {

    RepositoryContainerImpl (IParasoftServiceContext context) {
      super(context);
    }

    @Override
    public void repositoryAvailable (ISharingRepository repository) {
      super.repositoryAvailable(repository);
      resetCaches();
    }

    @Override
    public void repositoryNotAvailable (ISharingRepository repository) {
      super.repositoryNotAvailable(repository);
      resetCaches();
    }

    @Override
    public void repositoryShutDown (ISharingRepository repository) {
      super.repositoryShutDown(repository);
      resetCaches();
    }

    /**
     * Builds a new share for each call, scoped to the share id and configs path. A failure is
     * logged and gives null, which callers treat as no share.
     */
    private PrefixedShare getShare () {
      ISharingRepository repository = getRepository();
      if (repository == null) {
        return null;
      }
      try {
        return PrefixedShare.newShareForPath(repository, _sShareId, _sShareConfigsPath);

      } catch (ShareAccessException e) {
        Logger.getLogger().warn(e);
        return null;
      }
    }

  }

  /**
   * Pairs a listing with the root timestamp read just before it was loaded; isRefreshNeeded
   * compares against that timestamp.
   */
  private static final class ConfigsCache {
    private final long _lastModified;
    private final List<ConfigurationUrl> _configs = new ArrayList<ConfigurationUrl>();

    public ConfigsCache (long lastModified) {
      _lastModified = lastModified;
    }

    private List<ConfigurationUrl> getConfigs () {
      return _configs;
    }

    private long getLastModified () {
      return _lastModified;
    }

    private void addConfig (ConfigurationUrl url) {
      _configs.add(url);
    }

    private void removeConfig (ConfigurationUrl url) {
      _configs.remove(url);
    }
  }
}
