/*
 * Hands out one local suppressions service per storage directory, resolving the directory from the
 * context's configuration preferences. A context that is a service container holds the service
 * itself under a key built from the directory path, and the factory remembers every key it has
 * used. Other contexts get their services from a map keyed by context and then by directory. The
 * lookup and removal helpers are synchronized on the factory, and disposal clears both the
 * container entries and the context's map.
 */
package com.ellelia.xtest.suppressions.local;

import com.ellelia.xtest.common.Key_2;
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

/**
 * Creates and initializes an instance of {@link LocalSuppressionsService}.
 */
public class LocalSuppressionsServiceFactory implements
    ICachedServiceFactory<ISuppressionsService, IParasoftServiceContext>, ISuppressionsService.Factory {

  /**
   * Holds per-context services for contexts that are not containers, keyed by absolute storage
   * directory; entries stay until disposeService is called for that context.
   */
  private final Map<IParasoftServiceContext, Map<File, ISuppressionsService>> _cache = new HashMap<IParasoftServiceContext, Map<File, ISuppressionsService>>();
  /**
   * Collects every key ever stored into a container; nothing removes keys from this set, so each
   * later disposal checks all of them.
   */
  private final Set<Key_2<ISuppressionsService>> _containerKeys = new HashSet<Key_2<ISuppressionsService>>();

  //
  // Interface methods
  //

  public ISuppressionsService getService(IParasoftServiceContext context) {
    // A container context keeps its own service, so only other contexts use the factory's map.
    if (context instanceof IServicesContainerContext) {
      return getFromContainer((IServicesContainerContext) context);
    }
    return getFromInternalCache(context);
  }

  public void disposeService(IParasoftServiceContext context) {
    if (context instanceof IServicesContainerContext) {
      removeFromContainer((IServicesContainerContext) context);
    }
    // This also runs for container contexts and clears any map entry held under the same context.
    removeFromInternalCache(context);
  }

  //
  // Internals
  //

  private synchronized ISuppressionsService getFromContainer(IServicesContainerContext context) {
    // A null directory means there is no usable location, so nothing is created or cached.
    File storageDir = getStorageDirectory(context);
    if (storageDir == null) {
      Logger.getLogger().error(
          "Failed to create a new instance of local suppressions service. Storage directory couldn't " +
              "be determined.");
      return null;
    }

    // The key combines this factory's class name and the absolute directory path, so a changed
    // location setting leads to a separate container entry.
    Key_2<ISuppressionsService> key = getContainerKey(storageDir);
    ISuppressionsService result = context.getService(key);

    if (result == null) {
      result = createService(storageDir, context);
      if (result != null) {
        context.putService(key, result);
        _containerKeys.add(key);

        Logger.getLogger().debug(
            "Created a new instance of service via factory cached in IServicesContainerContext: " +
                key);
      }
    }
    return result;
  }

  private synchronized void removeFromContainer(IServicesContainerContext context) {
    // Checks each remembered key against this container and removes only the ones it holds.
    for (Key_2<ISuppressionsService> containerKey : _containerKeys) {
      if (context.getService(containerKey) != null) {
        context.removeService(containerKey);
        Logger.getLogger().debug(
            "Instance of service via factory removed from IServicesContainerContext: " +
                containerKey);
      }
    }
  }

  private Key_2<ISuppressionsService> getContainerKey(File storageDir) {
    return new Key_2<ISuppressionsService>(getClass().getName() + ": " +
        storageDir.getAbsolutePath());
  }

  private synchronized ISuppressionsService getFromInternalCache(IParasoftServiceContext context) {
    File storageDir = getStorageDirectory(context);
    if (storageDir == null) {
      Logger.getLogger().error(
          "Failed to create a new instance of local suppressions service. Storage directory couldn't " +
              "be determined.");
      return null;
    }

    // The per-context map is created on first use and stays even if service creation then returns
    // null.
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

        Logger.getLogger().debug(
            "Created a new persistently cached instance of service via factory: " +
                getContainerKey(storageDir));
      }
    }
    return result;
  }

  private synchronized void removeFromInternalCache(IParasoftServiceContext context) {
    Map<File, ISuppressionsService> result = _cache.remove(context);
    if (result != null) {
      // The loop only logs the removed directories; the services themselves are just dropped with
      // the map.
      for (Iterator iterator = result.keySet().iterator(); iterator.hasNext();) {
        Logger.getLogger().debug(
            "Instance of service via factory removed from persistent cache: " +
                getContainerKey((File) iterator.next()));
      }
    }
  }

  private ISuppressionsService createService(File storageDir, IParasoftServiceContext context) {
    return new LocalSuppressionsService(storageDir, context);
  }

  /**
   * Reads the local suppressions location preference. A plain path is used directly, while a URL
   * must convert to a URL and must not use a network protocol. An empty setting, a preference
   * error or a rejected URL yields null. A missing directory is created with mkdirs, and its
   * result is not checked.
   */
  private static File getStorageDirectory(IParasoftServiceContext context) {
    IConfigurationPreferences preferences = PreferencesServiceUtil.getPreferences(
        IConfigurationPreferences.class, context);
    String sStoragePath = null;
    try {
      sStoragePath = preferences.getLocalSuppressionsLocation();
    } catch (Exception e) {
      Logger.getLogger().error(e);
    }
    if (UString.isEmpty(sStoragePath)) {
      return null;
    }

    if (!UURL.isURL(sStoragePath)) {
      File storageDir = new File(sStoragePath);
      if (!storageDir.exists()) {
        storageDir.mkdirs();
      }
      // Returning the absolute form lets a relative setting and its absolute spelling produce the
      // same map and container keys.
      return storageDir.getAbsoluteFile();
    }

    URL suppUrl = UURL.toURL(sStoragePath);
    if (suppUrl == null) {
      Logger.getLogger().debug("Cannot create url from location: " + sStoragePath);
      return null;
    }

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
