package com.ellelia.xtest.reports;

import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.reports.internal.importers.dtp.XRestDupCodePathClient;
import com.ellelia.xtest.reports.internal.importers.dtp.XRestFlowPathClient;
import com.ellelia.xtest.reports.internal.importers.dtp.XRestViolationsUtil;
import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.importer.IImportPreferences;

import java.io.IOException;

import org.json.JSONException;

/**
 * The class obtains data to create path elements from DTP.
 */
public class DtpPathElementsImporter {

  private final IImportLocationMatcher _locationMatcher;
  private final XRestViolationsUtil.ViolationProjectsInfo _projects;
  private final IDtpServiceRegistry _registry;

  /**
   * Creates path elements importer with given registry and locations matcher.
   * 
   * @param registry service for contacting DTP.
   * @param locationMatcher maps DTP locations to local file system paths.
   * @param prefs import preferences.
   */
  public DtpPathElementsImporter(IDtpServiceRegistry registry, IImportLocationMatcher locationMatcher,
      IImportPreferences prefs) {

    _locationMatcher = locationMatcher;
    // Built once per importer and passed to every client that either method creates.
    _projects = new XRestViolationsUtil.ViolationProjectsInfo(prefs);
    _registry = registry;
  }

  /**
   * Creates flow path elements for given Findings ID from DTP.
   * 
   * @param sFindingId finding to retrieve path elements for.
   */
  public IFlowAnalysisPathElement[] createFlowPathElements(String sFindingId) throws ReportException {
    IFlowAnalysisPathElement[] aPathElements = new IFlowAnalysisPathElement[0];
    try {
      // A new client is created on each call. A null client yields an empty array, never null.
      final XRestFlowPathClient flowPathClient =
        XRestFlowPathClient.create(_registry, _locationMatcher, _projects);
      if (flowPathClient == null) {
        return aPathElements;
      }
      // Replaces the empty default only when a client exists.
      aPathElements = flowPathClient.getElementDescriptors(sFindingId);
    } catch (DtpException dtpe) {
      Logger.getLogger().warn(dtpe);
      throw new ReportException(dtpe);
    } catch (IOException ioe) {
      Logger.getLogger().warn(ioe);
      throw new ReportException(ioe);
    } catch (JSONException jsone) {
      throw new ReportException(jsone);
    }
    return aPathElements;
  }

  /**
   * Creates path elements (dup code) for given Findings ID from DTP.
   * 
   * @param sFindingId of violation to retrieve path elements for.
   */
  public IPathElement[] createDupCodePathElements(String sFindingId) throws ReportException {
    IPathElement[] aPathElements = new IPathElement[0];
    try {
      final XRestDupCodePathClient dupCodeClient =
        XRestDupCodePathClient.create(_registry, _locationMatcher, _projects);
      // Same rule as for flow paths: with no client, the result is an empty array.
      if (dupCodeClient != null) {
        aPathElements = dupCodeClient.getPathElements(sFindingId);
      }
    } catch (DtpException dtpe) {
      Logger.getLogger().warn(dtpe);
      throw new ReportException(dtpe);
    } catch (IOException ioe) {
      Logger.getLogger().warn(ioe);
      throw new ReportException(ioe);
    } catch (JSONException jsone) {
      throw new ReportException(jsone);
    }
    return aPathElements;
  }

}
