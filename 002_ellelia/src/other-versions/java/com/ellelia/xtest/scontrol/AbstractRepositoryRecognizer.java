package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.scontrol.api.IRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.SCProfiler;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Abstract implementation of the {@link IRepositoryRecognizer} interface.
 */
public abstract class AbstractRepositoryRecognizer implements IRepositoryRecognizer {

  /** SC preferences. */
  private final IScmPreferences _preferences;

  /** Contains cached recognized values. */
  private static final Map<String, Map<String, CachedValue>> CACHES = new HashMap<>();

  /** Indicates if we want to use optimization caching */
  private Boolean _optimizeCacheLookup;

  /** Basic constructor */
  protected AbstractRepositoryRecognizer(IScmPreferences pref) {
    _preferences = pref;
  }

  /**
   * Trailing separators are stripped first, so "dir/" and "dir" share one cache entry. Subclass
   * recognition runs only on a cache miss.
   */
  public final RepositoryDescription recognizeRepository(String sPath, String sProjectPath) throws SourceControlException {
    sPath = normalize(sPath);
    sProjectPath = normalize(sProjectPath);

    // When this is true, a miss on the exact path may be answered from the project path or from a
    // cached ancestor directory.
    boolean bSearchParentDirs = isPathCacheable(sPath);
    CachedValue value = findInCache(sPath, sProjectPath, bSearchParentDirs);
    if (null != value) {
      return value.getDescription();
    } else {
      PerformanceMeter meter = SCProfiler.getMeter(getClass(), className() + ".recognizeRepository");
      meter.start();
      try {
        RepositoryDescription desc = recognizeRepository(sPath);
        cacheValue(sPath, desc);
        return desc;
      } catch (SourceControlException ex) {
        // A failure is cached as a null description. Later calls for the same path return null
        // instead of throwing, until resetDescriptionsCache() is called.
        cacheValue(sPath, null);
        throw ex;
      } finally {
        meter.stop();
      }
    }
  }

  /**
   * Returns true if we want to use the cached repository description for the given path (and its sub-directories)
   * 
   * @see #recognizeRepository(String, String)
   */
  protected boolean isPathCacheable(String sPath) {
    // The property is read once per instance and kept. A missing property means true. Any value
    // other than "true" (ignoring case) means false.
    if (_optimizeCacheLookup == null) {
      IParasoftServiceContext context = getPreferences().getContext();
      Properties preferences = context.getPreferences();
      String sValue = preferences.getProperty("scontrol.optimize_recognizer");
      if (sValue != null) {
        _optimizeCacheLookup = Boolean.parseBoolean(sValue);
      } else {
        _optimizeCacheLookup = Boolean.TRUE;//lookup is optimized by default
      }
    }
    return _optimizeCacheLookup.booleanValue();
  }

  /**
   * Forces the cache to be reset.
   * <p>
   * Normally, subsequent calls to <code>recognizeRepository()</code> will return a cached description for a given path. Callers may call this method to force the recognizers to reconstruct the descriptions.
   * </p>
   * 
   * @see #recognizeRepository(String, String)
   */
  public static void resetDescriptionsCache() {
    CACHES.clear();
  }

  /**
   * Returns the internal scontrol preferences
   * 
   * @return The preferences. Never null.
   */
  protected IScmPreferences getPreferences() {
    return _preferences;
  }

  /**
   * Returns repository description for a given path.
   * <p>
   * Note this method will be called only if first no cached description can be found.
   * </p>
   */
  protected abstract RepositoryDescription recognizeRepository(String sPath) throws SourceControlException;

  private void cacheValue(String sPath, RepositoryDescription desc) {
    // Caches are keyed by simple class name, so recognizer classes with the same simple name in
    // different packages share one cache.
    Map<String, CachedValue> cache = CACHES.get(className());
    if (null == cache) {
      cache = new HashMap<String, CachedValue>();
      CACHES.put(className(), cache);
    }
    cache.put(sPath, new CachedValue(desc));
  }

  private CachedValue findInCache(String sPath, String sProjectPath, boolean bSearchParentDirs) {
    Map<String, CachedValue> cache = CACHES.get(className());
    if (cache == null) {
      return null;
    }
    CachedValue value = cache.get(sPath);
    if (value != null) {
      return value;
    }

    if (!bSearchParentDirs) {
      return null;
    } else {
      int projectPathLength = sProjectPath.length();
      // This is a plain string prefix test, so "/a/projX/f" also counts as lying under "/a/proj".
      if (sPath.length() < projectPathLength || !sPath.startsWith(sProjectPath)) {
        return null;
      }
    }

    // A description cached for the project path answers every path beneath it.
    value = cache.get(sProjectPath);
    if (value != null) {
      return value;
    }

    // The first getParent() call is to start from the parent dir (avoid using
    // cached value). This is important, since the parents are the same for sibling folders and files.
    File file = new File(sPath);
    File parentDir = file.getParentFile();

    int depth = 0;
    // At most 10 ancestors are checked. For /a/b/c/f.txt the lookups are /a/b/c, /a/b, /a and /.
    while (parentDir != null && depth < 10) {
      // Ancestors are looked up by absolute path. The exact-path lookups above use the path
      // exactly as it was passed in.
      value = cache.get(parentDir.getAbsolutePath());
      if (value != null) {
        break;
      } else {
        parentDir = parentDir.getParentFile();
        depth++;
      }
    }
    return value;
  }

  /**
   * Only one trailing separator is removed: "dir//" becomes "dir/" and "/" becomes "".
   */
  private static String normalize(String sPath) {
    if (sPath.endsWith("/") || sPath.endsWith("\\")) {
      return sPath.substring(0, sPath.length() - 1);
    }
    return sPath;
  }

  private String className() {
    String sFullName = getClass().getName();
    int idx = sFullName.lastIndexOf('.');
    // Names without a package are returned whole.
    return idx > 0 ? sFullName.substring(idx + 1) : sFullName;
  }

  /**
   * Wrapper class for cache values. We need the wrapper to detect null values
   * stored in the cache (the recognized value could be null at some point
   * of the execution).
   */
  private static class CachedValue {
    private final RepositoryDescription _description;

    CachedValue(RepositoryDescription description) {
      _description = description;
    }

    private RepositoryDescription getDescription() {
      return _description;
    }
  }
}
