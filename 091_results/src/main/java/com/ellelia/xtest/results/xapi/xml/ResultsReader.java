package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.common.locations.ITestableInputLocationMatcher;
import com.ellelia.xtest.common.xml.SAXIncompatibleVersionException;
import com.ellelia.xtest.common.xml.SAXInterruptException;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IViolation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ResultsReader is a SAX handler used for parsing results xml files.
 */
public class ResultsReader extends DefaultHandler
{
  /** Creator of the results handled by this reader. */
  private IResultSAXReader         _reader                     = null;
  /** Creator of results versions. */
  private ContentHandler           _versionsReader             = null;
  /** Creator of locations. */
  private ResultLocationsReader        _locationsReader                = null;
  /** Indicator whether locations are currently being read or not. */
  private boolean                  _bReadingLocations          = false;
  /** List of read results. */
  private List<IResult>                _readResults                    = null;
  /** Array of results violation keys to their violations. */
  private String[]                 _asViolationKeys            = null;
  /** Index to _asViolationKeys array used to retrieve next violation on read results list. */
  private int                      _keysIdx                    = 0;
  /** Map of read violations (results) by their violation keys. */
  private Map<String, IViolation>  _readViolationsMap          = null;
  /** Path of current report. */
  private String                   _sPath                      = null;
  /** Xml storage allocated for given xml result data. */
  private IResultXmlStorage        _storage                    = null;
  /** True if result storage is compatible or if version of storage has been
      correctly overridden. */
  private boolean                  _bIsStorageCompatible       = true;
  /** Current version of results. */
  private int                      _version                    = 0;
  /**
   * When set, each result is built with the modification info found for its violation key.
   */
  private IViolationModificationInfoProvider _modificationInfoProvider = null;
  /**
   * Null until a VersionInfos element starts, so the constructor version applies until then.
   */
  private ResultVersionsManager    _versionsManager            = null;
  /** Number of nested levels where IResults are present. Usually this is 2 since
      it would be <ResultInfo> (IResult) with nested <IViolation> elements. */
  private int                      _resultsLevel               = DEFALUT_RESULTS_LEVEL;
  /** List of all elements that are currently on stack. */
  private List<String>                 _parentElemNamesStack           = null;
  /**
   * Storages keyed by the resultId attribute of ResultInfo.
   */
  private Map<String, IResultXmlStorage>         _resultStorageMap           = null;
  /** Flag indicating that only versions should be read. */
  private boolean                  _bReadVersionsOnly          = false;
  /**
   * Handed to every ResultLocationsReader created at a Locations element; may be null.
   */
  private ITestableInputLocationMatcher _locationMatcher             = null;

  /** Constant for default results level. */
  public static final int          DEFALUT_RESULTS_LEVEL       = 2;

  //////////////////////////////////////////////////////////////////////
  // PUBLIC API
  //////////////////////////////////////////////////////////////////////

  public ResultsReader(
    int version,
    Map<String, IResultXmlStorage> resultStorageMap)
  {
    _readResults = new ArrayList<>();
    _readViolationsMap = new HashMap<>();
    _parentElemNamesStack = new ArrayList<>();
    _resultStorageMap = resultStorageMap;
    _version = version;
  }

  public ResultsReader(
    int version,
    Map<String, IResultXmlStorage> resultStorageMap,
    int resultsLevel)
  {
    this(version, resultStorageMap);
    _resultsLevel = resultsLevel;
  }

  public ResultsReader(
    int version,
    Map<String, IResultXmlStorage> resultStorageMap,
    int resultsLevel,
    boolean bReadVersionsOnly)
  {
    this(version, resultStorageMap, resultsLevel);
    _bReadVersionsOnly = bReadVersionsOnly;
  }

  /**
   * Sets the same fields as the first constructor and keeps the default results level.
   */
  public ResultsReader(
    int version,
    Map<String, IResultXmlStorage> resultStorageMap,
    IViolationModificationInfoProvider modificationInfoProvider )
  {
    _readResults = new ArrayList<>();
    _readViolationsMap = new HashMap<>();
    _parentElemNamesStack = new ArrayList<>();
    _resultStorageMap = resultStorageMap;
    _version = version;
    _modificationInfoProvider = modificationInfoProvider;
  }

  public ResultsReader( 
    int version,
    Map<String, IResultXmlStorage> resultStorageMap,
    IViolationModificationInfoProvider modificationInfoProvider,
    int resultsLevel )
  {
    this( version, resultStorageMap, modificationInfoProvider );
    _resultsLevel = resultsLevel;
  }

  /////////////////////////////////////////////////////////////////////////
  ///////////////////////////////PUBLIC////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////

  /**
   * If non-null, file locations will be updated from external locations.
   * @param locationMatcher location matcher used when reading results.
   */
  public void setLocationMatcher(ITestableInputLocationMatcher locationMatcher)
  {
    _locationMatcher = locationMatcher;
  }

  /**
   * Provides all results read by reader.
   * Returns an empty array if no results have been read.
   * @return read results
   */
  public IResult[] getReadResults()
  {
    // Sized exactly, so an empty array is returned when nothing was read.
    IResult[] aResults = new IResult[ _readResults.size() ];
    return _readResults.toArray( aResults );
  }

  /**
   * Returns map of violation (IViolation objects) results read by reader. Returned 
   * values are the same values as returned by the method getReadResults, gathered
   * and indexed by their violation key.
   */
  public Map<String, IViolation> getReadViolationsMap()
  {
    // The live map is returned, and it keeps growing while parsing continues.
    return _readViolationsMap;
  }

  /**
   * @return path of this report or null if none specified
   */
  public String getPath()
  {
    return _sPath;
  }

  /**
   * Returns stored versions manager used by reader and holding versions read during
   * current parsing process.
   * @return stored versions manager
   */
  public ResultVersionsManager getVersionsManager()
  {
    return _versionsManager;
  }

  private IResultSAXReader getNewReader() throws SAXException
  {
    IResultSAXReader reader = _storage.getReader( _version );
    if( reader == null )
    {
      throw new SAXException( "Null reader from result storage : " //$NON-NLS-1$
                                             + _storage.getResultId() );
    }
    // Violation readers get the locations reader from the latest Locations element, or null if
    // none has started yet.
    reader.setOwningResultsReader( this );
    if( reader instanceof IViolationSAXReader )
    {
      ((IViolationSAXReader)reader).setLocations( _locationsReader );
    }
    return reader;
  }

  /**
   * ContentHandler
   */
  @Override
  public void startElement(
    String sUri,
    String sLocalName,
    String sQName,
    Attributes attributes) throws SAXException
  {
    _parentElemNamesStack.add( sQName );
    // ResultInfo itself is never forwarded; only its children reach the result reader. If violKeys
    // is missing or empty, _asViolationKeys stays null, because it is cleared at the end of each
    // ResultInfo.
    if( "ResultInfo".equals(sQName ) ) //$NON-NLS-1$
    {
      _storage = findStorage( attributes );
      if( _storage == null )
      {
        _bIsStorageCompatible = false;
        return;
      }
      else
      {
        if( _versionsManager != null )
        {
          // A VersionInfos section read earlier overrides the constructor version for each
          // storage.
          _version = _versionsManager.getVersion( _storage );
        }
        // check version match with storage
        _bIsStorageCompatible = checkCompatibility( attributes, _versionsManager, _version );
      }
      if( _bIsStorageCompatible )
      {
        _reader = getNewReader();
      }

      // reset violation keys
      String sViolationKeys = attributes.getValue( "violKeys" ); //$NON-NLS-1$
      if( sViolationKeys != null && sViolationKeys.length() > 0 )
      {
        // parse keys
        StringTokenizer keysTokenizer = new StringTokenizer( sViolationKeys, ";" ); //$NON-NLS-1$
        // StringTokenizer skips empty tokens, so "a;;b" yields 2 keys. _keysIdx restarts at 0 for
        // every ResultInfo.
        _asViolationKeys = new String[keysTokenizer.countTokens()];
        _keysIdx = 0;
        for( int i = 0; i < _asViolationKeys.length; i++ )
        {
          _asViolationKeys[ i ] = keysTokenizer.nextToken();
        }
      }
      // the result info element itself is not passed to the readers
      return;
    }
    else if( "VersionInfos".equals(sQName) ) //$NON-NLS-1$
    {
      _versionsManager = new ResultVersionsManager();
      _versionsReader = _versionsManager.getVersionsSAXReader();
    }
    else if( "Locations".equals(sQName) ) //$NON-NLS-1$
    {
      _locationsReader = new ResultLocationsReader( _locationMatcher );
      _bReadingLocations = true;
    }
    else if( "ResultsList".equals(sQName) ) //root //$NON-NLS-1$
    {
      String sPath = attributes.getValue( "path" ); //$NON-NLS-1$
      // A blank or whitespace-only path is ignored and the previous value is kept.
      if( (sPath!=null) && (sPath.trim().length()>0) )
      {
        _sPath = sPath;
      }
    }
    //reader has been found
    if( _reader != null )
    {
      // Each element goes to at most one delegate. The result reader wins over the versions
      // reader, which wins over the locations reader.
      _reader.startElement( sUri, sLocalName, sQName, attributes );
    }
    else if( _versionsReader != null )
    {
      _versionsReader.startElement( sUri, sLocalName, sQName, attributes );
    }
    else if( _bReadingLocations
             && (_locationsReader != null) )
    {
      _locationsReader.startElement( sUri, sLocalName, sQName, attributes );
    }
  }

  /**
   * Never returns false. A version mismatch that the storage does not accept throws
   * SAXIncompatibleVersionException instead.
   */
  protected boolean checkCompatibility( Attributes attributes, ResultVersionsManager fVersionsManager, int nlVersion )
  throws SAXException
  {
    // calculate currently read version
    int nlVer = nlVersion;
    if( fVersionsManager != null )
    {
      nlVer = fVersionsManager.getVersion( _storage );
    }
    // compare it with storage version
    if( ((_storage.getVersion() != nlVer)
        && !_storage.isCompatible( nlVer )) )
    {
      throw new SAXIncompatibleVersionException( "Incompatible result storage for result id - " //$NON-NLS-1$
                                                         + _storage.getResultId() );
    }
    return true;
  }

  /**
   * Detects storage for current result.
   * 
   * @param attributes
   *          current element attributes
   * @return detected storage instance
   * @throws SAXException
   */
  protected IResultXmlStorage findStorage( Attributes attributes ) throws SAXException
  {
    String sResultId = attributes.getValue( "resultId" ); //$NON-NLS-1$
    IResultXmlStorage storage;
    if( sResultId == null ) {
      throw new SAXException("Unable to load result: no result id attribute"); //$NON-NLS-1$
    }
    else {
      storage = _resultStorageMap.get( sResultId );
      if( storage == null ) {
        throw new SAXException("Unable to locate result storage for result id - " + sResultId ); //$NON-NLS-1$
      }
    }
    return storage;
  }

  protected Map<String, IResultXmlStorage> getResultStorageMap()
  {
    return _resultStorageMap;
  }


  /**
   * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void endElement(
    String sUri,
    String sLocalName,
    String sQName) throws SAXException
  {
    try {
      if( "ResultInfo".equals(sQName) ) //$NON-NLS-1$
      {
        // A compatible storage must have produced a reader by the end of ResultInfo. Otherwise all
        // per-result state is cleared so the next ResultInfo starts fresh.
        if( _bIsStorageCompatible && _reader == null )
        {
          throw new SAXException("Null reader."); //$NON-NLS-1$
        }
        else
        {
          _reader = null;
          _bIsStorageCompatible = false;
          _asViolationKeys = null;
        }
      }
      else if( "VersionInfos".equals(sQName) && _versionsReader != null ) //$NON-NLS-1$
      {
        _versionsReader.endElement( sUri, sLocalName, sQName );
        _versionsReader = null;
        // Parsing is aborted by exception as soon as versions are read, so the rest of the file is
        // never parsed.
        if( _bReadVersionsOnly ) {
          throw new SAXInterruptException("Versions data read."); //$NON-NLS-1$
        }
      }
      else if( "Locations".equals( sQName ) //$NON-NLS-1$
               && _bReadingLocations )
      {
        // Locations end is handled here rather than in the generic branch below, since the flag is
        // cleared first.
        _bReadingLocations = false;

        // fill up locations data with read content
        _locationsReader.endElement( sUri, sLocalName, sQName );
      }
      else if( _reader != null )
      {
        // end element on sub document
        _reader.endElement( sUri, sLocalName, sQName );

        // fill read results
        if( _parentElemNamesStack.size() == _resultsLevel )
        {
          // Reached only when the closing element's depth equals _resultsLevel. The stack still
          // holds that element here, because it is popped only in the finally block.
          IResult result = null;
          if( _modificationInfoProvider == null)
          {
            result = _reader.getReadResult();
          }
          else
          {
            String sViolationKey = null;
            if( _asViolationKeys != null )
            {
              if( _keysIdx >= _asViolationKeys.length )
              {
                throw new SAXException( "Wrong format of violations xml. Violation keys count overflow." ); //$NON-NLS-1$
              }
              // The key is read without advancing _keysIdx. The index moves only after the result
              // has been stored in the map, so both lookups for one result use the same key.
              sViolationKey = _asViolationKeys[ _keysIdx ];
            }
            // sViolationKey is null when the ResultInfo had no violKeys attribute, and the
            // provider is then asked with null.
            IViolationModificationInfo modificationInfo = _modificationInfoProvider.getViolationModificationInfo( sViolationKey );
            if(modificationInfo == null)
            {
              result = _reader.getReadResult();
            }
            else
            {
              // initialize result using given modification info
              if( !(_reader instanceof IViolationSAXReader) )
              {
                // When modification info exists but the reader cannot take it, the result is still
                // read the plain way, so it is not lost.
                Logger.getLogger().error( "Expected IViolationSAXReader" ); //$NON-NLS-1$
                result = _reader.getReadResult();
              }
              else {
                result = ((IViolationSAXReader)_reader).getReadViolation( modificationInfo );
              }
            }
          }
  
          if( result != null )
          {
            _readResults.add( result );
  
            // Only IViolation results are indexed by key and consume a key. Other results go to
            // the list alone and leave _keysIdx unchanged.
            if( (_asViolationKeys != null) && (result instanceof IViolation) )
            {
              if( _keysIdx >= _asViolationKeys.length )
              {
                throw new SAXException( "Wrong format of violations xml. Violation keys count overflow." ); //$NON-NLS-1$
              }
              _readViolationsMap.put( _asViolationKeys[ _keysIdx ], (IViolation)result );
              _keysIdx++;
            }
  
            // reset current reader
            _reader = getNewReader(); 
          }
        }
      }// end of fill read results
      else if( _versionsReader != null )
      {
        _versionsReader.endElement( sUri, sLocalName, sQName );
      }
      else if( _bReadingLocations
               && (_locationsReader != null) )
      {
        _locationsReader.endElement( sUri, sLocalName, sQName );
      }
    }
    finally {
      // Pops the name pushed in startElement even when a delegate throws. Stack size therefore
      // always equals the depth of the element being closed, with the document root at 1, and the
      // _resultsLevel check depends on that.
      _parentElemNamesStack.remove( _parentElemNamesStack.size() - 1 );
    }
  }
}
