/*
 * Writes one coverage report as a tab-indented XML document through StAX. export opens the target
 * file and writes the Coverage root with its attributes, the test parameter and configuration info
 * and a VersionInfos block. It then hands over to the subclass's exportImpl and closes the root.
 * Subclasses build the body from writeLocations and writeCoverageInfos, which both work from the
 * storage's set of stored LocRefKeys: locations are written first, and the returned reference
 * mapping decides which coverage entries follow. The writer, the file stream and the storage
 * exporter exist only during one export call and are reset to null afterwards.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.locations.ILocationsReferences;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.locations.LocationXmlUtil;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.common.xml.StaxIndentingXMLEventWriter;
import com.ellelia.xtest.common.xml.TestConfigurationXmlUtil;
import com.ellelia.xtest.common.xml.TestParametersXmlUtil;
import com.ellelia.xtest.coverage.factories.ICoverageTypeFactory;
import com.ellelia.xtest.coverage.internal.storage.ICoverageExportInfo;
import com.ellelia.xtest.coverage.internal.storage.ICoverageStorage;
import com.ellelia.xtest.coverage.internal.xml.CoverageFactoriesManager;
import com.ellelia.xtest.coverage.internal.xml.LocRefKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

public abstract class CoverageExporter implements ICoverageExportInfo
{
  protected final CoverageFactoriesManager _factoriesManager;
  private final ILocationsReferences _locationReferences;
  protected final ICoverageStorage _storage;

  protected final XMLEventFactory _eventFactory = STAXUtil.getEventFactory();
  private FileOutputStream _fos = null;
  /**
   * Non-null only while export runs; after it returns, getEventWriter gives null.
   */
  protected XMLEventWriter _eventWriter = null;
  /**
   * Created anew for each export; writeCoverageInfos delegates each key's data to it.
   */
  private ICoverageStorage.ICoverageStorageExporter _storageExporter = null;

  public CoverageExporter( CoverageFactoriesManager factoriesManager, ILocationsReferences locationReferences, ICoverageStorage storage )
  {
    _factoriesManager = factoriesManager;
    _locationReferences = locationReferences;
    _storage = storage;
  }
  
  /**
   * Each step appends to the same stream, so the order of calls here is the order of the document.
   * Any exception still reaches closeWriter in the finally block, and file and stream errors are
   * rethrown wrapped in CoverageException.
   */
  public void export( IParasoftServiceContext context, URL reportUrl, final Properties sessionInfo ) throws CoverageException
  {
    try
    {
      initWriter( reportUrl );

      // The root's attributes are added here, before the parameter and configuration calls write
      // child content, because StAX accepts attribute events only directly after their start
      // element.
      startSessionRoot( context, sessionInfo, getReportVersion() );

      TestParametersXmlUtil.storeParametresInfo( context, _eventWriter, _eventFactory );
      TestConfigurationXmlUtil.storeConfigurationInfo( context, _eventWriter, _eventFactory );
      
      writeVersions();

      exportImpl( context );

      finishSessionRoot();
    }
    catch( FileNotFoundException e )
    {
      throw new CoverageException( e );
    }
    catch( XMLStreamException e )
    {
      throw new CoverageException( e );
    }
    finally
    {
      closeWriter();
    }

  }

  //
  // ICoverageExportInfo
  //
  
  @Override
  public XMLEventWriter getEventWriter()
  {
    return _eventWriter;
  }
  
  @Override
  public XMLEventFactory getEventFactory()
  {
    return _eventFactory;
  }
  
  /**
   * Called after the root element and VersionInfos are written and before the root is closed;
   * implementations append their body through the shared event writer.
   */
  protected abstract void exportImpl( IParasoftServiceContext context ) throws CoverageException;
  
  private void initWriter( URL reportUrl ) throws CoverageException, XMLStreamException, FileNotFoundException
  {
    XMLOutputFactory outputFactory = STAXUtil.getOutputFactory();
    _fos = new FileOutputStream( toFile( reportUrl ) );
    _eventWriter = outputFactory.createXMLEventWriter( _fos );
    // The raw writer is wrapped so that nested elements are indented with tabs; all later events
    // go through the wrapper.
    _eventWriter = new StaxIndentingXMLEventWriter( _eventWriter );
    ((StaxIndentingXMLEventWriter) _eventWriter).setIndent("\t");
    // Created last, once the writer exists, and given this exporter as its ICoverageExportInfo.
    _storageExporter = _storage.createExporter( this );
  }
  
  private void startSessionRoot( IParasoftServiceContext context, 
                                 final Properties sessionInfo, 
                                 String sVersion ) throws XMLStreamException
  {
    _eventWriter.add( _eventFactory.createStartDocument() );
    _eventWriter.add( _eventFactory.createStartElement( "", "", "Coverage" ) );
    _eventWriter.add( _eventFactory.createAttribute( "ver", sVersion ) );

    String sImages = VariablesResolverUtil.getResolvedProperty( "report.coverage.images", context );
    // An unset or blank images property leaves the attribute out.
    if( sImages != null && sImages.trim().length() > 0 )
    {
      _eventWriter.add( _eventFactory.createAttribute( "images", sImages ) );
    }

    Iterator<Map.Entry<Object, Object>> iter = sessionInfo.entrySet().iterator();
    while( iter.hasNext() )
    {
      Map.Entry<Object, Object> entry = iter.next();
      Object key = entry.getKey();
      Object value = entry.getValue();
      // Only entries whose key and value are both Strings become attributes; other entries of
      // sessionInfo are skipped silently.
      if( key instanceof String && value instanceof String )
      {
        _eventWriter.add( _eventFactory.createAttribute( (String)key, (String)value ) );        
      }
    }
  }

  /**
   * Prefers the URI conversion. A URL such as file:/tmp/a b/r%23.xml is not a valid URI because of
   * the space, so toURI throws and the path from getFile is percent-decoded as UTF-8 to /tmp/a
   * b/r#.xml. If decoding itself fails, the undecoded path is used.
   */
  protected File toFile( URL url )
  {
    try
    {
      return new File( url.toURI() );
    }
    catch( URISyntaxException use )
    {
      // Replace %xx by a correct character
      try
      {
        String sFile = URLDecoder.decode( url.getFile(), StandardCharsets.UTF_8.name() );
        return new File( sFile );
      }
      catch( Throwable thr )
      {
        Logger.getLogger().error( "An exception is thrown during decode URL. The uncoded path will be returned", thr );

        return new File( url.getFile() );
      }
    }
  }

  /**
   * Only coverage types that have stored data get a VersionInfo entry, since the ids come from the
   * stored keys.
   */
  private void writeVersions() throws XMLStreamException
  {
    Set<LocRefKey> storageKeys = _storage.getStoredLocationRefKeys();
    Set<String> cvgTypeIds = new HashSet<>();

    for( LocRefKey storageKey : storageKeys )
    {
      cvgTypeIds.add( storageKey.getCvgTypeId() );
    }

    writeVersionsElement( _eventFactory, _eventWriter, _factoriesManager, cvgTypeIds );
  }
  
  /**
   * Versions are keyed by each factory's report version id, and an id is written only if it is
   * among cvgTypeIds, so it must equal the coverage type id used in the keys to appear. A later
   * factory with the same id overwrites the earlier one, and output order follows HashMap
   * iteration. An empty cvgTypeIds yields an empty VersionInfos element.
   */
  private static void writeVersionsElement( XMLEventFactory eventFactory, XMLEventWriter eventWriter, CoverageFactoriesManager factoriesManager, Set<String> cvgTypeIds ) throws XMLStreamException
  {
    Collection<ICoverageTypeFactory> factories = factoriesManager.getFactories();
    Map<String, String> versionsMap = new HashMap<>();
    for( IVersioned versioned : factories )
    {
      versionsMap.put( versioned.getVersionIdInReport(), versioned.getVersionInReport() );
    }
    
    eventWriter.add( eventFactory.createStartElement( "", "", "VersionInfos" ) ); //$NON-NLS-1$ //$NON-NLS-2$
    Iterator<Map.Entry<String, String>> storageIter = versionsMap.entrySet().iterator();
    // A null set disables filtering and writes the version of every factory.
    boolean bFilterTypes = cvgTypeIds != null;

    while( storageIter.hasNext() )
    {
      Map.Entry<String, String> storageMapEntry = storageIter.next();

      String sCvgTypeId = storageMapEntry.getKey();

      if( bFilterTypes && !cvgTypeIds.contains( sCvgTypeId ) )
      {
        continue;
      }

      String sVersion = storageMapEntry.getValue();
      eventWriter.add( eventFactory.createStartElement( "", "", "VersionInfo" ) ); //$NON-NLS-1$ //$NON-NLS-2$
      eventWriter.add( eventFactory.createAttribute( "id", sCvgTypeId ) );
      eventWriter.add( eventFactory.createAttribute( "ver", sVersion ) );
      eventWriter.add( eventFactory.createEndElement( "", "", "VersionInfo" ) ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    eventWriter.add( eventFactory.createEndElement( "", "", "VersionInfos" ) ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Exclusion is on only when the preference is set to something other than true, ignoring case,
   * e.g. "false" or "no"; an absent preference keeps runtime binary locations.
   */
  protected boolean shouldExcludeRuntimeBinaryLocations( IParasoftServiceContext context )
  {
    Properties preferences = context.getPreferences();
    String reportRuntime = preferences.getProperty( "report.coverage.runtime.data" );
    if( reportRuntime != null && !Boolean.valueOf( reportRuntime ).booleanValue() )
    {
      return true;
    }
    return false;
  }

  /**
   * Also filters runtime information if requested
   */
  protected Map<String, String> writeLocations( IParasoftServiceContext context ) throws XMLStreamException
  {
    // Keeps only location refs that occur in a stored key, so locations without coverage data are
    // not written.
    Predicate<String> filter = getLocationsWithoutCoverageFilter();
    if( shouldExcludeRuntimeBinaryLocations( context ) )
    {
      // also excludes runtime binary locations
      filter = filter.and( getRuntimeLocationsFilter() );
    }

    // The returned map is keyed by the original refs of the written locations; writeCoverageInfos
    // looks each stored key's ref up in it and skips refs that are absent.
    return LocationXmlUtil.writeNormalizedLocations( _eventFactory, _eventWriter, _locationReferences, filter );
  }

  protected Predicate<String> getLocationsWithoutCoverageFilter()
  {
    // Collects references to the locations with contributed coverage
    final Set<LocRefKey> keys = _storage.getStoredLocationRefKeys();
    // The key set is read once, so keys stored after this call are not seen by the predicate.
    final Set<String> locationsWithCoverage = keys.stream().map( k -> k.getLocationRef() ).collect( Collectors.toSet() );

    return refId -> locationsWithCoverage.contains( refId );
  }

  protected Predicate<String> getRuntimeLocationsFilter()
  {
    return refId -> isNonRuntimeBinaryLocation( refId );
  }

  private boolean isNonRuntimeBinaryLocation( String refId )
  {
    // A ref with no stored location yields false and is therefore dropped by the filter.
    Properties storedLocation = _locationReferences.getLocation( refId );

    if( storedLocation != null && !LocationUtil.isRuntimeBinaryLocation( storedLocation ) )
    {
      return true;
    }

    return false;
  }

  protected void writeCoverageInfos( Map<String, String> locRefMapping ) throws XMLStreamException, CoverageException
  {
    // Sorting makes all keys of one coverage type adjacent, which lets each type be written as a
    // single CoverageData element.
    final List<LocRefKey> sortedKeys = sortStorageKeys();
    String currentCoverageType = null;
    for( LocRefKey storageKey : sortedKeys )
    {
      String mappedLocRef = locRefMapping.get( storageKey.getLocationRef() );
      // skip locations that were filtered out
      if( mappedLocRef != null )
      {
        // Opens a new CoverageData element whenever the type differs from that of the previously
        // written key, closing the previous element first.
        currentCoverageType = writeCoverageType( currentCoverageType, storageKey );

        _storageExporter.exportStorageData( storageKey, mappedLocRef );
      }
    }

    // Closes the last open element; if every key was filtered out, none was opened and nothing is
    // written.
    if( currentCoverageType != null )
    {
      _eventWriter.add( _eventFactory.createEndElement( "", "", "CoverageData" ) );
    }
  }
  
  private List<LocRefKey> sortStorageKeys()
  {
    Set<LocRefKey> keys = _storage.getStoredLocationRefKeys();

    List<LocRefKey> sortedKeys = new ArrayList<>();
    sortedKeys.addAll( keys );

    Collections.sort( sortedKeys, new Comparator<LocRefKey>()
    {
      @Override
      public int compare( LocRefKey o1, LocRefKey o2 )
      {
        int typeDiff = o1.getCvgTypeId().compareTo( o2.getCvgTypeId() );
        if( typeDiff != 0 )
        {
          return typeDiff;
        }

        // Refs are compared as numbers rather than strings: "2" sorts before "10", whereas
        // comparing the strings would put "10" first.
        int ref1 = UInteger.parseInt( o1.getLocationRef() );
        int ref2 = UInteger.parseInt( o2.getLocationRef() );

        return UInteger.compare( ref1, ref2 );
      }
    } );
    return sortedKeys;
  }
  
  private String writeCoverageType( String sCurrentCoverageType, LocRefKey storageKey ) throws XMLStreamException, CoverageException
  {
    // The first call passes null, which never equals a type id, so the first written key always
    // opens an element.
    if ( !storageKey.getCvgTypeId().equals( sCurrentCoverageType ) )
    {
      if( sCurrentCoverageType != null )
      {
        _eventWriter.add( _eventFactory.createEndElement( "", "", "CoverageData" ) );
      }
      
      sCurrentCoverageType = storageKey.getCvgTypeId();
      
      startCoverageType( sCurrentCoverageType );
    }
    
    return sCurrentCoverageType;
  }
  
  /**
   * Overridable hook; any attributes an override adds must come right after this start element,
   * before the storage exporter writes child data.
   */
  protected void startCoverageType( String sCurrentCoverageType ) throws XMLStreamException, CoverageException
  {
    _eventWriter.add( _eventFactory.createStartElement( "", "", "CoverageData" ) );
    _eventWriter.add( _eventFactory.createAttribute( "type", sCurrentCoverageType ) );
  }

  protected void finishSessionRoot() throws XMLStreamException
  {
    _eventWriter.add( _eventFactory.createEndElement( "", "", "Coverage" ) );
    _eventWriter.add( _eventFactory.createEndDocument() );
    // Flushing pushes buffered events to the file stream before closeWriter runs.
    _eventWriter.flush();
  }

  private void closeWriter()
  {
    // Closing an XMLEventWriter does not close its underlying output stream, so the
    // FileOutputStream is closed separately afterwards.
    close( _eventWriter );
    _eventWriter = null;
    IOUtils.close( _fos );
    _fos = null;
    _storageExporter = null;
  }

  /**
   * Failures are only logged, so closing in the finally block neither hides the original exception
   * nor skips closing the file stream.
   */
  private static void close( XMLEventWriter eventWriter )
  {
    try
    {
      if( eventWriter != null )
      {        
        eventWriter.close();
      }
    }
    catch( XMLStreamException e )
    {
      Logger.getLogger().warn( e );
    }
  }
}
