/*
 * Extends a URL class loader so that native libraries are looked up first in the StarTeam SDK's
 * lib and bin folders. The constructor scans the SDK directory once and keeps those folders. For
 * each folder, findLibrary checks for the platform library file directly, then in a subfolder of
 * native whose name matches the OS. If nothing is found, it falls back to the superclass lookup.
 */
package com.ellelia.xtest.scontrol.internal.starteam;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.net.URLClassLoader;

class STClassLoader extends URLClassLoader {

   STClassLoader( URL[] urls, ClassLoader parent, String sSDKDir ) {
      super( urls, parent );

      File sdkDir = new File( sSDKDir );
      // listFiles returns null when the SDK directory is missing or unreadable; findLibrary then
      // defers entirely to the superclass.
      _sdkLibDirs = sdkDir.listFiles( new FileFilter() {

         public boolean accept( File child ) {
            if( child.isDirectory() && ("lib".equalsIgnoreCase( child.getName() ) || ("bin".equalsIgnoreCase( child.getName() ))) ) {
               return true;
            }
            return false;
         }
      } );
   }


   // @see java.lang.ClassLoader#findLibrary(java.lang.String)
   @Override
   protected String findLibrary( String sLibName ) {
      if( _sdkLibDirs == null ) {
         return super.findLibrary( sLibName );
      }

      // Turns a bare name into the platform file name, for example "foo" becomes "foo.dll" on
      // Windows or "libfoo.so" on Linux.
      String sFileName = System.mapLibraryName( sLibName );

      for( File _sdkLibDir : _sdkLibDirs ) {
         // search for library directly
         File lib = new File( _sdkLibDir, sFileName );
         if( lib.isFile() ) {
            Logger.getLogger().debug( "Loading StarTeam SDK library: " + lib.getAbsolutePath() );
            return lib.getAbsolutePath();
         }

         // search for library in 'native/<OS>' directory
         final File nativeDir = new File( _sdkLibDir, NATIVE_DIR );
         if( nativeDir.isDirectory() ) {
            // Returns the child of native whose name prefix matches the OS name, or null, in which
            // case this folder is passed over.
            String sOSDir = findSystemArch( nativeDir );
            if( sOSDir != null ) {
               // we found directory describing current system
               File libParent = new File( nativeDir, sOSDir );
               lib = new File( libParent, sFileName );
               if( lib.isFile() ) {
                  Logger.getLogger().debug( "Loading StarTeam SDK library: " + lib.getAbsolutePath() );
                  return lib.getAbsolutePath();
               }
            }
         }
      }

      // no luck! let the parent class to handle it
      return super.findLibrary( sLibName );
   }


   private static String findSystemArch( File nativeDir ) {

      String sArch = System.getProperty( OS_NAME );
      if( sArch == null ) {
         return null;
      }

      // Only the first three characters of both sides are used in a case-insensitive compare,
      // so "Windows 10" and a folder "win..." match on their prefix.
      if( sArch.length() > 3 ) {
         sArch = sArch.substring( 0, 3 );
      }
      sArch = sArch.toLowerCase();

      // list returns null if the directory cannot be read, and that is treated as no match.
      String[] children = nativeDir.list();
      if( children == null ) {
         return null;
      }

      for( String element : children ) {
         String sOSDir = element;
         if( sOSDir.length() > 3 ) {
            sOSDir = sOSDir.substring( 0, 3 );
         }
         sOSDir = sOSDir.toLowerCase();
         if( sArch.equals( sOSDir ) ) {
            return element;
         }
      }

      return null;
   }

   private final File[] _sdkLibDirs;
   final static String OS_NAME = "os.name";
   final static String NATIVE_DIR = "native";
}
