package com.ellelia.xtest.common.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

/**
 * Iterates over the contents of a Jar file.
 * The scanFile method converts the class files of a Jar file
 * to a list of class names.  For example, if the Jar file
 * contained the following files:<br /><br />
 *<pre>
 *tests/com/test/MyTest.class
 *tests/com/test/The23SkiddooRule.class
 *</pre>
 *
 * The class names would be tests.com.test.MyTest
 * and tests.com.test.The23SkiddooRule.
 *
 * This allows a class loader to attempt to load classes from Jar files
 * using Class.forName().
 */
public final class JarScanner {

  /**
   * Iterate over the Jar files in the given directory and collect the names
   * of the classes they contain.
   *
   * @param jarDirName name of a directory (full path)
   * @return list of class names found, empty if the directory could not be read
   */
  public static List<String> scanDirectory( String jarDirName ) {
    // Entries that are not readable jars are logged and skipped, so the result holds names from
    // the valid jars only.
    List<String> classNames = new ArrayList<String>();
    File jarDir = new File( jarDirName );

    // check that the provided string refers to a directory
    if( jarDir.isDirectory() ) {
      // Every entry in the directory is tried as a jar, whatever its extension.
      String [] asFiles = jarDir.list();
      for( int i = 0;asFiles != null && i < asFiles.length; i++ ) {
        processFile( jarDirName + File.separator + asFiles[i], classNames );
      }
    }

    return classNames;
  }

  public static List<String> scanFile( String jarFileName ) {
    List<String> classNames = new ArrayList<String>();
    processFile( jarFileName, classNames );
    return classNames;
  }

  private static void processFile( String sFileName, List<String> classNames ) {
    File file = new File( sFileName );
    JarFile jarFile = null;
    try {
      // The false argument turns off signature verification, so signed jars are listed without
      // checking their signatures.
      jarFile = new JarFile( file, false, ZipFile.OPEN_READ );
      Enumeration<JarEntry> en = jarFile.entries();
      while( en.hasMoreElements() ) {
        JarEntry entry = en.nextElement();
        // Nested and inner classes are included too, for example "a/B$C.class" becomes "a.B$C".
        String className = entry.getName();
        if( className.endsWith( ".class" ) ) {// NoI18N
          // Only the extension is removed; the directory path stays so it can become the package.
          String sBaseName = IOUtils.getBaseName( className, false, true );
          classNames.add( replaceSeparators( sBaseName ) );
        }
      }

    } catch( IOException e ) {
      // Only the message is logged, so the stack trace is lost.
      Logger.getLogger().warn( e.getMessage() );
    } finally {
      IOUtils.close( jarFile );
    }

  }

  /**
   * Changes separators from '/' and File separator to '.'.  This allows, for example
   * tests/com/test/MyTest to become tests.com.test.MyTest.
   *
   * @param filename a directory or a filename (full path)
   *
   */
  private static String replaceSeparators( String filename ) {
    // replace the platform separator first
    String result = filename.replace( File.separatorChar, '.' );
    // replace the UNIX separator
    return result.replace( '/', '.' );
  }

  /**
   * Private constructor to avoid instantiation.
   */
  private JarScanner() {
  }
}
