package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.ResultsSessionData;
import com.ellelia.xtest.reports.xml.sorter.TrafficDetailsXmlSorter;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IFunctionalTestViolation;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.ITrafficDetails;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manage traffic details of functional test violations for XML sessions execution
 */
public class TrafficManager {

  private final TrafficDetailsXmlSorter _sorter;

  private final TrafficReferences _trafficReferences = new TrafficReferences();

  /**
   * Kept across processResults calls, so each traffic is handed to the sorter only once for the
   * life of this manager.
   */
  private final Set<String> _processedTraffic = new HashSet<String>();

  public TrafficManager( IParasoftServiceContext context ) {
    _sorter = new TrafficDetailsXmlSorter( context, "trafficDetails.xml", "traffic_details",
                                           new TrafficStorage(), "trafficDetails", "TrafficDetails" );
  }

  public ITrafficReferences getTrafficReferences() {
    return _trafficReferences;
  }

  /**
   * Gives each violation with traffic a "tfcRef" attribute and passes each distinct traffic to the
   * sorter once.
   */
  public void processResults( PartialReportGenerationInfo generationInfo, IResult[] aResults ) throws ReportException {
    List<ITrafficDetails> sorterResults = new ArrayList<ITrafficDetails>();
    for( IResult result : aResults ) {
      if( !(result instanceof IFunctionalTestViolation) ) {
        continue;
      }
      ITrafficDetails trafficDetails = ((IFunctionalTestViolation)result).getTrafficDetails();
      if( trafficDetails == null ) {
        continue;
      }
      // The reference is both the tfcRef value and the key used to write each traffic only once.
      String ref = _trafficReferences.getReferenceId( trafficDetails );
      // Violations that cannot hold attributes still have their traffic written, only without the
      // link.
      if( result instanceof IAttributedResult ) {
        ((IAttributedResult)result).addAttribute( "tfcRef", ref );
      }
      if( !_processedTraffic.contains( ref ) ) {
        sorterResults.add( trafficDetails );
        _processedTraffic.add( ref );
      }
    }
    // Called even when nothing new was found and the list is empty.
    _sorter.addItems( generationInfo, sorterResults );
  }

  public void forceFlush( PartialReportGenerationInfo generationInfo ) throws ReportException {
    // Flushed first, so items the sorter still holds end up in the merged file.
    _sorter.forceFlush( generationInfo );
    File mergeResultFile = _sorter.mergeResultFiles( generationInfo );
    ResultsSessionData sessionData = generationInfo.getSessionData();
    // The merged file is registered as an XML data file of the session.
    sessionData.addXmlDataFile( mergeResultFile.toString() );
  }
}
