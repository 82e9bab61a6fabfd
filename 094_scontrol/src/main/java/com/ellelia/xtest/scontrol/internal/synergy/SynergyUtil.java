package com.ellelia.xtest.scontrol.internal.synergy;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.ConcurrentDateFormat;
import com.ellelia.xtest.scontrol.internal.DateTimeParser;

import java.io.File;
import java.text.ParseException;
import java.util.List;

/**
 * Utility class to use with Synergy repository
 */
public final class SynergyUtil {

   private static final String _WIN_CCM_WAID_FILE = "_ccmwaid.inf";
   private static final String _UNIX_CCM_WAID_FILE = ".ccmwaid.inf";
   private static final String _PROJECT_TOKEN = "/project/";
   /**
    * The literal "{0}" is replaced with a property name, not formatted through MessageFormat. For
    * example, "modify_time" gives "%{modify_time[dateformat='yyyy/MM/dd HH:mm:ss']}". That output
    * matches the first pattern in DATE_FORMATS.
    */
   private static final String FORMATTED_DATE_PROPERTY = "%{{0}[dateformat='yyyy/MM/dd HH:mm:ss']}";

   private SynergyUtil() {
   }

   /**
    * Prepare the path to translate it to the Synergy command argument. If the path can be translated to the <b>Object
    * Specification</b>, then the delimiter is used to concatenate the parts of the <b>Object Specification</b>. If the
    * path cannot be translated to the <b>Object Specification</b> because the path and its version was specified
    * separately, then the path is translated to the local, absolute path using the given source control client
    * instance.
    * @param sourceControl - source control client instance. If given path is not absolute, then it is treated as the relative
    * path. The client instance is used to prepare the absolute path from the relative. The preparation is done by the
    * {@link com.ellelia.xtest.scontrol.internal.synergy.SynergySourceControl#getFullPath} function.
    * @param sPath - path
    * @param sVersion - version (revision) of the object. Can be <code>null</code> or empty.
    * @return prepared path
    * @throws SourceControlException
    * @see com.ellelia.xtest.scontrol.internal.synergy.SynergySourceControl#getFullPath
    */
   public static String preparePath( SynergySourceControl sourceControl, String sPath, String sVersion )
      throws SourceControlException {
      final String sDelimiter = sourceControl.getDelimiter();
      final SynergyPath repositoryPath = new SynergyPath( sPath );
      final SynergyObjectSpec spec = repositoryPath.getObjectSpec( sVersion );
      if( spec.getInstance() != null ) {
         // got sPath: <object_name>-<object_version>:<object_type>:<instance> and no sVersion
         // Synergy requires to merge path only if version explicitly specified
         return spec.toString( sDelimiter );
      }

      // When no full object spec could be derived, the path and the version are joined here
      // instead.
      final File file = new File( sPath );
      if( file.isAbsolute() ) {
         String sFileSpec = file.getAbsolutePath();
         // For example, "/ws/a.c" with version "2" and delimiter "-" gives "/ws/a.c-2". An empty
         // or null version returns the bare path.
         return UString.isEmpty( sVersion ) ? sFileSpec : (sFileSpec + sDelimiter + sVersion);
      }
      else {
         String sLocalFile = sourceControl.getFullPath( sPath, false );
         return UString.isEmpty( sVersion ) ? sLocalFile : (sLocalFile + sDelimiter + sVersion);
      }
   }

   /**
    * Parse the passed date-time string and returns the value in milliseconds that is the difference between the passed
    * string date-time and midnight January 1, 1970 UTC
    * @param sDateTime - date-time string
    * @return date time in milliseconds instance
    */
   public static long parseDate( String sDateTime ) {
      // Both formats use '/' only, so '-' and '.' separators are normalized first. "yyyy-MM-dd"
      // becomes "yyyy/MM/dd" and "dd.MM.yy" becomes "dd/MM/yy".
      String sFormatted = sDateTime.replace( '-', '/' );
      sFormatted = sFormatted.replace( '.', '/' );
      for( ConcurrentDateFormat format : DATE_FORMATS ) {
         try {
            return format.parse( sFormatted ).getTime();
         }
         catch( ParseException e ) {
            // try the next format
         }
      }

      // The fallback parser gets the original string, not the normalized one.
      return DateTimeParser.parseDate( sDateTime );
   }

   /**
    * Returns string with formatted date when getting property value
    * @param sPropertyName - property name
    * @return format string
    */
   public static String toDateFormatProperty( String sPropertyName ) {
      return FORMATTED_DATE_PROPERTY.replace( "{0}", sPropertyName );
   }

   /**
    * Search waid file by walking up through file hierarchy. Algorithm stops walking up when filesystem root is
    * reached; the topmost waid file found is returned.
    * @param file the directory, file or workproject object
    * @return reference to waid file which 'represents' model object file
    */
   public static File getWaidFile( File file ) {
      // A file starts the search at its parent directory; a directory starts at itself.
      if( file.isFile() ) {
         file = file.getParentFile();
      }

      File waidFile = null;
      // The walk does not stop at the first match, so the outermost waid file wins. Null means
      // none was found up to the root.
      for( ; null != file; file = file.getParentFile() ) {
         final File testFile = new File( file, getWaidFileName() );
         if( testFile.isFile() ) {
            waidFile = testFile;
         }

      }
      return waidFile;
   }

   /**
    * Get system dependent name of waid file.
    * @return default waid file name for current system
    */
   public static String getWaidFileName() {
      return SystemInfoUtil.isWindowsOS() ? _WIN_CCM_WAID_FILE : _UNIX_CCM_WAID_FILE;
   }

   /**
    * Returns the project's root directory.
    * Directory for project contains the waid file.
    * @param file file in project.
    * @return file object that represents project's root directory
    */
   public static File getProjectRoot( File file ) {
      if( file.isFile() ) {
         file = file.getParentFile();
      }

      final String sWaidName = getWaidFileName();

      // Unlike getWaidFile, this returns the nearest ancestor holding a waid file. Null means none
      // exists.
      for( ; null != file; file = file.getParentFile() ) {
         final File waid = new File( file, sWaidName );
         if( waid.isFile() ) {
            return file;
         }
      }
      return null;
   }

   /**
    * Gets project path from specified *ccmwaid.inf file. Project path returned as a <b>project_spec</b> string.
    * See Synergy command Reference to obtain <b>project_spec</b>.
    * @param lines a list of content lines of the ccmwaid.inf file.
    * @param sDelimiter the delimiter used by current Source Control Client instance, using by CCM Command.
    * @return the <b>project_spec</b> string.
    */
   public static String getProjectSpecFromWaid( List<String> lines, String sDelimiter ) {
      final int lineSize = lines.size();
      // Line 0 is always skipped. A list with fewer than two lines yields null.
      for( int i = 1; i < lineSize; ++i ) {
         final String sLine = lines.get( i );
         Logger.getLogger().debug( "ccmwaid.inf(" + i + ')' + sLine );
         final int idx = sLine.indexOf( _PROJECT_TOKEN );
         if( idx < 0 ) {
            continue;
         }

         // For example, "x/project/app/1.0" gives name "app" and version "1.0", joined by the
         // delimiter. Only the first '/' splits, so any later ones stay in the version.
         final String sProjectVersion = sLine.substring( idx + _PROJECT_TOKEN.length() );
         int idx2 = sProjectVersion.indexOf( '/' );
         if( idx2 > 0 ) {
            final StringBuffer sbProjectSpec =
               new StringBuffer( sProjectVersion.length() + sDelimiter.length() );
            sbProjectSpec.append( sProjectVersion.substring( 0, idx2 ) ) // name
               .append( sDelimiter ) // delim
               .append( sProjectVersion.substring( idx2 + 1 ) ); // version
            return sbProjectSpec.toString();
         }

         Logger.getLogger().warn( "Illegal project line in ccmwaid file: " + sLine );
         // Only the first line containing the token is considered. A malformed one (no '/' or
         // empty name) ends the search with null.
         break;
      }
      return null;
   }

   /**
    * Compare 2 Synergy database paths.
    * @param sDBPath1 first database path.
    * @param sDBPath2 second database path.
    * @return <code>true</code> if paths are the same or <code>false</code> otherwise.
    */
   public static boolean equalsDBPaths( String sDBPath1, String sDBPath2 ) {
      // On non-Windows systems the comparison is exact and case-sensitive.
      if( !SystemInfoUtil.isWindowsOS() ) {
         return sDBPath1.equals( sDBPath2 );
      }

      // Only the first path is tested for the UNC prefix. UNC paths are then compared whole,
      // ignoring case.
      boolean bIsUNC = sDBPath1.startsWith( "\\\\" );
      if( bIsUNC ) {
         return sDBPath1.equalsIgnoreCase( sDBPath2 );
      }

      // local path is case-insensitive
      String[] asPath1 = PathUtil.splitPath( sDBPath1 );
      String[] asPath2 = PathUtil.splitPath( sDBPath2 );
      // Paths with a different number of elements never match.
      if( asPath1.length != asPath2.length ) {
         return false;
      }
      for( int i = 0; i < asPath1.length; i++ ) {
         if( !asPath1[i].equalsIgnoreCase( asPath2[i] ) ) {
            return false;
         }
      }

      return true;
   }

   /**
    * Get the Source Status.
    * @param sStatus - status as string received from Synergy, e.g "working", "visible"
    * Note: this is not human readable text.
    * @return <code>true</code> if status is checked out or <code>false</code> otherwise.
    */
   public static boolean isCheckedOut( String sStatus ) {
      // Any other status, including null, counts as not checked out.
      if( "working".equals( sStatus ) || "visible".equals( sStatus )
         || "shared".equals( sStatus ) || "prep".equals( sStatus ) ) {
         return true;
      }
      else {
         return false;
      }
   }

   /**
    * Order matters: the four-digit-year pattern is tried before the two-digit one, and the first
    * successful parse is returned.
    */
   private final static ConcurrentDateFormat[] DATE_FORMATS = new ConcurrentDateFormat[]{
      new ConcurrentDateFormat( "yyyy/MM/dd HH:mm:ss" ),
      new ConcurrentDateFormat( "dd/MM/yy HH:mm" ) };

}
