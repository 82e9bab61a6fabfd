/*
 * Collects files under a directory tree by name suffix. listAllFilesSuffix hands a suffix filter
 * to addAllFiles, which adds the matches in each directory and then recurses into its
 * subdirectories. Results land in a TreeSet, so they come back sorted by File ordering and without
 * duplicates.
 */
package com.ellelia.xtest.common;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public final class UPath {

  private UPath() {}

  /**
   * Only a parent that is an existing regular file is rejected. A parent path that does not exist
   * yet is accepted.
   */
  public static File append( File parent, String filename ) {
    if( parent.isFile() ) {
      throw new IllegalArgumentException( "parent must not be an existing file" );
    }
    return new File( parent, filename );
  }

  public static File[] listAllFilesSuffix( File parent, final String suffix ) {
    Set<File> result = new TreeSet<File>();
    // The filter tests names only, so a directory whose name ends with the suffix is also
    // returned.
    FilenameFilter filter = new FilenameFilter() {
      @Override
      public boolean accept( File dir, String name ) {
        return name.endsWith( suffix );
      }
    };
    addAllFiles( parent, filter, result );
    return result.toArray( EMPTY_FILES );
  }
  
  private static void addAllFiles( File parent, FilenameFilter filter, Set set ) {
    // listFiles returns null for an unreadable directory or a path that is not a directory, and
    // such a path is skipped here.
    File[] files = parent.listFiles( filter );
    if( files != null ) {
      set.addAll( Arrays.asList( files ) );
    }
    // Subdirectories are listed separately because the name filter would drop directories whose
    // names lack the suffix.
    File[] dirs = parent.listFiles( DIRECTORY_FILTER );
    if( dirs == null ) {
      return;
    }
    for( File dir : dirs ) {
      addAllFiles( dir, filter, set );
    }
  }

  private static FileFilter DIRECTORY_FILTER = new FileFilter() {
    @Override
    public boolean accept( File pathname ) {
      return pathname.isDirectory();
    }
  };
  
  private final static File[] EMPTY_FILES = new File[0];

}
