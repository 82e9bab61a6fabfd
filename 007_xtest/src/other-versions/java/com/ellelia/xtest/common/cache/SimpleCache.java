/*
 * Stores byte contents under string keys, one file per key in a data subfolder of the cache
 * folder, with a synchronized in-memory map from each key to its file. The constructor rebuilds
 * that map from index.properties and drops entries whose files are gone. setBinaryData creates a
 * temp file for a new key, and the getters read it back. shutdown(true) writes the map back to the
 * index, while shutdown(false) and clear delete the data files. Compound operations hold the map's
 * lock so that iteration and check-then-act steps stay atomic.
 */
package com.ellelia.xtest.common.cache;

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

public class SimpleCache
{
  /**
   * The <tt>File</tt> object of the cache folder .
   */
  private File _cacheDir = null;

  /**
   * The current folder data
   */
  private File _currentCacheDataDir = null;  
  /**
   * When true, the index stores only each file's name and loading resolves it under cacheDir/data;
   * when false, the full path string is stored and used as is.
   */
  private final boolean _bUseRelativePathValue;
  /**
   * Maps each key to its backing file; entries come only from surviving index entries or from
   * setBinaryData.
   */
  private final Map<String,File> _cacheMap = Collections.synchronizedMap(new HashMap<String,File>());
  
  public final static String INDEX_PROP = "index.properties";
  public final static String DATA       = "data";

  private final static String _FILE_PREFIX = "tcm";
  private final static String _CACHE_DATA_ENCODING = "UTF-8";

  public SimpleCache( File cacheDir, boolean bUseRelativePathValue )
    throws IOException
  {
    // The canonical form lets relative index entries resolve under the same path that
    // synchronizeDisk lists.
    _cacheDir = cacheDir.getCanonicalFile();
    _bUseRelativePathValue = bUseRelativePathValue;

    if( ! _cacheDir.exists() ){
      throw new IOException( "Dir: " + _cacheDir + " not exists!" );
    }
    else if( ! _cacheDir.isDirectory() ){
      throw new IOException( _cacheDir + " is not a directory!" );
    }
    
    File index = getIndexFile();
    // loadIndex returns null when no index file exists, which skips the disk sync below.
    Set<File> cacheFiles = loadIndex( index );

    // The set is empty only when an index exists but none of its files survive; synchronizeDisk
    // then finds no listed file in the set and deletes every one in the data-prefixed folders.
    if( cacheFiles != null && cacheFiles.isEmpty() )
    {
      synchronizeDisk( cacheFiles );
    }
  }

  public boolean canWrite()
  {
    File indexFile = getIndexFile();
    // With no index yet, writability is judged by the cache folder where the index would be
    // created.
    if( !indexFile.isFile() )
    {
      return indexFile.getParentFile().canWrite();
    }
    return indexFile.canWrite();    
  }
  
  private File getIndexFile()
  {
    return new File( _cacheDir, INDEX_PROP );   
  }
  
  /**
   * Fills _cacheMap from the index and returns the backing files that still exist; a read error is
   * logged and whatever properties did load are still processed.
   */
  private Set<File> loadIndex( File index )
  {    
    // build the index
    if( ! index.exists() )
    {
      Logger.getLogger().debug( "Index file: " + index + " doesn't extists" );
      return null;
    }

    Properties props = new Properties();
    FileInputStream is = null;    
    try
    {
      is = new FileInputStream( index );
      props.load( is );
    }
    catch( IOException x )
    {
      Logger.getLogger().warn( x.getMessage() );
    }
    finally
    {
      IOUtils.close( is );
    }

    // walk the properties and check that the cache files are still there
    File file;
    Set<File> cacheFiles = new HashSet<File>( props.size() * 2);
    for( Enumeration<?> e = props.propertyNames(); e.hasMoreElements(); )
    {
      String sKey = (String)e.nextElement();
      file = new File( props.getProperty( sKey ));
      if( _bUseRelativePathValue ){
        // Only the name part is kept, so stored values tcm123.tmp and sub/tcm123.tmp both resolve
        // to cacheDir/data/tcm123.tmp.
        file = new File( _cacheDir, DATA + File.separatorChar + file.getName() ); // file is not a absolute path   
      }
      
      // Entries whose file is gone are left out of both the returned set and the map.
      if( file.exists() )
      {
        cacheFiles.add( file );
        _cacheMap.put( sKey, file );
      }
    }
    return cacheFiles;
  }

  /**
   * Returns subfolders whose names start with data, such as data or data2; an unreadable cache
   * folder gives an empty array.
   */
  private File[] getCacheDataDirs()
  {
    File[] aFiles = _cacheDir.listFiles();
    if( aFiles == null){
      return new File[0];
    }
    
    List<File> dirs = new ArrayList<File>();
    for( File aFile : aFiles )
    {
      if( aFile.exists() && aFile.isDirectory() && aFile.getName().startsWith( DATA )){
        dirs.add( aFile );
      }
    }
    
    return dirs.toArray( new File[dirs.size()] );
  }

  /**
   * Created lazily on first write and synchronized so concurrent first writers share one instance;
   * the mkdirs result is not checked, so a failure shows up later in createTempFile.
   */
  private synchronized File getCurrentCacheDir()
  {
    if( _currentCacheDataDir == null )
    {
      _currentCacheDataDir = new File( _cacheDir, DATA );
      if( ! _currentCacheDataDir.exists() ){
        _currentCacheDataDir.mkdirs();
      }
    }    
    
    return _currentCacheDataDir;
  }

  /**
   * With bPersist the key map is written to index.properties in sorted order; otherwise the data
   * files are deleted and the in-memory map is left as it is.
   */
  public void shutdown( boolean bPersist )
  {
    if(bPersist)
    {
      Properties props = new SortedProperties();
      // Iterating a synchronizedMap requires holding its lock, which also keeps writers out until
      // the index is stored.
      synchronized(_cacheMap){
        Iterator<Map.Entry<String,File>> it = _cacheMap.entrySet().iterator();
        OutputStream os = null;
          try{
            String sValue = null; 
            while( it.hasNext() )
            {
              Map.Entry<String,File> entry = it.next();
              sValue = null;
              if( _bUseRelativePathValue ){ // convert absolute path to relative path
                // Only the file name is written, which matches how loadIndex resolves relative
                // values.
                sValue = entry.getValue().getName();
              }
              else{
                sValue = entry.getValue().toString(); // convert the File to String 
              }
              props.setProperty( entry.getKey(), sValue );
            }
            os = new FileOutputStream( getIndexFile() );
            props.store( os , null );               
          }catch( Exception e ){
            // ignore
          }catch( Throwable e) {
            throw e;
          }finally {
            IOUtils.close( os );
          }
      }    
    }
    else{
      clearCacheDir();
    }
  }
  
  /**
   * Deletes every entry in the data-prefixed folders that is not in cacheFiles; File.delete
   * removes a subfolder only if it is empty.
   */
  private void synchronizeDisk( Set<File> cacheFiles )
    throws IOException
  {
    for( File aDir : getCacheDataDirs() )
    {
      File dir = aDir.getCanonicalFile();
      File[] aFiles = dir.listFiles();
      if( aFiles != null){
        for( File file : aFiles )
        {
          if( !cacheFiles.contains( file )){
            file.delete();
          }
        }    
      }
    }
  }

  /**
   * Get the content associated with <tt>sKey</tt> as a byte array
   */
  public byte[] getBinaryData( String sKey )
  {    
    synchronized( _cacheMap )
    {
      File file = _cacheMap.get( sKey );
      // The lookup, existence check and read all run under the map's lock, so no other locked map
      // operation can change the key midway.
      if( file != null && file.exists() )
      {
        try
        {
          return IOUtils.toByteArray( file );
        }
        catch( IOException ioe )
        {
          // cache is corrupted
          _cacheMap.remove( sKey );
        }
      }
      // A missing key, a missing file or a failed read all yield an empty array, never null.
      return new byte[0];
    }
  }
  
  /**
   * Same read as the keyed version but without touching the map, for callers already iterating it;
   * a failure leaves the map unchanged.
   */
  private static byte[] getBinaryData( File file )
  {
    if( file != null && file.exists() )
    {
      try
      {
        return IOUtils.toByteArray( file );
      }
      catch( IOException ioe )
      {
        // cache is corrupted
      }
    }
    return new byte[0];
  }
  
  public void setBinaryData( String sKey, byte[] aContents )
  {
    synchronized( _cacheMap )
    {
      File file = _cacheMap.get( sKey );
      if( file == null )
      {
        try 
        {
          // A new key gets a fresh file named tcm, generated digits and .tmp in the data folder;
          // an existing key reuses its file, which is overwritten.
          file = File.createTempFile( _FILE_PREFIX, null, getCurrentCacheDir() );
        }
        catch( IOException x )
        {
          Logger.getLogger().warn( x );
          return;
        } 

        // The key is registered before the write, so a failed write below still leaves it cached
        // with whatever the file holds.
        _cacheMap.put( sKey, file );
      }

      // write the contents
      try 
      {
        IOUtils.writeFile( file, aContents );
      }
      catch( IOException io )
      {
        Logger.getLogger().error( io );
      } 
    }
  }
  
  /**
   * Test to see if the <tt>sKey</tt> is found in the cache.
   */
  public boolean isCached( String sKey )
  {
    // Checks map membership only; the file may have since been removed from disk.
    return _cacheMap.containsKey( sKey );
  }

  /**
   * Get a list of keys from the cache that being with <tt>sPrefix</tt>.  
   * The keys are all relative to the prefix.
   */
  public String[] list( String sPrefix )
  {
    List<String> listing = new ArrayList<String>();
    
    synchronized( _cacheMap )
    {
      Iterator<String> it = _cacheMap.keySet().iterator();
      String sKey;
      // A null prefix is treated as empty, which lists every key unchanged.
      if( sPrefix == null ){
        Logger.getLogger().warn( "Got null value of prefix. Use as default empty string." );
        sPrefix = "";
      }
      while( it.hasNext() )
      {
        sKey = it.next();
        if( sKey.startsWith( sPrefix ))
        {
          // For example, key img/a.png with prefix img/ yields a.png.
          listing.add( sKey.substring( sPrefix.length() ));
        }
      }
    }
    
    return listing.toArray( new String[ listing.size() ] );
  }
  
  public boolean containsAny( String sPrefix )
  {
    synchronized( _cacheMap )
    {
      Iterator<String> it = _cacheMap.keySet().iterator();
      String sKey;
      while( it.hasNext() )
      {
        sKey = it.next();
        // Returns at the first key that starts with sPrefix; an empty prefix gives true whenever
        // the map holds any key.
        if( sKey.startsWith( sPrefix ))
        {
          return true;
        }
      }
    }
    return false;
  }
  
  
  /**
   * Get the last modification time for <tt>sKey</tt> in milliseconds.  If the key is
   * not found then <tt>-1</tt> is returned.
   */
  public long getLastModification( String sKey )
  {
    File file = _cacheMap.get( sKey );
    if( file != null && file.exists() )
    {
      return file.lastModified();
    }
    return -1;
  }

  
  /**
   * Get the timestamp of the most recently modififed key for all keys
   * with the given <tt>sPrefix</tt>.
   * 
   * @return <tt>-1</tt> if no keys match <tt>sPrefix</tt>, otherwise, 
   * return the latest modification time
   */
  public long getLastModificationTimeAll( String sPrefix )
  {
    long lToReturn = -1;
    long lLastModification = -1;  
    synchronized( _cacheMap )
    {
      Iterator<Map.Entry<String,File>> it = _cacheMap.entrySet().iterator();
      Map.Entry<String,File> entry = null;
      while( it.hasNext() )
      {      
        entry = it.next();
        String sKey = entry.getKey(); 
        if( sKey.startsWith( sPrefix ))
        {
          File file = entry.getValue();
          
          if(file != null){
            // File.lastModified gives 0 for a missing file, so a matching key whose file is gone
            // counts as 0, not -1; matches at 100 and 250 return 250.
            lLastModification = file.lastModified();
          }else{
            lLastModification = -1;
          }
          
          if( lLastModification > lToReturn )
          {          
            lToReturn = lLastModification;
          }
        }
      }
      
      return lToReturn;
    }
  }
  

  /**
   * Delete the cached <tt>sKey</tt>. 
   */
  public void delete( String sKey )
  {
    // The synchronized map's own remove is atomic, so no extra lock is taken; the file is deleted
    // once the key is gone.
    File file = _cacheMap.remove( sKey );
    if( file != null )
    {
      file.delete();
    }
  }

  
  /**
   * Delete all entries in an area denoted by <tt>sPrefix</tt>. 
   */
  public void deleteAll( String sPrefix )
  {
    synchronized( _cacheMap )
    {
      Map.Entry<String,File> entry;
      Iterator<Map.Entry<String,File>> it = _cacheMap.entrySet().iterator();
      Set<Map.Entry<String,File>> toRemove = new HashSet<Map.Entry<String,File>>();
      while( it.hasNext() )
      {
        entry = it.next();
        String sKey = entry.getKey();
        if( sKey.startsWith( sPrefix ))
        {
          // Matching entries are collected and removed after the loop, because removing through
          // the map while its iterator is open would throw ConcurrentModificationException.
          toRemove.add(entry);
          File file = entry.getValue();
          if( file != null )
          {
            file.delete();
          }    
        }
      }
      
      // remove cached keys
      _cacheMap.entrySet().removeAll( toRemove );
    }
  }

  /**
   * Clear the cache data from memory and disk.
   */
  public void clear()
  {
    _cacheMap.clear();
    clearCacheDir();
  }
  
  /**
   * Deletes only regular files in the data-prefixed folders; the folders and the index file stay
   * in place.
   */
  private void clearCacheDir()
  {
    for( File aDir : getCacheDataDirs() )
    {
      // delete all files in directory
      File[] aFiles = aDir.listFiles();
      if( aFiles != null ){
        for( File aFile : aFiles )
        {
          if( aFile.isFile() ){
            aFile.delete();
          }
        }
      }
    }
  }

  public String getString( String sKey ){        
    return getStringForBytes( getBinaryData( sKey ) );
  }

  public void setString( String sKey, String sValue ){        
	  // Encoded as UTF-8 to match the decoding in getStringForBytes.
	  setBinaryData( sKey, sValue.getBytes( Charset.forName( _CACHE_DATA_ENCODING ) ) );
  }

	/**
	 * Get Properties from the cache that begin with <tt>sPrefix</tt>.
	 */
	public Properties getProps(String sPrefix) {
		Properties props = new Properties();
		synchronized(_cacheMap) {
			Iterator<Map.Entry<String,File>> it = _cacheMap.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<String,File> entry = it.next();
				String sKey = entry.getKey();
				File file = entry.getValue();
				if (sKey.startsWith(sPrefix)) {
					// Each key is stored with the prefix stripped, and a missing or unreadable
					// file gives an empty string.
					props.setProperty(sKey.substring(sPrefix.length()),
							getStringForBytes(getBinaryData(file)));
				}
			}
		}

		return props;
	}
	
  public long getOldestLastModificationForEntries( String sPrefix )
  {
    // Long.MAX_VALUE marks that nothing matched and is mapped to -1 on return; matches at 300 and
    // 120 return 120.
    long result = Long.MAX_VALUE;
    synchronized( _cacheMap )
    {
      Map.Entry<String,File> entry;
      Iterator<Map.Entry<String,File>> it = _cacheMap.entrySet().iterator();
      
      while( it.hasNext() )
      {
        entry = it.next();
        String sKey = entry.getKey();
        File file = entry.getValue();
        if( sKey.startsWith( sPrefix ))
        {
          if( file.lastModified() < result ){
            result = file.lastModified();
          }
        }
      }
      
      return result == Long.MAX_VALUE ? -1 : result;
    }
  }

	private static String getStringForBytes(byte[] aData) {
		try {
			return new String(aData, _CACHE_DATA_ENCODING);
		}
		// should never happen
		catch(UnsupportedEncodingException uee) {
			Logger.getLogger().error(uee);
			// Falls back to the platform default charset.
			return new String(aData);
		}
	}

}
