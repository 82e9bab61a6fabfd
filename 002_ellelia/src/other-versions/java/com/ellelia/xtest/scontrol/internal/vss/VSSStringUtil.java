package com.ellelia.xtest.scontrol.internal.vss;

import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSDatabase;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSItem;
import com.ellelia.xtest.scontrol.internal.vss.cmd.VSSServerOption;
import com.ellelia.xtest.scontrol.internal.vss.cmd.jawin.IVSSItem;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.jawin.COMException;

/**
 * VSS utility class handles SourceSafe pathnames and string instances referenced to SS.
 */
public final class VSSStringUtil {
  private VSSStringUtil() {
  }

  /**
   * Checks if path passed as argument corresponds to valid SS pathname
   * @param sVSSRepositoryPath local or SourceSafe pathname
   * @return true if passed pathname is SourceSafe pathname
   */
  public static boolean isValidVSSPath( String sVSSRepositoryPath ) {
    // A valid path starts with "$/" and contains no empty segment ("//") and no backslash. For
    // example, "$/A/B" passes, while "$/A//B" and "$\A" fail. A null input returns false.
    if ( sVSSRepositoryPath != null && sVSSRepositoryPath.startsWith( "$/" ) && sVSSRepositoryPath.indexOf( "//" ) == -1
      && sVSSRepositoryPath.indexOf( '\\' ) == -1 ) {
      return true;
    }
    return false;
  }

  /**
   * Converts local pathname into VSS repository pathname.
   * <p>For example, "D:\Folder\Project\File.txt" and project working directory "D:\Folder" with project
   * repository name "$/" will return "$/Project/File.txt"</p>
   * @param sLocalPath local pathname to convert
   * @param sProjectRootLocalPath project local root
   * @param sProjectRepositoryPath VSS repository project root
   * @return VSS repository pathname
   * @throws VSSException if the local pathname is outside of the project local root
   */
  public static String localToRepositoryPath( String sLocalPath,
                                              String sProjectRootLocalPath,
                                              String sProjectRepositoryPath ) throws VSSException {
    // Input that is already a repository path is returned unchanged, so callers may pass either
    // form.
    if ( isValidVSSPath( sLocalPath ) ) {
      return sLocalPath;
    }
    String sProjectRepositoryPathFixed = sProjectRepositoryPath;
    String sProjectRootLocalPathFixed = sProjectRootLocalPath;
    // The prefix test ignores case, as Windows paths do. Matching is on raw characters, so
    // "D:\Folder2\x" also passes for root "D:\Folder".
    if ( !sLocalPath.toUpperCase().startsWith( sProjectRootLocalPathFixed.toUpperCase() ) ) {
      throw new VSSException( //
        "Item path '" +
          sLocalPath +
          "' cannot be resolved since it is outside working directory of root repository path '" +
          sProjectRootLocalPathFixed + '\'', false );
    }
    if ( sLocalPath.equalsIgnoreCase( sProjectRootLocalPathFixed ) ) { // equal to project root
      return sProjectRepositoryPathFixed; // path = repository root
    }
    // local root is local path excluding ending separator
    if ( sProjectRootLocalPathFixed.endsWith( File.separator ) ) {
      // The trailing separator is stripped so that length() + 1 below always skips exactly one
      // separator. For example, with root "D:\Folder\" and path "D:\Folder\Project\File.txt", the
      // relative part is "Project\File.txt".
      sProjectRootLocalPathFixed = sProjectRootLocalPathFixed.substring( 0, sProjectRootLocalPathFixed.length() - 1 );
    }
    // now add separator to repository root
    if ( !sProjectRepositoryPathFixed.endsWith( "/" ) ) {
      sProjectRepositoryPathFixed = sProjectRepositoryPathFixed + '/';
    }
    // Assumes the root, with its separator stripped, is followed by a separator in sLocalPath. The
    // equal-to-root case returned above, so this index stays in range.
    String sRelativePath = sLocalPath.substring( sProjectRootLocalPathFixed.length() + 1 );
    sRelativePath = sRelativePath.replace( File.separatorChar, '/' );
    return sProjectRepositoryPathFixed + sRelativePath;
  }

  /**
   * Checks if pair of files: file path and source safe path is valid - i.e., the working
   * folder of the repository item matches the local path.
   * @param sLocalPath file path
   * @param sTrialRepositoryPath VSS repository path
   * @param props repositories properties
   * @param creds credentials
   * @return true if both file pathnames are valid
   */
  static boolean isValid( String sLocalPath,
                          String sTrialRepositoryPath,
                          VSSRepositoryProperties props,
                          VSSRepositoryCredentials creds ) {
    VSSItem item = null;
    try {
      item = VSSItem.getVSSItem( sTrialRepositoryPath, props, creds );
      // A match needs a non-empty working folder whose canonical form equals the local path,
      // ignoring case.
      if ( UString.isNonEmpty( item.getItem().getLocalSpec() ) ) {
        File specFile = new File( item.getItem().getLocalSpec() );
        File localFile = new File( sLocalPath );
        if ( specFile.getCanonicalPath().equalsIgnoreCase( localFile.getCanonicalPath() ) ) {
          return true;
        }
      }
    } catch ( VSSException e ) {
      // ignore, not interested
    } catch ( COMException e ) {
      // ignore, not interested
    } catch ( IOException e ) {
      // ignore, not interested
    } finally {
      // The wrapped item is released on every path, including when getVSSItem failed and item is
      // still null.
      VSSUtil.closeWrappedItem( item );
    }
    return false;
  }

  /**
   * Converts a local location into a VSS repository path
   * @param sLocalPath local location
   * @param props repositories properties
   * @param creds credentials
   * @return VSS repository path
   * @throws VSSException if the repository path cannot be resolved
   */
  public static String localToRepositoryPath( String sLocalPath,
                                              VSSRepositoryProperties props,
                                              VSSRepositoryCredentials creds ) throws VSSException {
    File file = new File( sLocalPath );
    String sResultPath = null;
    // A directory is resolved directly. An existing file is resolved through its parent folder and
    // its name is appended. A path that does not exist is searched as a file.
    if ( file.isDirectory() ) {
      sResultPath = localToRepositoryPath( sLocalPath, props, creds, false );
    } else if ( file.isFile() ) {
      sResultPath = localToRepositoryPath( file.getParent(), props, creds, false );
      sResultPath = getComplete( sResultPath, file.getName() );
    } else {
      sResultPath = localToRepositoryPath( sLocalPath, props, creds, true );
    }
    return sResultPath;
  }

  /**
   * Converts a local location into a VSS repository path
   * @param sLocalPath local directory or file path
   * @param props repositories properties
   * @param creds credentials
   * @param bSearchFile <code>true</code> when path is local file
   * @return VSS repository path
   * @throws VSSException if the repository path cannot be resolved
   */
  private static String localToRepositoryPath( String sLocalPath,
                                               VSSRepositoryProperties props,
                                               VSSRepositoryCredentials creds,
                                               boolean bSearchFile ) throws VSSException {
    // Cached entries are checked against the live working folder before use. An entry that no
    // longer matches is evicted, so a stale mapping is never returned twice.
    String sCachedRepositoryPath = VSSPathCache.getInstance().get( sLocalPath );
    if ( sCachedRepositoryPath != null ) {
      // check if the cached value is valid
      if ( isValid( sLocalPath, sCachedRepositoryPath, props, creds ) ) {
        return sCachedRepositoryPath;
      } else {
        // remove it from cache
        VSSPathCache.getInstance().remove( sLocalPath );
      }
    }
    String sDefaultRootPath = null;
    try {
      // Failing to read the root's working folder is not fatal. An empty default root skips the
      // direct-prefix attempt and falls through to the ini mapping and lookup.
      sDefaultRootPath = getWorkingPath( props.getSSDIR(), props.getRepositoryRoot(), creds );
    } catch ( VSSException e ) {
      // working directory of the repository root cannot be obtained
      sDefaultRootPath = "";
    }
    // Case-insensitive prefix test, matching the case-insensitive checks in the three-argument
    // overload and isValid.
    if ( !UString.isEmpty( sDefaultRootPath )
      && sLocalPath.toLowerCase().startsWith( sDefaultRootPath.toLowerCase() ) ) {
      // The derived path is only a guess from prefix arithmetic, so it is confirmed against the
      // item's real working folder before being returned.
      String sSupposedRepositoryPath = localToRepositoryPath( sLocalPath, sDefaultRootPath,
        props.getRepositoryRoot() );
      if ( isValid( sLocalPath, sSupposedRepositoryPath, props, creds ) ) {
        return sSupposedRepositoryPath;
      }
    }
    // working folder mapping
    String sPathFromMapping = VSSIniFile.getFromMapping( props, creds, sLocalPath, bSearchFile );
    if ( sPathFromMapping != null ) {
      return sPathFromMapping;
    }
    // When lookup is disabled, resolution stops after the cache, default root and ini mapping
    // attempts.
    if ( !props.isLookupEnabled() ) {
      throw new VSSException( "Repository path for file '" + sLocalPath + "' cannot be resolved", false );
    }
    // trying to guess/read by another way...
    String sStartSearchRepositoryPath = props.getRepositoryRoot();
    Set ignoredPaths = new HashSet();
    // Outer loop walks the repository start point upward toward "$/". The inner loop walks the
    // local path upward toward the filesystem root, so every local ancestor is tried against every
    // repository ancestor.
    while ( sStartSearchRepositoryPath != null ) {
      String sAltRootLocalPath = sLocalPath;
      File file = null;
      do {
        String sLookupRepositoryPath = VSSUtil.lookupRepositoryPath( props, creds, sAltRootLocalPath,
          sStartSearchRepositoryPath, ignoredPaths, bSearchFile );
        if ( UString.isNonEmpty( sLookupRepositoryPath ) ) {
          if ( !bSearchFile ) {
            // Only directory results are cached. A file search maps an ancestor folder, and
            // caching it would key a folder under a file-search result.
            VSSPathCache.getInstance().put( sAltRootLocalPath, sLookupRepositoryPath );
          }
          // The lookup matched an ancestor folder; the remaining local tail is appended to that
          // folder's repository path.
          return localToRepositoryPath( sLocalPath, sAltRootLocalPath, sLookupRepositoryPath );
        }
        file = new File( sAltRootLocalPath ).getParentFile();
        if ( file != null ) {
          sAltRootLocalPath = file.getAbsolutePath();
        }
      } while ( file != null );
      // Stop after searching from the root, since getParent throws for "$/".
      if ( "$/".equals( sStartSearchRepositoryPath ) ) {
        break;
      }
      // Searched starting points are recorded in lower case so the next, wider search can skip
      // subtrees already covered.
      ignoredPaths.add( sStartSearchRepositoryPath.toLowerCase() );
      sStartSearchRepositoryPath = getParent( sStartSearchRepositoryPath );
    }
    throw new VSSException( "Repository path for file '" + sLocalPath + "' cannot be resolved", false );
  }

  /**
   * Reads for VSS item its pointer to the local directory
   * @param ssDir SourceSafe database directory
   * @param sRepositoryPath VSS repository path
   * @param creds  VSS credentials
   * @return local directory name
   * @throws VSSException if the item is not found or has no local working directory
   */
  public static String getWorkingPath( String ssDir,
                                       String sRepositoryPath,
                                       VSSRepositoryCredentials creds ) throws VSSException {
    IVSSItem comItem = null;
    try {
      // Every CoInitialize is paired with the uninitialize call in finally, which also releases
      // the COM item first.
      VSSUtil.ole32CoInitialize();
      VSSDatabase db = VSSDatabase.getInstance( new VSSServerOption( new VSSRepositoryProperties( ssDir ), creds ) );
      // get corresponding repository project
      comItem = db.getItem( sRepositoryPath, false );
      // A blank working folder is reported as an error rather than returned, so callers never
      // receive an empty local path.
      if ( UString.isEmptyTrimmed( comItem.getLocalSpec() ) ) {
        throw new VSSException( NLS.getFormatted( Messages.UNABLE_TO_LOCATE_LOCAL_WORKING_DIR, sRepositoryPath, "" ),
          true );
      }
      return comItem.getLocalSpec();
    } catch ( COMException e ) {
      throw new VSSException( NLS.getFormatted( Messages.VSS_ITEM_NOT_FOUND, sRepositoryPath,
        getJawinErrorMessage( e ) ), true );
    } finally {
      VSSUtil.closeDispatchPtr( comItem );
      VSSUtil.ole32CoUnitialize();
    }
  }

  /**
   * Returns project name alone
   * <p>Input argument passed should conform to format $/Project/Subproject</p> 
   * @param sVSSRepositoryPath repository path
   * @return the last segment of the repository path
   * @throws VSSException if repository path does not conform to SourceSafe pathname or is the root project
   */
  public static String getName( String sVSSRepositoryPath ) throws VSSException {
    if ( !isValidVSSPath( sVSSRepositoryPath ) ) {
      throw new VSSException( NLS.getFormatted( Messages.WRONG_VSS_PATH, sVSSRepositoryPath ), true );
    }
    if ( "$/".equals( sVSSRepositoryPath ) ) {
      throw new VSSException( "Request for name of root project", false );
    }
    // For example, "$/A/B" yields "B". A trailing slash, as in "$/A/", yields an empty string.
    return sVSSRepositoryPath.substring( sVSSRepositoryPath.lastIndexOf( "/" ) + 1 );
  }

  /**
   * Returns parent project repository path
   * @param sVSSRepositoryPath project repository path
   * @return project parent directory
   * @throws VSSException if the path is not a valid SourceSafe pathname or is the root project
   */
  public static String getParent( String sVSSRepositoryPath ) throws VSSException {
    if ( !isValidVSSPath( sVSSRepositoryPath ) ) {
      throw new VSSException( NLS.getFormatted( Messages.WRONG_VSS_PATH, sVSSRepositoryPath ), true );
    }
    String sVSSRepositoryPathFixed = sVSSRepositoryPath;
    sVSSRepositoryPathFixed = sVSSRepositoryPathFixed.trim();
    if ( "$/".equals( sVSSRepositoryPathFixed ) ) {
      throw new VSSException( "Cannot obtain parent of /$", false );
    }
    // A single trailing slash is dropped, so "$/A/B/" and "$/A/B" both give parent "$/A".
    if ( sVSSRepositoryPathFixed.charAt( sVSSRepositoryPathFixed.length() - 1 ) == '/' ) {
      sVSSRepositoryPathFixed = sVSSRepositoryPathFixed.substring( 0, sVSSRepositoryPathFixed.length() - 1 );
    }
    int lastIndex = sVSSRepositoryPathFixed.lastIndexOf( '/' );
    // An index of 1 or less means the only slash left is the one in "$/", so the parent is the
    // root. For example, "$/A" gives "$/".
    return lastIndex > 1 ? sVSSRepositoryPathFixed.substring( 0, lastIndex ) : "$/";
  }

  /**
   * Concatenates project with subproject name
   * @param sVSSRepositoryPath project repository path
   * @param sChildProjectName child project name
   * @return complete repository path conforming to format $/Project/Subproject
   * @throws VSSException thrown if <code>sVSSRepositoryPath</code> does not conform to format $/Project
   */
  public static String getComplete( String sVSSRepositoryPath,
                                    String sChildProjectName ) throws VSSException {
    if ( !isValidVSSPath( sVSSRepositoryPath ) ) {
      throw new VSSException( NLS.getFormatted( Messages.WRONG_VSS_PATH, sVSSRepositoryPath ), true );
    }
    String sVSSRepositoryPathFixed = sVSSRepositoryPath;
    String sChildProjectNameFixed = sChildProjectName;
    sVSSRepositoryPathFixed = sVSSRepositoryPathFixed.trim();
    String sResult = null;
    // One leading slash on the child is dropped to avoid producing "//", which would fail
    // validation.
    if ( sChildProjectNameFixed.startsWith( "/" ) ) {
      sChildProjectNameFixed = sChildProjectNameFixed.substring( 1 );
    }
    if ( sVSSRepositoryPathFixed.charAt( sVSSRepositoryPathFixed.length() - 1 ) == '/' ) {
      sResult = sVSSRepositoryPathFixed + sChildProjectNameFixed;
    } else {
      sResult = sVSSRepositoryPathFixed + '/' + sChildProjectNameFixed;
    }
    // The combined path is revalidated, so a child name containing a backslash or "//" is
    // rejected.
    if ( !isValidVSSPath( sResult ) ) {
      throw new VSSException( NLS.getFormatted( Messages.WRONG_VSS_PATH, sChildProjectNameFixed ), false );
    }
    return sResult;
  }

  /**
   * Returns error message thrown by JAWIN interface
   * @param e JAWIN exception
   * @return error message
   */
  public static String getJawinErrorMessage( COMException e ) {
    String sMessage = e.getMessage();
    if ( sMessage == null ) {
      return "Unknown error";
    }
    int colonIndex = sMessage.indexOf( ':' );
    int bracketIndex = sMessage.indexOf( '[' );
    if ( colonIndex == -1 || bracketIndex == -1 ) {
      return sMessage;
    }
    // Skips the character after the first colon as well as the colon itself, and stops just before
    // the first '['. This assumes the bracket comes after the colon; if '[' appears first,
    // substring throws.
    return sMessage.substring( colonIndex + 2, bracketIndex );
  }

  /**
   * Prepares comment string to store in SourceSafe
   * @param sComment comment text, may be <code>null</code>
   * @return quoted comment with lines joined by CRLF and inner quotes escaped
   */
  public static String prepareComment( String sComment ) {
    if ( sComment == null ) {
      return "\"\"";
    }
    // Lines are rejoined with CRLF and inner double quotes are backslash-escaped before the whole
    // text is wrapped in quotes. For example, say "hi" becomes "say \"hi\"" including the outer
    // quotes.
    return '"' +
      StringUtil.join( "\r\n", UString.split( sComment ) ).replaceAll( "\"", "\\\\\"" ) +
      '"';
  }
}
