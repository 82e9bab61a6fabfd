package com.ellelia.xtest.scontrol.internal.ccase;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.UArch;
import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.scontrol.internal.ConcurrentDateFormat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * ClearCase utils.
 */
public final class CCaseUtil {

   /**
    * Private constructor to prevent instantiation.
    */
   private CCaseUtil(){}


   /**
    * Enclose string in quotes.
    */
   public static String quote( String sValue )
   {
      return new StringBuilder().append( '"' ).append( sValue ).append( '"' ).toString();
   }


   /**
    * Parses the compact "yyyyMMdd.HHmmss" form, e.g. "20230105.143000"; the shared format allows
    * concurrent callers.
    */
   public static Date parseDate( String sDate ) throws ParseException
   {
      return DATE_FORMAT.parse( sDate );
   }


   /**
    * Parses the "dd-MMM-yy.HH:mm:ss" form with US month names, so "05-Jan-23.14:30:00" parses
    * under any default locale.
    */
   public static Date parseLongDate( String sDate ) throws ParseException
   {
      return LONG_DATE_FORMAT.parse( sDate );
   }


   /**
    * Recognises cleartool error output by its fixed prefix; null yields false.
    */
   public static boolean isErrorLine( String sLine )
   {
      if( sLine != null && sLine.startsWith( "cleartool: Error:" ) ) {
         // Example: cleartool: Error: Could not load catalog : cmd_us.cat
         return true;
      }
      return false;
   }


   /**
    * Find VOB root directory based on arbitrary file path.
    */
   public static String findVobRootDirectory( String sFilePath )
   {
      // Stays null when no ancestor holds the metadata directory.
      String sLocationPath = null;
      File file = new File( sFilePath );
      // A file path starts the search from its parent; a directory is checked itself first.
      if( !file.isDirectory() ) {
         file = file.getParentFile();
      }
      for( File parentFile = file; parentFile != null; parentFile = parentFile.getParentFile() ) {
         // The VOB root is taken to be the nearest ancestor that contains "lost+found".
         File lostFound = new File( parentFile, METADATA_DIR );
         if( lostFound.exists() ) {
            sLocationPath = parentFile.getAbsolutePath();
            break;
         }
      }
      return sLocationPath;
   }


   /**
    * Copy file to stream.
    */
   public static void copyFileToStream( File file, OutputStream out ) throws IOException
   {
      int count = 0;
      byte[] buffer = new byte[2048];

      BufferedInputStream in = null;
      try {
         in = new BufferedInputStream( new FileInputStream( file ) );
         // Copies until read returns -1 at end of stream; the caller keeps ownership of out and it
         // is not closed here.
         while( (count = in.read( buffer )) > 0 ) {
            out.write( buffer, 0, count );
         }
      } finally {
         if( in != null ) {
            try {
               in.close();
            } catch( IOException e ) {
               // A close failure is only logged so it cannot hide an exception from the copy loop.
               Logger.getLogger().warn( e );
            }
         }
      }
   }


   /**
    * Split text to lines.
    * @param bTrimm - trimm each line if <code>true</code>.
    */
   public static List<String> getNonEmptyLines( String sOutput, boolean bTrimm )
   {
      // Make sure input is not null
      if( sOutput == null ) {
         // Null input gives an immutable empty list, so callers must not add to it.
         return Collections.emptyList();
      }
      List<String> lines = new ArrayList<String>( 256 );
      // Splits on CR and LF alike, so "\r\n" produces no empty token; whitespace-only lines are
      // dropped below.
      StringTokenizer st = new StringTokenizer( sOutput, "\r\n" ); //$NON-NLS-1$
      while( st.hasMoreTokens() ) {
         String sLine = st.nextToken();
         if( sLine.trim().length() > 0 ) {
            if( bTrimm ) {
               lines.add( sLine.trim() );
            } else {
               lines.add( sLine );
            }
         }
      }
      return lines;
   }


   /**
    * Extract branch name from revision number, which is not blank.
    */
   public static String getBranchName( String sRevisionSpec )
   {
      // Any ";objectId" suffix is removed first, so only the version path is split.
      RevisionSpec spec = RevisionSpec.parse( sRevisionSpec );
      String sRevision = spec.getName();
      // Both backslash and slash are accepted as version separators.
      int idx = sRevision.lastIndexOf( '\\' );
      if( idx < 0 ) {
         idx = sRevision.lastIndexOf( '/' );
      }
      // A separator at index 0, as in "/main", means the whole name is returned as the branch.
      if( idx == 0 ) {
         return sRevision;
      }
      // With no separator the main branch is assumed and a warning is logged.
      if( idx < 0 ) {
         Logger.getLogger().warn( "Invalid ClearCase version number: " + sRevision ); //$NON-NLS-1$
         return IStringConstants.FILE_SEPARATOR + "main";
      }
      // "/main/dev/12" yields "/main/dev".
      return sRevision.substring( 0, idx );
   }


   /**
    * Check if specified path is a branch, that is if the path starts with main branch.
    */
   public static boolean isBranch( String sBranch )
   {
      // Backslashes are normalised so Windows style "\main\x" also counts as a branch.
      sBranch = sBranch.replace( '\\', '/' );
      return sBranch.startsWith( "/main" ); //$NON-NLS-1$
   }


   public static String getStream( String sBranchName )
   {
      // Returns the last path element, e.g. "/main/int/dev" gives "dev"; the input is returned
      // whole when it has no separator.
      final int index = sBranchName.replace( '\\', '/' ).lastIndexOf( '/' );
      if( index >= 0 ) {
         return sBranchName.substring( index + 1 );
      }
      return sBranchName;
   }


   /**
    * Check if current revision is root revision.
    */
   public static boolean isRootRevision( String sRevisionSpec )
   {
      // Only exactly version 0 on main counts as root; "/main/dev/0" does not.
      RevisionSpec spec = RevisionSpec.parse( sRevisionSpec );
      String sRevision = spec.getName();
      // "/main/0" or "\\main\\0"
      if( !"/main/0".equals( sRevision ) && !"\\main\\0".equals( sRevision ) ) { //$NON-NLS-1$ //$NON-NLS-2$
         return false;
      }
      return true;
   }


   /**
    * Extract version number from full revision number (for example :main/tc_ap_32.0).
    */
   public static String getVersion( String sRevisionSpec )
   {
      // Removes the branch plus one separator, so "/main/dev/12" gives "12". If getBranchName
      // falls back to "/main", the length arithmetic still assumes a separator follows that
      // prefix.
      RevisionSpec spec = RevisionSpec.parse( sRevisionSpec );
      String sRevision = spec.getName();
      String sBranch = getBranchName( sRevision );
      return sRevision.substring( sBranch.length() + 1 );
   }


   /**
    * Extract version number from full revision number (for example :main/tc_ap_32.0).
    */
   public static int getVersionNumber( String sRevisionSpec )
   {
      // Zero is returned when the version is not numeric, e.g. "CHECKEDOUT", and a warning is
      // logged.
      int version = 0;
      String sVersion = getVersion( sRevisionSpec );
      try {
         version = Integer.parseInt( sVersion );
      } catch( NumberFormatException e ) {
         Logger.getLogger().warn( "Invalid version number: " + sRevisionSpec ); //$NON-NLS-1$
      }
      return version;
   }


   /**
    * Algorithm is simple, but it is not save in 100%. For example,
    * /main/3 and /main/13 the difference is not 1!
    */
   public static String getPreviousRevision( String sRevision )
   {
      // Try simplest algorithm first
      byte[] bytes = sRevision.getBytes();
      // The last byte is compared with the values 1..9 themselves, not the characters '1'..'9'.
      byte b = bytes[bytes.length - 1];
      if( b > 0 && b <= 9 ) {
         bytes[bytes.length - 1] = (byte)(b - 1);
         return new String( bytes );
      }

      // extract version number from revision
      int number = getVersionNumber( sRevision );
      // Strips the digits of the number and appends number-1, e.g. "/main/13" becomes "/main/12".
      // Version 0 or a non-numeric version returns the input unchanged.
      return number > 0
         ? sRevision.substring( 0, sRevision.length() - String.valueOf( number ).length() ) + (number - 1)
         : sRevision;
   }


   /**
    * Parse fully qualified file specification and return relative path and revision information.
    * It does not escape any characters and thus cannot successfully parse any file path that
    * actually contains the version separator.
    */
   public static TwoString parseFileSpec( String sFileSpec, String sVersionSeparator )
   {
      // The path is split only when the separator is found after index 0; otherwise the whole spec
      // is the path with an empty revision.
      int index = sFileSpec.indexOf( sVersionSeparator );
      if( index > 0 ) {
         String sPath = sFileSpec.substring( 0, index );
         String sRevision = sFileSpec.substring( index + sVersionSeparator.length() );
         return new TwoString( sPath, sRevision );
      }
      return new TwoString( sFileSpec, "" ); //$NON-NLS-1$
   }


   /**
    * Normalize directory path by adding '/' if not already at the end
    */
   public static String normalizeClearCaseDir( String sPath )
   {
      // Paths that are not existing directories are returned untouched.
      if( !new File( sPath).isDirectory() ) {
         return sPath;
      }
      // Only non-Windows paths get a trailing slash added.
      if ( !UArch.archIsWindows() && !sPath.endsWith( "/" ) ) {
         return sPath + '/';
      }
      return sPath;
   }


   ////////////////////////////////////////////////////////////////////////////////

   static final String METADATA_DIR = "lost+found"; //$NON-NLS-1$

   /**
    * Shared formats wrapped for concurrent use, so the static methods can be called from many
    * threads.
    */
   private static final ConcurrentDateFormat DATE_FORMAT = new ConcurrentDateFormat( "yyyyMMdd.HHmmss" ); //$NON-NLS-1$
   private static final ConcurrentDateFormat LONG_DATE_FORMAT = new ConcurrentDateFormat( "dd-MMM-yy.HH:mm:ss", Locale.US ); //$NON-NLS-1$
}
