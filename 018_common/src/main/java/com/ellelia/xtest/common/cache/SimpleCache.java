package com.ellelia.xtest.common.cache;

import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.preferences.SortedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This is simple cache manager. SimpleCache holds all
 * binary data on disk, but all 'pointer' values
 * it keeps in properties.
 * <br>
 * Note: this cache itself is NOT 'smart' - to clean up obsolete (bad) files, or to switch 
 * index version,  you need to implement cleaning up
 * index on your own. 
 */
public class SimpleCache {


  private File                        _cacheDir            = null;
  private File                        _currentCacheDataDir = null;  
  /** set how path#value ref will be stored <br>
   *  if true: name of file is stored in map<br>
   *  if false: full path of file is stored in map 
   */
  private final boolean               _bUseRelativePathValue;
  private final Map<String, File>     _cacheMap            = Collections.synchronizedMap(new HashMap<String, File>());
  public static final String          INDEX_PROP           = "index.properties";
  public static final String          DATA                 = "data";
  private static final String         _FILE_PREFIX         = "tcm";

  private static final String         _CACHE_DATA_ENCODING = "UTF-8";


  /**
   * Default constructor.
   * @param cacheDir - dir for cache
   * @param bUseRelativePathValue
   * @throws IOException if cache dir does not exist or is not a directory
   */
  public SimpleCache( File cacheDir, boolean bUseRelativePathValue ) throws IOException {
    // The canonical form matters because synchronizeDisk compares files by path, and index entries
    // built from this dir must match the canonical listing.
    _cacheDir = cacheDir.getCanonicalFile();
    _bUseRelativePathValue = bUseRelativePathValue;
    if( !_cacheDir.exists() ) {
      throw new IOException( "Dir: " + _cacheDir + " not exists!" );//$NON-NLS-1$//$NON-NLS-2$
    } else if( !_cacheDir.isDirectory() ) {
      throw new IOException( _cacheDir + " is not a directory!" ); //$NON-NLS-1$
    }
    File index = getIndexFile();
    Set<File> cacheFiles = loadIndex( index );
    // Disk cleanup runs only when an index existed but none of its entries still point at existing
    // files; a missing index (null) or any surviving entry leaves the data dirs untouched.
    if( cacheFiles != null && cacheFiles.isEmpty() ) {
      synchronizeDisk( cacheFiles );
    }
  }


  /**
   * Check if cache dir is writable.
   * @return true if the index file (or its dir, if the file does not exist) is writable
   */
  public boolean canWrite() {

    File indexFile = getIndexFile();
    if( !indexFile.isFile() ) {
      return indexFile.getParentFile().canWrite();
    }
    return indexFile.canWrite();
  }


  private File getIndexFile() {

    return new File( _cacheDir, INDEX_PROP );
  }


  /**
   * Load index containing binary data map.
   * 
   * @param index - index file, to load if exists;
   * @return set of binary files, or null if no index file;
   */
  private Set<File> loadIndex( File index ) {

    if( !index.exists() ) {
      Logger.getLogger().debug( "Index file: " + index + " doesn't extists" ); //$NON-NLS-1$ //$NON-NLS-2$
      return null;
    } else {
      Properties props = new Properties();
      FileInputStream is = null;
      try {
        is = new FileInputStream( index );
        props.load( is );
      } catch( IOException x ) {
        Logger.getLogger().warn( x.getMessage() ); 
      } finally {
        IOUtils.close( is );
      }
      // Sized at twice the property count so the set does not rehash while filling.
      Set<File> cacheFiles = new HashSet<File>( props.size() * 2 );
      for( Enumeration<?> e = props.propertyNames(); e.hasMoreElements(); ) {
        String sKey = (String)e.nextElement();
        File file = new File( props.getProperty( sKey ) );
        // In relative mode only the file name from the index counts; any directory part is dropped
        // and the file is looked up under the data dir, so the cache dir can move.
        if( _bUseRelativePathValue ) {
          /*add data dir*/
          file = new File( _cacheDir, DATA + File.separatorChar + file.getName() );
        }
        // Entries whose file is gone are dropped, so every loaded key points at an existing file
        // at load time.
        if( file.exists() ) {
          cacheFiles.add( file );
          _cacheMap.put( sKey, file );
        }
      }
      return cacheFiles;
    }
  }


  /**
   * Get 'data' caches dirs. 
   * Note: currently ONLY ONE will be active
   * 
   * @return dirs in cache dir whose names start with 'data'
   */
  private File[] getCacheDataDirs() {

    File[] aFiles = _cacheDir.listFiles();
    if( aFiles == null ) {
      return new File[ 0 ];
    } else {
      List<File> dirs = new ArrayList<File>();
      for( File aFile : aFiles ) {
        // Any dir whose name starts with "data" matches, e.g. "data" and "data2", but only "data"
        // is ever written to.
        if( aFile.exists() && aFile.isDirectory() && aFile.getName().startsWith( DATA ) ) {
          dirs.add( aFile );
        }
      }
      return dirs.toArray( new File[ dirs.size() ] );
    }
  }


  /**
   * Synchronized so concurrent first writers create and share one data dir object.
   */
  private synchronized File getCurrentCacheDir() {
    if( _currentCacheDataDir == null ) {
      _currentCacheDataDir = new File( _cacheDir, DATA );
      if( !_currentCacheDataDir.exists() ) {
        _currentCacheDataDir.mkdirs();
      }
    }
    
    return _currentCacheDataDir;
  }

  /**
   * Shutdown cache. 
   * @param bPersist after 'shutdown' no binary data operations
   * should happened.
   */
  public void shutdown( boolean bPersist ) {

    if( bPersist ) {
      Properties props = new SortedProperties();
      // Holding the map lock for the whole write keeps entries from changing while the index is
      // built.
      synchronized( _cacheMap ) {
        Iterator<Map.Entry<String, File>> iter = _cacheMap.entrySet().iterator();
        OutputStream out = null;
        try {
          while( iter.hasNext() ) {
            Map.Entry<String, File> entry = iter.next();
            String sValue = null;
            if( _bUseRelativePathValue ) {
              // Stores just the file name; loadIndex rebuilds the path under the data dir, so this
              // must stay in step with it.
              sValue = entry.getValue().getName();
            } else {
              sValue = entry.getValue().toString();
            }
            props.setProperty( entry.getKey(), sValue );
          }
          // Overwrites the whole index, so keys deleted since load disappear from it.
          out = new FileOutputStream( getIndexFile() );
          props.store( out, null );
        } catch( Exception exc ) {
          Logger.getLogger().error( exc );
        } finally {
          IOUtils.close(out);
        }
      }
    } else {
      // Without persisting, only the data files are removed; the index file and the in-memory map
      // are kept.
      clearCacheDir();
    }
  }


  /**
   * Remove data from dir, if not expected in cache
   * @param cacheFiles - expected files
   * @throws IOException
   */
  private void synchronizeDisk( Set<File> cacheFiles ) throws IOException {

    File[] aDirs = getCacheDataDirs();

    for( File aDir : aDirs ) {
      // Canonical dir so listed files compare equal to the canonical paths in cacheFiles.
      File dir = aDir.getCanonicalFile();
      File[] aFiles = dir.listFiles();
      if( aFiles != null ) {
        for( File file : aFiles ) {
          if( !cacheFiles.contains( file ) ) {
            file.delete();
          }
        }
      }
    }
  }


  /**
   * Get data as binaries.
   * @param sKey - unique key to get data
   * @return stored data or new empty byte[], if value was not set
   * before, or file was removed, or problems with disk operations
   */
  public byte[] getBinaryData( String sKey ) {

    synchronized( _cacheMap ) {
      File file = _cacheMap.get( sKey );
      if( file != null && file.exists() ) {
        try {
          return IOUtils.toByteArray( file );
        } catch( IOException ioe ) {
          // A key whose file cannot be read is forgotten, so the next set writes a new temp file
          // for it.
          _cacheMap.remove( sKey );
          return new byte[ 0 ];
        }
      } else {
        /*no null result*/
        return new byte[ 0 ];
      }
    }
  }
  
  /**
   * Same empty-array rule as the keyed variant but without touching the map; the caller must
   * already hold the map lock when iterating.
   */
  private static byte[] getBinaryData( File file ) {
    
    if( file != null && file.exists() ) {
      try {
        return IOUtils.toByteArray( file );
      } catch( IOException ioe ) {
        return new byte[ 0 ];
      }
    } else {
      return new byte[ 0 ];
    }
  }


  /**
   * Set unique binary data.
   * @param sKey - unique key
   * @param aContents
   */
  public void setBinaryData( String sKey, byte[] aContents ) {

    synchronized( _cacheMap ) {
      File file = _cacheMap.get( sKey );
      // A new key gets a fresh uniquely named temp file in the data dir; an existing key reuses
      // its file, so rewrites keep the same name.
      if( file == null ) {
        try {
          file = File.createTempFile( _FILE_PREFIX, null, getCurrentCacheDir() );
        } catch( IOException x ) {
          Logger.getLogger().warn( x ); 
          // On failure to create the file the key is not added, so isCached stays false.
          return;
        }
        _cacheMap.put( sKey, file );
      }
      try {
        // A failed write leaves the key mapped, possibly to an empty or partial file.
        IOUtils.writeFile( file, aContents );
      } catch( IOException io ) {
        Logger.getLogger().error( io );
      }
    }
  }


  /**
   * Check if any elements are cached with given key.
   * 
   * @param sKey
   * @return true if cache contains object with given key.
   */
  public boolean isCached( String sKey ) {

    return _cacheMap.containsKey( sKey );
  }


  /**
   * Get array of keys for given prefix. Prefix will be removed from returned keys.
   * 
   * @param sPrefix - keys prefix. 
   * If it is null empty String will be used as prefix and will warn
   * @return all elements strings.
   */
  public String[] list( String sPrefix ) {

    List<String> listing = new ArrayList<String>();
    synchronized( _cacheMap ) {
      Iterator<String> it = _cacheMap.keySet().iterator();
      if( sPrefix == null ) {
        Logger.getLogger().warn( "Got null value of prefix. Use as default empty string."); //$NON-NLS-1$
        sPrefix = ""; //$NON-NLS-1$
      }
      while( it.hasNext() ) {
        String sKey = it.next();
        if( sKey.startsWith( sPrefix ) ) {
          listing.add( sKey.substring( sPrefix.length() ) );
        }
      }
    }
    return listing.toArray( new String[ listing.size() ] );
  }


  /**
   * Check if any elements are cached with given key.
   * 
   * @param sPrefix
   * @return true if cache contains object with begins with given key.
   */
  public boolean containsAny( String sPrefix ) {

    synchronized( _cacheMap ) {
      for( Iterator<String> it = _cacheMap.keySet().iterator(); it.hasNext(); ) {
        String sKey = it.next();
        if( sKey.startsWith( sPrefix ) ) {
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Get last modification of object for given key.
   * 
   * @param sKey - key
   * @return last modification - time milis or -1 if object is not present
   */
  public long getLastModification( String sKey ) {

    // Reads without the map lock; the single get is atomic on the synchronized map.
    File file = _cacheMap.get( sKey );
    if( file != null && file.exists() ) {
      return file.lastModified();
    } else {
      return -1;
    }
  }


  /**
   * Check date of modification of all objects with given prefix.
   * 
   * @param sPrefix
   * @return return newest LastModification, or -1, if all are null
   */
  public long getLastModificationTimeAll( String sPrefix ) {

    long lToReturn = -1;
    long lLastModification = -1;
    synchronized( _cacheMap ) {
      Iterator<Map.Entry<String, File>> it = _cacheMap.entrySet().iterator();
      Map.Entry<String, File> entry = null;
      while( it.hasNext() ) {
        entry = it.next();
        String sKey = entry.getKey();
        if( sKey.startsWith( sPrefix ) ) {
          File file = entry.getValue();
          // Missing files report 0 from lastModified, so they never beat the initial -1 unless
          // every match is missing, giving 0.
          if( file != null ) {
            lLastModification = file.lastModified();
          } else {
            lLastModification = -1;
          }
          if( lLastModification > lToReturn ) {
            lToReturn = lLastModification;
          }
        }
      }
    }
    return lToReturn;
  }


  /**
   * Delete definition and data with given keys.
   * @param sKey - unique value denoting val.
   */
  public void delete( String sKey ) {

    /*remove and delete file after removing ref*/
    File file = _cacheMap.remove( sKey );
    if( file != null ) {
      file.delete();
    }
  }


  /**
   * Delete all definitions and data with given keys.
   * @param sPrefix keys prefix.
   */
  public void deleteAll( String sPrefix ) {

    synchronized( _cacheMap ) {
      Iterator<Map.Entry<String, File>> it = _cacheMap.entrySet().iterator();
      Set<Map.Entry<String, File>> toRemove = new HashSet<Map.Entry<String, File>>();
      while( it.hasNext() ) {
        Map.Entry<String, File> entry = it.next();
        String sKey = entry.getKey();
        if( sKey.startsWith( sPrefix ) ) {
          // Entries are collected and removed after the loop; removing while iterating would break
          // the iterator.
          toRemove.add( entry );
          File file = entry.getValue();
          if( file != null ) {
            file.delete();
          }
        }
      }
      _cacheMap.entrySet().removeAll( toRemove );
    }
  }

  /**
   * Clear all elements from cache (memory and disk)
   */
  public void clear() {

    _cacheMap.clear();
    clearCacheDir();
  }


  private void clearCacheDir() {

    File[] aDirs = getCacheDataDirs();
    for( File aDir : aDirs ) {
      File[] aFiles = aDir.listFiles();
      if( aFiles != null ) {
        for( File aFile : aFiles ) {
          if( aFile.isFile() ) {
            aFile.delete();
          }
        }
      }
    }
  }

  /**
   * Get string. 
   * @param sKey - unique string's key 
   * @return returns string, empty if no data is stored for the key
   */
  public String getString( String sKey ) {

    return getStringForBytes( getBinaryData( sKey ) );
  }


  /**
   * @param sKey
   * @param sValue
   */
  public void setString( String sKey, String sValue ) {

    // Written in the same encoding that getString reads back with.
    setBinaryData( sKey, sValue.getBytes( Charset.forName( _CACHE_DATA_ENCODING ) ) );
  }


  public Properties getProps( String sPrefix ) {

    Properties props = new Properties();
    synchronized( _cacheMap ) {
      Iterator<Map.Entry<String, File>> it = _cacheMap.entrySet().iterator();
      while( it.hasNext() ) {
        Map.Entry<String, File> entry = it.next();
        String sKey = entry.getKey();
        File file = entry.getValue();
        if( sKey.startsWith( sPrefix ) ) {
          // The prefix is stripped from keys, e.g. prefix "a." and key "a.x" give property "x".
          props.setProperty( sKey.substring( sPrefix.length() ), getStringForBytes( getBinaryData( file ) ) );
        }
      }
      return props;
    }
  }


  public long getOldestLastModificationForEntries( String sPrefix ) {

    long result = Long.MAX_VALUE;
    synchronized( _cacheMap ) {
      Iterator<Map.Entry<String, File>> it = _cacheMap.entrySet().iterator();
      while( it.hasNext() ) {
        Map.Entry<String, File> entry = it.next();
        String sKey = entry.getKey(); 
        File file = entry.getValue();
        if( sKey.startsWith( sPrefix ) ) {
          if( file.lastModified() < result ) {
            result = file.lastModified();
          }
        }
      }
      // No matching key leaves MAX_VALUE, reported as -1.
      return result == Long.MAX_VALUE ? -1 : result;
    }
  }


  private static String getStringForBytes( byte[] aData ) {

    try {
      return new String( aData, _CACHE_DATA_ENCODING );
    } catch( UnsupportedEncodingException uee ) {
      Logger.getLogger().error( uee );
      return new String( aData, EncodingUtil.getNativeEncoding() );
    }
  }
}
