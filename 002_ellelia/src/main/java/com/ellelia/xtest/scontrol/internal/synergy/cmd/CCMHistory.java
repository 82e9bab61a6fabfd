/*
 * Runs the Synergy history command for one or more paths and turns its text output into
 * HistoryTree objects keyed by the requested path. The output is cut into blocks at lines of
 * asterisks, and each block is parsed into a HistoryEntry from either a #START#…#END# formatted
 * header or labeled Object/Owner/Comment/Created lines. Entries for the same object are merged,
 * then linked through their predecessor and successor specs into one tree per connected lineage.
 * In web mode a second, formatted history run supplies modify and source-modify times. A
 * SourceControlException whose message names the CLI history executor makes getHistory rebuild
 * history from ls and is_predecessor_of queries instead.
 */
package com.ellelia.xtest.scontrol.internal.synergy.cmd;

import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.synergy.Messages;
import com.ellelia.xtest.scontrol.internal.synergy.SynergyObjectSpec;
import com.ellelia.xtest.scontrol.internal.synergy.SynergyPath;
import com.ellelia.xtest.scontrol.internal.synergy.SynergyRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.synergy.SynergySourceControl;
import com.ellelia.xtest.scontrol.internal.synergy.SynergyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class CCMHistory
  extends CCMCommand
{
  /**
   * Requested paths, used both as command arguments and as the keys of the returned map.
   */
  private final String[] _asPaths;
  /**
   * Delimiter from the source control, used for every parse and print of an object spec.
   */
  private final String   _sDelimiter;
  private final SynergySourceControl _scontrol;

  public CCMHistory( SynergySourceControl sourceControl, String sPath ) throws SourceControlException
  {
    // getArgs is static so it can be evaluated before super; its result depends on web mode.
    super( sourceControl, getArgs( sourceControl.isWebMode() ), sPath );
    _scontrol = sourceControl;
    _sDelimiter = sourceControl.getDelimiter();
    _asPaths = new String[]{ sPath };
  }

  public CCMHistory( SynergySourceControl sourceControl, String[] asPaths ) throws SourceControlException
  {
    super( sourceControl, getArgs( sourceControl.isWebMode() ), asPaths );
    _scontrol = sourceControl;
    _sDelimiter = sourceControl.getDelimiter();
    _asPaths = asPaths;
  }

  /**
   * Outside web mode the command is "history -f <format>"; in web mode it is bare "history", so
   * the labeled default output is parsed and times are fetched later by updateEntries.
   */
  private static String[] getArgs( boolean bWebMode )
  {
    List<String> cmdList = new ArrayList<String>();
    cmdList.add( HISTORY );
    if( !bWebMode ) {
      cmdList.add( "-f" );
      cmdList.add( getFormatString() );
    }

    return cmdList.toArray( new String[cmdList.size()] );
  }

  /**
   * The format fields are wrapped in #START# and #END# so createEntry can find the header even
   * when the output wraps it across lines.
   */
  private static String getFormatString()
  {
    return quote( new StringBuilder( PREFIX )
                                    .append( getFormatParam( PROPERTIES, false ) )
                                    .append( SUFFIX )
                                    .toString() );
  }

  /**
   * Runs the command, parses its output, adds web-mode times, then builds one tree per requested
   * path.
   */
  public Map<String, HistoryTree> getHistory() throws SourceControlException
  {
    try {
      executeCommand();
      String sOutput = getStdOut();
      Map<SynergyObjectSpec, HistoryEntry> allEntries = splitToEntries( sOutput, _sDelimiter );
      updateEntries( allEntries );

      return createHistory( allEntries, _asPaths, _sDelimiter );
    } catch( SourceControlException e ) {
      // Only this specific failure falls back to queries; any other exception reaches the caller
      // unchanged.
      if( !e.getMessage().contains( "at com.telelogic.cm.cli.command.HistoryCommandExecutor" ) ) {
        throw e;
      }

      // emulate history command execution using is_predecessor_of and ls queries
      return queryHistory( _asPaths );
    }
  }

  /**
   * Parses output captured elsewhere; no web-mode time enrichment is applied here.
   */
  public static Map<String, HistoryTree> parseHistoryOutput( String sHistoryOutput, String[] asPaths, String sDelimiter )
  {
    Map<SynergyObjectSpec, HistoryEntry> allEntries = splitToEntries( sHistoryOutput, sDelimiter );
    return createHistory( allEntries, asPaths, sDelimiter );
  }

  /**
   * Takes the plain history output and the separately captured formatted output, which supplies
   * modify and source-modify times for matching entries.
   */
  public static Map<String, HistoryTree> parseHistoryOutputWebMode( String sHistoryOutput,
                                                                   String sHistoryFormattedOutput,
                                                                   String[] asPaths,
                                                                   String sDelimiter )
  {
    Map<SynergyObjectSpec, HistoryEntry> allEntries = splitToEntries( sHistoryOutput, sDelimiter );
    updateEntries( allEntries, sHistoryFormattedOutput, sDelimiter );

    return createHistory( allEntries, asPaths, sDelimiter );
  }

  /**
   * Each entry not yet placed seeds a tree, the recursion gathers every entry connected to it, and
   * every spec in that group is mapped to the same tree instance. Each requested path then takes
   * the tree of the first spec matching its file name, or a new empty HistoryTree when none
   * matches.
   */
  private static Map<String, HistoryTree> createHistory( Map<SynergyObjectSpec,HistoryEntry> allEntries,
                                                        String[] asPaths, String sDelimiter )
  {
    // With no parsed entries the result has no keys at all, rather than one empty tree per path.
    if( allEntries.isEmpty() ) {
      return Collections.emptyMap();
    }

    Map<SynergyObjectSpec, HistoryTree> history = new HashMap<SynergyObjectSpec, HistoryTree>();
    Set<HistoryEntry> processed = new HashSet<HistoryEntry>();
    for( HistoryEntry entry : allEntries.values() ) {
      // HistoryEntry equality is by spec, so an entry already reached from another seed is
      // skipped.
      if( processed.contains( entry ) ) {
        continue;
      }

      SynergyHistoryTree tree = new SynergyHistoryTree();
      Set<HistoryEntry> usedInTree = new HashSet<HistoryEntry>();
      createTreeRecursive( tree, entry, allEntries, usedInTree, sDelimiter );
      for( HistoryEntry treeEntry : usedInTree ) {
        history.put( treeEntry.getSpec(), tree );
      }

      processed.addAll( usedInTree );
    }

    Map<String, HistoryTree> result = new HashMap<String, HistoryTree>();
    for( String sPath : asPaths ) {
      boolean bFound = false;
      for( Map.Entry<SynergyObjectSpec, HistoryTree> e : history.entrySet() ) {
        if( isFileMatching( sPath, e.getKey(), sDelimiter ) ) {
          result.put( sPath, e.getValue() );
          bFound = true;
          break;
        }
      }

      if( !bFound ) {
        result.put( sPath, new HistoryTree() );
      }
    }

    return result;
  }

  /**
   * A block is parsed only when a separator line ends it, so lines after the final separator are
   * ignored. Entries with an already seen spec are merged into the first one, which adds only
   * their links and keeps the first entry's revision.
   */
  private static Map<SynergyObjectSpec, HistoryEntry> splitToEntries( String sOutput, String sDelimiter )
  {
    Map<SynergyObjectSpec,HistoryEntry> result = new HashMap<SynergyObjectSpec, HistoryEntry>();
    List<String> entryLines = new ArrayList<String>();
    // Using both CR and LF as delimiters drops empty lines, so blank lines never reach
    // createEntry.
    StringTokenizer tokenizer = new StringTokenizer( sOutput, "\r\n" );
    while( tokenizer.hasMoreTokens() ) {
      String sLine = tokenizer.nextToken();
      if( sLine.startsWith( "********************" ) ) {
        HistoryEntry entry = createEntry( entryLines, sDelimiter );
        if( entry != null ) {
          HistoryEntry current = result.get( entry.getSpec() );
          if( current != null ) {
            current.add( entry );
          } else {
            result.put( entry.getSpec(), entry );
          }
        }
        entryLines.clear();
        continue;
      }
      entryLines.add( sLine );
    }

    return result;
  }

  /**
   * Walks a block's lines; a later #START# or Object: line replaces the current entry, so only the
   * last header of a block is returned. Owner, Comment and Created lines before any header are
   * ignored. Returns null for an empty block, or when the last header fails to parse.
   */
  private static HistoryEntry createEntry( List<String> entryLines, String sDelimiter )
  {
    if( entryLines.isEmpty() ) {
      return null;
    }

    HistoryEntry currentEntry = null;
    int lineIdx = 0;
    while( lineIdx < entryLines.size() ) {
      String sLine = entryLines.get( lineIdx );
      if( sLine.startsWith( PREFIX ) ) {
        sLine = sLine.substring( PREFIX.length() );

        // The formatted header may wrap over several lines with no indentation,
        // so it is not possible to assume that the first line also holds the #END# suffix.
        StringBuffer header = new StringBuffer( sLine.length() );
        // Stops at the last line of the block even without a suffix, so an unterminated header
        // takes the rest of the block. Wrapped pieces are joined with no separator: "#START#a|b"
        // then "c#END#" gives the header "a|bc".
        while( !sLine.endsWith( SUFFIX ) && (lineIdx < entryLines.size()-1) ) {
          header.append( sLine );
          sLine = entryLines.get( ++lineIdx );
        }

        if( sLine.endsWith( SUFFIX ) ) {
          sLine = sLine.substring( 0, sLine.length()-SUFFIX.length() );
        }
        header.append( sLine );
        currentEntry = parseFormattedHeader( header.toString(), sDelimiter );
      } else
      if( sLine.startsWith( OBJECT ) ) {
        // Keeps the text after the first colon of the line.
        String sObject = parseProperty( sLine )[1];
        SynergyObjectSpec spec = parseObjectName( sObject, sDelimiter );
        // Labeled output starts the revision with date 0 and empty author and comment, which the
        // following Owner, Comment and Created lines fill in.
        currentEntry = new HistoryEntry( spec, new Revision( spec.getVersion(), 0, "", "" ) );
      } else
      if( sLine.startsWith( OWNER ) && (currentEntry != null) ) {
        String sOwner = parseProperty( sLine )[1];
        currentEntry.setAuthor( sOwner );
      } else
      if( sLine.startsWith( COMMENT ) && (currentEntry != null) ) {
        // The comment runs on across following lines until one contains Predecessors:, and those
        // lines are appended with no separator.
        StringBuilder sbComment = new StringBuilder( parseProperty( sLine )[1] );
        int index = lineIdx + 1;
        String nextLine = peek( entryLines, index );
        while( nextLine != null && nextLine.indexOf( PREDECESSORS ) < 0 ) {
          sbComment.append( nextLine );
          nextLine = peek( entryLines, ++index );
        }
        currentEntry.setComment( sbComment.toString() );
      } else
      if( sLine.startsWith( CREATED ) && (currentEntry != null) ) {
        String sDate = parseProperty( sLine )[1];
        long revisionDate = SynergyUtil.parseDate( sDate );
        currentEntry.setDate( revisionDate );
      } else
      if( (currentEntry != null) &&
          (sLine.startsWith( PREDECESSORS ) || sLine.startsWith( SUCCESSORS )) ) {
        // Listed specs are indented; the first non-blank line starting in column 0 ends the list,
        // while blank lines are skipped.
        int index = lineIdx + 1;
        String nextLine = peek( entryLines, index );

        while( nextLine != null ) {
          if( UString.isNonEmptyTrimmed( nextLine ) ) {
            if( !Character.isWhitespace( nextLine.charAt( 0 ) ) ) {
              break;
            }
            SynergyObjectSpec spec = SynergyObjectSpec.create( nextLine.trim(), sDelimiter );
            if( sLine.startsWith( PREDECESSORS ) ) {
              currentEntry.addPredecessor( spec );
            } else {
              currentEntry.addSuccessor( spec );
            }
          }
          nextLine = peek( entryLines, ++index );
        }
      }

      lineIdx++;
    }

    return currentEntry;
  }

  /**
   * Returns null unless splitFormattedLine yields exactly as many fields as PROPERTIES has, five.
   */
  private static HistoryEntry parseFormattedHeader( String sHeaderLine, String sDelimiter )
  {
    String[] paramValues = splitFormattedLine( sHeaderLine );
    if( paramValues.length != PROPERTIES.length ) {
      return null;
    }

    // Parameter order is %objectname|%owner|%modify_time|%source_modify_time|%comment
    SynergyObjectSpec spec = SynergyObjectSpec.create( paramValues[0].trim(), sDelimiter );
    String sAuthor = paramValues[1].trim();
    String sModifyDate = paramValues[2].trim();
    String sSourceModifyDate = paramValues[3].trim();
    String sComment = paramValues[4].trim();

    // <void> marks a missing time value
    long modifyDate = "<void>".equals( sModifyDate ) ? -1 : SynergyUtil.parseDate( sModifyDate );
    long sourceModifyDate = "<void>".equals( sSourceModifyDate ) ? -1 : SynergyUtil.parseDate( sSourceModifyDate );

    // object version is used as revision name
    Revision rev = new Revision( spec.getVersion(), modifyDate, sAuthor, sComment );
    return new HistoryEntry( spec, rev, sourceModifyDate );
  }

  /**
   * Depth-first walk over predecessor and successor links. processedEntries stops revisits, so
   * cyclic links still terminate. Each revision's source-modify time is recorded on the tree under
   * the revision name for later filtering.
   */
  private static void createTreeRecursive( SynergyHistoryTree tree,
                                           HistoryEntry entry,
                                           Map<SynergyObjectSpec,HistoryEntry> entries,
                                           Set<HistoryEntry> processedEntries,
                                           String sDelimiter )
  {
    if( processedEntries.contains( entry ) ) {
      return;
    }
    processedEntries.add( entry );

    tree.addSourceModifyTime( entry.getRevision().getName(), entry.getSourceModifyTime() );

    Revision revision = entry.getRevision();
    List<SynergyObjectSpec> next = entry.getSuccessors();
    List<SynergyObjectSpec> prev = entry.getPredecessors();
    // An isolated entry becomes a root with no parent.
    if( prev.isEmpty() && next.isEmpty() ) {
      // No predecessor, no successor so there is only one object in the tree
      tree.add( revision, null );
      return;
    }

    if( !prev.isEmpty() ){
      // Only one predecessor is linked: the first whose version has the same number of
      // dot-separated parts as this revision, else the first listed.
      SynergyObjectSpec prevSpec = null;
      for( SynergyObjectSpec spec : prev ) {
        if( isSameBranch( revision.getName(), spec.getVersion() ) ) {
          prevSpec = spec;
          break;
        }
      }

      if( prevSpec == null ) {
        prevSpec = prev.get( 0 );
      }
      // A predecessor absent from the parsed output leaves this entry without a parent from this
      // side.
      HistoryEntry prevEntry = entries.get( prevSpec );
      if( prevEntry != null ) {
        if( !entry.getSpec().getName().equals( prevEntry.getSpec().getName() ) ) {
          // object was renamed
          revision.setRenamed( true, prevEntry.getSpec().toString( sDelimiter ) );
        }
        tree.add( revision, prevEntry.getRevision() );
        createTreeRecursive( tree, prevEntry, entries, processedEntries, sDelimiter );
      }
    }

    if( !next.isEmpty() ) {
      for( SynergyObjectSpec spec : next ) {
        HistoryEntry nextEntry = entries.get( spec );
        if( nextEntry == null ) {
          continue;
        }
        Revision nextRevision = nextEntry.getRevision();
        if( !spec.getName().equals( entry.getSpec().getName() ) ) {
          // object was renamed
          nextRevision.setRenamed( true, entry.getSpec().toString( sDelimiter ) );
        }
        if( isSameBranch( revision.getName(), nextRevision.getName() ) ) {
          tree.add( nextRevision, revision );
        } else
        if( isChildBranch( revision.getName(), nextRevision.getName() )) {
          tree.addBranch( nextRevision, revision );
        }
        createTreeRecursive( tree, nextEntry, entries, processedEntries, sDelimiter );
      }
    }
  }

  /**
   * Compares only the last path component, case-insensitively, with the spec name; the instance
   * must also match only when the path carries one.
   */
  private static boolean isFileMatching( String sPath, SynergyObjectSpec spec, String sDelimiter )
  {
    String sName = new File( sPath ).getName();
    SynergyPath path = new SynergyPath( sName, sDelimiter );
    SynergyObjectSpec pathSpec = path.getObjectSpec( null );
    if( !path.getFileName().equalsIgnoreCase( spec.getName() ) ) {
      return false;
    }

    if( (pathSpec.getInstance() != null) &&
        !pathSpec.getInstance().equals( spec.getInstance() ) ) {
      return false;
    }
    return true;
  }

  /**
   * Splits at the first colon and trims both sides: "Object: a:b" gives "Object" and "a:b".
   * Without a colon the key is empty and the value is the whole trimmed line.
   */
  private static String[] parseProperty( String sLine )
  {
    String[] parsed = new String[ 2 ];
    int idx = sLine.indexOf( ':' );
    if( idx >= 0 ) {
      parsed[ 0 ] = sLine.substring( 0, idx ).trim();
      parsed[ 1 ] = sLine.substring( idx+1, sLine.length() ).trim();
    } else {
      parsed[ 0 ] = "";
      parsed[ 1 ] = sLine.trim();
    }
    return parsed;
  }

  /**
   * Joins the text before the last '(' with the text inside the parentheses using ':': "foo.c-3
   * (csrc:1)" becomes "foo.c-3:csrc:1". With no '(' after position 0, the whole string is parsed
   * as is.
   */
  private static SynergyObjectSpec parseObjectName( String sObject, String sDelim )
  {
    int index = sObject.lastIndexOf( '(' );
    if( index <= 0 ) {
      return SynergyObjectSpec.create( sObject, sDelim );
    }

    String nameVersion = sObject.substring( 0, index ).trim();
    String typeInstance = sObject.substring( index+1 );
    index = typeInstance.indexOf( ')' );
    if( index > 0 ) {
      typeInstance = typeInstance.substring( 0, index );
    }
    return SynergyObjectSpec.create( nameVersion + ':' + typeInstance, sDelim );
  }

  /**
   * Returns null past the end, which ends the continuation loops in createEntry.
   */
  private static String peek( List<String> lines, int index )
  {
    if( index >= lines.size() ) {
      return null;
    }
    return lines.get( index );
  }

  /**
   * In web mode runs a second history command over the same paths, with the WEB_PROPERTIES format
   * and this command's environment; otherwise it does nothing.
   */
  private void updateEntries( Map<SynergyObjectSpec, HistoryEntry> entries )
    throws SourceControlException
  {
    boolean bWebMode = ((SynergyRepositoryProperties)_scontrol.getProperties()).isWebMode();
    if( !bWebMode ) {
      return;
    }

    CCMCommand cmd =
      new CCMCommand( _scontrol, new String[]{ HISTORY, "-f", getFormatParam( WEB_PROPERTIES ) }, _asPaths );
    cmd.setEnvironment( getEnvironment() );
    cmd.executeCommand();
    String sOutput = cmd.getStdOut();

    updateEntries( entries, sOutput, _sDelimiter );
  }

  /**
   * Lines without exactly three fields, or naming a spec not in entries, are skipped. The date is
   * raised only when the modify time is later than the current date, while the source-modify time
   * is always overwritten, with -1 for <void>.
   */
  private static void updateEntries( Map<SynergyObjectSpec, HistoryEntry> entries,
                                     String sHistoryFormattedOutput, String sDelimiter )
  {
    List<String> lines = getLines( sHistoryFormattedOutput );
    for( String sLine : lines ) {
      String[] paramValues = splitFormattedLine( sLine );
      if( paramValues.length != WEB_PROPERTIES.length ) {
        continue;
      }

      // Parameter order is %objectname|%modify_time|%source_modify_time
      SynergyObjectSpec spec = SynergyObjectSpec.create( paramValues[0], sDelimiter );
      HistoryEntry entry = entries.get( spec );
      if( entry == null ) {
        continue;
      }

      long createTime = entry.getRevision().getDate();
      long modifyTime = "<void>".equals( paramValues[1] ) ? -1 : SynergyUtil.parseDate( paramValues[1] );
      long sourceModifyTime = "<void>".equals( paramValues[2] ) ? -1 : SynergyUtil.parseDate( paramValues[2] );

      if( modifyTime > createTime ) {
        entry.setDate( modifyTime );
      }
      entry.setSourceModifyTime( sourceModifyTime );
    }
  }

  /**
   * Several paths are each sent back to the source control's own getHistory. A single path logs an
   * error and is rebuilt from queries.
   */
  private Map<String, HistoryTree> queryHistory( String[] asPaths ) throws SourceControlException
  {
    HashMap<String, HistoryTree> result = new HashMap<String, HistoryTree>();
    if( asPaths.length != 1 ) {
      for( String sPath : asPaths ) {
        HistoryTree history = _scontrol.getHistory( new File( sPath ) );
        result.put( sPath, history );
      }
    } else {
      String sError = NLS.getFormatted( Messages.HISTORY_ERROR, asPaths[0] );
      Logger.getLogger().error( sError );

      // return consistent tree
      HistoryTree tree = queryHistory( asPaths[0] );
      result.put( asPaths[0], tree );
    }
    return result;
  }

  /**
   * Finds the object itself, using a query when the path names an instance and a formatted ls
   * otherwise, then finds one predecessor through is_predecessor_of. The resulting tree holds at
   * most these two revisions.
   */
  private HistoryTree queryHistory( String sPath ) throws SourceControlException
  {
    SynergyObjectSpec spec = SynergyObjectSpec.create( sPath, _sDelimiter );
    CCMCommand query;
    if( spec.getInstance() != null ) {
      query = CCMQueryUtils.createQuery( _scontrol, spec, getFormatString() );
    } else {
      query = new CCMCommand( _scontrol, new String[]{ "ls", "-f", getFormatString() }, new String[]{ sPath } );
    }

    HistoryEntry entry = executeQuery( query );
    if( entry == null ) {
      // No parsable entry for the object itself is treated as a failure rather than an empty tree.
      throw new SourceControlException( "Failed to get history for: " + sPath );
    }

    Map<SynergyObjectSpec, HistoryEntry> allEntries = new HashMap<SynergyObjectSpec, HistoryEntry>();
    allEntries.put( entry.getSpec(), entry );

    String sSpec = entry.getSpec().toString( _sDelimiter );
    query = CCMQueryUtils.createIsPredecessorQuery( _scontrol, "is_predecessor_of", sSpec, getFormatString() );
    HistoryEntry prevEntry = executeQuery( query );
    if( prevEntry != null ) {
      entry.addPredecessor( prevEntry.getSpec() );
      allEntries.put( prevEntry.getSpec(), prevEntry );
    }

    Map<String, HistoryTree> map = createHistory( allEntries, new String[]{ sPath }, _sDelimiter );
    // createHistory keys its result by the one requested path, so the first value is that path's
    // tree.
    return map.isEmpty() ? new HistoryTree() : UCollection.getFirstElement( map.values() );
  }

  /**
   * Runs the command with this command's environment and parses the #START#-split output as a
   * single block.
   */
  private HistoryEntry executeQuery( CCMCommand command ) throws SourceControlException
  {
    command.setEnvironment( getEnvironment() );
    command.executeCommand();
    String sOutput = command.getStdOut();

    List<String> lines = CCMQueryUtils.splitQueryOutput( sOutput, PREFIX );
    return createEntry( lines, _sDelimiter );
  }

  private static boolean isSameBranch( String rev1, String rev2 )
  {
    if( rev1 == null || rev2 == null ) {
      return false;
    }

    if( rev1.split( "\\." ).length != rev2.split( "\\." ).length ) {
      return false;
    }

    return true;
  }

  /**
   * True when branchRev has more dot-separated parts than rev, so it is treated as deeper.
   */
  private static boolean isChildBranch( String rev, String branchRev )
  {
    if( rev == null || branchRev == null ) {
      return false;
    }

    if( rev.split( "\\." ).length < branchRev.split( "\\." ).length ) {
      return true;
    }

    return false;
  }

  /**
   * Parsed state of one object version. Equality and hash use only the spec, so sets and the merge
   * in splitToEntries treat any two entries for one object as the same entry.
   */
  private static final class HistoryEntry {
    private Revision                  _revision;
    /**
     * Defaults to -1, the same value used for a missing time.
     */
    private long                      _sourceModifyTime;
    private final SynergyObjectSpec   _spec;
    private final List<SynergyObjectSpec> _successors    =  new ArrayList<SynergyObjectSpec>();
    private final List<SynergyObjectSpec> _predecessors  =  new ArrayList<SynergyObjectSpec>();

    private HistoryEntry( SynergyObjectSpec spec, Revision revision )
    {
      this( spec, revision, -1 );
    }

    private HistoryEntry( SynergyObjectSpec spec, Revision revision, long sourceModifyTime )
    {
      _spec = spec;
      _revision = revision;
      _sourceModifyTime = sourceModifyTime;
    }

    /**
     * Duplicate specs are ignored, so merging repeated blocks does not duplicate links.
     */
    private void addPredecessor( SynergyObjectSpec predecessor )
    {
      if( !_predecessors.contains( predecessor ) ) {
        _predecessors.add( predecessor );
      }
    }

    private void addSuccessor( SynergyObjectSpec successor )
    {
      if( !_successors.contains( successor ) ) {
        _successors.add( successor );
      }
    }

    /**
     * Merges only link lists; this entry's revision and times are kept.
     */
    private void add( HistoryEntry entry )
    {
      for( SynergyObjectSpec spec : entry.getPredecessors() ) {
        addPredecessor( spec );
      }
      for( SynergyObjectSpec spec : entry.getSuccessors() ) {
        addSuccessor( spec );
      }
    }

    private SynergyObjectSpec getSpec()
    {
      return _spec;
    }

    private Revision getRevision()
    {
      return _revision;
    }

    private List<SynergyObjectSpec> getSuccessors()
    {
      return _successors;
    }

    private List<SynergyObjectSpec> getPredecessors()
    {
      return _predecessors;
    }

    /**
     * Builds a new Revision that copies name, date and comment and changes only the author;
     * setComment and setDate follow the same pattern.
     */
    private void setAuthor( String sAuthor )
    {
      _revision = new Revision( _revision.getName(),
                                _revision.getDate(),
                                sAuthor,
                                _revision.getComment() );
    }

    private void setComment( String sComment )
    {
      _revision = new Revision( _revision.getName(),
                                _revision.getDate(),
                                _revision.getAuthor(),
                                sComment );
    }

    private void setDate( long date )
    {
      _revision = new Revision( _revision.getName(),
                                date,
                                _revision.getAuthor(),
                                _revision.getComment() );
    }

    private void setSourceModifyTime( long sourceModifyTime )
    {
      _sourceModifyTime = sourceModifyTime;
    }

    private long getSourceModifyTime()
    {
      return _sourceModifyTime;
    }

    @Override
    public boolean equals( Object obj )
    {
      if( obj instanceof HistoryEntry ) {
        return _spec.equals( ((HistoryEntry)obj)._spec );
      }
      return false;
    }

    @Override
    public int hashCode()
    {
      return _spec.hashCode();
    }

    @Override
    public String toString()
    {
      return _spec.toString();
    }
  }

  /**
   * HistoryTree that also records each revision's source-modify time by revision name and uses it
   * to thin out the history it returns.
   */
  private static final class SynergyHistoryTree
    extends HistoryTree
  {
    private final Map<String,Long> _revToSourceModifyTimes = new HashMap<String, Long>();
    private static final long      serialVersionUID        = 1L;

    /**
     * Walks the base history from its last element backwards and always keeps that element. An
     * earlier revision is kept only when its source-modify time is missing, not positive, not
     * earlier than its date, or different from the last kept one. Kept copies are relinked to each
     * other with setPrev and setNext. Example: times 100, 100, 100 with dates 200, 300, 400 keep
     * only the last revision.
     */
    @Override
    public List<Revision> getHistory( String current )
    {
      List<Revision> history = super.getHistory( current );
      List<Revision> result = new LinkedList<Revision>();

      Long lastModifyTime = null;
      int size = history.size();
      for( int i = size - 1; i >= 0; i-- ) {
        Revision r = history.get( i );
        Long modifyTime = _revToSourceModifyTimes.get( r.getName() );
        if( i == size - 1 ) {
          lastModifyTime = modifyTime;
          result.add( new Revision( r ) );
        } else
        if( (modifyTime == null) ||
            (modifyTime <= 0) || (modifyTime >= r.getDate()) || (!modifyTime.equals( lastModifyTime )) ) {
          Revision prev = result.get( 0 );
          Revision next = new Revision( r );
          setPrev( next, prev );
          setNext( prev, next );
          result.add( 0, next );
          lastModifyTime = modifyTime;
        }
      }
      return result;
    }

    /**
     * Stored as a Long; -1 counts as not positive and so never merges revisions.
     */
    private void addSourceModifyTime( String sRevision, long sourceModifyTime )
    {
      _revToSourceModifyTimes.put( sRevision, sourceModifyTime );
    }
  }

  private static final String   HISTORY     = "history";

  /**
   * Field order must match the indices read in parseFormattedHeader.
   */
  private static final String[] PROPERTIES = {
    "%objectname",
    "%owner",
    "%modify_time",
    "%source_modify_time",
    "%comment"
  };

  /**
   * Field order must match the indices read in the static updateEntries.
   */
  private static final String[] WEB_PROPERTIES = {
    "%objectname",
    SynergyUtil.toDateFormatProperty( "modify_time" ),
    SynergyUtil.toDateFormatProperty( "source_modify_time" )
  };

  /**
   * Markers around the formatted header, searched for with startsWith and endsWith.
   */
  private static final String PREFIX      = "#START#";
  private static final String SUFFIX      = "#END#";

  /**
   * Labels are matched with startsWith, so they must begin at the first character of a line.
   */
  private static final String OBJECT  = "Object:";
  private static final String OWNER   = "Owner:";
  private static final String CREATED = "Created:";
  private static final String COMMENT = "Comment:";
  private static final String PREDECESSORS = "Predecessors:";
  private static final String SUCCESSORS   = "Successors:";
}
