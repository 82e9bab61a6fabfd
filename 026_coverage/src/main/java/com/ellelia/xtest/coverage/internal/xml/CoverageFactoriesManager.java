package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.locations.IModifiableLocationsReferences;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoXmlStorage;
import com.ellelia.xtest.coverage.factories.ICoverageTypeFactory;
import com.ellelia.xtest.coverage.internal.CoverageException;
import com.ellelia.xtest.coverage.internal.storage.CoverageStorageFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Coverage factories manager
 */
public class CoverageFactoriesManager {
    
  /**
   * Shared with callers through the getter, not copied.
   */
  private final IModifiableLocationsReferences _locationsReferences;
  private final Map< String, ICoverageTypeFactory > _coverageFactories;
  private final Map< String, ICoverageInfoXmlStorage< IDynamicCoverageInfo > > _dynamicInfoStorages;
  private final Map< String, ICoverageInfoXmlStorage< IStaticCoverageInfo > > _staticInfoStorages;

  /**
   *  Creates a new instance of the read/write instance
   *  @param context Parasoft service context.
   *  @param storageVersion Version of xml storage
   *  @param  locationsReferences modifiable location reference manager
   */
  public CoverageFactoriesManager( IParasoftServiceContext context, IModifiableLocationsReferences locationsReferences, CoverageStorageFactory.StorageVersion storageVersion ) {
    _locationsReferences = locationsReferences;
    _coverageFactories = new HashMap< String, ICoverageTypeFactory >();
    _dynamicInfoStorages = new HashMap< String, ICoverageInfoXmlStorage< IDynamicCoverageInfo > >();
    _staticInfoStorages = new HashMap< String, ICoverageInfoXmlStorage< IStaticCoverageInfo > >();

    // One entry per factory id; when two services share an id, the later one in the list replaces
    // the earlier.
    List<ICoverageTypeFactory> cvgFactories =  ServiceUtil.getServices(ICoverageTypeFactory.class, context);

    for( ICoverageTypeFactory factory : cvgFactories ) {
      _coverageFactories.put( factory.getId(), factory );
      // Storages are fixed for the storage version passed here, so one manager reads or writes one
      // format only.
      _dynamicInfoStorages.put( factory.getId(), factory.getDynamicInfoStorage( storageVersion ) );
      _staticInfoStorages.put( factory.getId(), factory.getStaticInfoStorage( storageVersion ) );
    }
  }

  /**
   *  Returns the coverage type factory associated with specified coverage type id
   *
   * @param sCvgTypeId Identification value of the coverage type
   * @return Coverage type factory associated with specified coverage type id
   */
  public ICoverageTypeFactory getCoverageFactory( String sCvgTypeId ) {
    return _coverageFactories.get(sCvgTypeId);
  }

  /**
   *  Returns the ids of all registered coverage types
   *
   * @return List of all registered coverage ids
   */
  public List< String > getCoverageTypeIds() {
    // Returns a copy, so callers may change it without affecting the registered types.
    return new ArrayList< String >( _coverageFactories.keySet() );
  }

  /**
   *  Returns true if given coverage type support test cases
   *
   * @param sCvgTypeId Identification value of the coverage type
   * @return True if given coverage type support test cases
   */
  public boolean supportsTestcases( String sCvgTypeId ) {
    ICoverageTypeFactory factory = getCoverageFactory( sCvgTypeId );
    if( factory == null ) {
      return false;
    }
    return factory.supportsTestcaseIds();
  }
  /**
   *  Returns the locations references manager
   *
   * @return Manager of location references
   */
  public IModifiableLocationsReferences getLocationsReferences() {
    return _locationsReferences;
  }

  /**
   *  Returns the storage factories for static info XML storage
   *
   * @return Storage factories for given coverage type
   */
  public Map< String, ICoverageInfoXmlStorage< IStaticCoverageInfo > > getStaticInfoStorages() {
    // The live internal map is returned; changes by callers affect this manager.
    return _staticInfoStorages;
  }

  /**
   *  Returns the storage factories for dynamic info XML storage
   *
   * @return Storage factories for given coverage type
   */
  public Map< String, ICoverageInfoXmlStorage< IDynamicCoverageInfo > > getDynamicInfoStorages() {
    return _dynamicInfoStorages;
  }

  /**
   *  Returns true if given coverage type is supported by environment
   *
   * @param sCvgTypeId Identification value of the coverage type
   * @return True if given coverage type is supported by environment
   */
  public boolean supportsCvgType( String sCvgTypeId ) {
    // A type whose factory returned no static storage counts as unsupported even though the
    // factory is registered.
    if( _staticInfoStorages.get( sCvgTypeId ) != null ) {
      return true;
    }
    return false;
  }

  /**
   *  Writes dynamic coverage results
   *
   * @param xmlw Xml stream writer
   * @param sCvgTypeId Identification value of the coverage type
   * @param metadata Coverage location metadata
   * @param cvgInfos Coverage info results
   * @param  progress task monitor
   * @param context Context of process
   */
  public void writeDynamicResults( XMLStreamWriter xmlw, String sCvgTypeId, CoveredLocMetadata metadata, List< IDynamicCoverageInfo > cvgInfos, IProgressMonitor progress, IParasoftServiceContext context ) throws XMLStreamException, CoverageException {
    // A null monitor is replaced so progress calls need no null checks.
    IProgressMonitor progressMonitor = ProgressMonitorUtil.nonNull( progress );
    progressMonitor.startTask( Messages.STORING_COVERAGE_TASK_MSG, cvgInfos.size() );

    ICoverageInfoXmlStorage< IDynamicCoverageInfo > storage = _dynamicInfoStorages.get( sCvgTypeId );

    if( storage == null ) {
      // Thrown after the task has started, so endTask is not called on this path.
      throw new CoverageException( "Dynamic info storage for coverage type: " + sCvgTypeId + " has not been found!" );
    }

    for( IDynamicCoverageInfo cvgInfo : cvgInfos ) {
      storage.store( cvgInfo, metadata, xmlw, context );
      progressMonitor.tick();
      // Cancel is checked after each stored entry, so a cancelled run still leaves the entries
      // written so far.
      if( progressMonitor.isCanceled() ) {
        break;
      }
    }
    progressMonitor.endTask();
  }

  /**
   *  Writes static coverage results
   *
   * @param xmlw Xml stream writer
   * @param sCvgTypeId Identification value of the coverage type
   * @param metadata Coverage location metadata
   * @param cvgInfos Coverage info results
   * @param  monitor task monitor
   * @param context Context of process
   */
  public void writeStaticResults( XMLStreamWriter xmlw, String sCvgTypeId, CoveredLocMetadata metadata, List< IStaticCoverageInfo > cvgInfos, IProgressMonitor monitor, IParasoftServiceContext context ) throws XMLStreamException, CoverageException {
    IProgressMonitor progressMonitor = ProgressMonitorUtil.nonNull( monitor );
    progressMonitor.startTask( Messages.STORING_COVERAGE_TASK_MSG, cvgInfos.size() );

    ICoverageInfoXmlStorage< IStaticCoverageInfo > storage = _staticInfoStorages.get( sCvgTypeId );

    if( storage == null ) {
      throw new CoverageException( "Static info storage for coverage type: " + sCvgTypeId + " has not been found!" );
    }
    for( IStaticCoverageInfo cvgInfo : cvgInfos ) {
      storage.store( cvgInfo, metadata, xmlw, context );
      progressMonitor.tick();
      if( progressMonitor.isCanceled() ) {
        break;
      }
    }
    progressMonitor.endTask();
  }

  /**
   *  Returns version of coverage data in storage associated with specified coverage type
   *
   * @param  sCvgTypeId Identificator of coverage type
   * @return Current version of coverage data storage version
   */
  public String getStorageVersionId( String sCvgTypeId ) {
    ICoverageTypeFactory cvgFactory = _coverageFactories.get(sCvgTypeId);
    if( cvgFactory == null ) {
      // Null means the coverage type has no registered factory.
      return null;
    }
    return cvgFactory.getVersionInStorage();
  }

  /**
   *  Returns the coverage type factory associated with specified coverage type id
   *
   * @param sCvgTypeId Identification value of the coverage type
   * @return Coverage type factory associated with specified coverage type id
   */
  public ICoverageTypeFactory getFactory( String sCvgTypeId ) {
    // Same lookup as getCoverageFactory.
    return _coverageFactories.get(sCvgTypeId);
  }


  /**
   *  Returns coverage type factories (all coverage type factories available via services)
   *
   * @return collection of coverage type factories
   */
  public Collection<ICoverageTypeFactory> getFactories() {
    // Live view of the internal map values.
    return _coverageFactories.values();
  }

}
