/*
 * Creates and caches one local suppressions service per storage directory; the directory comes
 * from the context's configuration preferences. For a context that is a service container, the
 * service is stored in that container under a key built from this factory's class name and the
 * directory. Other contexts use this factory's own map from context to directory to service.
 * disposeService undoes both, and the synchronized helpers guard the map and the key set. Because
 * the directory is read again on every getService call, a changed preference yields a new service,
 * and the old one stays cached until disposal.
 */
package com.ellelia.xtest.suppressions.local;

import com.ellelia.xtest.common.Key;
import com.ellelia.xtest.common.UURL;
import com.ellelia.xtest.common.preferences.IConfigurationPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.services.IServicesContainerContext;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.suppressions.ISuppressionsService;
import com.ellelia.xtest.services.api.ICachedServiceFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LocalSuppressionsServiceFactory implements
  ICachedServiceFactory<ISuppressionsService, IParasoftServiceContext>,
  ISuppressionsService.Factory {

  // services are cached separately for each context, keyed by storage directory
  private final Map<IParasoftServiceContext, Map<File, ISuppressionsService>> _cache = new HashMap<IParasoftServiceContext, Map<File, ISuppressionsService>>();
  /**
   * Every container key this factory has registered. It is never pruned, so disposal can check
   * each one in any container.
   */
  private final Set<Key<ISuppressionsService>> _containerKeys = new HashSet<Key<ISuppressionsService>>();

  @Override
  public ISuppressionsService getService(IParasoftServiceContext context) {
    if (context instanceof IServicesContainerContext) {
      IServicesContainerContext containerContext = (IServicesContainerContext) context;
      return getFromContainer(containerContext);
    }

    // Services for contexts that are not containers are never put into a container, so they live
    // only in _cache.
    return getFromInternalCache(context);
  }

  @Override
  public void disposeService(IParasoftServiceContext context) {
    if (context instanceof IServicesContainerContext) {
      IServicesContainerContext containerContext = (IServicesContainerContext) context;
      removeFromContainer(containerContext);
    }

    // This also runs for container contexts; because getService never adds those to _cache, it
    // finds nothing for them.
    removeFromInternalCache(context);
  }

  private synchronized ISuppressionsService getFromContainer(IServicesContainerContext context) {
    File storageDir = getStorageDirectory(context);
    if (storageDir == null) {
      Logger.getLogger().error("Failed to create a new instance of local suppressions service. Storage directory couldn't be determined.");
      return null;
    }

    // The service is looked up by key each time, so calls with the same directory and container
    // share one service.
    Key<ISuppressionsService> key = getContainerKey(storageDir);
    ISuppressionsService result = context.getService(key);
    if (result == null) {
      result = createService(storageDir, context);
      if (result != null) {
        context.putService(key, result);
        _containerKeys.add(key);
        Logger.getLogger().debug("Created a new instance of service via factory cached in IServicesContainerContext: " + key);
      }
    }

    return result;
  }

  private synchronized void removeFromContainer(IServicesContainerContext context) {
    // Keys registered for other containers are tried as well; only the ones present in this
    // context are removed.
    for (Key<ISuppressionsService> containerKey : _containerKeys) {
      if (context.getService(containerKey) != null) {
        context.removeService(containerKey);
        Logger.getLogger().debug("Instance of service via factory removed from IServicesContainerContext: " + containerKey);
      }
    }
  }

  private Key<ISuppressionsService> getContainerKey(File storageDir) {
    // For example, directory /work/supp on this class gives the name
    // com.ellelia.xtest.suppressions.local.LocalSuppressionsServiceFactory: /work/supp.
    return new Key<ISuppressionsService>(this.getClass().getName() + ": " + storageDir.getAbsolutePath());
  }

  private synchronized ISuppressionsService getFromInternalCache(IParasoftServiceContext context) {
    File storageDir = getStorageDirectory(context);
    if (storageDir == null) {
      Logger.getLogger().error("Failed to create a new instance of local suppressions service. Storage directory couldn't be determined.");
      return null;
    }

    // The per-context map is created on first use and keyed by the absolute directory File, so a
    // changed directory adds a second entry instead of replacing the first.
    Map<File, ISuppressionsService> contextServices = _cache.get(context);
    if (contextServices == null) {
      contextServices = new HashMap<File, ISuppressionsService>();
      _cache.put(context, contextServices);
    }

    ISuppressionsService result = contextServices.get(storageDir);
    if (result == null) {
      result = createService(storageDir, context);
      if (result != null) {
        contextServices.put(storageDir, result);
        // The container-style key is used here only as a readable label in the log; nothing is
        // stored under it.
        Logger.getLogger().debug("Created a new persistently cached instance of service via factory: " + getContainerKey(storageDir));
      }
    }

    return result;
  }

  private synchronized void removeFromInternalCache(IParasoftServiceContext context) {
    // The whole per-context map is dropped; the loop only logs the key for each directory.
    Map<File, ISuppressionsService> result = _cache.remove(context);
    if (result != null) {
      for (Iterator<File> iterator = result.keySet().iterator(); iterator.hasNext();) {
        Logger.getLogger().debug("Instance of service via factory removed from persistent cache: " + getContainerKey(iterator.next()));
      }
    }
  }

  private ISuppressionsService createService(File storageDir, IParasoftServiceContext context) {
    return new LocalSuppressionsService(storageDir, context);
  }

  private static File getStorageDirectory(IParasoftServiceContext context) {
    IConfigurationPreferences preferences = PreferencesServiceUtil.getPreferences(IConfigurationPreferences.class, context);
    String sStoragePath = null;
    try {
      // Any failure while reading the preference is logged and treated like an unset location.
      sStoragePath = preferences.getLocalSuppressionsLocation();
    }
    catch (Exception e) {
      Logger.getLogger().error(e);
    }
    if (UString.isEmpty(sStoragePath)) {
      return null;
    }
    // A plain path is taken as a file path: missing directories are created and the result is made
    // absolute.
    if (!UURL.isURL(sStoragePath)) {
      File storageDir = new File(sStoragePath);
      if (!storageDir.exists()) {
        storageDir.mkdirs();
      }
      return storageDir.getAbsoluteFile();
    }
    else {
      URL suppUrl = UURL.toURL(sStoragePath);
      if (suppUrl == null) {
        Logger.getLogger().debug("Cannot create url from location: " + sStoragePath);
        return null;
      }
      // A URL is accepted only when it maps to a local file; one that UURL reports as a network
      // protocol is refused.
      if (UURL.isNetworkProtocol(suppUrl)) {
        Logger.getLogger().debug("Cannot accept network protocol for local suppressions location");
        return null;
      }
      File storageDir = UURL.toFile(suppUrl);
      if (!storageDir.exists()) {
        storageDir.mkdirs();
      }
      return storageDir.getAbsoluteFile();
    }
  }
}
