/*
 * Resolves which submodule root, or else the workspace itself, contains a file or a group of
 * files. It also keeps a synchronized, process-wide registry of the submodule list for each
 * workspace. split breaks key = value lines into trimmed pairs.
 */
package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.common.io.FileUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Submodules {

   //////////////////////////
   // Fields
   //////////////////////////

   private static final Map<File, List<Submodule>> SUBMODULES_MAP = Collections.synchronizedMap( new HashMap<File, List<Submodule>>() );

   //////////////////////////
   // Constructors
   //////////////////////////

   private Submodules() {
      // unused
   }

   //////////////////////////
   // Public methods
   //////////////////////////

   public static File getRootDir( File workspace, File file, List<Submodule> submodules ) {
      // Picks the innermost matching submodule root. A root matches when it equals the file or
      // when FileUtil.overlaps links the two paths. A later match replaces the current one only
      // when the current root overlaps it, meaning the new root lies deeper. For example, with
      // submodules lib and lib/inner, ws/lib/inner/a.c resolves to ws/lib/inner.
      File bestMatchedSubmodule = null;
      for( Submodule submodule : submodules ) {
         File submoduleRoot = new File( workspace, submodule.getPath() );
         if( submoduleRoot.equals( file ) //
               || FileUtil.overlaps( submoduleRoot.getAbsolutePath(), file.getAbsolutePath() ) ) {
            if( bestMatchedSubmodule == null ) {
               // first matched submodule
               bestMatchedSubmodule = submoduleRoot;
            }
            else {
               if( FileUtil.overlaps( bestMatchedSubmodule.getAbsolutePath(), submoduleRoot.getAbsolutePath() ) ) {
                  // new match is closer to given file
                  bestMatchedSubmodule = submoduleRoot;
               }
            }
         }
      }
      if( bestMatchedSubmodule != null ) {
         return bestMatchedSubmodule;
      }
      // file is outside submodules, common root is workspace
      return workspace;
   }

   /**
    * All files must resolve to the same root for that root to be returned. As soon as two roots
    * differ, the workspace is the only shared root and the loop stops. An empty list also yields
    * the workspace.
    */
   public static File getRootDir( File workspace, List<File> files, List<Submodule> submodules ) {
      // find best location for all files
      File result = null;
      for( File file : files ) {
         File rootDir = getRootDir( workspace, file, submodules );
         if( result == null ) {
            result = rootDir;
         }
         else if( !result.equals( rootDir ) ) {
            // possible common parent only for workspace
            result = workspace;
            break;
         }
      }
      return result != null ? result : workspace;
   }

   public static TwoString split( String line ) {
      int index = line.indexOf( '=' );
      // Splits at the first '=', so the value may itself contain '='. A line with no '=' or
      // starting with '=' (an empty key) gives null. For example, " path = lib/x " yields key path
      // and value lib/x.
      if( index <= 0 ) {
         return null;
      }
      String key = line.substring( 0, index ).trim();
      String value = line.substring( index + 1 ).trim();
      return new TwoString( key, value );
   }

   //////////////////////////
   // Inner classes
   //////////////////////////

   public static class Submodule {

      private final String _path;
      private final String _url;

      public Submodule( String path, String url ) {
         _path = path;
         _url = url;
      }

      public String getPath() {
         return _path;
      }

      public String getUrl() {
         return _url;
      }

      @Override
      public String toString() {
         return MessageFormat.format( "Submodule[path={0}, url={1}]", _path, _url );
      }
   }

   /**
    * Returns null for a workspace never registered through putSubmodules.
    */
   public static List<Submodule> getSubmodules( File workspace ) {
      return SUBMODULES_MAP.get( workspace );
   }

   /**
    * Replaces any earlier list registered for the same workspace.
    */
   public static void putSubmodules( File workspace, List<Submodule> submodules ) {
      SUBMODULES_MAP.put( workspace, submodules );
   }
}
