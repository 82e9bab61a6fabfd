/*
 * Writes the coding-standards part of a report session as XML and supplies a reader for the
 * violations it writes. Results arrive in batches through storeCoreSessionFragments and
 * storeSessionDataFragments. These update project, goal and metrics statistics, grow the results
 * structure tree, and pass rule violations to a ViolationsXmlSorter that is shared through the
 * generation info. This object is registered with that sorter as its item storage, so storeItems
 * streams each violation through its matching IViolationXmlStorage and writes new suppressions to
 * a separate stream. storeCoreSession then flushes the sorter and builds the CodingStandards
 * element. History totals that storeSessionData saves into the session data are later read back by
 * createHistory to feed report history.
 */
package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.diagnostic.ElapseTimer;
import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLReadException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.IReportsHistoryProvidersFactory;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.ReportsGeneratorSettings;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.internal.SuppressionReferenceInfo;
import com.ellelia.xtest.reports.internal.SuppressionsReferences;
import com.ellelia.xtest.reports.internal.SuppressionsUtil;
import com.ellelia.xtest.reports.internal.history.IReportsHistoryDataProvider;
import com.ellelia.xtest.reports.internal.history.IReportsHistoryManager;
import com.ellelia.xtest.reports.internal.history.ReportsHistoryUtil;
import com.ellelia.xtest.reports.internal.history.StaticReportsHistoryManager;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.ResultsSessionData;
import com.ellelia.xtest.reports.xml.ResultsStaxUtil;
import com.ellelia.xtest.reports.xml.sorter.ISortableData;
import com.ellelia.xtest.reports.xml.sorter.ISortableItemStorage;
import com.ellelia.xtest.reports.xml.sorter.ViolationsXmlSorter;
import com.ellelia.xtest.results.api.IGoalsInfo;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.attributes.IGoalAttributes;
import com.ellelia.xtest.results.api.attributes.ISuppressionAttributes;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.results.locations.ResultLocationStorage;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.results.rules.RuleCategoryData;
import com.ellelia.xtest.results.rules.RuleInfoData;
import com.ellelia.xtest.results.rules.RulesDataProvider;
import com.ellelia.xtest.results.xapi.ResultsException;
import com.ellelia.xtest.results.xapi.ResultsUtil;
import com.ellelia.xtest.results.xapi.handlers.IProjectStatisticsProvider;
import com.ellelia.xtest.results.xapi.handlers.IStaticProjectStatistics;
import com.ellelia.xtest.results.xapi.handlers.Project;
import com.ellelia.xtest.results.xapi.xml.IResultXmlStorage;
import com.ellelia.xtest.results.xapi.xml.IViolationXmlStorage;
import com.ellelia.xtest.results.xapi.xml.IViolationsSAXReader;
import com.ellelia.xtest.results.xapi.xml.ResultVersionsManager;
import com.ellelia.xtest.results.xapi.xml.RuleViolationsReader;
import com.ellelia.xtest.results.xapi.xml.StaticResultsStructureProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Acts both as the session XML storage for coding-standards results and as the item storage that
 * the violations sorter writes sorted violations through.
 */
public class StaticXmlStorage implements IResultsSessionXmlStorage, ISortableItemStorage<IViolation>{

  /**
   * Per-result-type violation storages, matched to a violation by result id; the order of this
   * array sets the lookup order and the order of storages in the reader.
   */
  private IViolationXmlStorage[] _aViolationsStorages = null;

  /**
   * Keeps the caller's array reference as given; later changes to that array are seen by every
   * lookup.
   */
  public StaticXmlStorage( IViolationXmlStorage[] aStorages ){
    _aViolationsStorages = aStorages;
  }

  /**
   * Returns the same violation storages array given to the constructor.
   */
  @Override
  public IResultXmlStorage[] getResultStorages(){
    return _aViolationsStorages;
  }

  /**
   * Adds report history to the output only when createHistory yields an element; that element is
   * wrapped in a "mergePnt" with id "historyStandards", the same id as the placeholder that
   * storeCoreSession puts in the core session.
   */
  @Override
  public void storeReportSettingsDependentData( String         sSessionTag,
                                               Document        document,
                                               Element         root,
                                               Document        sessionDataDocument,
                                               IReportsHistoryProvidersFactory historyFactory,
                                               ReportSettings  reportSettings,
                                               ReportsGeneratorSettings reportGeneratorSettings,
                                               boolean         bPublish ) throws ReportException {
    // Returns null when publishing, graph generation or history availability rules it out, or when
    // no saved history data exists, and in each of those cases nothing is appended.
    Element historyElement = createHistory(  sSessionTag, document, sessionDataDocument, 
                                             historyFactory, reportSettings, reportGeneratorSettings, bPublish );
    if( historyElement != null ){
      Element mergePoint = document.createElement( "mergePnt" );
      XMLUtil.setAttribute( mergePoint, "id", "historyStandards" );
      root.appendChild( mergePoint );
      mergePoint.appendChild( historyElement );
    }
  }

  /**
   * Single-pass variant of the session data store: builds the whole results tree from one
   * iterable, then appends its details under a new CodingStandards element.
   */
  public static void storeSessionData( Document           document, 
                                       Element            parentElement, 
                                       Iterable<IResult>  results, 
                                       ResultsSessionData sessionData ){
    Element csElement = document.createElement( "CodingStandards" );
    parentElement.appendChild( csElement );
    
    // The structure provider resolves result locations through the session's locations manager, so
    // sessionData must already hold it.
    StaticResultsStructureProvider provider = new StaticResultsStructureProvider( sessionData.getLocationsManager() );
    
    provider.buildTreeFragment( results );
    
    // A null details element means nothing was built, and the CodingStandards element is left
    // empty under the parent.
    Element detailsElem = provider.store( document, sessionData.getAuthors() );
    if( detailsElem != null ){
      csElement.appendChild( detailsElem );
    }
  }
  
  /**
   * Builds a reader over only the storages whose version the versions manager accepts; returns
   * null if none is compatible, so callers must handle a missing reader.
   */
  public IViolationsSAXReader getViolationsReader( ResultVersionsManager versionsManager, 
                                                   IImportPreferences    importPreferences,
                                                   IParasoftServiceContext context ) {
    List<IViolationXmlStorage> storagesList = new ArrayList<IViolationXmlStorage>();
    List<String> tagsList = new ArrayList<String>();
    // Fills two parallel lists: entry i of tagsList is the XML tag of entry i of storagesList at
    // that storage's version.
    collectCompatibleStorages( versionsManager, tagsList, storagesList );
    if( storagesList.size() <= 0 ){
      return null;
    }
    IViolationXmlStorage[] aStorages = new IViolationXmlStorage[ storagesList.size() ];
    aStorages = storagesList.toArray( aStorages );
    String[] aViolationTags = new String[ tagsList.size() ];
    aViolationTags = tagsList.toArray( aViolationTags );
    // Version and legacy version arrays share the index of aStorages, so the reader receives four
    // arrays that line up position by position.
    int[] aVersions = new int[ aStorages.length ];
    int[] aLegacyVersions = new int[ aStorages.length ];
    for( int i = 0; i < aVersions.length; i++ ){
      aVersions[ i ] = versionsManager.getVersion( aStorages[ i ] );
      aLegacyVersions[ i ] = versionsManager.getLegacyVersion( aStorages[ i ] );
    }
    return new RuleViolationsReader( aStorages, aVersions, aLegacyVersions, aViolationTags, importPreferences, context );
  }
  
  /**
   * Returns null when there are no projects, so the caller skips the Projects element entirely
   * instead of writing an empty one.
   */
  private static Element createProjectsElement( Document                   document,
                                                IProjectStatisticsProvider projStatsProvider ){  
    Project[] aProjects = projStatsProvider.getAllProjects();
    if( aProjects.length <= 0 ){
      return null;
    }
    Element projectsElement = document.createElement( "Projects" );
    for( Project project : aProjects ){
      IStaticProjectStatistics stats = projStatsProvider.getStatistics( project );
      Map<String, String>      attrMap = new HashMap<String, String>();
      attrMap.put( "name", project.getName() );
      attrMap.put( "id", project.getId() );
      // Projects without statistics still get a Project element, but with only name and id and
      // none of the count attributes.
      if( stats != null ){
        attrMap.put( "totErrs", Integer.toString( stats.getTotalErrors() ) );
        attrMap.put( "suppErrs", Integer.toString( stats.getSuppressedErrors() ) );
        attrMap.put( "qfixErrs", Integer.toString( stats.getQFixErrors() ) );
        attrMap.put( "totFiles", Integer.toString( stats.getTotalFiles() ) );
        attrMap.put( "checkedFiles", Integer.toString( stats.getCoveredFilesCount() ) );
        attrMap.put( "totLns", Integer.toString( stats.getTotalLines() ) );
        attrMap.put( "checkedLns", Integer.toString( stats.getCoveredLines() ) );
        attrMap.put( "bdCheckedFiles", Integer.toString( stats.getFACheckedFilesCount() ) );
        attrMap.put( "bdTotalFiles", Integer.toString( stats.getFATotalFilesCount() ) );
      }
      Element projectElement = XMLUtil.createElement( document, "Project", attrMap );
      projectsElement.appendChild( projectElement );
    }
    return projectsElement;
  }
  
  /**
   * Sums the statistics of every project into one history record for this session. For example,
   * projects with 1000 and 500 total lines give totLn 1500, and an author with 3 errors in one and
   * 2 in the other gets 5.
   */
  private static Element createHistoryData( Document                   document,
                                            PartialReportGenerationInfo generationInfo ){
    StaticProjectsStatistics projStats = generationInfo.getStaticProjectStatistics(); 
    Project[] aProjects = projStats.getAllProjects();
    if( aProjects.length <= 0 ){ 
      return null; 
    }
    TasksDistributionStatistics distribStats = generationInfo.getTasksDistributionStatistics();
    String[]          asAuthors = distribStats.getAuthors();
    long      sessionStartTime  = generationInfo.getSessionData().getSessionStartTime();
    // The session start time is kept with the totals so createHistory can later anchor the history
    // entry to this session.
    CodingStandardsHistoryData historyData = new CodingStandardsHistoryData( sessionStartTime );  
    // Projects whose statistics are missing are skipped, so they add nothing to the totals.
    for( Project aProject : aProjects ){
      StaticProjectStatistics stats = projStats.getStatistics( aProject );
      if( stats != null ){  
        historyData.updateData( stats, asAuthors );
      }
    }
    // The totals are written as a HistoryData element, which CodingStandardsHistoryData.read finds
    // again under CodingStandards in the session data document.
    return historyData.store( document );
  }
  
  /**
   * Produces the rendered history element for the report, or null when history is not published,
   * graphs are off, the factory has no history, or the session data lacks CodingStandards or
   * HistoryData.
   */
  private static Element createHistory( String                   sSessionTag, 
                                        Document                 document,
                                        Document                 sessionDataDocument, 
                                        IReportsHistoryProvidersFactory historyFactory,
                                        ReportSettings           reportSettings,
                                        ReportsGeneratorSettings reportGeneratorSettings,
                                        boolean                  bPublish ) throws ReportException { 
    // History is published either for this call's publish flag or when the report settings ask for
    // history to be published to share.
    boolean bPublishHistory = bPublish || reportSettings.isPublishHistoryToShare();
    if( !bPublishHistory || !reportGeneratorSettings.getGenerateGraphs() || !historyFactory.isHistoryAvailable() ){
      return null;  
    }
    Element docElement = sessionDataDocument.getDocumentElement();
    CodingStandardsHistoryData historyData = null;
    try{
      // Reads from the separately stored session data document, not the report document being
      // built.
      Element csElement = XMLUtil.findNodeByName2( docElement, "CodingStandards" );
      if( csElement == null ){
        return null; 
      }
      // Both XML exception types below are rethrown as ReportException, so callers see a single
      // failure type for unreadable history data.
      historyData = CodingStandardsHistoryData.read( csElement );
      if( historyData == null ){
        return null;  
      }
    }catch( XMLReadException xmlre ){
      throw new ReportException( xmlre );
    }catch( XMLException xmle ){
      throw new ReportException( xmle );
    }
    // The graph start date from the settings is parsed with the two-digit-year pattern "MM/dd/yy"
    // and bounds which history the provider loads.
    Date historyStartDate = ReportsHistoryUtil.parseDate( reportSettings.getGraphStartDate(), "MM/dd/yy" );
    IReportsHistoryDataProvider loader = historyFactory.createHistoryDataProvider(
                    "standard", historyData.getSessionStartTime(), historyStartDate, sSessionTag );
    // The provider is keyed by "standard", this session's start time and the session tag, keeping
    // coding-standards history apart from other kinds.
    IReportsHistoryManager historyManager = new StaticReportsHistoryManager( loader );
    // The order matters: prior history is loaded first, this session's totals are then added by
    // fill, the combined history is saved, and only then is it stored into the report document.
    historyManager.loadHistory();
    historyData.fill( historyManager );
    historyManager.saveHistory();
    return historyManager.storeHistory( document );
  }
  
  /**
   * Maps active rule ids to rule data, dropping with a warning any id the provider does not know,
   * so the result may be shorter than the id array.
   */
  private static List<RuleInfoData> getRuleInfoList( RulesDataProvider rulesDataProvider,
                                                     String[]          aActiveRuleIds ){
    List<RuleInfoData> ruleInfoList = new ArrayList<RuleInfoData>();
    for( String aActiveRuleId : aActiveRuleIds ){
      RuleInfoData ruleInfo = rulesDataProvider.getRuleData( aActiveRuleId );
      if( ruleInfo == null ){ 
        Logger.getLogger().warn( "Failed to find a rule for id: " + aActiveRuleId );
        continue;
      }
      ruleInfoList.add( ruleInfo );
    }
    return ruleInfoList;
  }
  
  /**
   * Sorts the given array in place by RuleInfoData's natural ordering, so the caller's array is
   * reordered and the Rule elements come out sorted.
   */
  private static Element createRulesListElement( RuleInfoData[]         aRuleInfos, 
                                                 Document               document, 
                                                 TasksDistributionStatistics   tasksStatistics ){
    Arrays.sort( aRuleInfos );
    
    Element rulesListElement = document.createElement( "RulesList" );
    RuleInfoData ruleInfo = null;
    String         sRuleId       = null;
    Map<String, String> attrMap  = null;
    for( RuleInfoData aRuleInfo : aRuleInfos ){
      ruleInfo = aRuleInfo;
      sRuleId  = ruleInfo.getId();
      attrMap  = new HashMap<String, String>();
      attrMap.put( "cat", ruleInfo.getCategoryId() );
      attrMap.put( "desc", ruleInfo.getDesc() );
      attrMap.put( "id", sRuleId );
      attrMap.put( "analyzer", ruleInfo.getAnalyzerId() );
      // The original id and quick-fix flag are written only when present or true, so their absence
      // in the XML means none and false.
      String sOriginalId = ruleInfo.getOriginalId();
      if( sOriginalId != null ){
        attrMap.put( "origId", sOriginalId );
      }
      if( ruleInfo.isQuickFix() ){
        attrMap.put( "qfix", Boolean.TRUE.toString() );
      }
      int severity = ruleInfo.getSeverity();
      attrMap.put( "sev", Integer.toString( severity ) );
      // The total and the two per-author values are strings supplied by the statistics, which
      // storeItems fills one violation at a time.
      attrMap.put( "total", tasksStatistics.getTotalValueForRule( sRuleId ) );
      attrMap.put( "authTot", tasksStatistics.getAuthorsValuesForRule( sRuleId ) );
      attrMap.put( "authUrg", tasksStatistics.getAuthorsUrgentValuesForRule( sRuleId ) );
      Element ruleElement = XMLUtil.createElement( document, "Rule", attrMap );
      rulesListElement.appendChild( ruleElement );
    }
    return rulesListElement;
  }
  
  /**
   * Builds the category tree that holds only categories with active rules or with such categories
   * below them, starting from the provider's top-level categories.
   */
  private static Element createCategoriesTreeElement( List<RuleInfoData>    ruleInfoList,
                                                      RulesDataProvider     rulesDataProvider,
                                                      Document              document,
                                                      TasksDistributionStatistics tasksStat ){
    Map<RuleCategoryData, Set<RuleCategoryData>> childCategoriesMap = new HashMap<RuleCategoryData, Set<RuleCategoryData>>();
         
    // The set of category ids that directly contain at least one active rule; it drives which
    // categories survive the recursive walk.
    Set<String> categoriesIds = getActiveRulesCategoriesIds( ruleInfoList );
    String[]    asTopLevelCategoryIds = rulesDataProvider.getTopLevelCategoryIds();

    // Also fills childCategoriesMap with parent to kept-subcategory links, which the overloaded
    // method below follows to nest Category elements.
    Collection<RuleCategoryData> topCategories = fillSubCategoriesMap( categoriesIds, 
                                                                       asTopLevelCategoryIds, 
                                                                       rulesDataProvider, 
                                                                       childCategoriesMap );
    return createCategoriesTreeElement( topCategories, 
                                        childCategoriesMap, 
                                        document,
                                        rulesDataProvider, 
                                        tasksStat );
  }
  
  /**
   * Duplicate category ids collapse into one set entry, so a category with several active rules is
   * counted once.
   */
  private static Set<String> getActiveRulesCategoriesIds( List<RuleInfoData> ruleInfoList ){
    Set<String> categoriesIDsSet = new HashSet<String>();
    for( RuleInfoData data : ruleInfoList ){
      categoriesIDsSet.add( data.getCategoryId() );
    }
    return categoriesIDsSet;
  }
  
  /**
   * Walks categories recursively and returns those at this level that either hold active rules
   * directly or have at least one kept subcategory. For example, if top category A has no active
   * rules but its subcategory A1 does, A1 is returned from the nested call, A is kept, and A maps
   * to {A1}.
   */
  private static Set<RuleCategoryData> fillSubCategoriesMap( Set<String>    activeRulesCategoriesIds, 
                                                             String[]                aAllCategoryIds,
                                                             RulesDataProvider       rulesDataProvider, 
                                                             Map<RuleCategoryData, Set<RuleCategoryData>> childCategoriesMap ){
    Set<RuleCategoryData> topCategories = new HashSet<RuleCategoryData>();
    for( String asCategoryId : aAllCategoryIds ){
      RuleCategoryData categoryData = rulesDataProvider.getCategoryData( asCategoryId );
      if( categoryData == null ){
        Logger.getLogger().error( "Failed to obtain rule category name of category id: " + asCategoryId );
        continue;
      }
      // A category with its own active rules is kept even if none of its subcategories is, and
      // then gets no entry in the child map.
      if( activeRulesCategoriesIds.contains( asCategoryId ) ){
        topCategories.add( categoryData );
      }
      // Categories without subcategories end here; they were already added above if they hold
      // active rules.
      String[] asSubCategoryIds = rulesDataProvider.getSubCategoryIds( asCategoryId );
      if( ( asSubCategoryIds == null ) || ( asSubCategoryIds.length <= 0 ) ){
        continue;
      }
      // Recursion shares the same child map, so links from every depth land in one map keyed by
      // the parent's RuleCategoryData.
      Set<RuleCategoryData> subCategories = fillSubCategoriesMap( activeRulesCategoriesIds, 
                                                                  asSubCategoryIds, 
                                                                  rulesDataProvider,
                                                                  childCategoriesMap );
      if( subCategories.size() == 0 ){
        continue;
      }
      
      // Adding to a set means a category with both active rules and kept subcategories is still
      // listed once.
      topCategories.add( categoryData );
      childCategoriesMap.put( categoryData, subCategories );
    }
    return topCategories;
  }
  
  /**
   * Emits one Severity element per severity found in the task statistics, in ascending numeric
   * order after the in-place sort.
   */
  private static Element createSeverityTreeElement( Document document,
                                                    TasksDistributionStatistics tasksStatistics ){
    Element severitiesListElement = document.createElement( "SeverityList" );
    int[] aSeverityIds = tasksStatistics.getSeverities();
    Arrays.sort( aSeverityIds );
      
    for( int aSeverityId : aSeverityIds ){
      Map<String, Object> attrMap = new HashMap<String, Object>();
      attrMap.put( "id", UInteger.get( aSeverityId ) );
      attrMap.put( "total", tasksStatistics.getTotalValueForSeverity( aSeverityId ) );
      attrMap.put( "authTot", tasksStatistics.getAuthorsValuesForSeverity( aSeverityId ) );
      attrMap.put( "authUrg", tasksStatistics.getAuthorsUrgentValuesForSeverity( aSeverityId ) );
      
      Element severityElement = XMLUtil.createElement( document, "Severity", attrMap );
      severitiesListElement.appendChild( severityElement );
    }
    return severitiesListElement;
  }
  
  /**
   * Turns the kept top categories into a sorted CategoriesList, recursing into children through
   * createCategoryElement.
   */
  private static Element createCategoriesTreeElement( Collection<RuleCategoryData>     rootCategories, 
                                                      Map<RuleCategoryData, Set<RuleCategoryData>> childCategoriesMap, 
                                                      Document                              document, 
                                                      RulesDataProvider                     rulesDataProvider,
                                                      TasksDistributionStatistics                tasksStatistics ){
    // Shared across all roots so that a category already written as a child anywhere in the tree
    // is not written again.
    Map<String, RuleCategoryData> childCategories = new HashMap<String, RuleCategoryData>();
    Element categoriesListElement = document.createElement( "CategoriesList" );
    RuleCategoryData[] aCategoryData = new RuleCategoryData[ rootCategories.size() ];
    aCategoryData = rootCategories.toArray( aCategoryData );
    // Sorts by RuleCategoryData's natural ordering so root categories appear in a stable order
    // regardless of set iteration.
    Arrays.sort( aCategoryData );

    for( RuleCategoryData rootCategory : aCategoryData ){
      Element categoryElement = createCategoryElement( rootCategory, 
                                                       childCategoriesMap, 
                                                       document, 
                                                       rulesDataProvider,
                                                       tasksStatistics,
                                                       childCategories );
      if( categoryElement != null ){
        categoriesListElement.appendChild( categoryElement );
      }
    }
    return categoriesListElement;
  }
  
  /**
   * Returns null for a category already emitted as a child; otherwise builds its Category element
   * with counts and recursively appends its kept children in the child set's iteration order.
   */
  private static Element createCategoryElement( RuleCategoryData categoryData, 
                                                Map<RuleCategoryData, Set<RuleCategoryData>> childCategoriesMap, 
                                                Document document, 
                                                RulesDataProvider rulesDataProvider,
                                                TasksDistributionStatistics tasksStatistics,
                                                Map<String, RuleCategoryData> childCategoriesNotToRepeat ){
    String sCategoryId = categoryData.getId();
    // Only children are recorded in this map, so a root category is skipped later only if it was
    // already placed as someone's child.
    if( childCategoriesNotToRepeat.containsKey( sCategoryId ) ){
      return null;
    }
    Map<String, String> attrMap = new HashMap<String, String>();
    attrMap.put( "name", sCategoryId );
    attrMap.put( "desc", categoryData.getDesc() );
    // The rule count comes from the provider for this category id with the flag set to true, not
    // from the active rule list.
    String[] asRuleIds = rulesDataProvider.getRuleIds( sCategoryId, true );
    attrMap.put( "rules", Integer.toString( asRuleIds.length ) );
    attrMap.put( "total", tasksStatistics.getTotalValueForCategory( sCategoryId ) );
    attrMap.put( "authTot", tasksStatistics.getAuthorsValuesForCategory( sCategoryId ) );
    attrMap.put( "authUrg", tasksStatistics.getAuthorsUrgentValuesForCategory( sCategoryId ) );
    Element categoryElement = XMLUtil.createElement( document, "Category", attrMap );
    // A category with no entry in the child map is a leaf here and is returned without children.
    Set<RuleCategoryData> childCategories = childCategoriesMap.get( categoryData );
    if( childCategories == null ){
      return categoryElement;
    }
    
    Iterator<RuleCategoryData> childCategoriesIter = childCategories.iterator();
    while( childCategoriesIter.hasNext() ){
      RuleCategoryData childCategory = childCategoriesIter.next();
      Element childCategoryElem = createCategoryElement( childCategory, 
                                                         childCategoriesMap, 
                                                         document, 
                                                         rulesDataProvider, 
                                                         tasksStatistics,
                                                         childCategoriesNotToRepeat );
      if( childCategoryElem != null ){
        categoryElement.appendChild( childCategoryElem );
        // Recorded only after the child element is actually appended, so a child that came back
        // null is not marked as emitted.
        childCategoriesNotToRepeat.put( childCategory.getId(), childCategory );
      }
    }
    return categoryElement;
  }
  
  /**
   * Holds information about the number of tasks for particular authors, total lines and covered lines number.
   */
  private final static class CodingStandardsHistoryData{

    /**
     * Start time of the session that produced these totals; written as startTime and passed to the
     * history provider.
     */
    private long                    _sessionStartTime = 0;
    /**
     * Total tasks per author, accumulated across projects and across repeated author entries;
     * created empty by the constructor.
     */
    private Map<String,  Integer>   _authorTasks      = null;
    private int                     _totalLines       = 0;
    private int                     _coveredLines     = 0;
    private int                     _totalTasks       = 0;

    /**
     * Private, so instances come only from createHistoryData or read.
     */
    private CodingStandardsHistoryData( long sessionStartTime ){
      _sessionStartTime = sessionStartTime;
      _authorTasks = new HashMap<String, Integer>();
    }

    /**
     * Adds one project's totals to the running sums and the per-author error counts for each of
     * the given authors.
     */
    public void updateData( IStaticProjectStatistics stats, String[] asAuthors ){
      _totalLines   += stats.getTotalLines();
      _totalTasks   += stats.getTotalErrors();
      _coveredLines += stats.getCoveredLines(); 
      // Every listed author is added even when their count for this project is zero, so each
      // appears in the stored authors list.
      for( String asAuthor : asAuthors ){
        addAuthor( asAuthor, stats.getTotalErrors( asAuthor ) );
      }
    }

    /**
     * Replaces the totals rather than adding to them; used when reading back stored history data.
     */
    public void setTotalData( int totalLines, int coveredLines, int totalTasks ){
      _totalLines     = totalLines;
      _coveredLines   = coveredLines;
      _totalTasks     = totalTasks;
    }
    
    public long getSessionStartTime(){
      return _sessionStartTime;
    }
    
    public int getTotalLines(){
      return _totalLines;
    }

    public int getCoveredLines(){
      return _coveredLines;
    }

    public int getTotalTasks(){
      return _totalTasks;
    }

    /**
     * Returns authors in the map's iteration order, which has no defined sort.
     */
    public String[] getAuthors(){
      Set<String> authors = _authorTasks.keySet();
      return authors.toArray( new String[ authors.size() ] );
    }

    /**
     * Returns 0 for an author not seen, so callers need no null checks.
     */
    public int getTotalTasks( String sAuthor ){
      Integer tasks = _authorTasks.get( sAuthor );
      if( tasks == null ){
        return 0;
      }else{
        return tasks;
      }
    }

    /**
     * Adds to an existing author's count instead of replacing it; for example adding 3 and then 2
     * for the same author leaves 5.
     */
    public void addAuthor( String sAuthor, int totalTasks ){
      Integer tasks = _authorTasks.get( sAuthor );
      int newVal = ( tasks == null ) ? totalTasks : totalTasks + tasks;
      _authorTasks.put( sAuthor, UInteger.get( newVal ) );
    }

    /**
     * Writes the authors and their task counts as two ";" separated lists in the same order, so
     * position i of one matches position i of the other. For example, authors a with 3 and b with
     * 5 give authors "a;b" and authTsks "3;5", or the reverse order in both.
     */
    public Element store( Document document ){
      Iterator<Map.Entry<String, Integer>> authorsIter = _authorTasks.entrySet().iterator();
      StringBuffer sbAuthors = new StringBuffer();
      StringBuffer sbTasks   = new StringBuffer();
      // The separator is added only when another entry follows, so neither list ends with ";";
      // with no authors both attributes are empty strings.
      boolean bHasNext = authorsIter.hasNext();
      while( authorsIter.hasNext() ){
        Map.Entry<String, Integer> authorEntry = authorsIter.next();
        sbAuthors.append( authorEntry.getKey() );
        sbTasks.append( authorEntry.getValue() );
        bHasNext = authorsIter.hasNext();
        if( bHasNext ){
          sbAuthors.append( ";" );
          sbTasks.append( ";" );
        }
      }

      // Attribute names here must match the ones read() parses; changing one without the other
      // breaks reading history back.
      Map<String, Object> attrMap = new HashMap<String, Object>();
      attrMap.put( "totLn", UInteger.get( _totalLines ) );
      attrMap.put( "cvdLn", UInteger.get( _coveredLines ) );
      attrMap.put( "totTsks", UInteger.get( _totalTasks ) );
      attrMap.put( "authors", sbAuthors.toString() );
      attrMap.put( "authTsks", sbTasks.toString() );
      attrMap.put( "startTime", Long.toString( _sessionStartTime ) );
      return XMLUtil.createElement( document, "HistoryData", attrMap );
    }

    /**
     * Rebuilds a history record from the HistoryData child of the given element; returns null when
     * that child is absent, which makes createHistory skip history.
     */
    public static CodingStandardsHistoryData read( Element ceElement ) throws XMLException{
      Element histDataElement = XMLUtil.findNodeByName2( ceElement, "HistoryData" );

      if( histDataElement == null ){
        Logger.getLogger().info( "HistoryData element not found" );
        return null;
      }

      // Start time and the three totals are read as numeric attributes through XMLUtil.
      long sessionStartTime = XMLUtil.getLongAttribute( histDataElement, "startTime" );
      CodingStandardsHistoryData data = new CodingStandardsHistoryData( sessionStartTime );

      int totalLines   = XMLUtil.getIntAttribute( histDataElement, "totLn" );
      int coveredLines = XMLUtil.getIntAttribute( histDataElement, "cvdLn" );
      int totalTasks   = XMLUtil.getIntAttribute( histDataElement, "totTsks" );
      data.setTotalData( totalLines, coveredLines, totalTasks );

      String sAuthors = XMLUtil.getAttribute( histDataElement, "authors" );
      String sAuthorTasks = XMLUtil.getAttribute( histDataElement, "authTsks" );

      // Splits both lists on ";" so they can be paired back up by position, reversing the order
      // that store() wrote.
      StringTokenizer authorsTokenizer = new StringTokenizer( sAuthors, ";" );
      StringTokenizer authorTasksTokenizer = new StringTokenizer( sAuthorTasks, ";" );

      // Pairing stops when either list runs out, so surplus entries in the longer list are
      // ignored.
      while( authorsTokenizer.hasMoreTokens() && authorTasksTokenizer.hasMoreTokens() ){
        int tasks = 0;
        try{
          // A non-numeric task count becomes an XMLException, which createHistory turns into a
          // ReportException.
          tasks = Integer.parseInt( authorTasksTokenizer.nextToken() );
        }catch( NumberFormatException nfe ){
          throw new XMLException( "Tasks number expected.", nfe );
        }
        // Uses addAuthor, so an author name that appears twice in the stored list has its counts
        // summed.
        data.addAuthor( authorsTokenizer.nextToken(), tasks );
      }
      return data;
    }

    /**
     * Hands the session totals to the history manager under fixed keys, then one "total_errors"
     * entry per author with that author's count.
     */
    public void fill( IReportsHistoryManager historyManager ){
      int totalLines   = getTotalLines();
      int coveredLines = getCoveredLines();
      int totalTasks   = getTotalTasks();

      historyManager.addInfo( "total_lines", String.valueOf( totalLines ) );
      historyManager.addInfo( "tested_lines", String.valueOf( coveredLines ) );
      historyManager.addInfo( "total_errors", String.valueOf( totalTasks ) );

      for( String asAuthor : getAuthors() ){
        int totalAuthorTasks = getTotalTasks( asAuthor );
        historyManager.addAuthorInfo( asAuthor, "total_errors", String.valueOf( totalAuthorTasks ) );
      }
    }

  }

  /**
   * Marks this storage as the handler for the "CodingStandards" main tag and no other.
   */
  @Override
  public boolean acceptMainTag( String sMainTag ){
    return "CodingStandards".equals( sMainTag );
  }
  
  /**
   * Linear search over the storages by the violation's result id; returns the first match, or logs
   * a warning and returns null so callers skip the violation.
   */
  private IViolationXmlStorage findViolationStorage( IViolation violation ){
    String sResultId = ResultsUtil.getResultId( violation );
    for( IViolationXmlStorage violationStorage : _aViolationsStorages ){
      if( violationStorage.getResultId().equals( sResultId ) ){
        return violationStorage;
      }
    }
    Logger.getLogger().warn( "Not supporting violation: " + sResultId );
    return null;
  }
  
  /**
   * Splits the storages into compatible ones, added together with their version-specific tag, and
   * incompatible ones, which are only logged.
   */
  private void collectCompatibleStorages( ResultVersionsManager      versionsManager, 
                                          List<String>              tagsList, 
                                          List<IViolationXmlStorage> storagesList ){ 
    for( IViolationXmlStorage violationStorage : _aViolationsStorages ){
      if( versionsManager.isCompatible( violationStorage ) ){
        storagesList.add( violationStorage );
        int version = versionsManager.getVersion( violationStorage );
        tagsList.add( violationStorage.getTagName( version ) );
      }else{
        Logger.getLogger().warn( "Illegal version of storage for result ID: " + 
                                 violationStorage.getResultId() );
      }
    }
  }
  
  /**
   * Processes one batch of results: updates project statistics, goal and metrics statistics, and
   * queues supported rule violations in the shared sorter for later writing.
   */
  @Override
  public void storeCoreSessionFragments( PartialReportGenerationInfo generationInfo,
                                         IResult[] aResults ) throws ReportException{
    // Wraps the array as a list view without copying it, for the project statistics pass.
    List<IResult> resultsList = java.util.Arrays.asList( aResults );
    StaticProjectsStatistics projectsStatistics = generationInfo.getStaticProjectStatistics();
    projectsStatistics.processResults( resultsList );
    
    GoalsStatistics goalsStatistics = generationInfo.getGoalsStatistics();
    MetricsStatistics metricsStatistics = generationInfo.getMetricsStatistics();
    ViolationsXmlSorter sorter = getViolationsSorter( generationInfo );
    List<IViolation> violations = new ArrayList<IViolation>();
    
    // Every result feeds the metrics statistics; goal statistics are fed for goal-info results and
    // for rule violations.
    for (IResult result : aResults) {
      if (result instanceof IGoalsInfo) {
        goalsStatistics.processResult(result);
      }
      metricsStatistics.processResult(result);
      if (result instanceof IRuleViolation) {
        goalsStatistics.processResult(result);
        IRuleViolation violation = (IRuleViolation) result;
        IViolationXmlStorage storage = findViolationStorage( violation );
        // Violations without a matching storage are left out of the sorter, so they are never
        // written or counted in the task distribution.
        if( storage == null ){
          continue;
        }
        violations.add( violation );
      }
    }
    // The sorter is only called when the batch has at least one supported violation.
    if( violations.size() > 0 ){
      sorter.addItems( generationInfo, violations );
    }
  }
  
  /**
   * Writes a run of sorted violations to the violations stream, attaching location and suppression
   * references, updates task distribution statistics, and writes each suppression not yet
   * referenced to the suppressions stream.
   */
  @Override
  public void storeItems( PartialReportGenerationInfo generationInfo,
                          XMLStreamWriter csViolationsWriter, 
                          List<ISortableData<IViolation>> violations ) throws ReportException{
    IResultPostProcessorService suppressionsProcessor = SuppressionsUtil.getSuppressionsProcessor();
    ResultsSessionData sessionData = generationInfo.getSessionData();
    ILocationsManager locationsManager = sessionData.getLocationsManager();
    
    SuppressionsReferences suppressionsReferences = sessionData.getSuppressionsReferences();
    TasksDistributionStatistics tasksDistributionStatistics = generationInfo.getTasksDistributionStatistics();
    
    // Gets the stream writer for "suppressions.xml" from ResultsStaxUtil through the generation
    // info, with "suppressions" and "Supps" as its names.
    XMLStreamWriter suppressionsWriter =ResultsStaxUtil.getStreamWriter( generationInfo, "suppressions.xml", "suppressions", "Supps", true );
    
    for( ISortableData<IViolation> sortableResultData : violations ){
      
      // The cast assumes the sorter supplies its own ViolationData items; it is needed for the
      // location reference.
      ViolationsXmlSorter.ViolationData  violationData = ( ViolationsXmlSorter.ViolationData )sortableResultData;
      
      IViolation violation = sortableResultData.getData();
      
      IViolationXmlStorage storage = findViolationStorage( violation );
      if( storage == null ){
        continue;
      }
      ISuppressionAttributes supprAttributes = null;
      SuppressionReferenceInfo suppressionRefInfo = null;
      // Stays true for unsuppressed violations; it only has an effect when suppression attributes
      // and a reference info were both obtained.
      boolean bNewSuppression = true;
      
      // For a suppressed violation, a reference info is built only when the suppression attributes
      // and location attributes are both available; otherwise an error is logged and no suppRef or
      // Supp element is written for it.
      if( SuppressionsUtil.isSuppressed( violation ) ){
        supprAttributes = adapt( suppressionsProcessor, violation );
        if( supprAttributes != null ){
          ILocationAttributes locationAttributes = ResultLocationUtil.getLocationAttributes( violation );
          if( locationAttributes != null ){
            suppressionRefInfo = new SuppressionReferenceInfo( supprAttributes,
                                                               locationAttributes.getLineNumber(),
                                                               violation.getMessage(),
                                                               ((IRuleViolation)violation).getRuleId(),
                                                               ResultLocationUtil.getLocationString(violation) );
            // A suppression already known to the session's references is not new, so its Supp
            // element is not written a second time.
            bNewSuppression = !suppressionsReferences.containsRefString( suppressionRefInfo );
          }else{
            Logger.getLogger().error( "Failed to get location attributes for violation." );
          }
        }else{
          Logger.getLogger().error( "Suppression data not found for suppressed violation:" + violation );
        }
      }
      Map<Object, Object> additionalAttributes = new HashMap<Object, Object>();
      
      // When the sorter assigned a location reference, the legacy location properties and the
      // locRef attribute are added to what the storage writes with the violation.
      String sRefId = violationData.getLocRef();
      if( sRefId != null ){
        ResultLocationStorage locationStorage = new ResultLocationStorage( violation );
        Properties storeLegacyLocation = locationStorage.storeLegacyLocation( generationInfo.getContext() );
        additionalAttributes.putAll( storeLegacyLocation );
        additionalAttributes.put( "locRef", sRefId );
      }
      
      // Links the violation to its suppression entry through the same reference string that
      // writeSuppression writes as refId.
      if( suppressionRefInfo != null ){
        String refString = suppressionsReferences.getRefString( suppressionRefInfo );
        additionalAttributes.put( "suppRef", refString );
      }
      try  {
        storage.store( violation, locationsManager, csViolationsWriter, additionalAttributes, sessionData.getControllerId(), generationInfo.getContext() );
      } catch (ResultsException e) {
        throw new ReportException( e );
      }
      // A violation counts as urgent only when its goal attributes have an urgency level above
      // zero; level 0 or missing goal attributes count as not urgent.
      boolean bUrgent = false;
      final IGoalAttributes goalAttributes = ReportsUtil.getGoalAttributes( violation );
      if( goalAttributes != null ){
        bUrgent = goalAttributes.getUrgencyLevel() > 0;
      }
      tasksDistributionStatistics.updateStatistics( violation, bUrgent );
      // All three conditions must hold, so suppressions without location or reference info, or
      // already referenced, produce no Supp element.
      if( ( supprAttributes != null ) && ( suppressionRefInfo != null ) && bNewSuppression ){
        writeSuppression( violation, supprAttributes, suppressionRefInfo, suppressionsWriter, sessionData );
      }
    }
  }
  
  /**
   * Writes one Supp element with the suppression's reason, type, line, message and optional
   * author, rule, location and location reference; stream failures are logged and rethrown as
   * ReportException.
   */
  private static void writeSuppression( IViolation violation,
                                        ISuppressionAttributes supprAttributes,
                                        SuppressionReferenceInfo suppressionRefInfo,
                                        XMLStreamWriter suppressionsWriter,
                                        ResultsSessionData sessionData ) throws ReportException{
    // Looked up again here, and an error is logged and nothing written if the violation has no
    // location attributes.
    ILocationAttributes locationAttributes = ResultLocationUtil.getLocationAttributes( violation );
    if( locationAttributes == null ){
      Logger.getLogger().error( "Failed to get location attributes for violation." );
      return;
    }
    // Uses the same reference string as the suppRef attribute written on the violation, so the two
    // can be matched.
    String sSuppRefId = sessionData.getSuppressionsReferences().getRefString( suppressionRefInfo );
    
    try{
      suppressionsWriter.writeStartElement( "Supp" );
      Map<String, String> attrs = new HashMap<String, String>();
      attrs.put( "refId", sSuppRefId );
      attrs.put( "suppRsn", supprAttributes.getReason() );
      String sAuthor = supprAttributes.getAuthor();
      if( sAuthor != null ){
        attrs.put( "suppAuth", sAuthor );
      }
      attrs.put( "type", supprAttributes.getType() );
      int lineNumber = locationAttributes.getLineNumber();
      attrs.put( "suppLine", String.valueOf( lineNumber ) );
      attrs.put( "suppMsg", violation.getMessage() );
      // The rule id is written only for rule violations; other violations get no suppRule
      // attribute.
      if( violation instanceof IRuleViolation ){
        attrs.put( "suppRule", ( ( IRuleViolation )violation ).getRuleId() );
      }
      String sLocation = ResultLocationUtil.getLocationString( violation );
      if( sLocation != null ){
        attrs.put( "suppLoc", sLocation );
      }
      ILocationsManager locationsManager = sessionData.getLocationsManager();
      // A location reference is added only when the session has a locations manager and it returns
      // a reference for this location.
      if( locationsManager != null ){
        String sRef = locationsManager.getReferenceId( locationAttributes );
        if( sRef != null ){
          attrs.put( "locRef", sRef );
        }
      }
      XMLUtil.writeElementAttributes( suppressionsWriter, attrs );
      suppressionsWriter.writeEndElement();
    }catch( XMLStreamException xmle ){
      Logger.getLogger().error( xmle );
      throw new ReportException( xmle );
    }
  }

  /**
   * Returns the suppression attributes the processor adapts from the violation, or null with a
   * warning when no processor is available.
   */
  private static ISuppressionAttributes adapt( IResultPostProcessorService suppressionsProcessor, IViolation violation ){
    if( suppressionsProcessor == null ){
      Logger.getLogger().warn( "Suppressions processor was null" );
      return null;
    }
    return (ISuppressionAttributes)suppressionsProcessor.adapt( violation );
  }
  
  /**
   * Returns the one violations sorter for "cs_violations.xml" on this generation info, creating
   * and registering it on first use so later batches and storeCoreSession reach the same sorter.
   */
  private ViolationsXmlSorter getViolationsSorter( PartialReportGenerationInfo generationInfo ){
    ViolationsXmlSorter sorter = generationInfo.getViolationsSorter("cs_violations.xml");
    // The new sorter gets this object as its item storage, which is the role storeItems fills,
    // along with the file, prefix and tag names for the violations output.
    if( sorter == null ){
      sorter = new ViolationsXmlSorter( generationInfo.getContext(), "cs_violations.xml", "cs_violations_", this, "csViolations", "StdViols" );
      generationInfo.registerViolationsSorter( sorter );
    }
    return sorter;
  }
  
  /**
   * Appends a CodingStandards element to the session data and puts the summed HistoryData under it
   * when any project exists; createHistory reads it back from there later.
   */
  @Override
  public void storeSessionData( Document document, Element parentElement, PartialReportGenerationInfo generationInfo )
  throws ReportException {
      Element csElement = document.createElement( "CodingStandards" );
      parentElement.appendChild( csElement );
      
      // Returns null when there are no projects, leaving the CodingStandards element empty.
      Element historyDataElement = createHistoryData( document, generationInfo );
      
      if( historyDataElement != null ){
        parentElement.appendChild( csElement );
        csElement.appendChild( historyDataElement );
      }
  }
  
  /**
   * Builds the complete CodingStandards element for the core session: timing, projects, merge
   * points, rule categories, rules, severities, violation and suppression merge points, and result
   * details.
   */
  @Override
  public Element storeCoreSession( Document                  document, 
                                   PartialReportGenerationInfo generationInfo,
                                   IParasoftServiceContext context )
  throws ReportException{
    ViolationsXmlSorter sorter = getViolationsSorter(generationInfo);
    // Flushes the sorter before any statistics are read, because storeItems is where task
    // distribution statistics are updated per violation and the rules, categories and severities
    // below read them.
    sorter.forceFlush(generationInfo);
    RulesDataProvider rulesDataProvider = generationInfo.getRulesDataProvider();
    Map<String, String> attrMap = new HashMap<String, String>();
    attrMap.put( "ownerId", "com.ellelia.xtest.checkers.api.standards" );
    // Time spent in the "static" stage, formatted through ElapseTimer.
    long totalTime = generationInfo.getTotalTime( "static" );
    attrMap.put( "time", ElapseTimer.getSimpleTime( totalTime ) );
    Element csElement = XMLUtil.createElement( document, "CodingStandards", attrMap );
    
    Element projectsElement = createProjectsElement( document, 
                                                     generationInfo.getStaticProjectStatistics() );
    if( projectsElement != null ){
      csElement.appendChild( projectsElement );
    }

    TasksDistributionStatistics tasksStat = generationInfo.getTasksDistributionStatistics();

    // Empty "mergePnt" placeholders named by id; the "historyStandards" id matches the wrapper
    // that storeReportSettingsDependentData creates.
    Element historyMergePoint = document.createElement( "mergePnt" );
    XMLUtil.setAttribute(historyMergePoint, "id", "historyStandards" );
    csElement.appendChild( historyMergePoint );
    
    Element testedFilesDetailsMergePoint = document.createElement( "mergePnt" );
    XMLUtil.setAttribute(testedFilesDetailsMergePoint, "id", "testedFilesDetails" );
    csElement.appendChild( testedFilesDetailsMergePoint );
    
    Element rulesListElement      = null;
    Element categoriesListElement = null;
    
    // Rule and category lists cover only the active rules, with unknown ids dropped by
    // getRuleInfoList.
    String[] aActiveRuleIds                = rulesDataProvider.getActiveRuleIds();

    // The same list feeds both the sorted rules array and the category tree, so both describe the
    // same set of rules.
    List<RuleInfoData> ruleInfoList = getRuleInfoList( rulesDataProvider, aActiveRuleIds );

    RuleInfoData[] aRuleInfos = new RuleInfoData[ ruleInfoList.size() ];
    ruleInfoList.toArray( aRuleInfos );
    rulesListElement = createRulesListElement( aRuleInfos, document, tasksStat );
    categoriesListElement = createCategoriesTreeElement( ruleInfoList, rulesDataProvider, document, tasksStat );
    Element severityListElement = createSeverityTreeElement( document, tasksStat );

    Element rulesElement = document.createElement( "Rules" );
    // Inside Rules the categories list comes before the rules list, and the severity list is
    // appended after them.
    if( ( rulesListElement != null ) && ( categoriesListElement != null ) ){
      rulesElement.appendChild( categoriesListElement );
      rulesElement.appendChild( rulesListElement );
    }
    rulesElement.appendChild( severityListElement );
    csElement.appendChild( rulesElement );
    
    // Adds the suppressions and violations placeholders after the Rules element.
    storeViolations( document, csElement );
    
    // store details of results
    StaticResultsStructureProvider detailsStructureProvider = generationInfo.getStaticResultsStructureProvider();
    // Stores the tree built up by storeSessionDataFragments across all batches.
    Element detailsElem = detailsStructureProvider.store( document, generationInfo.getSessionData().getAuthors() );
    if( detailsElem != null ){
      csElement.appendChild( detailsElem );
    }

    return csElement;
  }

  /**
   * Adds two empty merge points, "suppressions" then "csViolations", to the CodingStandards
   * element in that order.
   */
  private static void storeViolations( Document document, Element csElement ){
    Element suppressionsElement = document.createElement( "mergePnt" );
    Element violationsElement = document.createElement( "mergePnt" );
    XMLUtil.setAttribute(suppressionsElement, "id", "suppressions" );
    XMLUtil.setAttribute(violationsElement, "id", "csViolations" );
    csElement.appendChild( suppressionsElement );
    csElement.appendChild( violationsElement );
  }
  
  /**
   * Adds one batch of results to the shared results structure tree; storeCoreSession stores the
   * accumulated tree later.
   */
  @Override
  public void storeSessionDataFragments( PartialReportGenerationInfo generationInfo, IResult[] aResults ){
    StaticResultsStructureProvider detailsStructureProvider = generationInfo.getStaticResultsStructureProvider();
    detailsStructureProvider.buildTreeFragment( java.util.Arrays.asList( aResults ) );
  }
}
