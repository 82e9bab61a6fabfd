/*
 * Report format version 2 writes a Tests section between the locations and the coverage data. That
 * section gives each test case a short numeric reference, kept in _testCasesMapping for
 * getTestRef. writeMappings runs before writeCoverageInfos, so the references exist by the time
 * coverage data is exported. A test case that was not listed has no reference, and getTestRef
 * returns null for it.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.common.locations.ILocationsReferences;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.coverage.infos.IntegerAsStringCache;
import com.ellelia.xtest.coverage.internal.storage.ICoverageStorage;
import com.ellelia.xtest.coverage.internal.xml.CoverageFactoriesManager;
import com.ellelia.xtest.coverage.internal.xml.LocRefKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

public class CoverageExporterV2 extends CoverageExporter
{
  /**
   * Filled by writeMappings; the key is the test case and the value its written testRef.
   */
  private final Map<TestCaseIdentifier, String> _testCasesMapping = new HashMap<>();
  
  public CoverageExporterV2( CoverageFactoriesManager factoriesManager, 
                             ILocationsReferences locationReferences, 
                             ICoverageStorage storage )
  {
    super( factoriesManager, locationReferences, storage );
  }

  @Override
  public void exportImpl( IParasoftServiceContext context ) throws CoverageException
  {
    try
    {
      Map<String, String> locRefMapping = writeLocations( context );
      writeMappings( locRefMapping, context );
      writeCoverageInfos( locRefMapping );
    }
    catch( XMLStreamException e )
    {
      throw new CoverageException( e );
    }
  }
  
  @Override
  public String getReportVersion()
  {
    return ICoverageSessionManager.COVERAGE_REPORT_VER2;
  }
  
  @Override
  public String getTestRef( TestCaseIdentifier tcId )
  {
    return _testCasesMapping.get( tcId );
  }
  
  private void writeMappings( Map<String, String> locRefMapping, IParasoftServiceContext context ) throws CoverageException, XMLStreamException
  {
    // With runtime binary locations excluded, only the test cases the storage returns for keys
    // whose locations were written are listed; otherwise all stored test cases are.
    Collection<TestCaseIdentifier> testsCaseIds = shouldExcludeRuntimeBinaryLocations( context ) ?
        _storage.getTestCaseIds( getReferredStorageKeys( locRefMapping ) ) :
        _storage.getTestCaseIds();

    // Starts at 0 and is incremented before use, so the first test gets "1", the second "2", and
    // so on.
    AtomicInteger refGen = new AtomicInteger( 0 );
    
    _eventWriter.add( _eventFactory.createStartElement( "", "", "Tests" ) );
    for( TestCaseIdentifier testsCaseId : testsCaseIds )
    {
      String ref = IntegerAsStringCache.getIntegerAsString( refGen.incrementAndGet() );
      _testCasesMapping.put( testsCaseId, ref );
      
      _eventWriter.add( _eventFactory.createStartElement( "", "", "Test" ) );
      _eventWriter.add( _eventFactory.createAttribute( "testRef", ref ) );
      _eventWriter.add( _eventFactory.createAttribute( "id", XMLUtil.resolveAttribute( "id", testsCaseId.getTestId(), true ) ) );
      // tCase and props are optional and are left out when null.
      if( testsCaseId.getTestCaseId() != null )
      {
        _eventWriter.add( _eventFactory.createAttribute( "tCase", XMLUtil.resolveAttribute( "tCase", testsCaseId.getTestCaseId(), true ) ) );
      }
      if( testsCaseId.getTestProperties() != null )
      {
        _eventWriter.add( _eventFactory.createAttribute( "props", XMLUtil.resolveAttribute( "props", testsCaseId.getTestProperties(), true ) ) );
      }
      _eventWriter.add( _eventFactory.createEndElement( "", "", "Test" ) );
    }
    _eventWriter.add(  _eventFactory.createEndElement( "", "", "Tests" ) );
  }

  /**
   * Gets only storage keys that have not been filtered out in locRefMapping
   */
  private Collection<LocRefKey> getReferredStorageKeys( Map<String, String> locRefMapping )
  {
    final Set<String> locRefs = locRefMapping.keySet();

    final Set<LocRefKey> storageKeys = _storage.getStoredLocationRefKeys();

    // A key is kept when its location ref is a key of the mapping, that is, when its location was
    // written.
    return storageKeys.stream().filter( sk -> locRefs.contains( sk.getLocationRef() ) ).collect( Collectors.toList() );
  }

}
