/*
 * Builds the "Exec" section of an XML test report from execution results, using the
 * per-result-type violation storages given at construction. Result batches come in through
 * storeCoreSessionFragments, which updates goal statistics and queues supported violations in a
 * sorter shared through the generation info, and through storeSessionDataFragments, which feeds
 * the test-structure, traffic and API coverage collectors. storeCoreSession flushes these and
 * builds the Exec element, with categories, project statistics and "mergePnt" placeholders whose
 * ids name content written elsewhere. The sorter gets this object as its item storage, and
 * storeItems writes each violation through the storage that matches it.
 */
package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.diagnostic.ElapseTimer;
import com.ellelia.xtest.common.issuetracking.IssueTrackingTagsUtil;
import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLReadException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.IReportsHistoryProvidersFactory;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.ReportsGeneratorSettings;
import com.ellelia.xtest.reports.internal.history.ExecutionReportsHistoryManager;
import com.ellelia.xtest.reports.internal.history.IReportsHistoryDataProvider;
import com.ellelia.xtest.reports.internal.history.IReportsHistoryManager;
import com.ellelia.xtest.reports.internal.history.ReportsHistoryUtil;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.apicoverage.APICoverageCollector;
import com.ellelia.xtest.reports.xml.execution.ExecutionHistoryData;
import com.ellelia.xtest.reports.xml.execution.ExecutionProjectStatistics;
import com.ellelia.xtest.reports.xml.execution.ExecutionStatistics;
import com.ellelia.xtest.reports.xml.execution.ExecutionStatistics.ExecutionTasksDistribution;
import com.ellelia.xtest.reports.xml.execution.TestsStructureProvider;
import com.ellelia.xtest.reports.xml.execution.TrafficManager;
import com.ellelia.xtest.reports.xml.sorter.ISortableData;
import com.ellelia.xtest.reports.xml.sorter.ISortableItemStorage;
import com.ellelia.xtest.reports.xml.sorter.ViolationsXmlSorter;
import com.ellelia.xtest.reports.xml.sorter.ViolationsXmlSorter.ViolationData;
import com.ellelia.xtest.results.api.IExecutionCategory;
import com.ellelia.xtest.results.api.IExecutionCategoryGroup;
import com.ellelia.xtest.results.api.IExecutionViolation;
import com.ellelia.xtest.results.api.IGoalsInfo;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.results.violations.ExecutionCategoriesUtil;
import com.ellelia.xtest.results.xapi.ResultsException;
import com.ellelia.xtest.results.xapi.ResultsUtil;
import com.ellelia.xtest.results.xapi.xml.ExecutionViolationsReader;
import com.ellelia.xtest.results.xapi.xml.IResultXmlStorage;
import com.ellelia.xtest.results.xapi.xml.IViolationXmlStorage;
import com.ellelia.xtest.results.xapi.xml.IViolationsSAXReader;
import com.ellelia.xtest.results.xapi.xml.ResultVersionsManager;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Executions XML storage.
 */
public class ExecutionXmlStorage 
implements IResultsSessionXmlStorage, ISortableItemStorage<IViolation> {

  /** Array of violation storages. */
  private IViolationXmlStorage[] _aViolationXMLStorages = null;
  
  /**
   * Constructor.
   */
  public ExecutionXmlStorage( IViolationXmlStorage[] aStorages ) {
    // The array is kept as passed in. Both findStorage and collectCompatibleStorages walk it in
    // order, so if two storages share a result id, findStorage always returns the earlier one.
    _aViolationXMLStorages = aStorages;
  }

  /**
   * Gets array of result storages.
   */
  public IResultXmlStorage[] getResultStorages() {
    // Returns the same violation storage array, typed as result storages through array covariance.
    // It is not a new array, so writing an element through this reference changes which storages
    // the lookups here will find.
    return _aViolationXMLStorages;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // IResultsSessionXmlStorage
  /////////////////////////////////////////////////////////////////////////////


  public void storeReportSettingsDependentData( String sSessionTag, 
                                                Document document, 
                                                Element    root, 
                                                Document   sessionDataDocument, 
                                                IReportsHistoryProvidersFactory factory, 
                                                ReportSettings             oRepSettings,
                                                ReportsGeneratorSettings   oGenSettings , 
                                                boolean bPublish)
    throws ReportException {
            
    // The association merge point is added only when the settings enable associations. It has the
    // id "urlAssocs", the same id as the empty placeholder that storeCoreSession puts under Exec.
    if( oRepSettings.isAssociationsEnabled() ){
      //add url associations with tag mapping
      Element assocElem = document.createElement( "mergePnt" );
      assocElem.setAttribute("id", "urlAssocs");
      root.appendChild(assocElem);
      IssueTrackingTagsUtil.storeIssueTrackingAssocs(document, assocElem, oRepSettings.getContext());
    }
    
    //add history data
    Element histElem = createHistory(sSessionTag, document, sessionDataDocument, factory, oRepSettings, oGenSettings, bPublish);
    if (null != histElem) {
      Element rootEl = document.createElement ("mergePnt");
      rootEl.setAttribute ("id", "historyExecution");
      root.appendChild (rootEl);
      rootEl.appendChild (histElem);
    }
    
    //add session coverage attributes data
    CoverageMetricsXmlStorage.storeReportSettingsDependentData(sSessionTag, document, root, sessionDataDocument,
                                                               factory, oRepSettings, oGenSettings, bPublish);

  }
  
  /**
   * Get a new reader for violations in the current storage
   */
  public IViolationsSAXReader getViolationsReader(ResultVersionsManager versionsManager,
                                                  IImportPreferences importPreferences, IParasoftServiceContext serviceContext) {

    // The two lists are filled in step, so the storage and the tag at the same index always belong
    // together. If no storage is compatible with the versions manager, including when the storage
    // array is empty, the method returns null and no reader is made.
    List<IViolationXmlStorage> oStoragesList = new ArrayList<IViolationXmlStorage>();
    List<String> oTagsList = new ArrayList<String>();
    collectCompatibleStorages( versionsManager, oTagsList, oStoragesList );
    if( oStoragesList.size() <= 0 ) {
      return null;
    }

    IViolationXmlStorage[] aStorages = new IViolationXmlStorage[oStoragesList.size()];
    aStorages = oStoragesList.toArray( aStorages );
    String[] aViolationTags = new String[oTagsList.size()];
    aViolationTags = oTagsList.toArray(aViolationTags);
    // Versions are read from the versions manager a second time, one per compatible storage, so
    // aVersions[i] matches aStorages[i] and aViolationTags[i] when they are passed to the reader.
    int [] aVersions = new int[aStorages.length];
    for ( int i = 0; i < aVersions.length; i++ ) {
      aVersions[i] = versionsManager.getVersion( aStorages[i] );
    }

    return new ExecutionViolationsReader( aStorages, aVersions, aViolationTags, importPreferences, serviceContext );
  }

  public void storeItems( PartialReportGenerationInfo generationInfo, XMLStreamWriter csViolationsWriter, List<ISortableData<IViolation>> violations )
    throws ReportException {
    
    // Items are written one at a time in the order the sorter supplies them. Each item is cast to
    // ViolationData, so the sorter must hand over that concrete type. A violation with no matching
    // storage is skipped, and findStorage has already logged a warning for it.
    ILocationsManager locationsManager = generationInfo.getSessionData().getLocationsManager();
    for( ISortableData<IViolation> sortableData : violations ) {
      IViolation violation = sortableData.getData();
      ViolationData violationData = (ViolationData)sortableData;
      IViolationXmlStorage storage = findStorage( violation );
      if( storage == null ) {
        continue;
      }
      // A new attribute map is made for each violation so that a locRef from one item never
      // carries over to the next. The locRef key is added only when the sorter recorded a location
      // reference.
      Map<String,Object> attributes = new HashMap<String,Object>();
      // include locRef attribute
      String sRefId = violationData.getLocRef();
      if( sRefId != null ) {
        attributes.put( "locRef", sRefId );
      }
      try {
        storage.store( violation, locationsManager, csViolationsWriter, attributes, 
          generationInfo.getSessionData().getControllerId(), generationInfo.getContext() );
      }
      catch( ResultsException exc ) {
        // The first storage failure stops the loop. Violations written earlier in the same call
        // stay in the writer.
        throw new ReportException( exc );
      }
    }
  }
  
  /**
   * Collects arrays of storages and tags for specified versions manager.
   * @param vm versions manager
   * @param oTagsList result array of string tags
   * @param oStoragesList result array of storages
   */
  private void collectCompatibleStorages( ResultVersionsManager vm, List<String> oTagsList, List<IViolationXmlStorage> oStoragesList ) {
    // A storage is kept only when the versions manager reports it compatible, and its tag name is
    // taken for the version that manager reports. Incompatible storages are logged and left out,
    // and the order of those kept matches their order in the array.
    for( IViolationXmlStorage storage : _aViolationXMLStorages ) {
      if( vm.isCompatible( storage )) {
        oStoragesList.add( storage );
        int version = vm.getVersion( storage );
        oTagsList.add( storage.getTagName( version ));
      }
      else {
        Logger.getLogger().warn( "Illegal version of storage for result ID: " + storage.getResultId());
      }
    }
  }
  
  /**
   * Finds storage for given violation
   * @param violation violation
   * @return matching storage
   */
  private IViolationXmlStorage findStorage( IViolation violation ) {
    // A linear search that returns the first storage whose result id equals the violation's result
    // id. If none matches, it logs a warning and returns null, and callers then skip the
    // violation.
    String sResultId = ResultsUtil.getResultId( violation );
    for( IViolationXmlStorage storage : _aViolationXMLStorages) {
      if( storage.getResultId().equals( sResultId )) {
        return storage;
      }
    }
    Logger.getLogger().warn( "Not supporting violation: " + sResultId );
    return null; // result type not supported
  }
  
  /**
   * Creates the categories information element.
   * 
   * @param document
   *          the report XML document
   * @param context
   *          service context
   * @param authors
   *          all registered session authors
   * @param executionStatistics
   *          execution statistics
   * 
   * @return the categories element
   */
  public static Element createExecutionCategoriesElement( Document document, IParasoftServiceContext context, List<String> authors,
      ExecutionStatistics executionStatistics ) {
    // The category tree comes from the service context, and each of its groups becomes a
    // CategoryGroup element. Counts for each category and each reason come from the task
    // distribution statistics. The authTot and authUrg attributes take the per-author counts for
    // all authors, without and with the urgent filter.
    ExecutionTasksDistribution tasksStat = executionStatistics.getDistributionStatistics();
    Element categoriesElement = document.createElement( "Categories" );
    
    // Generate categories of violations
    Map<IExecutionCategoryGroup,List<IExecutionCategory>> categoriesTree = 
      ExecutionCategoriesUtil.buildCategoriesTree( context );
    
    Iterator<Entry<IExecutionCategoryGroup,List<IExecutionCategory>>> categoriesIter = categoriesTree.entrySet().iterator();
    while( categoriesIter.hasNext() ) {
      Entry<IExecutionCategoryGroup,List<IExecutionCategory>> parentCategoryEntry = categoriesIter.next();
      
      IExecutionCategoryGroup rootCategory = parentCategoryEntry.getKey();
      List<IExecutionCategory> childCategories = parentCategoryEntry.getValue();
      
      Map<String,Object> attrMap = new HashMap<String,Object>();
      attrMap.put( "id", rootCategory.getCategoryGroupId() );
      attrMap.put( "name", rootCategory.getShortLabel() );
      attrMap.put( "label", rootCategory.getLabel() );
      attrMap.put( "desc", rootCategory.getDescription() );
      
      // categoryCount adds up the violation counts of the group's child categories. For example,
      // children with 3 and 4 violations give the group a total of "7".
      int categoryCount = 0;
      
      Element categoryElement = XMLUtil.createElement( document, "CategoryGroup", attrMap );
      int supportedSubCategories = 0;
      
      List<String> childCategoryIds = new ArrayList<String>();
      
      Iterator<IExecutionCategory> childCategoriesIter = childCategories.iterator();
      while( childCategoriesIter.hasNext() ) {
        IExecutionCategory childCategory = childCategoriesIter.next();
        
        // This counter ends equal to the number of child categories. Only that number decides
        // below whether the group is appended.
        supportedSubCategories++;
        
        String sChildCategoryId = childCategory.getCategoryId();
        childCategoryIds.add( sChildCategoryId );
        
        // add all errors of sub-categories if any
        int subCategoryCount = tasksStat.getViolationsCount( sChildCategoryId );
        
        categoryCount += subCategoryCount;
        
        attrMap = new HashMap<String,Object>();
        attrMap.put( "total", UInteger.get( subCategoryCount ) );
        attrMap.put( "authTot", tasksStat.getViolationsCounts( authors, sChildCategoryId, false ) );
        attrMap.put( "authUrg", tasksStat.getViolationsCounts( authors, sChildCategoryId, true ) );
        attrMap.put( "id", childCategory.getCategoryId() );
        attrMap.put( "name", childCategory.getLabel() );
        attrMap.put( "short", childCategory.getShortLabel() );
        Element subCategoryElement = XMLUtil.createElement( document, "Category", attrMap );
        categoryElement.appendChild( subCategoryElement );
        
        // Each reason recorded for the category becomes a Type element with its own total and
        // per-author counts. A category with no reasons gets no Type children.
        List<String> reasons = tasksStat.getViolationReasons( sChildCategoryId );
        
        Iterator<String> reasonsIter = reasons.iterator();
        while( reasonsIter.hasNext() ) {
          String sReason = reasonsIter.next();
          int count = tasksStat.getViolationsCount( sChildCategoryId, sReason );
          
          Map<String,Object> typeAttrMap = new HashMap<String,Object>();
          typeAttrMap.put( "name", sReason );
          typeAttrMap.put( "total", UInteger.get( count ) );
          typeAttrMap.put( "authTot", tasksStat.getViolationsCounts( authors, sChildCategoryId,
              sReason, false ) );
          typeAttrMap.put( "authUrg", tasksStat.getViolationsCounts( authors, sChildCategoryId,
              sReason, true ) );
          Element typeElement = XMLUtil.createElement( document, "Type", typeAttrMap );
          subCategoryElement.appendChild( typeElement );
        }
      }
      
      // The group total is written with String.valueOf, while the totals of categories and types
      // go through UInteger.get inside the attribute maps.
      categoryElement.setAttribute( "total", String.valueOf( categoryCount ) );
      // The per-author counts for the group are asked for over the whole list of child category
      // ids together, not summed here from the values of each category.
      String authorsSubCategoriesErrors = tasksStat.getViolationsCounts( authors, childCategoryIds, false );
      categoryElement.setAttribute( "authTot", authorsSubCategoriesErrors );
      String authorsSubCategoriesErrorsUrgent = tasksStat.getViolationsCounts( authors, childCategoryIds, true );
      categoryElement.setAttribute( "authUrg", authorsSubCategoriesErrorsUrgent );
      // A group with no child categories is built but never attached, so it does not appear in the
      // output at all.
      if( supportedSubCategories > 0 ) {
        categoriesElement.appendChild( categoryElement );
      }
    }
    return categoriesElement;
  }
  
  /**
   * Create the projects statistics element
   */
  public static Element createProjectsElement( Document document, IParasoftServiceContext context, ExecutionStatistics executionStatistics ) {
    // The category tree is built once and reused for every project. Each project gets a Project
    // element with its total, passed, failed and error test case counts.
    Element projectsElement = document.createElement( "Projects" );
    
    String[] asProjectIds = executionStatistics.getProjectIds();
    Map<IExecutionCategoryGroup,List<IExecutionCategory>> categoriesTree = 
      ExecutionCategoriesUtil.buildCategoriesTree( context );
    for( String sProjName : asProjectIds ) {
      ExecutionProjectStatistics stats = executionStatistics.getStatistics( sProjName );
      Map<String,Object> attrMap = new HashMap<String,Object>();
      attrMap.put( "id", sProjName ); 
      attrMap.put( "name", stats.getProjectName() );
      
      int testCasesCount = stats.getTestCasesCount();
      int passedTestCasesCount = stats.getPassedTestCasesCount();
      int failedTestCasesCount = stats.getFailedTestCasesCount();
      int errorTestCasesCount = stats.getErrorTestCasesCount();
      
      attrMap.put( "total", UInteger.get( testCasesCount ));
      attrMap.put( "pass", UInteger.get( passedTestCasesCount ));
      attrMap.put( "fail", UInteger.get( failedTestCasesCount ));
      attrMap.put( "err", UInteger.get( errorTestCasesCount ));
      
      Element projectElement = XMLUtil.createElement( document, "Project", attrMap );
      
      // Generate categories of violations
      Iterator<Entry<IExecutionCategoryGroup,List<IExecutionCategory>>> categoriesIter = 
        categoriesTree.entrySet().iterator();
      while( categoriesIter.hasNext() ) {
        Entry<IExecutionCategoryGroup,List<IExecutionCategory>> parentCategoryEntry = categoriesIter.next();
        
        IExecutionCategoryGroup parentCategory = parentCategoryEntry.getKey();
        List<IExecutionCategory> childCategories = parentCategoryEntry.getValue();
        
        // The errors this project has in each child category are added up for the group. For
        // example, category counts of 0, 2 and 5 give a CategoryGroupStats total of 7.
        int categoryCount = 0;
        
        Iterator<IExecutionCategory> childCategoriesIter = childCategories.iterator();
        while( childCategoriesIter.hasNext() ) {
          IExecutionCategory childCategory = childCategoriesIter.next();
          
          String sChildCategoryId = childCategory.getCategoryId();
          
          // add all errors of sub-categories if any
          int subCategoryCount = stats.getCategoryErrorsCount( sChildCategoryId );
          
          categoryCount += subCategoryCount;
        }
        
        Map<String, Object> cateegoryErrorsAttrMap = new HashMap<String,Object>();
        cateegoryErrorsAttrMap.put( "id", parentCategory.getCategoryGroupId() );
        cateegoryErrorsAttrMap.put( "total", UInteger.get( categoryCount ) );
        Element categoryErrorsElement = XMLUtil.createElement( document, 
            "CategoryGroupStats", cateegoryErrorsAttrMap );
        // A CategoryGroupStats element is appended for every group, even when its total is zero.
        // This differs from createExecutionCategoriesElement, which drops groups that have no
        // child categories.
        projectElement.appendChild( categoryErrorsElement );
      }
      
      projectsElement.appendChild( projectElement );
    }
    
    return projectsElement;
  }
  
  /**
   * Create the history graph data
   */
  public static Element createHistory(
    String   sSessionTag, 
    Document document, 
    Document sessionDataDocument, 
    IReportsHistoryProvidersFactory factory, 
    ReportSettings oRepSettings, 
    ReportsGeneratorSettings oGenSettings, 
    boolean bUploadToTCM)
    throws ReportException {
    
    // FORMAT is the pattern used below to parse the graph start date taken from the report
    // settings.
    final String FORMAT = "MM/dd/yy";
      
    // The checks run in this order: publishing (the upload flag or publishing history to share),
    // then graph generation, then history availability. Any check that fails returns null before
    // the session document is read.
    boolean bPublishHistory = bUploadToTCM || oRepSettings.isPublishHistoryToShare();
    if ( ! bPublishHistory ) {
      return null; //do not generate report
    }   
    if ( ! oGenSettings.getGenerateGraphs() ) { //no graphs option
      return null ;
    }
    if( factory.isHistoryAvailable() == false ) {
      return null;
    }

    Element docElement = sessionDataDocument.getDocumentElement();
    List<IExecutionCategory> oCatList = ExecutionCategoriesUtil.getCategories( oRepSettings.getContext() );
    List<IExecutionCategoryGroup> oGroups = ExecutionCategoriesUtil.getRootCategories( oCatList );
    ExecutionHistoryData data;
    try {
      // An Exec element missing from the session data is not an error; it only means there is no
      // history element. Failures while reading or parsing the XML are wrapped as ReportException.
      Element execElem = XMLUtil.findNodeByName2( docElement, "Exec" );
      if( execElem == null ) {
        return null;
      }
      
      data = ExecutionHistoryData.read( execElem, oCatList );
    }
    catch( XMLReadException xmlre ) {
      throw new ReportException( xmlre );
    }
    catch( XMLException xmle ) {
      throw new ReportException( xmle );
    }
    
    final Date histStartDate = ReportsHistoryUtil.parseDate( oRepSettings.getGraphStartDate(), FORMAT );
    // The provider is asked for "execution" history from the parsed start date, together with the
    // session start time and the session tag.
    IReportsHistoryDataProvider loader = factory.createHistoryDataProvider(
        "execution", data.getSessionStartTime(), histStartDate, sSessionTag );
    
    // load and save data-history
    IReportsHistoryManager historyManager = new ExecutionReportsHistoryManager( loader, oGroups,
        data.isErrorTypeEnabled() );
    // Past history is loaded before this session's data is filled in, and it is saved before the
    // element is built. So the returned element reflects the saved history together with the
    // current session.
    historyManager.loadHistory();
    data.fill(historyManager);
    historyManager.saveHistory();
    return historyManager.storeHistory( document );
  }

  @Override
  public boolean acceptMainTag( String sMainTag ) {
    // The match is exact and case-sensitive, and a null tag gives false.
    return ("Exec".equals( sMainTag ));
  }
  public void storeCoreSessionFragments( PartialReportGenerationInfo generationInfo,
                                         IResult[] aResults )
    throws ReportException {
    // Goal statistics see every goals-info result and every execution violation, whether or not a
    // storage exists for it. Only violations that have a matching storage are collected for the
    // sorter.
    GoalsStatistics goalsStatistics = generationInfo.getGoalsStatistics();
    ViolationsXmlSorter sorter = getViolationsSorter( generationInfo );
    List<IViolation> violations = new ArrayList<IViolation>();
    for( IResult result: aResults ) {
      if( result instanceof IGoalsInfo ) {
        goalsStatistics.processResult( result );
      }
      if( result instanceof IExecutionViolation ) {
        goalsStatistics.processResult( result );
        IExecutionViolation violation = (IExecutionViolation)result;
        IViolationXmlStorage storage = findStorage( violation );
        if( storage != null ) {
          violations.add( violation );
        }
      }
    }
    // The sorter is called only when the batch held at least one supported violation.
    if( violations.size() > 0 ) {
      sorter.addItems( generationInfo, violations );
    }
  }

  public void storeSessionData( Document document,
                                Element parentElement,
                                PartialReportGenerationInfo generationInfo ) {
    // The Exec element is appended even when there is no history data for it. Coverage metrics
    // data goes under parentElement, not under Exec.
    Element execElement = document.createElement( "Exec" );
    parentElement.appendChild( execElement );
    Element historyDataElement = createHistoryData( document, generationInfo );
    if( historyDataElement != null ) {
      execElement.appendChild( historyDataElement );
    }
    CoverageMetricsXmlStorage.storeSessionData( document, parentElement, generationInfo );
  }

  public Element storeCoreSession( Document document,
                                   PartialReportGenerationInfo generationInfo,
                                   IParasoftServiceContext context )
    throws ReportException {
    // The sorter is flushed before any element is built. If no earlier fragment call registered a
    // sorter, one is created and registered here, and the flush then runs on it.
    ViolationsXmlSorter sorter = getViolationsSorter( generationInfo );
    sorter.forceFlush( generationInfo );
    Map<String,String> attrMap = new HashMap<String,String>();
    attrMap.put( "ownerId", "com.ellelia.xtest.checkers.api.execution" );
    // The time attribute is the total time recorded under "execution", formatted by ElapseTimer.
    long totalTime = generationInfo.getTotalTime( "execution" );
    attrMap.put( "time", ElapseTimer.getSimpleTime( totalTime ) );
    Element execElement = XMLUtil.createElement( document, "Exec", attrMap );

    ExecutionStatistics execStats = generationInfo.getExecutionStatistics();
    Element urlAssociationsMergePoint = document.createElement( "mergePnt" );
    urlAssociationsMergePoint.setAttribute( "id", "urlAssocs" );
    execElement.appendChild( urlAssociationsMergePoint );

    Element historyMergePoint = document.createElement( "mergePnt" );
    historyMergePoint.setAttribute( "id", "historyExecution" );
    execElement.appendChild( historyMergePoint );

    // The author list comes from the task distribution statistics. Both the per-author category
    // counts and createHistoryData use it.
    TasksDistributionStatistics distribStats = generationInfo.getTasksDistributionStatistics();
    List<String> authors = Arrays.asList( distribStats.getAuthors() );
    Element categoriesElement = createExecutionCategoriesElement( document, context, authors,
      execStats );
    if( categoriesElement != null ) {
      execElement.appendChild( categoriesElement );
    }
    Element projectsElement = createProjectsElement( document, context, execStats );
    execElement.appendChild( projectsElement );

    // Each collector is flushed just before its merge point is appended, so everything it gathered
    // from the data fragments has been processed by the time its placeholder exists.
    APICoverageCollector apiCoverageCollector = generationInfo.getAPICoverageCollector();
    apiCoverageCollector.forceFlush( generationInfo );

    Element apiCoveragElement = document.createElement( "mergePnt" );
    XMLUtil.setAttribute( apiCoveragElement, "id", "apiCoverage" );
    execElement.appendChild( apiCoveragElement );

    TrafficManager trafficManager = generationInfo.getTrafficManager();
    trafficManager.forceFlush( generationInfo );

    Element trafficDetailsElement = document.createElement( "mergePnt" );
    XMLUtil.setAttribute( trafficDetailsElement, "id", "trafficDetails" );
    execElement.appendChild( trafficDetailsElement );

    Element violationsElement = document.createElement( "mergePnt" );
    XMLUtil.setAttribute( violationsElement, "id", "execViolations" );
    execElement.appendChild( violationsElement );

    // The test-structure provider is flushed in the same way before the executed-tests-details
    // merge point is added.
    TestsStructureProvider detailsProvider = generationInfo.getTestsStructureProvider();
    detailsProvider.forceFlush( generationInfo );

    storeExecutedTestDetailsMergepoint( document, execElement );

    // Coverage metrics are attached only when their storage returns an element, and they come last
    // under Exec.
    Element cvgMetricsElement = CoverageMetricsXmlStorage.storeCoreSession( document, generationInfo );
    if( cvgMetricsElement != null ) {
      execElement.appendChild( cvgMetricsElement );
    }

    return execElement;
  }

  private static void storeExecutedTestDetailsMergepoint( Document document, Element parentElement ) {
    // Adds an empty "executedTestsDetails" merge point under the given parent.
    Element detailsElement = document.createElement( "mergePnt" );
    XMLUtil.setAttribute( detailsElement, "id", "executedTestsDetails" );
    parentElement.appendChild( detailsElement );
  }

  public void storeSessionDataFragments( PartialReportGenerationInfo generationInfo,
                                         IResult[] aResults )
    throws ReportException {
    // Each collector gets the whole batch in this order. The first two also receive the generation
    // info, while the API coverage collector receives only the results.
    TestsStructureProvider detailsProvider = generationInfo.getTestsStructureProvider();
    detailsProvider.processResults( generationInfo, aResults );
    TrafficManager trafficManager = generationInfo.getTrafficManager();
    trafficManager.processResults( generationInfo, aResults );
    APICoverageCollector apiCoverageCollector = generationInfo.getAPICoverageCollector();
    apiCoverageCollector.processResults( aResults );
  }

  private ViolationsXmlSorter getViolationsSorter( PartialReportGenerationInfo generationInfo ) {
    // The sorter is stored in the generation info under the file name "exec_violations.xml". After
    // the first call registers it, every later call during the same generation reuses that one
    // instance. This object is passed in as its item storage.
    ViolationsXmlSorter sorter = generationInfo.getViolationsSorter( "exec_violations.xml" );
    if( sorter == null ) {
      sorter = new ViolationsXmlSorter( generationInfo.getContext(),
                                        "exec_violations.xml",
                                        "exec_violations_",
                                        this,
                                        "execViolations",
                                        "ExecViols" );
      generationInfo.registerViolationsSorter( sorter );
    }
    return sorter;
  }

  private static Element createHistoryData( Document document, PartialReportGenerationInfo generationInfo ) {
    // Collects the session start time, the authors and the execution statistics from the
    // generation info, then passes them with the context to ExecutionHistoryData to build the
    // element.
    long sessionStartTime = generationInfo.getSessionData().getSessionStartTime();
    TasksDistributionStatistics distribStats = generationInfo.getTasksDistributionStatistics();
    String[] asAuthors = distribStats.getAuthors();
    ExecutionStatistics statistics = generationInfo.getExecutionStatistics();
    return ExecutionHistoryData.createHistoryData( document, generationInfo.getContext(), sessionStartTime, asAuthors, statistics );
  }
}
