/*
 * Parses one binary coverage map file, record by record, into in-memory model objects, all during
 * construction. The constructor reads records in a loop and dispatches each one on its tag.
 * Header, metadata and file records are handled first. A function record then becomes the current
 * function, and the statement, block, condition, decision, branch, call and decision-structure
 * records that follow are attached to it. Source paths are rewritten through the nested path
 * mapper, and locations outside the connector's file scope drop their elements. The getters then
 * expose the collected maps, which are shared and not copied.
 */
package com.ellelia.xtest.cpp.coverage.map;

import com.ellelia.xtest.cpp.coverage.CoverageUtil;
import com.ellelia.xtest.cpp.coverage.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapReader {

  /**
   * Interface to communicate with MapReader during coverage files processing.
   */
  public interface IMapReaderConnector {

    /**
     * Returns path to project based on a file that belongs to that project.
     *
     * @param file
     *          one of project files
     *
     * @return path
     */
    String getProjectPath( File file );

    /**
     * Every stored file path and function id string passes through this pool before it is kept.
     */
    String getStringFromPool( String string );

    /**
     * When this returns a set, paths of file records that do not exist on disk are added to it;
     * when it returns null, that collection is skipped.
     */
    Set<String> getNonExistingFilesFoundInStaticMap();

    /**
     * When true, reading stops at the first record that is not a header, metadata, file or
     * fast-coverage record, so only the file list is built.
     */
    boolean isCollectFilesOnlyMode();

    /**
     * A null result treats every file as in scope; otherwise a location whose file is not in the
     * set makes its whole range null and the element is dropped.
     */
    Set<File> getFilesInScope();

    /**
     * Only consulted for headers that carry display names; when false, the display-name bytes are
     * still skipped.
     */
    boolean readFunctionDisplayName();
  }

  private MapUniqueId _uniqueId;
  private final Map<String,Function> _functions;
  private final Map<Integer,String> _functionIds;
  private final Map<Integer,File> _fileCache;
  private final File _mapFile;
  private final String _mapFileName;
  private final Set<Integer> _filteredFunctionIds;
  /**
   * Maps structure ids to structures within one set; it is cleared when a structure with id 1
   * arrives, so children can only refer to structures read earlier in the same set.
   */
  private final Map<Integer,DecisionStructure> _currentDecisionStructureMap = new HashMap<Integer,DecisionStructure>();
  private String _currentFunctionName = null;
  private String _metadata = null;
  private Function _currentFunction = null;
  /**
   * Base offset of the current function in the fast-coverage table; per-function fast-coverage
   * records are relative to it.
   */
  private int _currentFunctionFastCoverageTableOffset = 0;
  private List<FastCoverageTabElement> _currentFunctionFastCoverageTabElements = null;
  /**
   * Keyed by the pooled function id string; entries are created lazily by
   * addFastCoverageTabElement.
   */
  private final Map<String,List<FastCoverageTabElement>> _fastCoverageTabElements = new HashMap<String,List<FastCoverageTabElement>>();
  /**
   * Offset and size of the function-level fast-coverage table, set by a fast-coverage record of
   * type 1; a size of 0 means no function entries are added.
   */
  private int _fastFuncCovTabOffset = 0;
  private int _fastFuncCovTabSize = 0;

  private static final int _TAG_HEADER = 0x2000;
  private static final int _TAG_FILE = 0x2002;
  private static final int _TAG_FUNCTION = 0x2003;
  private static final int _TAG_STATEMENT = 0x2004;
  private static final int _TAG_BLOCK = 0x2005;
  private static final int _TAG_CONDITION = 0x2007;
  private static final int _TAG_DECISION = 0x2008;
  private static final int _TAG_BRANCH = 0x2009;
  private static final int _TAG_FAST_COV = 0x200A;
  private static final int _TAG_CALL = 0x200B;
  private static final int _TAG_DECISION_STRUCT = 0x200C;

  private static final int _TAG_METADATA = 0x200D;

  private byte[] _recordData;

  private int _headerMode = 0;
  private int _headerVersion = 0;
  private static final int _HEADER_MODE_2001 = 0x2001;

  private static final int _MIN_HEADER_VERSION_2001 = 6;
  private static final int _MAX_HEADER_VERSION_2001 = 6;
  private static final int _HEADER_MODE_2022 = 0x2022;
  private static final int _MIN_HEADER_VERSION_2022 = 7;
  private static final int _MAX_HEADER_VERSION_2022 = 7;
  private static final int _HEADER_MODE_2024 = 0x2024;
  private static final int _MIN_HEADER_VERSION_2024 = 8;
  private static final int _MAX_HEADER_VERSION_2024 = 8;
  /**
   * The display-name section in function records is read when the mode is 0x2022 or above and the
   * version is at least this value.
   */
  private static final int _DEMANGLED_NAMES_HEADER_VERSION = 7;

  private final IMapReaderConnector _connector;

  private static final String _ENV_CPPTEST_COVERAGE_SRC_ROOT = "CPPTEST_COVERAGE_SRC_ROOT";
  private static final String _ENV_CPPTEST_COVERAGE_SRC_ROOT_RESOLVE_SYMLINKS = "CPPTEST_COVERAGE_SRC_ROOT_RESOLVE_SYMLINKS";
  private static final String _MAP_FILE_EXTENSION = ".map";
  private static final String _PATHMAP_FILENAME = ".pathmap";

  /**
   * Rewrites source paths from file records using prefix rules, taken first from an environment
   * variable and then from a .pathmap file beside the map file; the first rule that matches wins.
   */
  private static class CoverageSrcRootMapper {

    /**
     * Insertion ordered, so environment rules are tried before the .pathmap rules; it stays null
     * or empty when no rule was loaded, and map() then returns paths unchanged.
     */
    private Map<Pattern,String> _mappings = null;
    /**
     * Defaults to true; the environment variable turns this off for any value other than a
     * case-insensitive "true".
     */
    private boolean _resolveSymlinksDuringMapping = true;
    private static final String _MAPPINGS_SEPARATOR = ";";
    private static final String _MAPPINGS_ASSIGNER = "=";
    private static final String _MAPPINGS_FILE_EXT = ".lst";
    private static final String _EVERYTHING_WILDCARD = "*";
    private static final String _EVERYTHING_REGEX = ".*";

    CoverageSrcRootMapper( String mapFilePath ) {
      init( mapFilePath );
    }

    CoverageSrcRootMapper() {
      this( null );
    }

    /**
     * Matches the whole path against each pattern in order, replaces the matched prefix with the
     * rule's target and keeps the captured tail, then optionally resolves the result to its real
     * path.
     */
    String map( String sPath ) {
      if( _mappings == null || _mappings.isEmpty() ) {
        return sPath;
      }
      // On Windows, rule keys are lowercased when compiled, so the path is lowercased for
      // comparison; the tail appended from group 1 therefore comes from the lowercased path.
      String sPathToCompare = CoverageUtil.archIsWindows() ? sPath.toLowerCase() : sPath;
      for( Pattern from : _mappings.keySet() ) {
        try {
          Matcher m = from.matcher( sPathToCompare );
          if( m.matches() ) {
            Logger.getLogger().debug( "CoverageSrcRoot - from: " + sPath );
            sPath = _mappings.get( from ).concat( m.group( 1 ) );
            Logger.getLogger().debug( "CoverageSrcRoot - to: " + sPath );
            break;
          }
        }
        catch( Exception e ) {
          Logger.getLogger().warn( "CoverageSrcRoot - cannot handle regex/value: " + from, e );
        }
      }
      // Runs even when no rule matched, but only if some rule was loaded; if the path cannot be
      // resolved, the mapped string is kept and a warning is logged.
      if( _resolveSymlinksDuringMapping ) {
        try {
          sPath = Paths.get( sPath ).toRealPath().toString();
          Logger.getLogger().debug( "CoverageSrcRoot - real: " + sPath );
        }
        catch( IOException e ) {
          Logger.getLogger()
            .warn( "CoverageSrcRoot - file does not exist or an I/O error occured: " + sPath, e );
        }
      }
      return sPath;
    }

    private void tryAddMappings( String sRoot ) {
      if( _mappings == null ) {
        _mappings = new LinkedHashMap<>();
      }
      String[] asMappings = getMappings( sRoot );
      for( String sMapping : asMappings ) {
        String[] asFromTo = sMapping.split( _MAPPINGS_ASSIGNER );
        if( asFromTo.length == 2 ) {
          try {
            String key = CoverageUtil.archIsWindows() ? asFromTo[0].toLowerCase() : asFromTo[0];
            // The -1 limit keeps empty pieces, so a leading or trailing "*" still produces its
            // ".*", and "*" alone gives ".*(.*?)".
            String[] asPattern = key.split( Pattern.quote( _EVERYTHING_WILDCARD ), -1 );
            StringBuilder stringPattern = new StringBuilder();
            for( int i = 0; i < asPattern.length; i++ ) {
              String pattern = asPattern[i];
              if( !pattern.isEmpty() ) {
                stringPattern.append( Pattern.quote( pattern ) );
              }
              if( i < asPattern.length - 1 ) {
                stringPattern.append( _EVERYTHING_REGEX );
              }
            }
            // Because map() uses matches(), this lazy group still has to consume the entire
            // remainder of the path.
            stringPattern.append( "(.*?)" );

            Pattern p = Pattern.compile( stringPattern.toString() );
            _mappings.put( p, asFromTo[1] );
          }
          catch( Exception e ) {
            Logger.getLogger().warn( "CoverageSrcRoot - cannot create pattern from: " + sMapping, e );
          }
        }
        else {
          if( !sMapping.isEmpty() ) {
            Logger.getLogger().warn( "CoverageSrcRoot - invalid mapping ignored: " + sMapping );
          }
        }
      }
    }

    /**
     * Environment rules are added before the .pathmap rules, which gives them priority in map().
     * The mapping object is created even if neither source yields any rule.
     */
    private void init( String dotMapFilePath ) {
      String sRoot = System.getenv( _ENV_CPPTEST_COVERAGE_SRC_ROOT );
      if( sRoot != null && sRoot.length() > 0 ) {
        tryAddMappings( sRoot );
      }

      if( dotMapFilePath != null && dotMapFilePath.length() > 0 ) {
        tryAddMappings( dotMapFilePath );
      }

      // Unset means keep the default of resolving symlinks.
      String symlinkResolveEnv = System.getenv( _ENV_CPPTEST_COVERAGE_SRC_ROOT_RESOLVE_SYMLINKS );
      if( symlinkResolveEnv != null ) {
        _resolveSymlinksDuringMapping = Boolean.parseBoolean( symlinkResolveEnv );
      }
    }

    /**
     * A value containing neither ";" nor "=" and ending in .lst or .pathmap is read as a file with
     * one rule per line; a missing or unreadable file yields no rules. Any other value is split on
     * ";".
     */
    private static String[] getMappings( String value ) {
      if( !value.contains( _MAPPINGS_SEPARATOR ) && !value.contains( _MAPPINGS_ASSIGNER ) &&
          (value.endsWith( _MAPPINGS_FILE_EXT ) || value.endsWith( _PATHMAP_FILENAME )) ) {
        File listFile = new File( value );
        if( !listFile.isFile() ) {
          Logger.getLogger().debug( "CoverageSrcRoot - missing mapping file ignored: " + value );
          return new String[0];
        }
        else {
          try {
            return Files.readAllLines( listFile.toPath() ).toArray( new String[0] );
          }
          catch( IOException e ) {
            Logger.getLogger().warn( "CoverageSrcRoot - cannot read mapping file: " + value, e );
            return new String[0];
          }
        }
      }
      return value.split( _MAPPINGS_SEPARATOR );
    }
  }

  private final CoverageSrcRootMapper _mapper;

  /**
   * Parses the whole file before returning. An I/O failure is wrapped with its message, a
   * MapReaderException passes through unchanged, and any other throwable is reported as a
   * corrupted file. The record reader is closed in every case.
   */
  public MapReader( File mapFile, IMapReaderConnector connector ) throws MapReaderException {
    _functions = new HashMap<String,Function>();
    _functionIds = new HashMap<Integer,String>();
    _fileCache = new LinkedHashMap<Integer,File>();
    _filteredFunctionIds = new HashSet<Integer>();
    _mapFile = mapFile;
    // The base name without ".map" (for example "unit.map" becomes "unit") is used to tag missing
    // paths that contain it.
    _mapFileName = mapFile != null
      ? (mapFile.getName().endsWith( _MAP_FILE_EXTENSION )
        ? mapFile.getName().substring( 0, mapFile.getName().length() - _MAP_FILE_EXTENSION.length() )
        : mapFile.getName())
      : null;
    _connector = connector;

    // The .pathmap file is looked up in the same directory as the map file; with no map file, only
    // the environment rules apply.
    _mapper = new CoverageSrcRootMapper(
      mapFile != null ? mapFile.toPath().resolveSibling( _PATHMAP_FILENAME ).toString() : null );

    RecordReader reader = null;
    try {
      Logger.getLogger().debug( "Reading coverage data file (.map): " + mapFile );
      reader = new RecordReader( mapFile );
      boolean bResult = false;
      // Stops at end of data (null record) or when a handler returns false, which happens in
      // collect-files-only mode.
      do {
        _recordData = reader.readRecord();
        bResult = _recordData != null;
        if( bResult ) {
          bResult = interpretRecordData();
        }
      }
      while( bResult );
    }
    catch( IOException e ) {
      throw new MapReaderException( e.getMessage(), e );
    }
    catch( MapReaderException e ) {
      throw e;
    }
    catch( Throwable t ) {
      // Also covers runtime errors from decoding a record shorter than its fields claim, such as
      // out-of-range array or string indices.
      throw new MapReaderException( "Corrupted or incomplete coverage data file", t );
    }
    finally {
      if( reader != null ) {
        reader.close();
      }
    }
  }

  public MapUniqueId getUniqueId() {
    return _uniqueId;
  }

  public Map<String,Function> getFunctions() {
    return _functions;
  }

  public Map<Integer,String> getFunctionIdToNameMap() {
    return _functionIds;
  }

  public Map<String,List<FastCoverageTabElement>> getFastCoverageTabElements() {
    return _fastCoverageTabElements;
  }

  public Collection<File> getFiles() {
    return _fileCache.values();
  }

  public Set<Integer> getFilteredFunctionIds() {
    return _filteredFunctionIds;
  }

  public String getMetadata() {
    return _metadata;
  }

  /**
   * Returns whether reading should continue. Header, metadata and file records are always
   * processed. Function and fast-coverage records change the current function, and element records
   * attach to it.
   */
  private boolean interpretRecordData() throws MapReaderException {
    int recordTag = RecordReader.getRecordTag( _recordData );
    if( recordTag == _TAG_HEADER ) {
      return checkHeaderData();
    }
    else if( recordTag == _TAG_METADATA ) {
      readMetadata();
    }
    else if( recordTag == _TAG_FILE ) {
      // store all files for future reference
      readFileData();
    }
    else {
      // Fast-coverage records may sit among file records, so they are skipped rather than ending
      // the read.
      if( _connector.isCollectFilesOnlyMode() ) {
        if( recordTag == _TAG_FAST_COV ) {
          return true;
        }

        // only file records are of interest in this mode; stop reading
        return false;
      }

      if( recordTag == _TAG_FUNCTION ) {
        readFunctionData();
      }
      else if( recordTag == _TAG_FAST_COV ) {
        readFastCoverageData();
      }
      else {
        // Element records that follow a function dropped as out of scope, or that come before any
        // function, are ignored.
        if( _currentFunction == null ) {
          return true;
        }
        switch( recordTag ) {
          case _TAG_STATEMENT:
            readStatementData();
            break;
          case _TAG_BLOCK:
            readBlockData();
            break;
          case _TAG_CONDITION:
            readConditionData();
            break;
          case _TAG_DECISION:
            readDecisionData();
            break;
          case _TAG_BRANCH:
            readBranchData();
            break;
          case _TAG_CALL:
            readCallData();
            break;
          case _TAG_DECISION_STRUCT:
            readDecisionStructure();
            break;
          default: {
            Logger.getLogger().error( "Unknown coverage record: " + recordTag );
            break;
          }
        }
      }
    }
    return true;
  }

  /**
   * The record holds a 4-byte length followed by the text; the last byte counted in the length is
   * not decoded, and a length of 0 leaves the metadata null.
   */
  private void readMetadata() {
    int metadataLen = RecordReader.makeInt( _recordData );
    if( metadataLen == 0 ) {
      return;
    }
    _metadata = new String( _recordData, 4, metadataLen - 1, CoverageUtil.getNativeEncoding() );
  }

  /**
   * Reads mode and version as two unsigned shorts, then the unique id from the bytes after them.
   * Each mode accepts exactly one version (0x2001 with 6, 0x2022 with 7, 0x2024 with 8), and any
   * other pair throws.
   */
  private boolean checkHeaderData() throws MapReaderException {
    _headerMode = RecordReader.makeUnsignedShort( _recordData );
    _headerVersion = RecordReader.extractUnsignedShort( _recordData, 2 );
    boolean correct = ((_headerMode == _HEADER_MODE_2001) && (_headerVersion >= _MIN_HEADER_VERSION_2001) &&
                       (_headerVersion <= _MAX_HEADER_VERSION_2001)) ||
                      ((_headerMode == _HEADER_MODE_2022) && (_headerVersion >= _MIN_HEADER_VERSION_2022) &&
                       (_headerVersion <= _MAX_HEADER_VERSION_2022)) ||
                      ((_headerMode == _HEADER_MODE_2024) && (_headerVersion >= _MIN_HEADER_VERSION_2024) &&
                       (_headerVersion <= _MAX_HEADER_VERSION_2024));
    // The id is stored before the format check, so it is logged even when the header is rejected.
    byte[] uniqueIdBytes = RecordReader.extractBytes( _recordData, 4, 8 );
    _uniqueId = new MapUniqueId( uniqueIdBytes );
    Logger.getLogger()
      .debug( "Coverage data file (.map) header: mode=" + Integer.toHexString( _headerMode ) + ", version=" +
              Integer.toHexString( _headerVersion ) + ", correct=" + correct + ", translationUnitId=" + _uniqueId );
    // Throws instead of returning false, so the returned value is always true.
    if( !correct ) {
      throw new MapReaderException( "Unsupported format of coverage data file: " + _mapFile.getAbsolutePath() +
                                    " (" + _headerMode + "." + _headerVersion + ")" );
    }
    return correct;
  }

  /**
   * Layout: a 4-byte path length, the path bytes (the last counted byte is not decoded), then a
   * 4-byte file id at offset 4 plus the length. The path is mapped and pooled before it is cached
   * under its id.
   */
  private void readFileData() {
    int pathLen = RecordReader.makeInt( _recordData );
    String path = _connector.getStringFromPool(
      _mapper.map( new String( _recordData, 4, pathLen - 1, CoverageUtil.getNativeEncoding() ) ) );
    Integer id = CoverageUtil.getIntegerFromPool( RecordReader.extractInt( _recordData, 4 + pathLen ) );
    Logger.getLogger().debug( "Coverable file detected - may be ignored later: " + path );
    File file = new File( path );
    // A repeated id replaces the earlier file in the cache, so later locations using that id
    // resolve to the newer path.
    File previousFile = _fileCache.put( id, file );
    if( previousFile != null ) {
      Logger.getLogger().warn( "Duplicated coverable file id detected: " + id );
      Logger.getLogger().warn( "1. Current coverable file: " + path );
      Logger.getLogger().warn( "2. Previous coverable file (will be ignored): " + previousFile.toString() );
    }
    else if( _connector.getNonExistingFilesFoundInStaticMap() != null && !file.exists() &&
             !path.matches( "(?i).*[/\\\\]parasoft.*[/\\\\]parasoft.*" ) ) {
      // Only reached for ids seen for the first time, when the file is missing and its path does
      // not match the fixed directory pattern above.
      if( _mapFileName != null && path.contains( _mapFileName ) ) {
        // paths containing the map file name are marked with a leading space
        _connector.getNonExistingFilesFoundInStaticMap().add( ' ' + path );
      }
      else {
        _connector.getNonExistingFilesFoundInStaticMap().add( path );
      }
    }
  }

  /**
   * Walks a variable layout with a running offset: name length and name, an optional display-name
   * section, the function id, two unused ints, the path count, one unused int, the fast-coverage
   * offset, then a source range. An out-of-scope range drops the function and records its id as
   * filtered.
   */
  private void readFunctionData() {
    int offsetIndex = 0;
    int nameLen = RecordReader.makeInt( _recordData );
    offsetIndex += 4;
    String name = new String( _recordData, offsetIndex, nameLen - 1, CoverageUtil.getNativeEncoding() );
    offsetIndex += nameLen;

    String displayName;
    // Older formats have no display-name section, so the offsets of all later fields depend on
    // this check.
    if( _headerMode >= _HEADER_MODE_2022 && _headerVersion >= _DEMANGLED_NAMES_HEADER_VERSION ) {
      int displayNameLen = RecordReader.extractInt( _recordData, offsetIndex );
      offsetIndex += 4;
      displayName = _connector.readFunctionDisplayName()
        ? new String( _recordData, offsetIndex, displayNameLen - 1, CoverageUtil.getNativeEncoding() )
        : null;
      offsetIndex += displayNameLen;
    }
    else {
      displayName = null;
    }

    int funcId = RecordReader.extractInt( _recordData, offsetIndex );
    offsetIndex += 4;
    // unused field
    offsetIndex += 4;
    // unused field
    offsetIndex += 4;
    int pathsNo = RecordReader.extractInt( _recordData, offsetIndex );
    offsetIndex += 4;
    // unused field
    offsetIndex += 4;
    int offset = RecordReader.extractInt( _recordData, offsetIndex );
    offsetIndex += 4;
    // The range needs both ends in scope; if either end is outside, it returns null.
    SourceRange range = buildSourceRange( _recordData, offsetIndex );
    if( range != null ) {
      _currentFunction = new Function( range, pathsNo );
      _currentFunction.setDisplayName( displayName );

      // The function key is built from the project path of its begin file, or from that file's own
      // path when the connector finds no project.
      String sProjectPath = _connector.getProjectPath( _currentFunction.getRange().getBeginLocation().getFile() );
      if( sProjectPath != null ) {
        name = _connector.getStringFromPool( CoverageUtil.createFunctionId( sProjectPath, name ) );
      }
      else {
        name = _connector.getStringFromPool( CoverageUtil.createFunctionId(
          _currentFunction.getRange().getBeginLocation().getFile().getPath(), name ) );
      }

      _currentFunctionName = name;
      _currentFunctionFastCoverageTableOffset = offset;
      _currentFunctionFastCoverageTabElements = null;
      _functionIds.put( CoverageUtil.getIntegerFromPool( funcId ), name );
      _functions.put( name, _currentFunction );

      // The index counts every function record so far, kept or filtered. For example, with table
      // offset 100, one filtered and this the second kept function, the entry is at 100+2+1-1=102
      // with size 1.
      if( _fastFuncCovTabSize > 0 ) {
        addFastCoverageTabElement( 1, _fastFuncCovTabOffset + _functions.size() + _filteredFunctionIds.size() - 1,
          1 );
      }
    }
    else {
      // Clearing the current function makes the following element records be ignored until the
      // next kept function.
      _currentFunction = null;
      _currentFunctionName = null;
      _currentFunctionFastCoverageTableOffset = 0;
      _currentFunctionFastCoverageTabElements = null;
      _filteredFunctionIds.add( CoverageUtil.getIntegerFromPool( funcId ) );
    }
  }

  private void readStatementData() {
    int id = RecordReader.makeInt( _recordData );
    SourceRange range = buildSourceRange( _recordData, 4 );
    if( range != null ) {
      Element statement = new Element( range );
      _currentFunction.addStatement( id, statement );
    }
  }

  /**
   * Fixed layout: range at bytes 4..27, flags at 30, entry count at 40, exit count at 44, and exit
   * block ids every 4 bytes from 48. Collecting the exits in a set drops duplicate targets and
   * does not keep their order.
   */
  private void readBlockData() {
    int id = RecordReader.makeInt( _recordData );
    SourceRange range = buildSourceRange( _recordData, 4 );
    if( range != null ) {
      int flags = RecordReader.extractUnsignedShort( _recordData, 30 );
      int entriesNo = RecordReader.extractInt( _recordData, 40 );
      int exitsNo = RecordReader.extractInt( _recordData, 44 );
      Set<Integer> transitions = new HashSet<Integer>();
      for( int i = 0; i < exitsNo; i++ ) {
        transitions
          .add( CoverageUtil.getIntegerFromPool( RecordReader.extractInt( _recordData, 48 + 4 * i ) ) );
      }

      _currentFunction.addBlock( id, new Block( id, range, flags, entriesNo,
        toIntArray( transitions.toArray( new Integer[transitions.size()] ) ) ) );
    }
  }

  /**
   * Conditions are stored under their unique id. The local id, previous local id and decision id
   * are kept inside the condition so it can be linked to the others.
   */
  private void readConditionData() {
    int localId = RecordReader.makeInt( _recordData );
    int uniqueId = RecordReader.extractInt( _recordData, 4 );
    int decisionId = RecordReader.extractInt( _recordData, 8 );
    int prevLocalId = RecordReader.extractInt( _recordData, 12 );
    int flags = RecordReader.extractInt( _recordData, 16 );
    SourceRange range = buildSourceRange( _recordData, 20 );
    if( range != null ) {
      _currentFunction.addCondition( uniqueId,
        new Condition( decisionId, localId, prevLocalId, flags, range ) );
    }
  }

  private static final int _DECISION_STRUCTURE_UNKNOWN_OPERAND = 0;

  /**
   * Layout: id, decision id, kind and subkind as shorts, operand count, the operands, then a short
   * flag placed right after them. Operands refer to structures read earlier in the same set by id,
   * so children have to come before their parents.
   */
  private void readDecisionStructure() {
    int id = RecordReader.makeInt( _recordData );
    int decisionId = RecordReader.extractInt( _recordData, 4 );
    int kind = RecordReader.extractUnsignedShort( _recordData, 8 );
    int subkind = RecordReader.extractUnsignedShort( _recordData, 10 );
    int operandsCnt = RecordReader.extractInt( _recordData, 12 );

    // Rejects counts whose operands cannot fit in the record; for example, a 28-byte record allows
    // at most 2 operands.
    if( operandsCnt * 4 > _recordData.length - 20 ) {
      Logger.getLogger().error( "DecisionStructure record corrupted, decisionID: " + decisionId +
                                ", function: " + _currentFunctionName );
      return;
    }
    int[] operands = new int[operandsCnt];

    for( int i = 0; i < operandsCnt; ++i ) {
      operands[i] = RecordReader.extractInt( _recordData, 16 + i * 4 );
    }

    // Id 1 starts a new set, so ids from the previous decision cannot be resolved as children.
    if( id == 1 ) {
      // this is the first DecisionStructure in set
      _currentDecisionStructureMap.clear();
    }

    boolean isSimpleConditionRef = RecordReader.extractUnsignedShort( _recordData, 16 + operandsCnt * 4 ) > 0;
    DecisionStructure decisionStructure = new DecisionStructure( id, decisionId, kind, subkind, operands,
      isSimpleConditionRef );
    _currentDecisionStructureMap.put( id, decisionStructure );
    Decision decision = _currentFunction.getDecision( decisionId );
    if( decision == null ) {
      Logger.getLogger()
        .error( "No decision found for decision structure [" + decisionStructure.toString() + "], function " +
                _currentFunction.getDisplayName() );
      return;
    }
    // Every structure read for a decision is passed to it as root.
    decision.setDecisionStructureRoot( decisionStructure );

    if( isSimpleConditionRef ) {
      return;
    }

    // When the flag marks a simple condition reference, the operands are not linked as children.
    // Otherwise operand 0 adds a null child and an id that cannot be found is skipped.
    for( int operand : operands ) {
      if( _DECISION_STRUCTURE_UNKNOWN_OPERAND == operand ) {
        decisionStructure.addChild( null );
      }
      else {
        DecisionStructure child = _currentDecisionStructureMap.get( operand );
        if( child != null ) {
          decisionStructure.addChild( child );
        }
      }
    }
  }

  /**
   * The flag at byte 12 is true only for the value 1, and the range starts at byte 14.
   */
  private void readDecisionData() {
    int id = RecordReader.makeInt( _recordData );
    int branchId = RecordReader.extractInt( _recordData, 4 );
    int conditionsNo = RecordReader.extractInt( _recordData, 8 );
    boolean optymalizedDecision = RecordReader.extractUnsignedShort( _recordData, 12 ) == 1;
    SourceRange range = buildSourceRange( _recordData, 14 );
    if( range != null ) {
      _currentFunction.addDecision( id, new Decision( id, branchId, conditionsNo, optymalizedDecision, range ) );
    }
  }

  private void readBranchData() {
    int id = RecordReader.makeInt( _recordData );
    int decisionId = RecordReader.extractInt( _recordData, 4 );
    int resultBlockId = RecordReader.extractInt( _recordData, 8 );
    _currentFunction.addBranch( id, new Branch( decisionId, resultBlockId ) );
  }

  private void readCallData() {
    int id = RecordReader.makeInt( _recordData );
    SourceRange range = buildSourceRange( _recordData, 4 );
    if( range != null ) {
      _currentFunction.addCall( id, new Call( id, range ) );
    }
  }

  /**
   * Type 1 sets the table used for the function entries added in readFunctionData. Other types are
   * placed relative to the current function; for example, function offset 40 and local offset 8
   * give 48. With no current function, they are dropped.
   */
  private void readFastCoverageData() {
    int covType = RecordReader.makeInt( _recordData );
    int localOffset = RecordReader.extractInt( _recordData, 4 );
    int size = RecordReader.extractInt( _recordData, 8 );
    if( 1 == covType ) {
      _fastFuncCovTabOffset = localOffset;
      _fastFuncCovTabSize = size;
    }
    else if( _currentFunction != null ) {
      addFastCoverageTabElement( covType, _currentFunctionFastCoverageTableOffset + localOffset, size );
    }
  }

  /**
   * The list is created and registered under the current function name on its first use, and reset
   * to null for each new function.
   */
  private void addFastCoverageTabElement( int covType, int offset, int size ) {
    if( _currentFunctionFastCoverageTabElements == null ) {
      _currentFunctionFastCoverageTabElements = new ArrayList<FastCoverageTabElement>();
      _fastCoverageTabElements.put( _currentFunctionName, _currentFunctionFastCoverageTabElements );
    }
    _currentFunctionFastCoverageTabElements.add( new FastCoverageTabElement( covType, offset, size ) );
  }

  /**
   * Each location is 12 bytes: file id, line and column. It is null when a scope is set and the
   * cached file for that id is not in it.
   */
  private SourceLocation buildSourceLocation( byte[] data, int pos ) {
    int fileId = RecordReader.extractInt( data, pos );
    int lineNo = RecordReader.extractInt( data, pos + 4 );
    int columnNo = RecordReader.extractInt( data, pos + 8 );

    File file = getFile( fileId );
    if( _connector.getFilesInScope() == null || _connector.getFilesInScope().contains( file ) ) {
      return new SourceLocation( getFile( fileId ), lineNo, columnNo );
    }
    return null;
  }

  private File getFile( int id ) {
    return _fileCache.get( CoverageUtil.getIntegerFromPool( id ) );
  }

  /**
   * The end location follows 12 bytes after the begin location, so a range takes 24 bytes.
   */
  private SourceRange buildSourceRange( byte[] data, int pos ) {
    SourceLocation begin = buildSourceLocation( data, pos );
    SourceLocation end = buildSourceLocation( data, pos + 12 );
    return begin != null && end != null ? new SourceRange( begin, end ) : null;
  }

  /**
   * Unboxes element by element; a null element would throw.
   */
  private static int[] toIntArray( Integer[] array ) {
    int[] result = new int[array.length];
    for( int i = 0; i < array.length; i++ ) {
      result[i] = array[i].intValue();
    }
    return result;
  }
}
