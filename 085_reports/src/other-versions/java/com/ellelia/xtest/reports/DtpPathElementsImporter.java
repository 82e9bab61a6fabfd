/*
 * Fetches the path elements of a finding by its id: flow analysis paths through
 * XRestFlowPathClient and duplicate code paths through XRestDupCodePathClient. The constructor
 * stores the service registry and location matcher, and builds project info from the import
 * preferences once. Each method call creates a new client from these three. If the client factory
 * returns null, the method returns an empty array rather than null. DtpException, IOException and
 * JSONException are rethrown wrapped in ReportException, so callers handle one checked type.
 */
package com.ellelia.xtest.reports;

import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.reports.internal.importers.dtp.XRestDupCodePathClient;
import com.ellelia.xtest.reports.internal.importers.dtp.XRestFlowPathClient;
import com.ellelia.xtest.reports.internal.importers.dtp.XRestViolationsUtil;
import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.importer.IImportPreferences;

import java.io.IOException;

public class DtpPathElementsImporter {

  private final IImportLocationMatcher _locationMatcher;
  /**
   * Derived once from the preferences and reused by every client that either method creates.
   */
  private final XRestViolationsUtil.ViolationProjectsInfo _projects;
  private final IDtpServiceRegistry _registry;

  public DtpPathElementsImporter( IDtpServiceRegistry registry, IImportLocationMatcher locationMatcher,
                                  IImportPreferences prefs ) {
    _locationMatcher = locationMatcher;
    _projects = new XRestViolationsUtil.ViolationProjectsInfo( prefs );
    _registry = registry;
  }

  public IFlowAnalysisPathElement[] createFlowPathElements( String findingId ) throws ReportException {
    // Preset to an empty array, which is what is returned when no client is created.
    IFlowAnalysisPathElement[] pathElements = new IFlowAnalysisPathElement[0];
    try {
      final XRestFlowPathClient flowPathClient = XRestFlowPathClient.create( _registry, _locationMatcher, _projects );
      // Skip creating flow path elements if dtp project info was not found
      if ( flowPathClient == null ) {
        return pathElements;
      }
      pathElements = flowPathClient.getElementDescriptors( findingId );
    }
    catch( DtpException dtpe ) {
      // Service and I/O failures are logged at warn level before being wrapped.
      Logger.getLogger().warn( dtpe );
      throw new ReportException( dtpe );
    }
    catch( IOException ioe ) {
      Logger.getLogger().warn( ioe );
      throw new ReportException( ioe );
    }
    catch( JSONException jsone ) {
      // Unlike the two cases above, JSON errors are wrapped without a warning log.
      throw new ReportException( jsone );
    }
    return pathElements;
  }

  public IPathElement[] createDupCodePathElements( String findingId ) throws ReportException {
    IPathElement[] aPathElements = new IPathElement[0];
    try {
      final XRestDupCodePathClient dupCodeClient = XRestDupCodePathClient.create( _registry, _locationMatcher, _projects );
      // Skip creating duplicate code path elements if dtp project info was not found
      if ( dupCodeClient != null ) {
        // Stays the preset empty array when the factory returns null, the same result the flow
        // path method gives in that case.
        aPathElements = dupCodeClient.getPathElements( findingId );
      }
    }
    catch( DtpException dtpe ) {
      Logger.getLogger().warn( dtpe );
      throw new ReportException( dtpe );
    }
    catch( IOException ioe ) {
      Logger.getLogger().warn( ioe );
      throw new ReportException( ioe );
    }
    catch( JSONException jsone ) {
      throw new ReportException( jsone );
    }
    return aPathElements;
  }
}
