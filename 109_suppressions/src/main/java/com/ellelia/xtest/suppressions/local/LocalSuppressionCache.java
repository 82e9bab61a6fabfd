/*
 * Stores suppression data as binary entries in a SimpleCache, keying each entry by the normalized
 * folder path, a marker and a name. Each write or delete calls shutdown(true) on the cache right
 * after the change, and listing recovers folder paths from the entry names that carry the file
 * marker.
 */
package com.ellelia.xtest.suppressions.local;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.cache.SimpleCache;

import java.util.ArrayList;
import java.util.List;

public class LocalSuppressionCache implements ISuppressionCache {
  /**
   * Markers separate the folder path from the entry name in cache keys; data uses the file marker,
   * and deleteEntry also removes the property-marker key for the same name.
   */
  private static final String _FILE = "///FILE///";
  private static final String _PROP = "///PROP///";
  private final SimpleCache _cache;

  public LocalSuppressionCache(SimpleCache cache) {
    _cache = cache;
  }

  public void cacheSuppressionsData(String sPath, String sKey, byte[] aData) {
    sPath = PathUtil.normalizePath(sPath);
    _cache.setBinaryData(sPath + _FILE + sKey, aData);
    _cache.shutdown(true);
  }

  public byte[] getSuppressionsData(String sPath, String sKey) {
    sPath = PathUtil.normalizePath(sPath);
    return _cache.getBinaryData(sPath + _FILE + sKey);
  }

  public void deletePath(String sPath) {
    sPath = PathUtil.normalizePath(sPath);
    _cache.deleteAll(sPath);
    _cache.shutdown(true);
  }

  public void deleteEntry(String sPath, String sKey) {
    sPath = PathUtil.normalizePath(sPath);
    _cache.delete(sPath + _FILE + sKey);
    _cache.delete(sPath + _PROP + sKey);
    _cache.shutdown(true);
  }

  public List<String> listAllEntries() {
    String[] entries = _cache.list(StorageLocationUtil.SUPPRESSIONS_FOLDER + '/');
    List<String> cacheEntries = new ArrayList<String>();
    for (String entry : entries) {
      final int index = entry.indexOf(_FILE);
      if (index >= 0) {
        // Keeps the text before the marker minus one more character, so the marker, the key and
        // the character just before the marker are all cut off.
        cacheEntries.add(entry.substring(0, index - 1));
      }
    }
    return cacheEntries;
  }

}
