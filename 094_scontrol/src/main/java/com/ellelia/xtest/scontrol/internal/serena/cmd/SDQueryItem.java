package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.DateTimeParser;
import com.ellelia.xtest.scontrol.internal.serena.SDItemSpec;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;
import com.ellelia.xtest.scontrol.internal.serena.SDUtil;
import com.ellelia.xtest.scontrol.internal.serena.SDWorkset;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Base class for queries of files and directories available in workset.
 */

public abstract class SDQueryItem extends AbstractSDQuery {

  protected final SDWorkset _wsInfo;
  protected final boolean _bLatest;
  protected final Boolean _extracted;

  /**
   * extracted is tri-state: null means no filter, which is passed to the CLI as "-".
   */
  protected SDQueryItem( final SDSourceControl scontrol, final SDWorkset wsInfo, final boolean bLatest,
                         final Boolean extracted ) {
    super( scontrol );
    _wsInfo = wsInfo;
    _bLatest = bLatest;
    _extracted = extracted;
  }

  /*------------------------------------------------------------------------------------------*/
  /**
   * Queries single Serena DM file or directory by its ID. Returned file instance contains also
   * information about it's name and directory ID.<br>
   * QueryItemsById Product:0 Workset:1 ItemID:2 LatestVersion:3 Extracted:4
   */
  /*------------------------------------------------------------------------------------------*/
  public static SDQueryItem byId( final SDSourceControl scontrol, final SDWorkset wsInfo,
                                  final SDItemSpec itemSpec, final boolean bLatest ) {
    return new SDQueryItemByID( scontrol, wsInfo, itemSpec, bLatest, null );
  }

  public static SDQueryItem byId( final SDSourceControl scontrol, final SDWorkset wsInfo,
                                  final SDItemSpec itemSpec, final boolean bLatest,
                                  final Boolean extracted ) {
    return new SDQueryItemByID( scontrol, wsInfo, itemSpec, bLatest, extracted );
  }

  /*------------------------------------------------------------------------------------------*/
  /**
   * Queries all files within pointed directory.
   */
  /*------------------------------------------------------------------------------------------*/
  public static SDQueryItemByName byParentPath( final SDSourceControl scontrol,
                                                final SDWorkset wsInfo, String sRelativePath,
                                                final boolean bRecursive, final boolean bLatest,
                                                final Boolean extracted ) {
    final String sParentRelativePath = prepareRelativePathToQuery( sRelativePath );
    // "-" is passed as the file name for a whole-directory query.
    return new SDQueryItemByName( scontrol, wsInfo, "-", sParentRelativePath, bLatest, extracted,
                                  bRecursive );
  }

  /*------------------------------------------------------------------------------------------*/
  /**
   * Queries for file items with given name and returns filtered results.<br>
   * QueryItemsByName Product:0 Workset:1 Path:2 ParentID:3 LatestVersion:4 Extracted:5 Recursively:6
   * @param scontrol source control functionality
   * @param wsInfo base workset specification
   * @param file file to find
   * @param bLatest if latest version is required
   * @param extracted if must be extracted
   * @return can be empty (not null) if no matching workset content
   * @throws SourceControlException
   */
  /*------------------------------------------------------------------------------------------*/
  public static SDQueryItemByName byFile( final SDSourceControl scontrol, final SDWorkset wsInfo,
                                          final File file, final boolean bLatest,
                                          final Boolean extracted ) throws SourceControlException {
    String sFile = null;
    try {
      // The canonical name is used so that links resolve to the real file name. If
      // canonicalisation fails, the plain name is used instead.
      sFile = file.getCanonicalFile().getName();
    } catch( final IOException e ) {
      sFile = file.getName();
    }
    final RepositoryDescription desc = scontrol.getRepositoryDescription();
    final IScmPreferences prefs = scontrol.getPreferences();
    String sParentRelativePath = SDUtil.getWorksetRelativePath( desc, prefs, file.getParentFile() );
    sParentRelativePath = prepareRelativePathToQuery( sParentRelativePath );
    return new SDQueryItemByName( scontrol, wsInfo, sFile, sParentRelativePath, bLatest, extracted,
                                  false );
  }

  public static SDQueryItemByName byFile( final SDSourceControl scontrol, final SDWorkset wsInfo,
                                          final File file, final boolean bLatest )
    throws SourceControlException {
    return SDQueryItem.byFile( scontrol, wsInfo, file, bLatest, null );
  }

  /*------------------------------------------------------------------------------------------*/
  /**
   * Queries for file items from given directory that has given name and returns all filtered
   * results.<br>
   * QueryMultipleItemsByName Product:0 Workset:1 Path:2 ParentID:3 LatestVersion:4 Extracted:5
   * Recursively:6
   * @param scontrol source control functionality
   * @param wsInfo base workset specification
   * @param parentDir directory
   * @param bLatest if latest version is required
   * @return can be empty (not null) if no matching workset content
   * @throws SourceControlException
   */
  /*------------------------------------------------------------------------------------------*/
  public static SDQueryItemByName byParentDir( final SDSourceControl scontrol,
                                               final SDWorkset wsInfo, final File parentDir,
                                               final boolean bLatest )
    throws SourceControlException {
    // File.list() returns null if parentDir is not a readable directory.
    final String[] asFiles = parentDir.list();
    final RepositoryDescription desc = scontrol.getRepositoryDescription();
    final IScmPreferences prefs = scontrol.getPreferences();
    String sParentRelativePath = SDUtil.getWorksetRelativePath( desc, prefs, parentDir );

    sParentRelativePath = prepareRelativePathToQuery( sParentRelativePath );

    return new SDQueryItemByName( scontrol, wsInfo, asFiles, sParentRelativePath, bLatest, null,
                                  false );
  }

  /*------------------------------------------------------------------------------------------*/
  /**
   * Queries for single file item with given path.
   * @return can be empty (not null) if no matching workset content
   * @throws SourceControlException
   */
  /*------------------------------------------------------------------------------------------*/
  public static SDQueryItemByName byFile( final SDSourceControl scontrol, final SDWorkset wsInfo,
                                          final File file ) throws SourceControlException {
    return SDQueryItem.byFile( scontrol, wsInfo, file, false, null );
  }

  /*------------------------------------------------------------------------------------------*/
  /**
   * Queries for single file item with given repository-oriented path.
   * @param sRepositoryPath make sure that '/' is used for separators in path
   * @return can be empty (not null) if no matching workset content
   */
  /*------------------------------------------------------------------------------------------*/
  public static SDQueryItemByName byWorksetRelativePath( final SDSourceControl scontrol,
                                                         final SDWorkset wsInfo,
                                                         final String sRepositoryPath ) {
    // getParent() is null for a path with no directory part, and that becomes the workset root
    // ("").
    String sParentRelativePath = new File( sRepositoryPath ).getParent();
    sParentRelativePath = prepareRelativePathToQuery( sParentRelativePath );
    String sFileName = new File( sRepositoryPath ).getName();

    // On case-insensitive file systems, names are lower-cased for stream worksets only.
    if( PathUtil.caseInsensitiveFileSystem() && wsInfo.isStream( scontrol ) ) {
      sFileName = sFileName.toLowerCase();
    }

    return new SDQueryItemByName( scontrol, wsInfo, sFileName, sParentRelativePath, false, null,
                                  false );
  }

  /*------------------------------------------------------------------------------------------*/
  @Override
  protected void onAttributeInitialize( final QueryItem fi, final String sAttrId,
                                        final String sValue ) {
    // Only attribute -204 with a non-empty value is cached, keyed by the item's relative
    // directory. The value is reparsed as a long so that, for example, "007" is stored as "7", and
    // a non-numeric value is logged and skipped.
    if( "-204".equals( sAttrId ) && !UString.isEmpty( sValue ) ) {
      final String sRelativeDir = ((FileInfo)fi).getRelativeDirectory();
      if( UString.isEmpty( sRelativeDir ) ) {
        return;
      }
      try {
        DirUIDCache.put( _wsInfo, sRelativeDir, Long.toString( Long.parseLong( sValue ) ) );
      } catch( final NumberFormatException e ) {
        Logger.getLogger().warn( e );
      }
    } else {
      return;
    }
  }

  /*------------------------------------------------------------------------------------------*/
  @Override
  protected QueryItem createFromSpec( final String spec ) {
    return new FileInfo( spec, getProperties().getLocale() );
  }

  private static String prepareRelativePathToQuery( String sParentRelativePath ) {
    // workset root directory is addressed as empty path for 'query' command
    if( UString.isNonEmpty( sParentRelativePath ) ) {
      // A separator is appended after the path, and on Windows a second one is added. For example,
      // "a/b" becomes "a/b/" on Unix and is doubled at the end on Windows.
      sParentRelativePath = SDUtil.normalizeWorksetPath( sParentRelativePath ) +
                            IStringConstants.FILE_SEPARATOR;
      if( SystemInfoUtil.isWindowsOS() ) {
        // sdmcli special slash handling for windows OS
        sParentRelativePath += IStringConstants.FILE_SEPARATOR;
      }
    } else {
      sParentRelativePath = ""; // workset root dir
    }
    return sParentRelativePath;
  }

  /*------------------------------------------------------------------------------------------*/
  /**
   * Simple object with information about single file.
   */
  /*------------------------------------------------------------------------------------------*/
  public static final class FileInfo extends QueryItem {

    private final SDItemSpec _spec;
    private final Locale _locale;
    private long _time = TIME_UNSET;

    /**
     * -2 is a sentinel distinct from the -1 that getCreateDate documents as meaning "not
     * provided", so a parsed -1 is cached and not parsed again.
     */
    private static final long TIME_UNSET = -2;

    private FileInfo( final String sItemSpec, final Locale locale ) {
      _spec = SDItemSpec.parse( sItemSpec );
      _locale = locale;
    }

    /*----------------------------------------------------------------------------------------*/
    /**
     * Gets file's parent directory identifier. If file does not exist or is not associated, null
     * value will be returned. If directory does not exist, returned directory Id is invalid.
     * @return can be null when file is not added to workset or does not exist
     */
    /*----------------------------------------------------------------------------------------*/
    public String getDirUID() {
      return _attributes.get( "-204" );
    }

    /*----------------------------------------------------------------------------------------*/
    /**
     * Retrieves file version information. If file is not connected or does not exist at all - null
     * value is returned.
     * @return can be null if only directory ID is returned in file spec
     */
    /*----------------------------------------------------------------------------------------*/
    public String getVersion() {
      return _attributes.get( "-202" );
    }

    /*----------------------------------------------------------------------------------------*/
    /**
     * Retrieves file name.
     * @return null if not provided
     */
    /*----------------------------------------------------------------------------------------*/
    public String getFilename() {
      return _attributes.get( "-201" );
    }

    /*----------------------------------------------------------------------------------------*/
    /**
     * Retrieves file parent path relative to workset root. Value uses '\' file separator (under
     * Windows OS and '/' under Unix) and it begins (and ends) with file separator: <code>/</code>
     * for workset base directory or <code>/path/to/sub/directory/</code> for other.
     * @return null if not provided
     */
    /*----------------------------------------------------------------------------------------*/
    public String getRelativeDirectory() {
      return _attributes.get( "-212" );
    }

    /*----------------------------------------------------------------------------------------*/
    /**
     * Retrieves file owner's user name.
     * @return null if not provided
     */
    /*----------------------------------------------------------------------------------------*/
    public String getOriginator() {
      return _attributes.get( "-402" );
    }

    /*----------------------------------------------------------------------------------------*/
    /**
     * Retrieves time of last revision of file.
     * @return time in milliseconds
     */
    /*----------------------------------------------------------------------------------------*/
    public long getRevisedTime() {
      // This throws if -214 is missing or has no '.', because the value must look like
      // "days.seconds".
      final String sValue = _attributes.get( "-214" );
      final int separatorIndex = sValue.indexOf( '.' );
      final int days = Integer.parseInt( sValue.substring( 0, separatorIndex ) );
      final int seconds = Integer.parseInt( sValue.substring( separatorIndex + 1 ) );

      // value is given as days and seconds counted from year 4713 BC
      final Calendar c = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
      // The calendar is anchored at epoch 0 and then moved to era 0 (BC), year 4713, before the
      // days and seconds are added. The extra hour is applied before the offsets.
      c.setTimeInMillis( 0 );
      c.set( Calendar.ERA, 0 );
      c.set( Calendar.YEAR, 4713 );
      c.add( Calendar.HOUR, 1 );
      c.add( Calendar.DAY_OF_YEAR, days );
      c.add( Calendar.SECOND, seconds );

      return c.getTimeInMillis();
    }

    /*----------------------------------------------------------------------------------------*/
    /**
     * Retrieves local create date.
     * @return time in milliseconds or -1 if not provided
     */
    /*----------------------------------------------------------------------------------------*/
    public long getCreateDate() {
      // The create date is parsed once, on first use, and the result is cached.
      if( TIME_UNSET == _time ) {
        final String sTime = _attributes.get( "-401" );
        _time = DateTimeParser.parseDate( sTime, _locale );
      }
      return _time;
    }

    /*----------------------------------------------------------------------------------------*/
    /**
     * Check if file is connected to workset view.
     * @return null for files to which version information is unknown (marked as &quot;*&quot; in DM
     *         GUI); TRUE and FALSE values are returned for files to which access is known, which is
     *         connected or not connected to workset randomly
     */
    /*----------------------------------------------------------------------------------------*/
    public Boolean getEditable() {
      final String sValue = _attributes.get( "-210" );
      if( "Y".equals( sValue ) ) {
        return Boolean.TRUE;
      } else if( "N".equals( sValue ) ) {
        return Boolean.FALSE;
      } else {
        // Any value other than "Y" or "N", including a missing attribute, gives null.
        return null;
      }
    }

    /*----------------------------------------------------------------------------------------*/
    public SDItemSpec getSpec() {
      return _spec;
    }

    @Override
    public String toString() {
      final StringBuffer sb = new StringBuffer( getSpec().toString() );
      sb.append( " Version=" ).append( getVersion() );
      sb.append( " Owner=" ).append( getOriginator() );
      sb.append( " Create Date=" ).append( new Date( getCreateDate() ) );
      sb.append( " Editable=" ).append( getEditable() );

      return sb.toString();
    }
  }

  /*------------------------------------------------------------------------------------------*/
  /**
   * Simple cache for connecting repository directory path and its Serena DM directory object id.
   */
  /*------------------------------------------------------------------------------------------*/
  public final static class DirUIDCache {
    /**
     * Static and unsynchronized, so it is shared across all instances and threads until
     * resetCache() is called. Keys have the form "<worksetSpec>:<relativePath>".
     */
    private final static Map<String,String> _UIDMAP = new HashMap<String,String>();

    public static String getId( final SDWorkset wsInfo, final String sRelativePath ) {
      return _UIDMAP.get( wsInfo.getWorksetSpec() + ':' + sRelativePath );
    }

    public static void put( final SDWorkset wsInfo, final String sRelativePath, final String sId ) {
      _UIDMAP.put( wsInfo.getWorksetSpec() + ':' + sRelativePath, sId );
    }

    public static void resetCache() {
      _UIDMAP.clear();
    }
  }
}
