package com.ellelia.xtest.cpp.util.coverage.statical;

import com.ellelia.xtest.cpp.util.ObjectPool;
import com.ellelia.xtest.cpp.util.scope.DefaultProjectDataComputer;
import com.ellelia.xtest.cpp.util.scope.FileProjectInfo;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static coverage MAP file reader
 */
public class MapReader {
    // Parsed objects storage:
    private Function _currentFunction = null;
    /**
     * Name and table offset of the function whose records are being read; fast coverage elements
     * are filed under this name and offset by it.
     */
    private String _currentFunctionName = null;
    private int _currentFunctionFastCoverageTableOffset = 0;
    /**
     * Lazily created per function and reset to null by addFunction, so each function gets its own
     * list in _fastCoverageTabElements.
     */
    private List<FastCoverageTabElement> _currentFunctionFastCoverageTabElements = null;

    private final Map<String, Function> _functions = new HashMap<String, Function>();
    private final Map<Integer, String> _functionIds = new HashMap<Integer, String>();
    private final Map<Integer, String> _paths = new HashMap<Integer, String>();
    /**
     * Keyed by path; only the first File seen for a path is stored, so ids that repeat a path
     * share one File instance.
     */
    private final Map<String, File> _fileCache = new LinkedHashMap<String, File>();
    /**
     * Cached per File so the project path lookup is done once per source file rather than once per
     * function.
     */
    private final Map<File, String> _projectPathCache = new HashMap<File, String>(); // file -> project_path/file_relative_path
    private final Map<String, List<FastCoverageTabElement>> _fastCoverageTabElements =
        new HashMap<String, List<FastCoverageTabElement>>();

    /**
     * Ids of functions whose range fell outside the scope; they still take a slot when the
     * function coverage table position is computed.
     */
    private final Set<Integer> _filteredFunctionIds = new HashSet<Integer>(); // 'lazy' filtered out functions from collecting

    private final Set<File> _filesInScope;

    // Object pooling:
    private ObjectPool<String> _strPool = null;

    // Record data:
    private byte[] _recordData;

    // Header data:
    private int _version = 0;
    private MapUniqueId _uniqueId = null;

    // Total function coverage table offset (0 if function coverage not included). For fast coverage processing.
    private int _fastFuncCovTabOffset = 0;

    // Total function coverage table size. For fast coverage processing.
    private int _fastFuncCovTabSize = 0;

    private final boolean _collectFilesOnly;

    private final DefaultProjectDataComputer _projectDataComputer;

    // Tags:
    private static final int _TAG_HEADER        = 0x2000;

    private static final int _TAG_FILE          = 0x2002;
    private static final int _TAG_FUNCTION      = 0x2003;
    private static final int _TAG_STATEMENT     = 0x2004;
    private static final int _TAG_BLOCK         = 0x2005;
    private static final int _TAG_CONDITION     = 0x2007;
    private static final int _TAG_DECISION      = 0x2008;
    private static final int _TAG_BRANCH        = 0x2009;
    private static final int _TAG_FAST_COV      = 0x200a;
    private static final int _TAG_CALL          = 0x200b;

    // Header constants:
    private static final int _CORRECT_HEADER_MODE    = 0x2001;
    /**
     * Headers below this version make checkHeaderData fail, which stops reading the whole file.
     */
    private static final int _MINIMAL_HEADER_VERSION = 6; // Insure minimal version


    /**
     * Constructor: read data
     * @param mapFile  MAP file (file path)
     * @param strPool  string pool for storing strings (mainly function names)
     * @param collectFilesOnly  will collect only data on file level (no parsing of the function data)
     * @param filesInScope  data for files not in specified list
     *           will not be collected. <code>null</code> means collect data for all files
     * @param context  the current context
     */
    public MapReader(
                    File mapFile,
                    ObjectPool<String> strPool,
                    boolean collectFilesOnly,
                    Set<File> filesInScope,
                    IResultsServiceContext context )
    {
        // Read MAP file:
        Logger.getLogger().info( "Coverage - reading static data file: " + mapFile );

        _strPool = strPool;
        _collectFilesOnly = collectFilesOnly;
        _filesInScope = filesInScope;
        _projectDataComputer = new DefaultProjectDataComputer( context.getPreferences() );

        RecordReader reader = null;

        try
        {
            reader = new RecordReader( mapFile );

            boolean bResult = false;

            // Reading goes on until the stream ends, a record is corrupt, the header is rejected,
            // or files-only mode reaches the first non-file record.
            do
            {
                _recordData = reader.readRecord();
                bResult = (_recordData != null);

                if( bResult )
                {
                    // Process the data:
                    bResult = interpretRecordData();
                }
            }
            while( bResult );
        }
        catch( IOException e )
        {
            Logger.getLogger().error( "IOException while reading static coverage data " + e );
        }
        finally
        {
            // The reader is closed even when reading throws.
            if( reader != null )
            {
                reader.close();
            }
        }

        Logger.getLogger().info( "Coverage - finished reading static data file." );
    }


    /**
     * Returns MAP unique id
     * @return MAP unique id
     */
    public MapUniqueId getUniqueId()
    {
        return _uniqueId;
    }


    /**
     * Returns map of functions in MAP file: function name --> Function
     * @return map of functions in MAP file: function name --> Function
     */
    public Map<String, Function> getFunctions()
    {
        return _functions;
    }


    /**
     * Returns function ids to function names map
     * @return function ids to function names map
     */
    public Map<Integer, String> getFunctionIdToNameMap()
    {
        return _functionIds;
    }


    /**
     * Returns fast coverage tab. elements map
     * @return fast coverage tab. elements map
     */
    public Map<String, List<FastCoverageTabElement>> getFastCoverageTabElements()
    {
        return _fastCoverageTabElements;
    }


    /**
     * Returns files from the files cache
     * @return files from the files cache
     */
    public Collection<File> getFiles()
    {
        return _fileCache.values();
    }


    /**
     * Returns functions ids excluded from coverage data collection
     * @return functions ids excluded from coverage data collection
     */
    public Set<Integer> getFilteredFunctionIds()
    {
        return _filteredFunctionIds;
    }


    /**
     * Adds function
     * @param name  function name
     * @param funcId  function's id
     * @param fastCoverTabOffset  function's offset in fast coverage table
     * @param element  function
     * @return function (to make it useful to return it after adding to map)
     */
    private Function addFunction( String name, int funcId, int fastCoverTabOffset, Function element )
    {
        // calculate project specific function identifier:
        String sProjectPath = _projectPathCache.get( element.getRange().getBeginLocation().getFile() );

        // On a cache miss the id falls back to the absolute path when the file has no project
        // info.
        if( sProjectPath == null ) {

            FileProjectInfo fileInfo = _projectDataComputer.getFileProjectInfo( element.getRange().getBeginLocation().getFile() );
            if( fileInfo != null ) {
                sProjectPath = fileInfo.getProjectInfo().getProjectPath() + "/" + fileInfo.getProjectRelativeFilePath() ;
            } else {
                sProjectPath = element.getRange().getBeginLocation().getFile().getAbsolutePath();
            }
        }
        // The key is built from project path, begin line and raw name, so overloads or same-named
        // functions in different files stay apart.
        name = _strPool.get( CoverageUtil.createFunctionId(
            sProjectPath, String.valueOf(element.getRange().getBeginLocation().getLine()), name ) );

        // Stored after the name is built so later functions from the same file reuse the path.
        _projectPathCache.put(  element.getRange().getBeginLocation().getFile(), sProjectPath );
        _currentFunctionName = name;
        _currentFunctionFastCoverageTableOffset = fastCoverTabOffset;
        _currentFunctionFastCoverageTabElements = null;

        // A later function with the same id or key replaces the earlier entry.
        _functionIds.put( CoverageUtil.getIntegerFromPool( funcId ), name );

        _functions.put( name, element );
        return element;
    }


    /**
     * Adds file
     * @param path  file path
     * @param id  unique file's id
     */
    private void addFile( String path, int id )
    {
        File file = new File(path);

        _paths.put( CoverageUtil.getIntegerFromPool( id ), path );

        if( !_fileCache.containsKey( path ) )
        {
            _fileCache.put( path, file );
        }
    }


    /**
     * Interpret data from current record (header/file/function record)
     * @return <code>true</code> if data were successfully parsed and
     * <code>false</code> if reading process should be stopped
     */
    private boolean interpretRecordData()
    {
        int recordTag = RecordReader.getRecordTag( _recordData );

        if( recordTag == _TAG_HEADER )
        {
            // Read header if this was a header record:
            return checkHeaderData();
        }

        if( recordTag == _TAG_FILE)
        {
            // Read file data if file data tag was read:
            readFileData();
            return true;
        }

        // File records are expected before function data; in files-only mode the first non-file,
        // non-header record ends reading.
        if (_collectFilesOnly)
        {
            // Stop analysis of functions
            return false;
        }

        if (recordTag == _TAG_FUNCTION)
        {
            // Read function data if function data tag was read:
            readFunctionData();
            return true;
        }

        // Records after a function that was filtered out, or before any function, are skipped
        // until the next function record.
        if (_currentFunction==null)
        {
            // Undefined function record - ignoring the rest of rows
            return true;
        }

        switch( recordTag )
        {
            case _TAG_STATEMENT: // Read descriptions of program statements:
                readStatementData();
                break;
            case _TAG_BLOCK: // Read descriptions of program blocks
                readBlockData();
                break;
            case _TAG_CONDITION: // Read descriptions of program conditions
                readConditionData();
                break;
            case _TAG_DECISION: // Read descriptions of program decisions
                readDecisionData();
                break;
            case _TAG_BRANCH: // Read descriptions of program branches
                readBranchData();
                break;
            case _TAG_FAST_COV: // Read function's fast coverage info
                readFastCoverageData();
                break;
            case _TAG_CALL: // Read call info
                readCallData();
                break;
            default: // No such record
                Logger.getLogger().warn( "Unknown record spotted!" );
                break;
        }

        return true;
    }


    /**
     * Checks header data
     * @return true if header structure/version is OK, otherwise false
     */
    private boolean checkHeaderData()
    {
        // Header layout: mode (2 bytes), version (2 bytes), then an 8-byte unique id, all
        // little-endian.
        int mode = RecordReader.makeUnsignedShort( _recordData );

        _version = RecordReader.extractUnsignedShort( _recordData, 2 );

        // Check the correctness of the header:
        boolean versionOk = (mode == _CORRECT_HEADER_MODE && _version >= _MINIMAL_HEADER_VERSION);

        // Read unique id from header:
        byte[] uniqueIdBytes = RecordReader.extractBytes( _recordData, 4, 8 );
        _uniqueId = new MapUniqueId( uniqueIdBytes );

        // Log header data:
        Logger.getLogger().info(
                  "Insure Static Coverage Header: mode=" + Integer.toHexString( mode )
                + ", version=" + Integer.toHexString( _version ) + ", correct=" + versionOk
                + ", translationUnitId=" + _uniqueId );

        return versionOk;
    }


    /**
     * Reads file record data
     */
    private void readFileData()
    {
        int pathLen = RecordReader.makeInt( _recordData ); // path length

        // The stored length counts a trailing terminator, which is dropped; e.g. pathLen 5 reads 4
        // characters. The file id follows at 4 + pathLen.
        String path = _strPool.get( new String( _recordData, 4, pathLen - 1 ) ); // path

        int id = RecordReader.extractInt( _recordData, 4 + pathLen ); // file id

        addFile( path, id );
    }


    /**
     * Reads function record data
     */
    private void readFunctionData()
    {
        int nameLen = RecordReader.makeInt( _recordData ); // function name length

        String name = new String( _recordData, 4, nameLen - 1 ); // function name

        int funcId = RecordReader.extractInt( _recordData, 4 + nameLen );

        // Field offsets are relative to the end of the name; the 4 bytes after the id and the 4
        // bytes after pathsNo are not read here.
        int pathsNo = RecordReader.extractInt( _recordData, 4 + nameLen + 12 );  // function paths number (complexity)

        int offset = RecordReader.extractInt( _recordData, 4 + nameLen + 20 );

        SourceRange range = buildSourceRange( _recordData, 4 + nameLen + 24 );  // function source code range

        if( range != null ) {

            _currentFunction = addFunction( name, funcId, offset, new Function( range, pathsNo ));

            if( _fastFuncCovTabSize > 0 ) {

                // Every function, kept or filtered, takes one slot in the function coverage table,
                // so this index counts both; e.g. table offset 100, with 2 kept and 1 filtered
                // functions gives 102.
                addFastCoverageTabElement( 1, _fastFuncCovTabOffset + _functions.size() + _filteredFunctionIds.size() - 1, 1 );
            }

        } else {

            _currentFunction = null;
            _filteredFunctionIds.add( CoverageUtil.getIntegerFromPool( funcId ) );
        }
    }


    /**
     * Reads statement data
     */
    private void readStatementData()
    {
        // Read data in pairs straight from data structure:

        int id = RecordReader.makeInt( _recordData ); // statement id
        SourceRange range = buildSourceRange( _recordData, 4 );  // statement range

        if( range != null ) {

            Element statement = new Element( range );
            _currentFunction.addStatement( id, statement );
        }
    }


    /**
     * Reads block data
     */
    private void readBlockData()
    {
        int id = RecordReader.makeInt( _recordData ); // block id

        SourceRange range = buildSourceRange( _recordData, 4 ); // block range

        if( range != null ) {

            // Flags, entry count and exit list sit at fixed offsets after the 24-byte range; exit
            // ids start at 48, 4 bytes each.
            int flags = RecordReader.extractUnsignedShort( _recordData, 30 ); // block flags

            int entriesNo = RecordReader.extractInt( _recordData, 40 ); // number of entries

            int exitsNo = RecordReader.extractInt( _recordData, 44 ); // number of exits

            // The set drops duplicate exits, so the resulting array may be shorter than exitsNo
            // and its order is not defined.
            Set<Integer> transitions = new HashSet<Integer>();
            for( int i = 0; i < exitsNo; i++ )
            {
                transitions.add( CoverageUtil.getIntegerFromPool( RecordReader.extractInt( _recordData, 48 + 4*i ) ));
            }

            _currentFunction.addBlock( id,
                new Block( id, range, flags, entriesNo, toIntArray(
                    transitions.toArray( new Integer[transitions.size()] ) ) ) );
        }
    }


    /**
     * Converts array of Integers to array of ints
     * @param array array of Integers
     * @return array of ints
     */
    private static int[] toIntArray( Integer[] array ) {

        int[] result = new int[ array.length ];
        for( int i = 0; i < array.length; i++ ) {
            result[ i ] = array[ i ];
        }
        return result;
    }


    /**
     * Reads condition data
     */
    private void readConditionData()
    {
        int localId = RecordReader.makeInt( _recordData ); // local condition id
        int uniqueId = RecordReader.extractInt( _recordData, 4 ); // unique condition id
        int decisionId = RecordReader.extractInt( _recordData, 8 ); // decision id
        int prevLocalId = RecordReader.extractInt( _recordData, 12 ); // prev. local condition id
        int flags = RecordReader.extractInt( _recordData, 16 ); // flags

        SourceRange range = buildSourceRange( _recordData, 20 ); // condition range

        if( range != null ) {
            _currentFunction.addCondition( uniqueId, new Condition( decisionId, localId, prevLocalId, flags, range ) );
        }
    }


    /**
     * Reads decision data
     */
    private void readDecisionData()
    {
        int id = RecordReader.makeInt( _recordData ); // decision id

        int branchId = RecordReader.extractInt( _recordData, 4 ); // branch id

        int conditionsNo = RecordReader.extractInt( _recordData, 8 ); // conditions number

        boolean optymalizedDecision = RecordReader.extractUnsignedShort( _recordData, 12 ) == 1; // decision optymalized - 'true' or 'false'

        SourceRange range = buildSourceRange( _recordData, 14 ); // decision range

        if( range != null ) {
            _currentFunction.addDecision( id , new Decision( id, branchId, conditionsNo, optymalizedDecision, range ) );
        }
    }


    /**
     * Reads branch data
     */
    private void readBranchData()
    {
        int id = RecordReader.makeInt( _recordData ); // branch id

        int decisionId = RecordReader.extractInt( _recordData, 4 ); // decision id

        int resultBlockId = RecordReader.extractInt( _recordData, 8 ); // result block id

        _currentFunction.addBranch( id, new Branch( decisionId, resultBlockId ));
    }


    /**
     * Reads call data
     */
    private void readCallData()
    {
        int id = RecordReader.makeInt( _recordData ); // call id

        SourceRange range = buildSourceRange( _recordData, 4 ); // call range

        if( range != null ) _currentFunction.addCall( id, new Call( id, range ));
    }


    /**
     * Reads fast coverage info
     */
    private void readFastCoverageData()
    {
        int covType = RecordReader.makeInt( _recordData ); // .. coverage type: 1 -> function

        int localOffset = RecordReader.extractInt( _recordData, 4 ); // coverage table offset

        int size = RecordReader.extractInt( _recordData, 8 ); // .. coverage table size

        // Type 1 gives the whole function table; other types are stored relative to the current
        // function's table offset.
        if( covType == 1 ) {  // function coverage table info

            _fastFuncCovTabOffset = localOffset;
            _fastFuncCovTabSize = size;

        } else {

            addFastCoverageTabElement( covType, _currentFunctionFastCoverageTableOffset + localOffset, size );
        }
    }


    /**
     * Add fast coverage info tab. element
     * @param covType Coverage type
     * @param offset Offset
     * @param size Size
     */
    private void addFastCoverageTabElement( int covType, int offset, int size )
    {
        if( _currentFunctionFastCoverageTabElements == null ) {

            _currentFunctionFastCoverageTabElements = new ArrayList<FastCoverageTabElement>();
            _fastCoverageTabElements.put( _currentFunctionName, _currentFunctionFastCoverageTabElements );
        }

        _currentFunctionFastCoverageTabElements.add( new FastCoverageTabElement( _currentFunctionName, covType, offset, size ));
    }


    /*
     * Builds source location structure from bytes
     */
    private SourceLocation buildSourceLocation( byte[] data, int pos )
    {
        int fileId = RecordReader.extractInt( data, pos );
        int lineNo = RecordReader.extractInt( data, pos + 4 );
        int columnNo = RecordReader.extractInt( data, pos + 8 );

        File file = getFile( fileId );

        // A location in a file outside the scope gives null, and that makes the whole range null,
        // so the element is dropped.
        if( _filesInScope == null || _filesInScope.contains( file ))
        {
            return new SourceLocation( getFile( fileId ), lineNo, columnNo );
        }

        // Filter out elements from files not in scope:
        return null;
    }


    /**
     * Returns file from cache
     * @param id  file id
     * @return file (if exists in cache) or <code>null</code>
     */
    private File getFile( int id )
    {
        // An unknown id gives null, since no file record registered it.
        return _fileCache.get( _paths.get( CoverageUtil.getIntegerFromPool( id ) ) );
    }


    /*
     * Builds source range structure from bytes
     */
    private SourceRange buildSourceRange( byte[] data, int pos )
    {
        SourceLocation begin = buildSourceLocation( data, pos );
        // A location is 12 bytes (file id, line, column), so the end follows the begin 12 bytes
        // later.
        SourceLocation end = buildSourceLocation( data, pos + 12 );

        if( begin != null && end != null ) {

            return new SourceRange( begin, end );

        } else {

            return null;
        }
    }
}
