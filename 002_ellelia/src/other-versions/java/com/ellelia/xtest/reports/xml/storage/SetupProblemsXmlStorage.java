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

/**
 * Store setup problems xml entries
 */
public class SetupProblemsXmlStorage implements IResultsSessionXmlStorage {

  /**
   * The single storage that writes each setup problem; it is held for the life of this instance
   * and reused for every session stored.
   */
  private IResultXmlStorage _setupProblemsStorage = null;

  public SetupProblemsXmlStorage( IResultXmlStorage setupProblemsStorage ){
    _setupProblemsStorage = setupProblemsStorage;
  }
  
  /**
   *
   * @return need not be saved results storages
   */
  @Override
  public IResultXmlStorage[] getResultStorages() {
    // Returns the same storage instance on every call rather than a copy.
    return new IResultXmlStorage[]{ _setupProblemsStorage };
  }
  /**
   * Single run data dependent from report settings
   *
   * @param document containing the coreSession element
   * @param coreSessionEl session element which will own session data
   * @param sessionData the session data document 
   * @param historyDataProvider creates category data provider
   * @param reportSettings settings used for the report generation   
   * @param bUploadToTCM true if the report is uploaded to TCM
   */
  @Override
  public void storeReportSettingsDependentData( final String sSessionTag, 
                                                Document document, 
                                                Element coreSessionEl, 
                                                Document sessionData, 
                                                IReportsHistoryProvidersFactory historyDataProvider, 
                                                ReportSettings reportSettings, 
                                                ReportsGeneratorSettings reportGenSettings, 
                                                boolean bUploadToTCM )
                                                throws ReportException {
  // nothing to store here which depends on the report settings
  }

  /**
   * @param sMainTag main tag of the processed xml stax stream
   * @return return true if this instance should parse current session
   */
  @Override
  public boolean acceptMainTag( final String sMainTag ) {
    // we should always store setup problems
    return true;
  }

  /**
   * @return a violations reader or null if violations cannot be loaded from xml files
   */
  public IViolationsSAXReader getViolationsReader( ResultVersionsManager versionsManager, 
                                                   IImportPreferences importPreferences,
                                                   final IParasoftServiceContext context ) {
    // Setup problems are never read back as violations, so no reader is offered.
    return null;
  }

  /**
   * Stores core session results
   * @param partialReportGenerationInfo source of core session results
   * @param aFilesResults launch files results
   */
  @Override
  public void storeCoreSessionFragments( PartialReportGenerationInfo partialReportGenerationInfo, 
                                         IResult[] aFilesResults ){
    // Results are only collected here; they are written out later by storeCoreSession, which
    // drains the same collector.
    final SetupProblemsCollector setupProblemsCollector = partialReportGenerationInfo.getSetupProblems();
    setupProblemsCollector.addResults( aFilesResults );
  }
  
  /**
   * 
   * @param coreSessionRes local core session result
   * @param partialReportGenerationInfo source of core session results   
   * @param parasoftContext runtime context
   * @return constructed merge point element
   */
  @Override
  public Element storeCoreSession( Document coreSessionRes, 
                                   PartialReportGenerationInfo partialReportGenerationInfo, 
                                   IParasoftServiceContext parasoftContext ) 
                                  throws ReportException {
    // The collector belongs to the generation info, so fragments gathered by
    // storeCoreSessionFragments from several files all land here.
    final SetupProblemsCollector setupProblemsCollector = partialReportGenerationInfo.getSetupProblems();
    final ISetupResult[] setupProblems = setupProblemsCollector.getCollectedSetupProblems();
    // Flush after taking the snapshot so a later core session starts empty and the same problems
    // are not written twice.
    setupProblemsCollector.flush();
    
    // stores session fragments for combining other results
    storeSetupProblemsFragments( partialReportGenerationInfo, setupProblems );   
    
    // store mergePnt with tag id="setupProblems" attr to locate other sessions fragments
    final Element setupProblemsMergePnt = coreSessionRes.createElement( "mergePnt" );
    // The id must match the one other sessions use to find where their setup problem fragments are
    // merged in.
    XMLUtil.setAttribute( setupProblemsMergePnt, "id", "setupProblems" );
    return setupProblemsMergePnt;    
  }
  
  /**
   * Stores setup problems results
   * @param partialReportGenerationInfo source of file results
   * @param aResults all results loaded during storing core session
   */
  private void storeSetupProblemsFragments( 
    PartialReportGenerationInfo partialReportGenerationInfo, 
    ISetupResult[] aResults) 
    throws ReportException {
    
    // The same context is passed on to the stream registration and to every store call.
    IParasoftServiceContext parasoftContext = partialReportGenerationInfo.getContext();
    XMLStreamWriter setupProblemsDataWriter = null;    
    
    // Every failure is logged and rethrown as ReportException, so callers see one exception type.
    try{
      // register setup problems result file stream
      if ( !partialReportGenerationInfo.containsFileStream( "setup_problems.xml" )) {
        // Registered only once per generation; later sessions append to the stream already open
        // for this file name.
        partialReportGenerationInfo.registerFileStream( 
          new ResultsStaxUtil.StaxFileStreamData( parasoftContext, 
                                                  "setup_problems.xml",
                                                  "setupProblems",    
                                                  "SetupProblems" ));
      }    
      
      // A null writer is logged and nothing is written, instead of failing the report.
      setupProblemsDataWriter =  partialReportGenerationInfo.getFileStream( "setup_problems.xml" );
      if ( setupProblemsDataWriter != null ){
        // sort by error level
        Arrays.sort( aResults, new SetupProblemsCollector.SetupProblemsSeverityComparator() );
                  
        // write setup problems
        int setupProblemsToStore =  aResults.length;
        for ( int i = 0; i < setupProblemsToStore; i++ ) {
          // Sorting happens in place on the snapshot array, so problems are written by severity
          // rather than by collection order.
          _setupProblemsStorage.store( aResults[ i ], setupProblemsDataWriter, parasoftContext ); 
        }
      }else{
        // Nothing is written and no exception is raised, so the report is produced without setup
        // problems.
        Logger.getLogger().error( "Setup problems data writer not found" );
      }        
    }catch( ResultsException  e ){
      Logger.getLogger().error( e );
      throw new ReportException( e );
    }catch( IOException e ){
      Logger.getLogger().error( e );
      throw new ReportException( e );    
    }catch( XMLStreamException e ){
      Logger.getLogger().error( e );
      throw new ReportException( e );
    }
  }

  /**
   * 
   * @param coreSessionRes results document containing the coreSession element
   * @param sessionEl session element which will own session data
   */
  @Override
  public void storeSessionData( Document coreSessionRes, 
                                Element sessionEl, 
                                PartialReportGenerationInfo partialReportGenerationInfo ) {
      
  }    

  /**
   * Stores session data results
   * @param partialReportGenerationInfo source of file results
   * @param aResults all results loaded during storing core session
   */
  @Override
  public void storeSessionDataFragments( PartialReportGenerationInfo partialReportGenerationInfo, 
                                         IResult[] aResults) { 
 
  } 
  
}
