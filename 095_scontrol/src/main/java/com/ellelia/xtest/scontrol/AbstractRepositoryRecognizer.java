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
 * Abstract S/C repository recognizer, implementing common features, such
 * as caching of recognized repository information
 */
public abstract class AbstractRepositoryRecognizer implements IRepositoryRecognizer
{
  //////////////////////////////////////////////////////
  // Internal types
  private static class CachedValue {
    CachedValue(RepositoryDescription rd){
      _description = rd;
    }

    /**
     * Returns recognized description for this value.
     * @return Recognized description or null if repository was not recognized
     */
    private RepositoryDescription getDescription(){
      return _description;
    }

    private final RepositoryDescription _description;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Fields
  
  private final IScmPreferences _preferences; //Preferences associated wih this instance

  /**
   * Caches of the properties for the recognized path. Outer map is indexed by the simple
   * class name of the recognizer, inner map indexed by file system path.
   */
  private static final Map<String, Map<String, CachedValue>> CACHES = 
                                    new HashMap<String, Map<String, CachedValue>>();

  ///////////////////////////////////////////////////////////////////////////
  // Contracts implementation

  /**
   * See {@link com.ellelia.xtest.scontrol.api.IRepositoryRecognizer#recognizeRepository}
   * @throws NullPointerException if sPath or sProjectPath argument is not set
   */
  @Override
  public final RepositoryDescription recognizeRepository(String sPath, String sProjectPath)
    throws SourceControlException
  {
    // Strips a single trailing separator so "dir/" and "dir" share one cache key; a null path
    // throws NullPointerException here.
    sPath = normalize(sPath);
    sProjectPath = normalize(sProjectPath);
    // The preference is read once per instance and then reused, so later preference changes do not
    // affect this recognizer.
    boolean bSearchParentDirs = isPathCacheable(sPath);
    // A cache hit returns without calling the subclass, including a cached null for a path that
    // failed before.
    CachedValue value = findInCache(sPath, sProjectPath, bSearchParentDirs );
    if (value != null) {
      return value.getDescription();
    } 

    PerformanceMeter meter = SCProfiler.getMeter(getClass(), className() + ".recognizeRepository");
    meter.start();
    try {
      // Only misses reach the subclass, and only that time is measured by the meter.
      RepositoryDescription desc = recognizeRepository(sPath);
      cacheValue(sPath, desc);
      return desc;
    } catch (SourceControlException ex) {
      // A failure is cached as a null description, so later calls for the same path return null
      // instead of throwing again.
      cacheValue( sPath, null );
      throw ex;
    } finally {
      meter.stop();
    }
  } 
  
  
  ///////////////////////////////////////////////////////////////////////////
  // Protected features
  
  protected AbstractRepositoryRecognizer(IScmPreferences preferences){
    _preferences = preferences;
  }
  
  /**
   * Lazily set by isPathCacheable; null means the preference has not been read yet.
   */
  private Boolean _optimizeCacheLookup;
  
  /**
   * Returns <code>true</code> if cached results of parent directories may be used
   * for the given path. The value is read from the <code>scontrol.optimize_recognizer</code>
   * preference and defaults to <code>true</code>. Can be overridden.
   */
  protected boolean isPathCacheable( String sPath ) {
    // Any value other than "true" (ignoring case) turns parent lookup off; a missing key leaves it
    // on.
    if( _optimizeCacheLookup == null ) {
      IParasoftServiceContext context = getPreferences().getContext();
      Properties preferences = context.getPreferences();
      String sValue = preferences.getProperty( "scontrol.optimize_recognizer" );
      if( sValue != null ) {
        _optimizeCacheLookup = Boolean.parseBoolean( sValue );
      } else {
        _optimizeCacheLookup = Boolean.TRUE;
      }
    }
    
    return _optimizeCacheLookup.booleanValue();
  }
  
  /**
   * Clears the results of every recognizer class at once, since the cache is static and shared.
   */
  public static void resetDescriptionsCache(){
    CACHES.clear();
  }
  
  /**
   * Returns preferences object associated with this recognizer
   */
  protected IScmPreferences getPreferences(){
    return _preferences;
  }
  
  /**
   * Recognizes repository information for given path in underlying S/C system.
   * @param sPath System file path for which S/C information must be recognized
   * @return Recognized S/C information
   * @throws SourceControlException If the path cannot be recognized or some other error occurs
   */
  protected abstract RepositoryDescription recognizeRepository( String sPath )
    throws SourceControlException;
  
  
  ///////////////////////////////////////////////////////////////////////////
  // Implementation

  /**
   * Puts recognized information to cache
   * @param sPath Path to be cached
   * @param desc Recognized repository information
   */
  private void cacheValue(String sPath, RepositoryDescription desc) {
    // Results are grouped per simple class name, so two recognizers with the same simple name in
    // different packages share entries.
    Map<String, CachedValue> cache = CACHES.get(className());
    if (cache == null) {
      cache = new HashMap<String, CachedValue>();
      CACHES.put(className(), cache);
    }
    cache.put(sPath, new CachedValue(desc));
  }

  /**
   * Tries to find in cache information about the given sPath.
   * @param sPath Path got from user
   * @param sProjectPath Path to the project NOT used when bSearchParentDirs is <code>false</code>.
   * @param bSearchParentDirs Set to <code>true</code>, the method will check cached value for
   *                          the path and subsequent parent paths.
   * @return Recognized repository for the given path or <code>null</code> if none was
   *         recognized.
   */
  private CachedValue findInCache( String sPath, String sProjectPath, boolean bSearchParentDirs ) {
    Map<String, CachedValue> cache = CACHES.get( className() );
    if (cache == null) {
      return null;
    } else {
      //we have cached value
      CachedValue value = cache.get(sPath);
      if (value != null) {
        return value;
      }
      if (bSearchParentDirs ) {
        // Parent lookup is done only for paths inside the project path; a path outside it uses the
        // exact-match result alone.
        int projectPathLength = sProjectPath.length();
        if (sPath.length() >= projectPathLength && sPath.startsWith(sProjectPath)) {
          //lets see if the project path was already in cache
          value = cache.get(sProjectPath);
          if (value != null) {
            return value;

          } else {
            //lets see if some parent directory was already in the cache 
            File file = new File(sPath);
            File parentDir = file.getParentFile();
            int parentCtr = 0;
            while (parentDir != null && parentCtr < 10) {
              // Ancestor keys come from getAbsolutePath, so a cached relative path will never
              // match here.
              value = cache.get(parentDir.getAbsolutePath());
              if (value != null) {
                return value;
              }
              parentDir = parentDir.getParentFile();
              parentCtr++;
            }
          }
        }
      }
    }
    return null;
  }
  
  private static String normalize( String sPath ) {
    // Only one trailing slash or backslash is removed; "a//" becomes "a/".
    if( sPath.endsWith( "/" ) || sPath.endsWith( "\\" ) ) {
      return sPath.substring( 0, sPath.length()-1 );
    } else {
      return sPath;
    }
  }
  
  private String className() {
    String sFullName = getClass().getName();
    int idx = sFullName.lastIndexOf('.');
    // An index of 0 or no dot leaves the name whole; for example "x.y.Git" gives "Git".
    if (idx > 0) {
      return sFullName.substring(idx + 1);
    }
    return sFullName;
  }

}
