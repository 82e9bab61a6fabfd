/*
 * Turns setup problems from a results session into report output. Results reach the collector kept
 * on the generation info through storeCoreSessionFragments. storeCoreSession then takes everything
 * collected, sorts it by severity and writes each problem into the shared "setup_problems.xml"
 * stream. It returns only a placeholder element into the main document. The session-data and
 * settings hooks write nothing, and no violations reader is offered.
 */
package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.problems.SetupProblemsCollector;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.IReportsHistoryProvidersFactory;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.ReportsGeneratorSettings;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.ResultsStaxUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.results.xapi.ResultsException;
import com.ellelia.xtest.results.xapi.xml.IResultXmlStorage;
import com.ellelia.xtest.results.xapi.xml.IViolationsSAXReader;
import com.ellelia.xtest.results.xapi.xml.ResultVersionsManager;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.IOException;
import java.util.Arrays;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SetupProblemsXmlStorage implements IResultsSessionXmlStorage {

  //
  // raw fields
  //

  private IResultXmlStorage _setupProblemsStorage = null;

  //
  // ctors
  //

  public SetupProblemsXmlStorage( IResultXmlStorage setupProblemsStorage ) {
    super();
    _setupProblemsStorage = setupProblemsStorage;
  }

  //
  // IResultsSessionXmlStorage
  //

  @Override
  public IResultXmlStorage[] getResultStorages() {
    // Exposes the single wrapped storage that does the per-result XML writing.
    return new IResultXmlStorage[]{ _setupProblemsStorage };
  }

  @Override
  public boolean acceptMainTag( String sMainTag ) {
    // Claims any main tag, null included, since the argument is never examined.
    return true;
  }

  @Override
  public void storeCoreSessionFragments( PartialReportGenerationInfo generationInfo,
                                         IResult[] aResults ) {
    // Only buffers the results in the collector shared through the generation info; nothing is
    // written until storeCoreSession drains the collector.
    SetupProblemsCollector setupProblemsCollector = generationInfo.getSetupProblems();
    setupProblemsCollector.addResults( aResults );
  }

  @Override
  public Element storeCoreSession( Document document,
                                   PartialReportGenerationInfo generationInfo,
                                   IParasoftServiceContext context ) throws ReportException {
    SetupProblemsCollector setupProblemsCollector = generationInfo.getSetupProblems();
    // The array is read before flush is called, so the problems to write are taken out first and
    // the collector is then flushed for whatever comes next.
    ISetupResult[] setupProblems = setupProblemsCollector.getCollectedSetupProblems();
    setupProblemsCollector.flush();

    storeSetupProblemsFragments( generationInfo, setupProblems );

    // The returned element holds only the "setupProblems" id; the problems themselves go to the
    // separate file stream, not into this document.
    Element problemsElement = document.createElement( "mergePnt" );
    XMLUtil.setAttribute( problemsElement, "id", "setupProblems" );
    return problemsElement;
  }

  @Override
  public void storeSessionData( Document document,
                                Element parentElement,
                                PartialReportGenerationInfo generationInfo ) {
    // do nothing
  }

  @Override
  public void storeSessionDataFragments( PartialReportGenerationInfo generationInfo, IResult[] aResults ) {
    // do nothing
  }

  @Override
  public void storeReportSettingsDependentData( String sSessionTag,
                                                Document document,
                                                Element root,
                                                Document sessionDataDocument,
                                                IReportsHistoryProvidersFactory historyFactory,
                                                ReportSettings reportSettings,
                                                ReportsGeneratorSettings reportGeneratorSettings,
                                                boolean bUploadToTCM ) throws ReportException {
    // do nothing
  }

  @Override
  public IViolationsSAXReader getViolationsReader( ResultVersionsManager versionsManager,
                                                   IImportPreferences importPreferences,
                                                   IParasoftServiceContext context ) {
    return null;
  }

  //
  // logic
  //

  private void storeSetupProblemsFragments( PartialReportGenerationInfo generationInfo, ISetupResult[] aResults )
  throws ReportException {
    // store setup problems to XML document

    IParasoftServiceContext context = generationInfo.getContext();
    XMLStreamWriter setupProblemsWriter = null;
    try {
      // The stream is registered only when no stream of that name exists yet, so a later call
      // looks up the one already registered instead of creating another.
      if( !generationInfo.containsFileStream( "setup_problems.xml" ) ) {
        generationInfo.registerFileStream( new ResultsStaxUtil.StaxFileStreamData( context,
                                                                   "setup_problems.xml",
                                                                   "setupProblems",
                                                                   "SetupProblems" ) );
      }
      setupProblemsWriter = generationInfo.getFileStream( "setup_problems.xml" );

      if( setupProblemsWriter != null ) {
        // Sorts the caller's array in place, so the problems are written in the comparator's
        // severity order rather than in collection order.
        Arrays.sort( aResults, new SetupProblemsCollector.SetupProblemsSeverityComparator() );

        for( int i = 0, setupProblemsToStore = aResults.length; i < setupProblemsToStore; i++ ) {
          // Each problem is written through the wrapped storage and then handed to the telemetry
          // collector, so both see the same ordered set.
          _setupProblemsStorage.store( aResults[i], setupProblemsWriter, context );
          generationInfo.getResultsTelemetryDataCollector().processSetupProblem( aResults[i] );
        }
      } else {
        // With no writer, nothing is stored and no exception is thrown, but the collector was
        // already flushed in storeCoreSession.
        Logger.getLogger().error( "Setup problems data writer not found" );
      }
    } catch( ResultsException e ) {
      // Each of the three checked failures is logged and then rethrown as ReportException, so
      // callers handle a single exception type.
      Logger.getLogger().error( e );
      throw new ReportException( e );
    } catch( IOException e ) {
      Logger.getLogger().error( e );
      throw new ReportException( e );
    } catch( XMLStreamException e ) {
      Logger.getLogger().error( e );
      throw new ReportException( e );
    }
  }
}
