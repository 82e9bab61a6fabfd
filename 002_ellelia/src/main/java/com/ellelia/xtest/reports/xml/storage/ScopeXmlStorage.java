/*
 * Builds the "Scope" XML element, which lists the reference locations kept by a session's
 * locations manager. Results are first tagged: each location owner of an attributed result gets a
 * "locRef" attribute holding the reference id that the manager returns for its location
 * attributes. The manager's locations are then written under the "Scope" element. The static
 * storeCoreSession does both steps in one call. The interface path splits them:
 * storeCoreSessionFragments only tags each batch of results, and the instance storeCoreSession
 * only writes the locations. The remaining interface methods either do nothing or return null or
 * true.
 */
package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.locations.LocationXmlUtil;
import com.ellelia.xtest.reports.IReportsHistoryProvidersFactory;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.ReportsGeneratorSettings;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.ResultsSessionData;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.results.locations.ILocationOwner;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.results.xapi.xml.IResultXmlStorage;
import com.ellelia.xtest.results.xapi.xml.IViolationsSAXReader;
import com.ellelia.xtest.results.xapi.xml.ResultVersionsManager;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class responsible for storing 'Scope' data.
 */
public class ScopeXmlStorage implements IResultsSessionXmlStorage {

  /**
   * Optional project info storage, set once by the constructor; when it is null, no result storage
   * is reported.
   */
  private IResultXmlStorage _projectInfoStorage = null;

  /**
   * Creates new instance of scope XML storage.
   * 
   * @param projectInfoStorage project info storage
   */
  public ScopeXmlStorage( IResultXmlStorage projectInfoStorage ) {
    _projectInfoStorage = projectInfoStorage;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IResultXmlStorage[] getResultStorages() {
    // A null storage gives an empty array, so the returned array never holds a null element.
    if( _projectInfoStorage == null ) {
      return new IResultXmlStorage[0];
    }
    return new IResultXmlStorage[] { _projectInfoStorage };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void storeReportSettingsDependentData( String sSessionTag,
                                                Document document,
                                                Element root,
                                                Document sessionDataDocument,
                                                IReportsHistoryProvidersFactory historyFactory,
                                                ReportSettings reportSettings,
                                                ReportsGeneratorSettings reportGeneratorSettings,
                                                boolean bUploadToTCM ) throws ReportException {}

  /**
   * {@inheritDoc}
   */
  @Override
  public IViolationsSAXReader getViolationsReader( ResultVersionsManager versionsManager,
                                                   IImportPreferences importPreferences,
                                                   IParasoftServiceContext context ) {
    // This storage supplies no violations reader.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean acceptMainTag( String sMainTag ) {
    // Every main tag is accepted, whatever its value.
    return true;
  }

  /**
   * Stores scope information.
   * 
   * @param document document with main tag of session's settings part
   * @param results results
   * @param sessionData session data
   * @return the 'Scope' element
   */
  public static Element storeCoreSession( Document document, Iterable<IResult> results, ResultsSessionData sessionData ) {
    // Static variant that tags the results and writes the locations in a single call.
    Element scopeElement = document.createElement( "Scope" );

    // The locations manager and the context both come from the same session data.
    storeLocations( document, scopeElement, results, sessionData.getLocationsManager(), sessionData.getContext() );

    return scopeElement;
  }

  /**
   * Results that are not IAttributedResult are skipped. An owner whose location attributes resolve
   * to null gets no attribute. An owner whose reference id is null also gets no attribute.
   */
  private static void storeLocations( Iterable<IResult> results,
                                      ILocationsManager locationsManager,
                                      IParasoftServiceContext context ) {
    // Reference location that were traced
    for( IResult result : results ) {
      if( !(result instanceof IAttributedResult) ) {
        continue;
      }
      IAttributedResult attributedResult = (IAttributedResult) result;
      List<ILocationOwner> locationOwners = ResultLocationUtil.collectLocationOwners( attributedResult );
      for( ILocationOwner locationOwner : locationOwners ) {
        ILocationAttributes locationAttrs = ResultLocationUtil.getLocationAttributes( locationOwner, context );
        if( locationAttrs != null ) {
          String sReferenceId = locationsManager.getReferenceId( locationAttrs );
          if( sReferenceId != null ) {
            locationOwner.addAttribute( "locRef", sReferenceId );
          }
        }
      }
    }
  }

  private static void storeLocations( Document document,
                                      Element parentElement,
                                      Iterable<IResult> results,
                                      ILocationsManager locationsManager,
                                      IParasoftServiceContext context ) {
    // Results are tagged before the manager's locations are written into parentElement.
    storeLocations( results, locationsManager, context );

    // storing reference locations
    LocationXmlUtil.storeLocations( document, parentElement, locationsManager );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void storeCoreSessionFragments( PartialReportGenerationInfo generationInfo, IResult[] aResults )
                                                                                                        throws ReportException {
    // The fragment path only adds "locRef" attributes to this batch of results. It produces no
    // XML.
    ResultsSessionData sessionData = generationInfo.getSessionData();
    // The context comes from generationInfo, not from the session data.
    storeLocations( Arrays.asList( aResults ), sessionData.getLocationsManager(), generationInfo.getContext() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Element storeCoreSession( Document document,
                                   PartialReportGenerationInfo generationInfo,
                                   IParasoftServiceContext context ) {
    // Unlike the static variant, this writes no tags on results. The element holds only the
    // locations already in the session's locations manager at this point.
    Element scopeElement = document.createElement( "Scope" );

    ILocationsManager locationsManager = generationInfo.getSessionData().getLocationsManager();
    LocationXmlUtil.storeLocations( document, scopeElement, locationsManager );

    return scopeElement;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void storeSessionDataFragments( PartialReportGenerationInfo generationInfo, IResult[] aResults ) {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void storeSessionData( Document document, Element parentElement, PartialReportGenerationInfo generationInfo ) {}

}
