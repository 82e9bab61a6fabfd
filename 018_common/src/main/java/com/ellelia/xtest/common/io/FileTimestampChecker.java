/*
 * Decides whether files changed since they were last recorded by comparing each file's current
 * last-modified time with a value stored in a properties file, keyed by the file's absolute path.
 * Each check or update call builds its own FilePropertiesStorage over that cache file, so nothing
 * is held in memory between calls. Checks load the storage and then compare entries, while updates
 * set entries and then save. A load or save failure is only logged and does not stop the call.
 */
package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.preferences.FilePropertiesStorage;

import java.io.File;
import java.io.IOException;

public class FileTimestampChecker {

    protected final File _cacheFile;

    public FileTimestampChecker( File cacheFile ) {
        _cacheFile = cacheFile;
    }

    public final boolean checkIfModified( File file ) {
        FilePropertiesStorage cache = new FilePropertiesStorage( _cacheFile.getAbsolutePath() );
        try {
            cache.load();
        } catch( IOException ex ) {
            Logger.getLogger().info( "Cannot read timestamp properties." );
        }
        return checkIfFileModified( file, cache );
    }

    public final boolean checkIfModified( File[] aFiles ) {
        // A null array counts as unchanged, and so does an empty one, because the loop never runs.
        if( aFiles == null ) {
            return false;
        }
        FilePropertiesStorage cache = new FilePropertiesStorage( _cacheFile.getAbsolutePath() );
        try {
            cache.load();
        } catch( IOException ex ) {
            Logger.getLogger().info( "Cannot read timestamp properties." );
        }
        // Stops at the first modified file, so later files in the array are not checked.
        for( File aFile : aFiles ) {
            if( checkIfFileModified( aFile, cache ) ) {
                return true;
            }
        }
        return false;
    }

    public final boolean checkIfModified( File[] aFiles, boolean bUpdateCache ) {
        // The check runs before the update, so the result reflects the stamps stored before this
        // call; updating first would make the entries just written match.
        boolean modified = checkIfModified( aFiles );
        if( bUpdateCache ) {
            updateCache( aFiles );
        }
        return modified;
    }

    public final void updateCache( File file ) {
        updateCache( new File[]{ file } );
    }

    public final void updateCache( File[] aFiles ) {
        FilePropertiesStorage cache = new FilePropertiesStorage( _cacheFile.getAbsolutePath() );
        if( aFiles != null ) {
            for( File aFile : aFiles ) {
                updateEntry( cache, aFile );
            }
        }
        try {
            cache.save();
        } catch( IOException ex ) {
            Logger.getLogger().info( "Cannot write timestamp properties." );
        }

    }

    protected void updateEntry( FilePropertiesStorage cache, File file ) {
        if( file != null ) {
            // The time is stored as text under the absolute path, so relative and absolute
            // references to the same file share one entry.
            cache.setProperty( file.getAbsolutePath(), getFileTimestamp( file ) );
        }
    }

    protected boolean checkIfFileModified( File file, FilePropertiesStorage cache ) {
        if( file == null ) {
            return false;
        }
        String sFileName = file.getAbsolutePath();
        String sCachedTimestamp = cache.getProperty( sFileName );
        // A file with no entry counts as modified, so the first check of any file returns true
        // until updateCache records it.
        if( sCachedTimestamp == null ) {
            Logger.getLogger().debug( "No cached timestamp found for " + file + " in cache " + _cacheFile );
            return true; //file was not cached
        }
        String sCurrentTimestamp = getFileTimestamp( file );
        // Any difference counts, whether the time moved forward or back. A deleted file reads as 0
        // from lastModified, so it is reported as modified if it was cached with a nonzero time.
        if( !sCurrentTimestamp.equals( sCachedTimestamp ) ) {
            Logger.getLogger().debug( "Timestamp changed for " + file + " in cache " + _cacheFile );
            return true; //file was modified or changed
        }
        return false; //file seems to be unchanged
    }

    private static String getFileTimestamp( File file ) {
        return String.valueOf( file.lastModified() );
    }

}
