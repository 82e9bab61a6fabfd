package com.ellelia.xtest.flowanalysis.common.nls;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public final class IntlUtil
{
  private static final String _EXTENSION = ".properties";

  private IntlUtil()
  {
    // do nothing
  }
  
  /**
   * Builds possible file names based on the given file name and the default locale.
   * Starts with the locale-specific name which as a result has the highest priority.
   */
  public static File[] buildVariants( File assumedFile )
  {
    if( assumedFile == null ) { return new File[0]; }
    
    String sFileName = assumedFile.getName();
    String sNoExtName = FileUtil.getNoExtensionName( sFileName );
    if( sNoExtName == null ) { return new File[0]; }

    // The extension is whatever follows the base name. For example, "msgs.properties" gives "msgs"
    // and ".properties".
    String sExt = sFileName.substring( sNoExtName.length() );
    // Passing true adds the plain file name last, so it has the lowest priority.
    String[] asLocaleSuffixes = getIntlSuffixes( Locale.getDefault(), sExt, true );
    File parentDir = assumedFile.getParentFile();
    File[] afAlternativeFiles = new File[ asLocaleSuffixes.length ];
    for( int i=0; i<afAlternativeFiles.length; ++i ) {
      String sVariant = sNoExtName + asLocaleSuffixes[i];
      afAlternativeFiles[i] = new File( parentDir, sVariant );
    }
    return afAlternativeFiles;
  }

  /**
   * Loads the internationalized messages for the given locale from the bundle.
   * Tries the most specific locale suffix first and stops at the first file
   * that could be read.
   *
   * @param intlPath The bundle providing the internationalized messages files.
   */
  public static void initIntl( IIntlBundle intlPath, Properties intlProps, Locale intlLocale, boolean isDefault )
  {
    String sExt = ".properties";
    String[] asSufx = getIntlSuffixes( intlLocale, sExt, isDefault );
    String sBPath = intlPath.getBundlePath();
    for( int i=0; i< asSufx.length; i++ ) {
      String sIntlFilename = sBPath + asSufx[i];
      // Only the first readable file is loaded; less specific files are not merged in.
      if( initIntl( intlPath, intlProps, sIntlFilename ) ) { break; }
    }
  }
  /**
   * Builds suffixes from most to least specific by dropping one "_" segment at a time. For
   * example, en_US with ".properties" gives "_en_US.properties", then "_en.properties", then
   * ".properties" when isDefault is true.
   */
  public static String[] getIntlSuffixes( Locale loc, String ext, boolean isDefault )
  {
    String locStr = loc.toString();
    List<String> resultList = new ArrayList<String>(4);
    for(;;) {
      resultList.add( "_" + locStr + ext );
      int offset = locStr.lastIndexOf( '_' );
      if( offset == -1 ) { break; }
      locStr = locStr.substring( 0, offset );
    }
    if( isDefault ) { resultList.add( ext ); }
    return resultList.toArray( new String[ resultList.size() ] );
  }

  /**
   * Initializes the messages properties from the supplied properties file.
   *
   * @param filePath The name of the properties file to initialize internationalization.
   * @return True if able to access the intl file.
   */
  private static boolean initIntl( IIntlBundle intlPath,
                                   Properties intlProps,
                                   String      filePath )
  {
    InputStream in = intlPath.getIntlFileStream( filePath );
    if( in == null ) {
      return false;
    }

    // A load that fails partway may leave some keys already in intlProps. Returning false lets the
    // caller try the next suffix.
    try { 
      intlProps.load( in ); 
      return true; // File exists and could be read.
    } catch(IOException e) {
      return false;
    } finally {
      UIO.close( in );
    }
      
  }

  /**
   * Interface for access to the resource bundle.
   */
  public static interface IIntlBundle
  {
    public String getBundlePath();
    public InputStream getIntlFileStream( String sFileName );
  }
}
