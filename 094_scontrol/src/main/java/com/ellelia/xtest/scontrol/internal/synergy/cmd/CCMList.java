/*
 * Runs ccm ls, optionally recursive, asking for each object's name and type, and builds Entry
 * objects that form both a flat list and a directory tree. Lines ending in ":" switch the current
 * directory to a matching, not yet listed directory entry, and later object lines become its
 * children. A dummy root for the start path collects top-level entries; after parsing, updatePaths
 * walks down from it so each entry's path includes its ancestors. Project entries are skipped, and
 * the call runs with a two-minute timeout.
 */
package com.ellelia.xtest.scontrol.internal.synergy.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.synergy.SynergyObjectSpec;
import com.ellelia.xtest.scontrol.internal.synergy.SynergySourceControl;
import com.ellelia.xtest.scontrol.internal.synergy.SynergyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists Synergy objects with the ccm ls command.
 */
public class CCMList extends CCMCommand {

  private String _sDelimiter = null;
  private String _sStartPath = null;

  public CCMList( SynergySourceControl sc, String sPath, boolean bRecursive )
      throws SourceControlException {

    // Uses the preferences-only constructor, so the full command, including the ccm executable, is
    // built here and stored in _asCommand.
    super( sc.getPreferences() );

    List<String> command = new ArrayList<String>( 8 );

    command.add( getCCMExe( sc.getPreferences() ) );
    command.add( "ls" );
    command.add( "-f" );
    command.add( getFormatParam( PROPERTIES ) );
    if( bRecursive ) {
      command.add( "-R" );
    }
    command.add( SynergyUtil.preparePath( sc, sPath, null ) );

    _asCommand = command.toArray( new String[command.size()] );
    // 120000 ms is two minutes.
    setTimeout(120000L);
    _sStartPath = sPath;
    _sDelimiter = sc.getDelimiter();
  }

  public List<Entry> list() throws SourceControlException {
    List<Entry> entries = new ArrayList<Entry>();

    try {
      executeCommand();
      
      String sOutput = getStdOut();
      
      List<String> lines = getLines( sOutput );

      // Not added to the returned list; it only gathers entries that appear before any directory
      // header, and its name "_sStartPath" becomes their path prefix.
      Entry dummyRoot = new Entry( new SynergyObjectSpec( _sStartPath, "0", "", "0" ), true );
      Entry currentEntry = dummyRoot;
      
      for( String sLine : lines ) {
        // If current token is a directory name, find directory in table and
        // update current directory.
        if( sLine.endsWith( ":" ) ) {
          String sDir = sLine.substring( 0, sLine.length() - 1 );
          Entry current = findEntry( entries, sDir );
          if( current != null ) {
            currentEntry = current;
            currentEntry.markDirAsListed();
            continue;
          }
        }

        // Parse line and create entry
        Entry entry = parseLine( sLine );
        if( entry != null ) {
          entries.add( entry );

          if ( currentEntry != null ) {
            // Add entry to current directory entry
            currentEntry.addChild( entry );
          }
        }
      }
      
      // Must run after all children are linked and only once, since each call prefixes child paths
      // again. Example: start "/p", directory "src" and file "a.c" give "/p" + separator + "src" +
      // separator + "a.c".
      dummyRoot.updatePaths();

      return entries;
    } catch( SourceControlException exc ) {
      // With an empty stderr the failure is swallowed and the entries gathered so far are returned
      // without updatePaths having run, so their paths are bare names.
      String sErr = getStdErr();
      if( UString.isNonEmpty( sErr ) ) {
        throw exc;
      }
    }

    return entries;
  }

  /**
   * Scans from the end so the most recently added unlisted directory with that name wins, which
   * matches recursive output where a header follows the listing that contains its directory.
   */
  private static Entry findEntry( List<Entry> entries, String sName ) {
    // Entry should be directory with given name and not listed yet.
    // Search directory from the end of list (then directories are faster found)
    final int size = entries.size();
    Entry entry;
    for( int i = size - 1; i >= 0; i-- ) {
      entry = entries.get( i );
      if( entry.isDirectory() && !entry.isDirListed() ) {
        if( sName.equals( entry.getName() ) ) {
          return entry;
        }
      }
    }
    return null;
  }

  /**
   * Returns null for lines without exactly two tokens, with an empty object name or of type
   * "project"; type "dir" yields a directory entry.
   */
  private Entry parseLine( String sLine ) {
    String[] tokens = splitFormattedLine( sLine );
    if( tokens.length != PROPERTIES.length ) {
      return null;
    }

    String sObjSpec = tokens[ 0 ].trim();
    if( UString.isEmpty( sObjSpec ) ) {
      return null;
    }

    String sType = tokens[ 1 ].trim();

    // omit project entries
    if( "project".equals( sType ) ) {
      return null;
    }

    // process entry
    SynergyObjectSpec spec = SynergyObjectSpec.create( sObjSpec, _sDelimiter );
    return new Entry( spec, "dir".equals( sType ) );
  }

  /**
   * A node whose path starts as its object name and gains its ancestors' paths in updatePaths.
   */
  public static class Entry {

    private SynergyObjectSpec _spec = null;
    private String _sPath = null;
    private List<Entry> _children = null;
    private boolean _bDirListed = false;

    public Entry( SynergyObjectSpec spec, boolean bIsDirectory ) {
      _spec = spec;
      _sPath = _spec.getName();
      if( bIsDirectory ) {
        _children = new ArrayList<Entry>();
      }
    }

    public boolean isBinary() {
      return "binary".equals( _spec.getType() );
    }

    public SynergyObjectSpec getSpec() {
      return _spec;
    }

    public String getRevision() {
      return _spec.getVersion();
    }

    public String getName() {
      return _spec.getName();
    }

    public String getPath() {
      return _sPath;
    }

    /**
     * Directory status comes only from the constructor flag, which decides whether a child list
     * exists.
     */
    public boolean isDirectory() {
      if ( _children != null ) {
        return true;
      }
      return false;
    }

    private void markDirAsListed() {
      _bDirListed = true;
    }

    private boolean isDirListed() {
      return _bDirListed;
    }

    private void addChild( Entry entry )
    {
      if ( _children != null ) {
        _children.add( entry );
      } else {
        Logger.getLogger().warn( "Cannot add child to not directory entry" );
      }
    }

    private void updatePaths() {
      if ( _children == null ) {
        return;
      }

      for( Entry child : _children ) {
        child._sPath = _sPath + File.separator + child._sPath;
        child.updatePaths();
      }
    }
  }

  /**
   * Token 0 is the object name and token 1 the type, as parseLine reads them.
   */
  private static final String[] PROPERTIES  = new String[] {
    "%objectname", "%type"
  };
}
