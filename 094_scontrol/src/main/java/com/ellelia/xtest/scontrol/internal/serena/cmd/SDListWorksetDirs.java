/*
 * Runs the LWSD command for a workset and turns its text output into a tree of directories (WSDir,
 * rooted at WSRoot) that holds per-file item entries (WSItem), then flattens that tree into SDPath
 * values. getWSDir first looks in the shared SDWorksetDirsCache. If the cached root already shows
 * the path is absent, it returns null. If the cached directory has been read deeply enough, it
 * returns that directory without running the command. Otherwise it executes the command, parses
 * stdout with parseOutput and merges the result into the cache. listFiles walks the chosen
 * directory and descends into subdirectories only when the command was built as recursive.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.text.StringIgnoreCase;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.DateTimeParser;
import com.ellelia.xtest.scontrol.internal.serena.SDItemSpec;
import com.ellelia.xtest.scontrol.internal.serena.SDPath;
import com.ellelia.xtest.scontrol.internal.serena.SDRepositoryCredentials;
import com.ellelia.xtest.scontrol.internal.serena.SDRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.serena.SDUtil;
import com.ellelia.xtest.scontrol.internal.serena.SDWorkset;
import com.ellelia.xtest.scontrol.internal.serena.SDWorksetDirsCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of LWSD command.
 */
public class SDListWorksetDirs extends AbstractSDExecCommand {

  private final SDWorkset _wsInfo;
  /**
   * Path relative to the workset root; empty means the root itself. It is used both as the command
   * argument and as the lookup path in the parsed or cached tree.
   */
  private String _sWorksetRelativePath = "";
  /**
   * Drives three things together: the /RECURSIVE flag, how deeply a cached directory must be read
   * to be reused, and whether listFiles descends into subdirectories.
   */
  private boolean _bRecursive = false;

  private static final String LWSD = "LWSD";

  public SDListWorksetDirs( RepositoryDescription desc, IScmPreferences prefs, SDWorkset wsInfo ) {
    super( desc, prefs );
    _wsInfo = wsInfo;
  }

  public SDListWorksetDirs( RepositoryDescription desc, IScmPreferences prefs, SDWorkset wsInfo,
                            File localDir, boolean bRecursive ) throws SourceControlException {
    // SDUtil converts the local directory into a workset-relative path before delegating, so this
    // constructor can throw where the string form cannot.
    this( desc, prefs, wsInfo, SDUtil.getWorksetRelativePath( desc, prefs, localDir ), bRecursive );
  }

  public SDListWorksetDirs( RepositoryDescription desc, IScmPreferences prefs, SDWorkset wsInfo,
                            String sWorksetRelativePath, boolean bRecursive ) {
    super( desc, prefs );
    _wsInfo = wsInfo;
    _bRecursive = bRecursive;
    _sWorksetRelativePath = sWorksetRelativePath;
  }

  /**
   * Returns null when the directory is unknown after listing, or when the cache proves it does not
   * exist.
   */
  public WSDir getWSDir() throws SourceControlException {
    SDWorksetDirsCache cache = SDWorksetDirsCache.getInstance( getDescription(), getPreferences() );
    WSRoot cachedRoot = cache.getRoot( _wsInfo );
    if ( cachedRoot != null ) {
      // A missing segment under a directory whose contents were already read means the path does
      // not exist, so no command is run.
      if ( cachedRoot.isNotExistingPath( _sWorksetRelativePath ) ) {
        return null; // don't check item existence by executing LWSD command
      }
      WSDir dir = cachedRoot.findDir( _sWorksetRelativePath, false );
      // With recursion, every cached descendant must also be marked read; a placeholder anywhere
      // below forces a fresh listing.
      if ( dir != null && dir.isReaded( _bRecursive ) ) {
        return dir;
      }
    }
    WSDir dir = null;
    executeCommand();
    try {
      WSRoot rootInfo = parseOutput( getDescription(), getStdOut(), _sWorksetRelativePath );
      if ( rootInfo != null ) {
        dir = rootInfo.findDir( _sWorksetRelativePath, false );
        if ( dir != null ) {
          // For an empty relative path, findDir returns the root itself, so the parsed root
          // replaces the cached one. For a subpath, only that subtree is grafted into the existing
          // cached root, which keeps siblings listed earlier.
          if ( cachedRoot == null || dir instanceof WSRoot ) {
            cache.addRoot( _wsInfo, rootInfo );
          }
          else {
            cachedRoot.addDir( _sWorksetRelativePath, dir );
          }
        }
      }
    }
    catch ( IOException ioe ) {
      // Only the message is kept; the IOException comes from reading lines out of the in-memory
      // output string.
      throw new SourceControlException( ioe.getMessage() );
    }
    return dir;
  }

  public SDPath[] listFiles() throws SourceControlException {
    List<SDPath> result = new ArrayList<SDPath>();
    WSDir dirInfo = getWSDir();
    if ( dirInfo == null ) {
      // A directory that is missing or known to be absent yields an empty array, not null.
      return new SDPath[ 0 ];
    }
    listFiles( dirInfo, _sWorksetRelativePath, result );
    SDPath[] aPaths = result.toArray( new SDPath[ result.size() ] );
    return aPaths;
  }

  @Override
  protected String getCliCommand() throws SourceControlException {
    // For relative path src and recursive mode, this builds LWSD, the quoted path, /RECURSIVE and
    // /FILES/ITEMS, followed by the workset argument. An empty or blank path omits the path
    // argument, so the workset root is listed.
    StringBuffer actionBuffer = new StringBuffer();
    actionBuffer.append( LWSD );
    if ( UString.isNonEmptyTrimmed( _sWorksetRelativePath ) ) {
      actionBuffer.append( ' ' );
      actionBuffer.append( quote( _sWorksetRelativePath ) );
    }
    if ( _bRecursive ) {
      actionBuffer.append( " /RECURSIVE" );
    }
    actionBuffer.append( " /FILES/ITEMS" );
    appendWorksetArg( actionBuffer, _wsInfo );
    return actionBuffer.toString();
  }

  @Override
  protected String getId() {
    return LWSD;
  }

  /**
   * Adds one SDPath per file name, built from the first WSItem recorded for it. Paths are joined
   * with FILE_SEPARATOR, so file A.java under src becomes src, separator, A.java; at the root
   * (empty path) it is just A.java.
   */
  private void listFiles( WSDir dirInfo, String sRelativePath, List<SDPath> result ) {
    Map<StringIgnoreCase, List<WSItem>> itemsMap = dirInfo.getItemsMap();
    if ( itemsMap != null ) {
      for ( Map.Entry<StringIgnoreCase, List<WSItem>> entry : itemsMap.entrySet() ) {
        String sFileName = entry.getKey().getValue();
        List<WSItem> itemsList = entry.getValue();
        if ( itemsList.isEmpty() ) { // check if can happen
          continue;
        }
        WSItem itemInfo = itemsList.get( 0 );
        // Entries whose spec SDItemSpec cannot parse are logged and left out of the result.
        SDItemSpec itemSpec = SDItemSpec.parse( itemInfo.getSpec() );
        if ( itemSpec == null ) {
          Logger.getLogger().warn( "Cannot parse item spec: " + itemInfo.getSpec() );
          continue;
        }
        String sFileRelativePath = sRelativePath.length() > 0 ? sRelativePath + IStringConstants.FILE_SEPARATOR + sFileName : sFileName;
        SDPath path = new SDPath( itemSpec, _wsInfo.getWorksetId(), sFileRelativePath );
        result.add( path );
      }
    }

    // Subdirectory paths are extended the same way as file paths before recursing, so results
    // carry full workset-relative paths.
    if ( _bRecursive ) {
      Map<StringIgnoreCase, WSDir> dirsMap = dirInfo.getDirsMap();
      if ( dirsMap == null ) {
        return;
      }
      for ( Map.Entry<StringIgnoreCase, WSDir> entry : dirsMap.entrySet() ) {
        String sDirName = entry.getKey().getValue();
        WSDir childDir = entry.getValue();
        String sChildRelativePath = sRelativePath.length() > 0 ? sRelativePath + IStringConstants.FILE_SEPARATOR + sDirName : sDirName;
        listFiles( childDir, sChildRelativePath, result );
      }
    }
  }

  /**
   * Parses the output line by line as a small state machine. Indented lines are header fields,
   * section markers or section entries. Non-indented lines ending in ':' open a directory listing.
   * A blank line closes the current items or directories section. Returns null when the workset
   * name and root directory headers never both appear before a non-indented line.
   */
  public static WSRoot parseOutput( RepositoryDescription desc, String sOutput,
                                    String sWorksetRelativePath ) throws IOException {
    SDWorkset wsInfo = null;
    WSRoot root = null;
    String sRootDirectory = null;
    boolean bProcessingItems = false;
    boolean bProcessingDirs = false;
    WSDir currentDirInfo = null;
    BufferedReader reader = new BufferedReader( new StringReader( sOutput ) );
    String sLine = null;
    while ( ( sLine = reader.readLine() ) != null ) {
      if ( UString.isEmptyTrimmed( sLine ) ) {
        bProcessingItems = false;
        bProcessingDirs = false;
        continue;
      }
      if ( Character.isWhitespace( sLine.charAt( 0 ) ) ) {
        sLine = sLine.trim();
        String sLineToLower = sLine.toLowerCase();
        // Header keywords count only outside a section, so an item or directory entry that happens
        // to start with such a word is not read as a header.
        boolean bInSection = bProcessingItems || bProcessingDirs;
        if ( !bInSection && ( sLineToLower.startsWith( "workset" ) || sLineToLower.startsWith( "project" )
             || sLineToLower.startsWith( "name" ) ) ) {
          // Takes the second part of the line split by parse on ':', with quotes removed, as the
          // workset spec.
          String sWorkset = parse( sLine, ':' ).getSecondString();
          wsInfo = new SDWorkset( removeQuotes( sWorkset ) );
        }
        else if ( !bInSection && sLineToLower.startsWith( "directory" ) ) {
          sRootDirectory = parse( sLine, ':' ).getSecondString();
          sRootDirectory = removeQuotes( sRootDirectory );
        }
        else if ( "items:".equals( sLineToLower ) ) {
          bProcessingItems = true;
        }
        else if ( "directories:".equals( sLineToLower ) ) {
          bProcessingDirs = true;
        }
        else if ( bProcessingItems && currentDirInfo != null ) {
          parseAndAddItem( desc, sLine, currentDirInfo );
        }
        else if ( bProcessingDirs && currentDirInfo != null ) {
          String sDirName = sLine;
          // A trailing '/' or '\' is stripped, so sub/ is recorded as sub. The child is created
          // unread because its own contents come from its own header.
          if ( sDirName.charAt( sDirName.length() - 1 ) == '/'
               || sDirName.charAt( sDirName.length() - 1 ) == '\\' ) {
            sDirName = sDirName.substring( 0, sDirName.length() - 1 );
          }
          currentDirInfo.addDir( sDirName );
        }
        continue;
      }
      // Non-indented lines are ignored until both the workset and the directory headers have been
      // seen.
      if ( wsInfo == null || sRootDirectory == null ) {
        continue;
      }
      if ( root == null ) {
        // The root counts as read only when the whole workset was listed. A subpath listing shows
        // just that subtree, so the root's other contents stay unknown.
        boolean bRootReaded = UString.isEmptyTrimmed( sWorksetRelativePath );
        root = new WSRoot( wsInfo.getWorksetSpec(), sRootDirectory, bRootReaded );
      }
      if ( sLine.charAt( sLine.length() - 1 ) != ':' ) {
        continue;
      }
      String sPath = sLine.substring( 0, sLine.length() - 1 );
      // File equality compares the header path with the root directory to recognise the root's own
      // listing.
      if ( new File( sPath ).equals( new File( sRootDirectory ) ) ) {
        currentDirInfo = root;
        continue;
      }
      // Any other directory is normalised to a workset path and created as read. root.addDir
      // creates missing intermediate parents as unread placeholders.
      sPath = SDUtil.normalizeWorksetPath( sPath );
      String sName = new File( sPath ).getName();
      currentDirInfo = new WSDir( sName, true );
      root.addDir( sPath, currentDirInfo );
    }

    return root;
  }

  /**
   * Expects metadata columns, then the item spec between the first and last double quotes, then
   * the file name. The first column is the user, the second the date, and a final (X) column marks
   * the item as extracted. A quote at index 0 is rejected.
   */
  private static void parseAndAddItem( RepositoryDescription desc, String sLine, WSDir dir ) {
    int lIdx = sLine.indexOf( '"' );
    int rIdx = sLine.lastIndexOf( '"' );
    if ( !( lIdx > 0 && rIdx > lIdx ) ) {
      Logger.getLogger().warn( "Skipping unexpected item line: " + sLine );
      return;
    }
    String sFileName = sLine.substring( rIdx + 1 ).trim();
    String sFileSpec = sLine.substring( lIdx + 1, rIdx ).trim();
    sLine = sLine.substring( 0, lIdx );
    // Columns are separated by runs of at least three spaces, so single spaces inside a value are
    // kept.
    String[] asTokens = tokenize( sLine, "   " );
    if ( asTokens.length < 2 ) {
      Logger.getLogger().warn( "Skipping unexpected item line: " + sLine );
      return;
    }
    String sUser = asTokens[ 0 ].trim();
    String sDate = asTokens[ 1 ].trim();
    boolean bEditable = asTokens.length > 2 && "(X)".equals( asTokens[ asTokens.length - 1 ].trim() );
    String sCurrentUser = ( ( SDRepositoryCredentials )desc.getRepositoryCredentials() ).getUser();
    // Extracted items are recorded only when they belong to the current user; items that are not
    // extracted are always recorded.
    if ( !bEditable || sCurrentUser.equalsIgnoreCase( sUser ) ) {
      WSItem item = new WSItem( sUser, sDate, sFileSpec, bEditable, ( ( SDRepositoryProperties )desc.getRepositoryProperties() ).getLocale() );
      dir.addItem( sFileName, item );
    }
  }

  /**
   * Example: u1, three spaces, d1, three spaces, (X) gives u1, d1 and (X). Each match is trimmed,
   * and the index skips all following whitespace. Once no delimiter follows, the remainder is
   * added untrimmed. A delimiter at index 0 stops splitting.
   */
  private static String[] tokenize( String sLine, String sDelim ) {
    List<String> result = new ArrayList<String>();
    int lIdx = 0;
    int rIdx = sLine.indexOf( sDelim, lIdx );
    int lineLength = sLine.length();
    while ( rIdx > 0 ) {
      String sToken = sLine.substring( lIdx, rIdx ).trim();
      result.add( sToken );
      while ( rIdx < lineLength && Character.isWhitespace( sLine.charAt( rIdx ) ) ) {
        rIdx++;
      }
      lIdx = rIdx;
      if ( rIdx >= lineLength ) {
        break;
      }
      rIdx = sLine.indexOf( sDelim, lIdx );
    }
    if ( lIdx < lineLength ) {
      result.add( sLine.substring( lIdx ) );
    }
    return result.toArray( new String[ result.size() ] );
  }

  /**
   * Node in the parsed tree. Child maps are created lazily, so null maps mean no entries. _bReaded
   * records whether this directory's own listing was parsed, not just its name.
   */
  public static class WSDir {

    private String _sName = null;
    private boolean _bReaded = false;
    private Map<StringIgnoreCase, WSDir> _dirs = null;
    private Map<StringIgnoreCase, List<WSItem>> _items = null; // fileName to WSItems map
    /**
     * Evaluated once when the class loads. Names differing only in case share a key exactly when
     * the file system is case-insensitive.
     */
    private static boolean _bIgnoreCase = PathUtil.caseInsensitiveFileSystem();

    private WSDir( String sName ) {
      this( sName, false );
    }

    private WSDir( String sName, boolean bReaded ) {
      _sName = sName;
      _bReaded = bReaded;
    }

    public boolean hasChild( String sName ) {
      StringIgnoreCase key = getKey( sName );
      if ( ( _dirs != null && _dirs.containsKey( key ) )
           || ( _items != null && _items.containsKey( key ) ) ) {
        return true;
      }
      return false;
    }

    public boolean hasItem( String sName ) {
      StringIgnoreCase key = getKey( sName );
      if ( _items != null && _items.containsKey( key ) ) {
        return true;
      }
      return false;
    }

    public WSItem getExtractedItem( String sFileName ) {
      int index = getExtractedItemIdx( sFileName );
      if ( index >= 0 ) {
        List<WSItem> items = _items.get( getKey( sFileName ) );
        return items.get( index );
      }
      return null;
    }

    /**
     * Index of the first entry for the file that is flagged extracted, or -1 when there is none.
     */
    public int getExtractedItemIdx( String sFileName ) {
      if ( _items == null ) {
        return -1;
      }
      List<WSItem> items = _items.get( getKey( sFileName ) );
      if ( items == null ) {
        return -1;
      }
      int itemsSize = items.size();
      for ( int i = 0; i < itemsSize; i++ ) {
        WSItem item = items.get( i );
        if ( item.isExtracted() ) {
          return i;
        }
      }
      return -1;
    }

    public Set<StringIgnoreCase> getItemNames() {
      if ( _items == null ) {
        return Collections.emptySet();
      }
      return _items.keySet();
    }

    public Set<StringIgnoreCase> getDirNames() {
      if ( _dirs == null ) {
        return Collections.emptySet();
      }
      return _dirs.keySet();
    }

    /**
     * Null means the contents are unknown; an empty list means the directory was read and has no
     * subdirectories.
     */
    public Collection<WSDir> getDirs() {
      if ( !isReaded( false ) ) {
        return null;
      }
      if ( _dirs == null ) {
        return Collections.emptyList();
      }
      return _dirs.values();
    }

    public List<WSItem> getItems( String sFileName ) {
      if ( !isReaded( false ) ) {
        return null;
      }
      // A name known only as a subdirectory has no item entry, so an empty list is returned for it.
      if ( !hasItem( sFileName ) ) {
        return Collections.emptyList();
      }
      return _items.get( getKey( sFileName ) );
    }

    @Override
    public String toString() {
      return getName();
    }

    public String getName() {
      return _sName;
    }

    public WSDir getChildDir( String sName ) {
      if ( _dirs == null ) {
        return null;
      }
      return _dirs.get( getKey( sName ) );
    }

    private void addDir( String sName ) {
      addDir( new WSDir( sName ) );
    }

    synchronized void addDir( WSDir dirInfo ) {
      if ( _dirs == null ) {
        _dirs = new HashMap<StringIgnoreCase, WSDir>();
      }
      // A later directory with the same key replaces the earlier one, together with its whole
      // subtree.
      _dirs.put( getKey( dirInfo.getName() ), dirInfo );
    }

    private synchronized void addItem( String sFileName, WSItem itemInfo ) {
      if ( _items == null ) {
        _items = new HashMap<StringIgnoreCase, List<WSItem>>();
      }
      List<WSItem> items = _items.get( getKey( sFileName ) );
      if ( items == null ) {
        items = new ArrayList<WSItem>();
        _items.put( getKey( sFileName ), items );
      }
      // Entries with the same file name accumulate in output order.
      items.add( itemInfo );
    }

    private Map<StringIgnoreCase, List<WSItem>> getItemsMap() {
      return _items;
    }

    private Map<StringIgnoreCase, WSDir> getDirsMap() {
      return _dirs;
    }

    /**
     * In recursive mode, only existing children are checked, so a read directory without
     * subdirectories passes.
     */
    private boolean isReaded( boolean bRecursive ) {
      if ( !_bReaded ) {
        return false;
      }
      if ( bRecursive ) {
        if ( _dirs != null ) {
          for ( WSDir child : _dirs.values() ) {
            if ( !child.isReaded( true ) ) {
              return false;
            }
          }
        }
      }
      return true;
    }

    private static StringIgnoreCase getKey( String sFileName ) {
      return new StringIgnoreCase( sFileName, _bIgnoreCase );
    }

  }

  /**
   * Its name is the workset spec; _sRootDir holds the directory header text that identified the
   * root listing.
   */
  public final static class WSRoot extends WSDir {

    private String _sRootDir = null;

    private WSRoot( String sName, String sRootDir, boolean bReaded ) {
      super( sName, bReaded );
      _sRootDir = sRootDir;
    }

    public String getRootDir() {
      return _sRootDir;
    }

    public String getSpec() {
      return getName();
    }

    /**
     * Walks the path segments from the root. Without creation, the first missing segment returns
     * null; with creation, unread placeholders are inserted. Example: a/b with neither present
     * creates a and then b.
     */
    public WSDir findDir( String sRelativePath, boolean bCreateIfNotExists ) {
      if ( UString.isEmpty( sRelativePath ) ) {
        return this;
      }
      WSDir dirInfo = this;
      for ( String sSegment : PathUtil.splitPath( sRelativePath ) ) {
        WSDir childDir = dirInfo.getChildDir( sSegment );
        if ( childDir == null ) {
          if ( !bCreateIfNotExists ) {
            return null;
          }
          childDir = new WSDir( sSegment );
          dirInfo.addDir( childDir );
        }
        dirInfo = childDir;
      }
      return dirInfo;
    }

    /**
     * Absence is proved only when the missing segment's parent has been read. A missing segment
     * under an unread parent, or a fully found path, returns false.
     */
    private boolean isNotExistingPath( String sPath ) {
      if ( UString.isEmpty( sPath ) ) {
        return false;
      }
      WSDir dir = this;
      for ( String sSegment : PathUtil.splitPath( sPath ) ) {
        WSDir child = dir.getChildDir( sSegment );
        if ( child == null ) {
          return dir.isReaded( false );
        }
        dir = child;
      }
      return false;
    }

    /**
     * A single segment attaches directly. For a/b/c, File.getParent gives a/b, which findDir
     * creates if needed before c is attached.
     */
    private void addDir( String sRelativePath, WSDir dir ) {
      if ( UString.isEmpty( sRelativePath ) ) {
        Logger.getLogger().warn( "Cannot add child with empty relative path" );
        return;
      }
      String[] asPath = PathUtil.splitPath( sRelativePath );
      if ( asPath.length == 1 ) {
        addDir( dir );
        return;
      }
      File file = new File( sRelativePath );
      String sParentPath = file.getParent();
      WSDir parentDir = findDir( sParentPath, true );
      parentDir.addDir( dir );
    }

    @Override
    public String toString() {
      return getSpec();
    }

  }

  /**
   * Equality and hash code use only the item spec, so author, date and flag do not distinguish
   * entries.
   */
  public final static class WSItem {

    private final String _sLastUpdateAuthor;
    private final String _sLastUpdateDate;
    private final String _sItemSpec;
    private final boolean _bEditable;
    private final Locale _locale;

    private WSItem( String sAuthor, String sDate, String sSpec, boolean bEditable, Locale locale ) {
      _sLastUpdateAuthor = sAuthor;
      _sLastUpdateDate = sDate;
      _sItemSpec = sSpec;
      _bEditable = bEditable;
      _locale = locale;
    }

    public String getSpec() {
      return _sItemSpec;
    }

    /**
     * The revision comes from the parsed spec, and the timestamp from the date text read with the
     * repository locale. Null is returned when the spec cannot be parsed.
     */
    public Revision createLastUpdateRevision() {
      SDItemSpec itemSpec = SDItemSpec.parse( _sItemSpec );
      if ( itemSpec == null ) {
        Logger.getLogger().warn( "Invalid item spec format: " + _sItemSpec );
        return null;
      }
      long lDate = DateTimeParser.parseDate( _sLastUpdateDate, _locale );
      return new Revision( itemSpec.getRevision(), lDate, _sLastUpdateAuthor, "" );
    }

    @Override
    public String toString() {
      return _sItemSpec;
    }

    public boolean isExtracted() {
      return _bEditable;
    }

    public String getLastUpdateAuthor() {
      return _sLastUpdateAuthor;
    }

    @Override
    public boolean equals( Object object ) {
      if ( !( object instanceof WSItem ) ) {
        return false;
      }
      return getSpec().equals( ( ( WSItem )object ).getSpec() );
    }

    @Override
    public int hashCode() {
      return getSpec().hashCode();
    }

  }

}
