/*
 * Builds a sorted map from service to API coverage, using test results, and writes it to the
 * "apicoverage.xml" stream. The first IServiceCoverableInfo seeds the map with the declared
 * services. Coverage data that arrives before that is dropped with a warning. Later infos with a
 * different hash only log a warning. Each coverage item goes to the node for its service's
 * definition URL, or to the "Unknown" node when there is no such node or the node rejects it.
 * getCoverage moves unknown resources into known services that accept them and returns a copy,
 * which forceFlush hands to APICoverageStorage.
 */
package com.ellelia.xtest.reports.xml.apicoverage;

import com.ellelia.xtest.coverage.api.webservice.ICoverableService;
import com.ellelia.xtest.coverage.api.webservice.IServiceCoverableInfo;
import com.ellelia.xtest.coverage.api.webservice.IServiceCoverageData;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.ResultsStaxUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Collect API coverage data
 */
public class APICoverageCollector {

  /**
   * Keys are definition URLs plus the UNKNOWN type name; the TreeMap keeps them in sorted order.
   */
  private Map<String, ServiceNode> _definitionToService = new TreeMap<String, ServiceNode>();

  /**
   * Reset on every batch so that the next getCoverage re-runs the unknown-resource pass over the
   * new data.
   */
  private boolean _isUnknownProcessed = false;

  /**
   * When false, data for services not declared at initialization falls into Unknown, and Unknown
   * is left out of getCoverage.
   */
  protected boolean _useServicesFromTests = true;

  private final APICoverageStorage _storage;
  /**
   * Null until initialized; after that it holds the hash of the initializing info.
   */
  private Integer _initializerHash = null;

  public APICoverageCollector() {
    _storage = new APICoverageStorage();
  }

  public void processResults( IResult[] aResults ) {
    _isUnknownProcessed = false;
    for ( IResult result : aResults ) {
      if ( _initializerHash == null ) {
        if ( result instanceof IServiceCoverableInfo ) {
          initialize( (IServiceCoverableInfo)result );
        } else if ( result instanceof IServiceCoverageData ) {
          Logger.getLogger().warn( "APICoverageCollector is not initialized! Skipping ICoverageData." );
        }
      } else {
        if ( result instanceof IServiceCoverageData ) {
          addData( (IServiceCoverageData)result );
        } else if ( result instanceof IServiceCoverableInfo ) {
          // Only the hash is compared, so an info with an equal hash is silently accepted.
          if ( _initializerHash.intValue() != result.hashCode() ) {
            Logger.getLogger().warn( "APICoverageCollector is already initialized!" );
          }
        }
      }
    }
  }

  /**
   * The null check inside the synchronized method lets only the first call take effect.
   */
  private synchronized void initialize( IServiceCoverableInfo result ) {
    if ( _initializerHash != null ) {
      return;
    }
    // retrieve services
    _useServicesFromTests = result.useServicesFromTests();
    List<ICoverableService> services = result.getServices();
    if ( services != null ) {
      for ( ICoverableService service : services ) {
        // A service whose definition URL is null gets no node, because getServiceNode returns null
        // for a null key.
        getServiceNode( service.getDefinitionUrl(), service );
      }
    }
    _initializerHash = result.hashCode();
  }

  public Map<String, ServiceNode> getCoverage() {
    if ( !_isUnknownProcessed ) {
      processUnknownServices();
      _isUnknownProcessed = true;
    }
    // The copy keeps the removal of Unknown below from touching the collector's own map.
    Map<String, ServiceNode> ret = new TreeMap<String, ServiceNode>( _definitionToService );
    if ( !_useServicesFromTests ) {
      // remove "Unknown" service
      ret.remove( ICoverableService.ServiceType.UNKNOWN.toString() );
    }
    return ret;
  }

  
  public void forceFlush( PartialReportGenerationInfo generationInfo ) throws ReportException {

    IParasoftServiceContext context = generationInfo.getContext();

    XMLStreamWriter apiCoverageWriter = null;
    try {
      // The stream is registered only once per generation info, and later flushes reuse it.
      if ( !generationInfo.containsFileStream( "apicoverage.xml" ) ) {
        generationInfo.registerFileStream( new ResultsStaxUtil.StaxFileStreamData( context, "apicoverage.xml", "apiCoverage",
            "APICoverage" ) );
      }

      apiCoverageWriter = generationInfo.getFileStream( "apicoverage.xml" );

      if ( apiCoverageWriter != null ) {
        // getCoverage here may run the unknown-resource pass before the map is written.
        _storage.storeItems( apiCoverageWriter, getCoverage() );
      } else {
        Logger.getLogger().error( "APICoverage data writer not found" );
      }
    }
    catch ( IOException e ) {
      Logger.getLogger().error( e );
      throw new ReportException( e );
    }
    catch ( XMLStreamException e ) {
      Logger.getLogger().error( e );
      throw new ReportException( e );
    }
  }

  private void addData( IServiceCoverageData coverageData ) {
    ICoverableService coverableService = coverageData.getServiceDescriptor();
    // Data with no service descriptor is filed under the UNKNOWN type name.
    String key = ( coverableService != null ) ? coverableService.getDefinitionUrl()
        : ICoverableService.ServiceType.UNKNOWN.toString();
    // With _useServicesFromTests false, only existing nodes are looked up. For example, data for
    // an undeclared URL "a" finds null and goes to Unknown.
    ServiceNode serviceNode = ( !_useServicesFromTests && coverableService != null )
        ? _definitionToService.get( key )
        : getServiceNode( key, coverableService );
    // Also falls back to Unknown when the node's addData returns false.
    if ( serviceNode == null || !serviceNode.addData( coverageData ) ) {
      // process unknown services here
      serviceNode = getServiceNode( ICoverableService.ServiceType.UNKNOWN.toString(), null );
      if ( serviceNode != null ) {
        serviceNode.addData( coverageData );
      }
    }
  }

  private void processUnknownServices() {
    ServiceNode unknownService = _definitionToService.get( ICoverableService.ServiceType.UNKNOWN.toString() );
    if ( unknownService != null ) {
      Map<String, ResourceNode> unknownResources = unknownService.getResources();
      for ( Iterator<Map.Entry<String, ResourceNode>> it = unknownResources.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<String, ResourceNode> unknownEntry = it.next();
        boolean isUnknownProcessed = false;
        String key = unknownEntry.getKey();
        for ( ServiceNode serviceNode : _definitionToService.values() ) {
          if ( serviceNode.getType() != ICoverableService.ServiceType.UNKNOWN ) {
            // The non-short-circuit |= offers the resource to every known service, so it may be
            // added to more than one.
            isUnknownProcessed |= serviceNode.addResource( key, unknownEntry.getValue() );
          }
        }
        if ( isUnknownProcessed ) {
          // Removing through the iterator avoids a ConcurrentModificationException while walking
          // the map.
          it.remove();
        }
      }
      // The Unknown node is dropped only when all of its resources were adopted.
      if ( unknownResources.isEmpty() ) {
        // "Unknown" service node is empty - remove it
        _definitionToService.remove( ICoverableService.ServiceType.UNKNOWN.toString() );
      }
    }
  }

  /**
   * Creates and stores a node on a miss; a null key creates nothing and returns null.
   */
  private ServiceNode getServiceNode( String key, ICoverableService coverableService ) {
    ServiceNode serviceNode = null;
    if ( key != null ) {
      serviceNode = _definitionToService.get( key );
      if ( serviceNode == null ) {
        serviceNode = new ServiceNode( coverableService );
        _definitionToService.put( key, serviceNode );
      }
    }
    return serviceNode;
  }
}
