package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.common.api.io.IFileInfoService;
import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.locations.ITestableInputLocationMatcher;
import com.ellelia.xtest.common.xml.SAXInterruptException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.factory.IResultFactoriesManager;
import com.ellelia.xtest.results.factory.IResultFactory;
import com.ellelia.xtest.results.locations.ResultLocationProcessor;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.results.xapi.ResultsException;
import com.ellelia.xtest.results.xapi.ResultsUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Deals with storages for results.
 */
public class ResultXmlStoragesManager {

  /**
   * One parser shared by all instances; it is null when creation failed, and every load path
   * checks for that before parsing.
   */
  private static final SAXParser SAX_PARSER;
  static {
    // Errors are only logged here so class loading never fails; the null parser is reported later
    // as a ResultsException on first use.
    SAXParser parser = null;
    try {
      parser = XMLUtil.createSAXParser();
    } catch (ParserConfigurationException ex) {
      Logger.getLogger().error(ex);
    } catch (SAXException ex) {
      Logger.getLogger().error(ex);
    }
    SAX_PARSER = parser;
  }

  private final IParasoftServiceContext _context;

  /** All result storages divided by factory owner ID. */
  private Map<String, IResultXmlStorage[]> _resultStoragesByOwnerMap = null;
  /** Result storage divided by result ID. */
  private Map<String, IResultXmlStorage> _resultStorageMap = null;

  /**
   * Creates the manager and registers storages of all result factories.
   * 
   * @param context
   *          Service context.
   * @param factoriesManager
   *          Result Factories Manager
   */
  public ResultXmlStoragesManager( IParasoftServiceContext context, IResultFactoriesManager factoriesManager ) {
    _context = context;
    _resultStoragesByOwnerMap = new HashMap<String, IResultXmlStorage[]>();
    _resultStorageMap = new HashMap<String, IResultXmlStorage>();
    IResultFactory[] aResultFactories = factoriesManager.getAllResultFactories();
    // Runs after both maps are created, because initializeStorages fills them.
    initializeStorages( aResultFactories );
  }

  /**
   * Stores violation in specified document. Caller should set it as a root element in specified document
   * before storing more violations (because document.createElement method is used from this method).
   * 
   * @param violation
   *          Violation to store in document.
   * @param document
   *          Document where violation XML will be stored.
   * @return Repository XML Element containing marshalled violation.
   * @throws ResultsException
   */
  public Element storeViolation( IViolation violation, Document document ) throws ResultsException {
    // The result is wrapped in a "ResultInfo" element that carries a "resultId" attribute.
    return storeWrappedResult( document, "ResultInfo", violation );
  }

  /**
   * Writes specified violation to XML stream.
   * 
   * @param violation
   *          Violation to write.
   * @param xmlw
   *          XML stream writer.
   * @param context
   *          Service context.
   * @throws ResultsException
   */
  public void writeViolation( IViolation violation, XMLStreamWriter xmlw, IParasoftServiceContext context ) throws ResultsException {
    // The element is written straight to the stream with the same "ResultInfo" wrapper and
    // "resultId" attribute as storeViolation, without building a DOM.
    writeWrappedResult( xmlw, "ResultInfo", violation, context );
  }

  /**
   * Get version of storage for specified violation.
   * 
   * @param violation
   *          Violation that will be stored.
   * @return Version of storage.
   */
  public int getVersion( IViolation violation ) {
    // An unknown result ID is logged and gives version 0 instead of an exception, so callers
    // cannot tell it apart from a storage that reports 0.
    String sResultId = ResultsUtil.getResultId( violation );
    IResultXmlStorage storage = _resultStorageMap.get( sResultId );
    if( storage == null ) {
      Logger.getLogger().error( "Result of illegal type received." );
      return 0;
    }
    return storage.getVersion();
  }

  /**
   * Stores result in specified document and returns it.
   * 
   * @param document
   *          Document used to create storage.
   * @param sResultTag
   *          Tag marking the wrapped result.
   * @param violation
   *          Violation to store.
   *
   * @return Repository XML Element containing marshalled violation.
   * @throws ResultsException
   */
  public Element storeWrappedResult( Document document, String sResultTag, IViolation violation ) throws ResultsException {
    // A storage that returns null is reported as an error here, so the caller never gets an empty
    // wrapper.
    Element storedData = storeResultInternal( violation, document );
    if( storedData == null ) {
      throw new ResultsException( "Unable to store result of class: " + violation.getClass() );
    }
    Element resultElement = document.createElement( sResultTag );
    resultElement.setAttribute( "resultId", ResultsUtil.getResultId( violation ) );
    resultElement.appendChild( storedData );
    return resultElement;
  }

  /**
   * Writes wrapped result to specified XML stream. Caller has to check if specified violation is supported by this class.
   * 
   * @param xmlw
   *          XMLStreamWriter.
   * @param sResultTag
   *          Wrapped result tag.
   * @param violation
   *          Violation to write.
   * @param context
   *          Service context.
   * @throws ResultsException
   */
  public void writeWrappedResult( XMLStreamWriter xmlw, String sResultTag, IViolation violation, IParasoftServiceContext context )
      throws ResultsException {
    try {
      // Start tag, attribute and content are written in this order; the attribute must come before
      // any child content on a stream writer.
      xmlw.writeStartElement( sResultTag );
      writeWrappedResult( xmlw, violation, context );
      xmlw.writeEndElement();
    } catch( XMLStreamException xmlse ) {
      throw new ResultsException( xmlse );
    }
  }

  /**
   * Writes wrapped result to specified XML stream. Caller has to check if specified violation is supported by this class.
   * 
   * @param xmlw
   *          XMLStreamWriter.
   * @param violation
   *          Violation to write.
   * @param context
   *          Service context.
   * @throws ResultsException
   */
  public void writeWrappedResult( XMLStreamWriter xmlw, IViolation violation, IParasoftServiceContext context ) throws ResultsException {
    try {
      // Writes onto the element the caller already opened, so nothing may be written to the stream
      // between that start tag and this call.
      XMLUtil.setAttribute( xmlw, "resultId", ResultsUtil.getResultId( violation ) );
      // A null locations manager is passed through to the storage as it stands.
      writeViolationInternal( violation, null, xmlw, context );
    } catch( XMLStreamException xmlse ) {
      throw new ResultsException( xmlse );
    }
  }

  /**
   * Loads result from specified XML string.
   * 
   * @param sXml
   *          XML string with result.
   * @param version
   *          Version.
   * @return Loaded result.
   * @throws ResultsException
   *           When something goes wrong.
   */
  public IResult loadResult( String sXml, int version ) throws ResultsException {
    // With no provider, modification info is not loaded.
    final IResult[] aResults = loadResults( sXml, version, null );
    // An empty read is an error here, while recoverViolation returns null for the same input.
    if( aResults.length <= 0 ) {
      throw new ResultsException( "Loading result failed." );
    }
    // Only the first result is kept; any extra results are dropped after a warning.
    if( aResults.length > 1 ) {
      Logger.getLogger().warn( "More than one result read." );
    }
    return aResults[0];
  }

  /**
   * Loads violation from specified XML string
   * 
   * @param sXml
   *          XML string with result.
   * @param version
   *          Version.
   * @return Loaded violation.
   * @throws ResultsException
   *           When something goes wrong.
   */
  public IViolation recoverViolation( String sXml, int version, IViolationModificationInfoProvider modInfoProvider )
      throws ResultsException {
    IResult[] aResults = loadResults( sXml, version, modInfoProvider );
    if( aResults.length <= 0 ) {
      return null;
    }
    if( aResults.length > 1 ) {
      Logger.getLogger().warn( "More than one result read." );
    }
    // Results that do not implement IViolation are rejected rather than returned as null.
    if( !(aResults[0] instanceof IViolation) ) {
      throw new ResultsException( "Loading result failed." );
    }
    return (IViolation)aResults[0];
  }

  /**
   * Get result storages in an array.
   * 
   * @return Result storages.
   */
  public IResultXmlStorage[] getAllStorages() {
    Collection<IResultXmlStorage> values = _resultStorageMap.values();
    // The order follows HashMap iteration and is not stable between runs.
    IResultXmlStorage[] result = new IResultXmlStorage[values.size()];
    values.toArray( result );
    return result;
  }

  /**
   * Loads results from given input stream.
   * 
   * @param inputStream
   *          Input stream containing results.
   * @param version
   *          Version of loading results.
   * @return Loaded results.
   * @throws ResultsException
   *           When something goes wrong.
   */
  public IResult[] loadResults( InputStream inputStream, int version ) throws ResultsException {
    ResultsReader resultsReader = new ResultsReader( version, _resultStorageMap );
    return loadResults( resultsReader, inputStream );
  }

  /**
   * Loads violations with version header.
   * 
   * @param inputStream
   *          Input stream containing results.
   * @param modInfoProvider
   *          Provider of info about location's modifications, null to disable modification support
   * @return Read violations with the read file path.
   * @throws ResultsException
   *           When something goes wrong.
   */
  public ReadViolations loadViolationsWithVersionHeader( InputStream inputStream,
                                                        IViolationModificationInfoProvider modInfoProvider,
                                                        ITestableInputLocationMatcher locationMatcher )
      throws ResultsException {
    // Depth at which wrapped results sit in a file that starts with a versions header; the three
    // header-aware loaders must agree on it.
    final int wrappedResultsLevel = 3;
    // Version 1 is passed here; the header read from the stream is handled by the reader.
    ResultsReader resultsReader = new ResultsReader( 1, _resultStorageMap, modInfoProvider, wrappedResultsLevel );
    resultsReader.setLocationMatcher( locationMatcher );
    return loadViolations( resultsReader, inputStream );
  }

  /**
   * Loads results with version header.
   * 
   * @param inputStream
   *          Input stream containing results.
   * @return Loaded results.
   * @throws ResultsException
   *           When something goes wrong.
   */
  public IResult[] loadResultsWithVersionsHeader( InputStream inputStream ) throws ResultsException {
    final int wrappedResultsLevel = 3;
    ResultsReader resultsReader = new ResultsReader( 1, _resultStorageMap, wrappedResultsLevel );
    return loadResults( resultsReader, inputStream );
  }

  /**
   * Checks the version headers stored in the stream.
   * 
   * @param inputStream
   *          Input stream containing results.
   * @return Flag indicating whether the check was successful.
   * @throws ResultsException
   *           When something goes wrong.
   */
  public boolean checkVersionsHeader( InputStream inputStream ) throws ResultsException {
    final int wrappedResultsLevel = 3;
    // The last flag makes the reader stop once the versions are read, which it signals with
    // SAXInterruptException in loadVersions.
    ResultsReader resultsReader = new ResultsReader( 1, _resultStorageMap, wrappedResultsLevel, true );
    ResultVersionsManager versionsManager = loadVersions( resultsReader, inputStream );
    if( versionsManager == null ) {
      return false;
    }
    return checkVersions( versionsManager );
  }

  /**
   * Holds violations with read file path.
   */
  public final class ReadViolations {

    private final String _sPath;
    private final Map<String, IViolation> _violationsMap;

    private ReadViolations( String sPath, Map<String, IViolation> violationsMap ) {
      _sPath = sPath;
      _violationsMap = violationsMap;

      // process file info in violation locations
      Collection<IViolation> violations = violationsMap.values();
      // Each loaded violation's location is updated with file info from the context's
      // IFileInfoService when the holder is built.
      ResultLocationProcessor processor = ResultLocationUtil.getLocationsProcessor();
      IFileInfoService fileInfoService = ServiceUtil.getService( IFileInfoService.class, _context );
      // The processing changes the same violation objects that the returned map holds.
      for( IViolation violation : violations ) {
        processor.process( violation, fileInfoService );
      }
    }

    public String getPath() {
      return _sPath;
    }

    public Map<String, IViolation> getViolationsMap() {
      return _violationsMap;
    }
  }

  /**
   * Loads violations from given input stream with given reader.
   * 
   * @param resultsReader
   *          Results reader.
   * @param inputStream
   *          Input stream containing results.
   * @return Loaded violations.
   * @throws ResultsException
   *           When something goes wrong.
   */
  private ReadViolations loadViolations( ResultsReader resultsReader, InputStream inputStream ) throws ResultsException {
    // This check and the parse below are repeated in every loader, and all of them share one
    // parser.
    if( SAX_PARSER == null ) {
      throw new ResultsException( "Problem reading results: Don't have parser (see error log)." );
    }
    try {
      // SAXParser is not thread-safe, so every parse locks the shared instance; parsing is
      // therefore done one stream at a time across all managers.
      synchronized( SAX_PARSER ) {
        SAX_PARSER.parse( inputStream, resultsReader );
      }
      // The path and map are read only after the parse has finished and the lock has been
      // released.
      String sPath = resultsReader.getPath();
      Map<String, IViolation> violationsMap = resultsReader.getReadViolationsMap();
      return new ReadViolations( sPath, violationsMap );
    } catch( SAXException saxe ) {
      throw new ResultsException( "Problem reading results: " + saxe.getMessage(), saxe );
    } catch( FactoryConfigurationError fce ) {
      throw new ResultsException( "Problem reading results: " + fce.getMessage(), fce );
    } catch( IOException ioe ) {
      throw new ResultsException( "Problem reading results: " + ioe.getMessage(), ioe );
    }
  }

  /**
   * Loads results from given input stream with given reader.
   * 
   * @param resultsReader
   *          Results reader.
   * @param inputStream
   *          Input stream containing results.
   * @return Loaded results.
   * @throws ResultsException
   *           When something goes wrong.
   */
  private static IResult[] loadResults( ResultsReader resultsReader, InputStream inputStream ) throws ResultsException {
    if( SAX_PARSER == null ) {
      throw new ResultsException( "Problem reading results: Don't have parser (see error log)." );
    }
    try {
      synchronized( SAX_PARSER ) {
        SAX_PARSER.parse( inputStream, resultsReader );
      }
      return resultsReader.getReadResults();
    } catch( SAXException saxe ) {
      throw new ResultsException( "Problem reading results: " + saxe.getMessage(), saxe );
    } catch( FactoryConfigurationError fce ) {
      throw new ResultsException( "Problem reading results: " + fce.getMessage(), fce );
    } catch( IOException ioe ) {
      throw new ResultsException( "Problem reading results: " + ioe.getMessage(), ioe );
    }
  }

  /**
   * Loads versions information from given input stream with given reader.
   * 
   * @param resultsReader
   *          Results reader.
   * @param inputStream
   *          Input stream containing results.
   * @return Versions manager of the read data.
   * @throws ResultsException
   *           When something goes wrong.
   */
  private static ResultVersionsManager loadVersions( ResultsReader resultsReader, InputStream inputStream ) throws ResultsException {
    if( SAX_PARSER == null ) {
      throw new ResultsException( "Problem reading results: Don't have parser (see error log)." );
    }
    try {
      synchronized( SAX_PARSER ) {
        SAX_PARSER.parse( inputStream, resultsReader );
      }
    } catch( SAXInterruptException ex ) {
      // Interrupting parsing after reading the versions information.
    } catch( SAXException saxe ) {
      throw new ResultsException( "Problem reading results: " + saxe.getMessage(), saxe );
    } catch( FactoryConfigurationError fce ) {
      throw new ResultsException( "Problem reading results: " + fce.getMessage(), fce );
    } catch( IOException ioe ) {
      throw new ResultsException( "Problem reading results: " + ioe.getMessage(), ioe );
    }
    // May be null when no header was read; checkVersionsHeader treats that as a failed check.
    return resultsReader.getVersionsManager();
  }

  /**
   * Loads specified result. If modInfoProvider is <code>null</code>, no modifications are loaded. Otherwise info about
   * modification is loaded using this provider.
   * 
   * @param sXml
   *          XML string with result.
   * @param version
   *          Version.
   * @param modInfoProvider
   *          Provider of info about location's modifications, null to disable modification support
   * @return Loaded result.
   * @throws ResultsException
   *           When something goes wrong.
   */
  private IResult[] loadResults( String sXml, int version, IViolationModificationInfoProvider modInfoProvider )
      throws ResultsException {
    ResultsReader resultsReader = null;
    if( modInfoProvider != null ) {
      resultsReader = new ResultsReader( version, _resultStorageMap, modInfoProvider );
    } else {
      resultsReader = new ResultsReader( version, _resultStorageMap );
    }
    // The reader is built before this check, so a missing parser still fails without parsing.
    if( SAX_PARSER == null ) {
      throw new ResultsException( "Problem reading results: Don't have parser (see error log)." );
    }
    try {
      synchronized( SAX_PARSER ) {
        SAX_PARSER.parse( new InputSource( new StringReader( sXml ) ), resultsReader );
      }
      return resultsReader.getReadResults();
    } catch( Throwable thr ) {
      Logger.getLogger().error( thr );
      throw new ResultsException( "Problem reading results: " + thr.getMessage(), thr );
    }
  }

  /**
   * Initialize all storage maps.
   * 
   * @param aResultFactories
   *          Factories of all results.
   */
  private void initializeStorages( IResultFactory[] aResultFactories ) {
    for( IResultFactory factory : aResultFactories ) {
      IResultXmlStorage[] aStorages = factory.getResultStorages();
      for( IResultXmlStorage aStorage : aStorages ) {
        String sResultId = aStorage.getResultId();
        // The first storage registered for an ID wins; a different one for the same ID is only
        // reported, with a stack trace.
        IResultXmlStorage storage = _resultStorageMap.get( sResultId );
        if( storage != null ) {
          if( !storage.equals( aStorage ) ) {
            Logger.getLogger().errorTrace( "Different storage for results id: " + sResultId + " is already registered!" );
          }
        } else {
          _resultStorageMap.put( sResultId, aStorage );
        }
      }
      // A second factory with the same owner ID has its storages added after the earlier ones, for
      // example 2 earlier plus 3 new gives an array of 5.
      IResultXmlStorage[] aPrevStorages = _resultStoragesByOwnerMap.get( factory.getOwnerId() );
      if( aPrevStorages != null ) {
        IResultXmlStorage[] aAllStorages = new IResultXmlStorage[aStorages.length + aPrevStorages.length];
        System.arraycopy( aPrevStorages, 0, aAllStorages, 0, aPrevStorages.length );
        System.arraycopy( aStorages, 0, aAllStorages, aPrevStorages.length, aStorages.length );
        aStorages = aAllStorages;
      }
      // The owner map still receives duplicate-ID storages, so version data may list storages that
      // _resultStorageMap skips.
      _resultStoragesByOwnerMap.put( factory.getOwnerId(), aStorages );
    }
  }

  /**
   * Stores result in specified document and returns it.
   * 
   * @param result
   *          Result to store.
   * @param document
   *          Document used to create storage.
   * @return Repository XML Element containing marshalled result.
   * @throws ResultsException
   */
  protected Element storeResultInternal( IViolation result, Document document ) throws ResultsException {
    String sResultId = ResultsUtil.getResultId( result );
    IResultXmlStorage storage = _resultStorageMap.get( sResultId );
    if( storage == null ) {
      throw new ResultsException( "Proper storage for " + sResultId + " has not been registered!" );
    }
    return storage.store( result, document );
  }

  /**
   * Writes violation to appropiate XML stream writer.
   * 
   * @param violation
   *          Violation to store.
   * @param locationsManager
   *          Locations manager.
   * @param xmlw
   *          XML stream writer.
   * @param context
   *          Service context.
   * @throws ResultsException
   */
  public void writeViolationInternal( IViolation violation, ILocationsManager locationsManager, XMLStreamWriter xmlw, IParasoftServiceContext context )
      throws ResultsException {
    String sResultId = ResultsUtil.getResultId( violation );
    IResultXmlStorage storage = _resultStorageMap.get( sResultId );
    // The instanceof test also rejects a null storage, so unknown IDs and storages that cannot
    // write to a stream fail the same way.
    if( !(storage instanceof IViolationXmlStorage) ) {
      throw new ResultsException( "Proper storage for " + sResultId + " has not been registered!" );
    }
    ((IViolationXmlStorage)storage).store( violation, locationsManager, xmlw, null, null, context );
  }

  /**
   * Creates and fills the XML element with the version data.
   * 
   * @param document
   *          Document which will be used to create the element.
   * @return The versions XML element.
   */
  public Element createVersionsElement( Document document ) {
    ResultVersionsManager versionsManager = prepareVersionManager();
    return versionsManager.store( document );
  }

  /**
   * Prepares the version manager for storing.
   * 
   * @return Prepared version manager.
   */
  private ResultVersionsManager prepareVersionManager() {
    ResultVersionsManager versionsManager = new ResultVersionsManager();
    // One version entry is added for each owner, in HashMap order.
    Iterator<Entry<String, IResultXmlStorage[]>> iter = _resultStoragesByOwnerMap.entrySet().iterator();
    while( iter.hasNext() ) {
      Entry<String, IResultXmlStorage[]> entry = iter.next();
      IResultXmlStorage[] aResultStorages = entry.getValue();
      versionsManager.addVersionInfo( aResultStorages );
    }
    return versionsManager;
  }

  /**
   * Writes the versions element with the version data.
   * 
   * @param xmlw
   *          XML stream writer.
   * @throws XMLStreamException
   */
  public void writeVersionsElement( XMLStreamWriter xmlw ) throws XMLStreamException {
    ResultVersionsManager versionsManager = prepareVersionManager();
    versionsManager.store( xmlw );
  }

  /**
   * Check the version information.
   * 
   * @param versionsManager
   *          The versions manager.
   * @return Flag indicating whetether the versions match.
   */
  private boolean checkVersions( ResultVersionsManager versionsManager ) {
    Iterator<Entry<String, IResultXmlStorage[]>> iter = _resultStoragesByOwnerMap.entrySet().iterator();
    while( iter.hasNext() ) {
      Entry<String, IResultXmlStorage[]> entry = iter.next();
      IResultXmlStorage[] aResultStorages = entry.getValue();
      for( IResultXmlStorage aResultStorage : aResultStorages ) {
        // Returns false at the first storage the header does not accept; an empty registry is
        // always compatible.
        if( !versionsManager.isCompatible( aResultStorage ) ) {
          return false;
        }
      }
    }
    return true;
  }
}
