package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.math.UMath;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLReadException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.coverage.api.CoverageMetric;
import com.ellelia.xtest.coverage.api.ICoverable;
import com.ellelia.xtest.coverage.api.ICoverableStructureHandler;
import com.ellelia.xtest.coverage.api.ICoverageMarkersProvider;
import com.ellelia.xtest.coverage.api.ICoverageMetricsProvider;
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.coverage.api.ICoverageTypeDescription;
import com.ellelia.xtest.coverage.api.ILocationCoverable;
import com.ellelia.xtest.coverage.api.IProjectMemberCoverable;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.reports.IReportsHistoryProvidersFactory;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.ReportsGeneratorSettings;
import com.ellelia.xtest.reports.internal.history.CoverageHistoryData;
import com.ellelia.xtest.reports.internal.history.CoverageReportsHistoryManager;
import com.ellelia.xtest.reports.internal.history.IReportsHistoryDataProvider;
import com.ellelia.xtest.reports.internal.history.IReportsHistoryManager;
import com.ellelia.xtest.reports.internal.history.ReportsHistoryUtil;
import com.ellelia.xtest.reports.xml.CoverageReporterService;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  Utility for serializing coverage metrics for use with a transformer to aggregate 
 *  coverage history metrics.
 */
public final class CoverageMetricsXmlStorage
{
  /**
   * Written in place of every metric part when a provider has no metric, and as the percent when a
   * total is zero.
   */
  private static final String CVG_NOT_AVAILABLE_LABEL = "N/A"; //$NON-NLS-1$


  //////////////////////////////////////////////////////////////////////////////
  // Inner Classes
  //////////////////////////////////////////////////////////////////////////////
  /**
   * &nbsp;Implementation Notes:&nbsp;
   * Class CoverableNameSorter compares two code Coverage objects.
   * &nbsp;
   */
  private static class CoverableNameSorter implements Comparator<ICoverable>
  {
    /** Flag indicating the sort order. */
    private boolean _bSortOrderAscending = true;


    //////////////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////////////
    /**
     *  Constructs a CoverableNameSorter.
     */
    public CoverableNameSorter()
    {
      // Nothing to do
    }


    //////////////////////////////////////////////////////////////////////////////
    // Comparator Implementation
    //////////////////////////////////////////////////////////////////////////////
    /**
     *  Compares two Coverable object.
     * 
     *  @param  cvg1 First Coverable to compare.
     *  @param  cvg2 Second Coverable to compare.
     *
     *  @return Returns a negative value if the first argument is less than the second,
     *          a positive value if the first argument is greater than the second,
     *          and 0 if they are equal.
     */
    public int compare( ICoverable cvg1, ICoverable cvg2 )
    {
      int result;
      int sign;

      // set the sign based on the sort order
      sign = _bSortOrderAscending ? 1 : -1;

      String sProjectName1;
      String sProjectName2;

      sProjectName1 = null;
      sProjectName2 = null; 

      String sProjectRelativePath1 = null;
      String sProjectRelativePath2 = null;

      if(cvg1 instanceof IProjectMemberCoverable) {
        sProjectName1 = ((IProjectMemberCoverable)cvg1).getProjectName();
        sProjectRelativePath1 = ((IProjectMemberCoverable)cvg1).getProjectRelativePath();
      } 
      if(cvg2 instanceof IProjectMemberCoverable) {
        sProjectName2 = ((IProjectMemberCoverable)cvg2).getProjectName();
        sProjectRelativePath2 = ((IProjectMemberCoverable)cvg2).getProjectRelativePath();
      }

      // coverables with a project name sort first
      if( sProjectName1 != null )
      {
        if(sProjectName2 == null) {
          // Project members sort before non-project coverables, before any location comparison
          // happens.
          return -1 * sign; // project name1 goes before project name2
        } else {
          // compare
          result = sign * sProjectName1.compareTo( sProjectName2 );
          if( result != 0 )
          {
            return result;
          } else {
            // Within one project, the entry with no relative path (the project itself) sorts after
            // its folders.
            if(sProjectRelativePath1 == null) {
              return 1 * sign; // project name1 goes after project name2
            }
            if(sProjectRelativePath2 == null) {
              return -1 * sign; // project name1 goes before project name2
            }
            return sign * sProjectRelativePath1.compareTo( sProjectRelativePath2 );
          }
        }
      }
      if(sProjectName2 != null) {
        return 1 * sign; // project name1 goes after project name2
      }

      String sLocName1;
      String sLocName2;
      CoverableItem cvgItem1;
      CoverableItem cvgItem2;

      sLocName1 = null;
      sLocName2 = null;
      cvgItem1 = null;
      cvgItem2 = null;

      if(cvg1 instanceof ILocationCoverable) {
        sLocName1 = ((ILocationCoverable)cvg1).getLocationName();
        cvgItem1 = ((ILocationCoverable)cvg1).getItem();
      }
      if(cvg2 instanceof ILocationCoverable) {
        sLocName2 = ((ILocationCoverable)cvg2).getLocationName();
        cvgItem2 = ((ILocationCoverable)cvg2).getItem();
      }

      // if there isn't a location object, sort to the front
      if( sLocName2 == null && sLocName1 != null )
      {
        return sign * 1;
      }
      else if( sLocName1 == null && sLocName2 != null )
      {
        return sign * -1;
      }

      // if both locations are not null, compare
      else if( sLocName1 != null && sLocName2 != null )
      {
        // compare
        result = sLocName1.compareTo( sLocName2 );
        if( result != 0 )
        {
          return sign * result;
        }
      }

      // now compare item or path
      if( cvgItem2 == null && cvgItem1 != null )
      {
        return sign * 1;
      }
      else if( cvgItem1 == null && cvgItem2 != null )
      {
        return sign * -1;
      }
      else if( cvgItem1 != null && cvgItem2 != null )
      {
        return sign * cvgItem1.getName().compareTo( cvgItem2.getName() );
      }
      else
      {
        result = 0;
      }

      return result;
    }


    //////////////////////////////////////////////////////////////////////////////
    // Methods
    //////////////////////////////////////////////////////////////////////////////
    /**
     *  Sets the sort order.
     *
     *  @param  bAscending Set to true to sort in ascending order, false for 
     *  descending order.
     */
    public void setSortingOrderAscending( boolean bAscending )
    {
      _bSortOrderAscending = bAscending;
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////////////////////
  /**
   * Private constructor.
   */
  private CoverageMetricsXmlStorage()
  {
    // Nothing to do
  }
  
  
  //////////////////////////////////////////////////////////////////////////////
  // Methods 
  //////////////////////////////////////////////////////////////////////////////
  public static void storeReportSettingsDependentData( String sSessionTag, 
                                                       Document document, 
                                                       Element root,
                                                       Document sessionDataDocument,
                                                       IReportsHistoryProvidersFactory historyFactory,
                                                       ReportSettings reportSettings,
                                                       ReportsGeneratorSettings reportGeneratorSettings,
                                                       boolean bUploadToTCM ) throws ReportException
  {
    // Null when history is disabled, graphs are off, no history is available, or the session data
    // has no Coverage node; then no merge point is added.
    Element historyElement = createCvgHistory( sSessionTag, 
                                               document, 
                                               sessionDataDocument, 
                                               historyFactory, 
                                               reportSettings, 
                                               reportGeneratorSettings,
                                               bUploadToTCM );
    if( historyElement != null )
    {
      Element mergePoint = document.createElement( "mergePnt" ); //$NON-NLS-1$
      mergePoint.setAttribute( "id", "historyCoverage" ); //$NON-NLS-1$ //$NON-NLS-2$
      root.appendChild( mergePoint );
      mergePoint.appendChild( historyElement );
    }
  }

  public static void storeSessionData( Document document,
                                       Element parentElement,
                                       PartialReportGenerationInfo generationInfo )
  {
    ICoverageSessionManager coverageManager = getCoverageManager( generationInfo.getContext(), null );
    if( coverageManager == null )
    {
      return;
    }
    if( !coverageManager.containsCoverageInfo() )
    {
      // Returns without adding a Coverage element, so callers reading session data later find no
      // Coverage node.
      Logger.getLogger().warn( "No coverage infos in manager" ); //$NON-NLS-1$
      return;
    }

    Element covElement = document.createElement( "Coverage" ); //$NON-NLS-1$
    parentElement.appendChild( covElement );
    
    // history data
    Element historyDataElement = createCvgHistoryData( coverageManager, document, generationInfo );
    if( historyDataElement != null )
    {
      covElement.appendChild( historyDataElement );
    }
  }

  public static Element createCvgHistoryData( ICoverageSessionManager sessionManager,
                                              Document document,
                                              PartialReportGenerationInfo partialInfo )
  {
    CoverageHistoryData coverageData = new CoverageHistoryData( partialInfo.getSessionData().getSessionStartTime() );
    List<String> coverageTypeIds = sessionManager.getCoverageTypeIds();
    for( String sCvgType : coverageTypeIds )
    {
      // Types without data are left out, so history holds totals only for types that were
      // recorded.
      if( !sessionManager.containsCoverageInfo( sCvgType ) )
      {
        continue;
      }
      coverageData.addCvg( sCvgType, sessionManager.getMetricsProvider( sCvgType ).getTotalMetric() );
    }
    return coverageData.store( document );
  }

  public static Element createCvgHistory( String sSessionTag, 
                                          Document document, 
                                          Document sessionDataDocument,
                                          IReportsHistoryProvidersFactory historyFactory,
                                          ReportSettings reportSettings,
                                          ReportsGeneratorSettings reportGeneratorSettings,
                                          boolean bUploadToTCM ) throws ReportException
  {
    // History is built only if publishing to TCM or share is requested, graphs are on and a
    // history source exists.
    boolean bPublishHistory = bUploadToTCM || reportSettings.isPublishHistoryToShare();
    if( !bPublishHistory  || !reportGeneratorSettings.getGenerateGraphs() ||
        !historyFactory.isHistoryAvailable() )
    {
      return null;
    }
        
    Element docElement = sessionDataDocument.getDocumentElement();
    CoverageHistoryData data = null;
    try
    {
      Element execElement = XMLUtil.findNodeByName2(docElement, "Coverage"); //$NON-NLS-1$
      if(execElement == null) {
        return null;
      }
      data = CoverageHistoryData.read( execElement );
    }
    catch( XMLReadException xmlre )
    {
      throw new ReportException( xmlre );
    }
    catch( XMLException xmle )
    {
      throw new ReportException( xmle );
    }
    
    // Graph start date is parsed in MM/dd/yy form, for example 03/15/24.
    Date historyStartDate = ReportsHistoryUtil.parseDate( reportSettings.getGraphStartDate(), "MM/dd/yy" ); //$NON-NLS-1$
    IReportsHistoryDataProvider loader = historyFactory.createHistoryDataProvider( "coverage", //$NON-NLS-1$
                                                                                   data.getSessionStartTime(), 
                                                                                   historyStartDate, 
                                                                                   sSessionTag );

    ICoverageSessionManager manager = ServiceUtil.getService( ICoverageService.class, reportSettings.getContext() ).getSessionManager();
    List<String> coverageTypesIds = manager.getCoverageTypeIds();
    IReportsHistoryManager historyManager = new CoverageReportsHistoryManager( loader, manager, coverageTypesIds.toArray( new String[ coverageTypesIds.size() ] ) );
    // Load, fill with this session's data, then save: the current session is merged into history
    // before it is persisted and rendered.
    historyManager.loadHistory();
    data.fill( historyManager );
    historyManager.saveHistory();
    
    return historyManager.storeHistory( document );
  }

  /**
   * Stores the coverage for the specified session. 
   * @param generationInfo Information needed for partial generation of the report.
   * @return The document element of the XML containing the coverage info.
   */
  public static Element storeCoreSession( Document document,
                                          PartialReportGenerationInfo generationInfo )
  {
    return storeCoreSession( document, generationInfo.getContext(), null );
  }
  
  /**
   * Stores the coverage for the specified session. 
   * @param context Standard services hub.
   * @return The document element of the XML containing the coverage info.
   */
  public static Element storeCoreSession( Document document,
                                          IParasoftServiceContext context,
                                          String sSessionId )
  {
    ICoverageSessionManager coverageManager = getCoverageManager( context, sSessionId );
    if( !CoverageReporterService.isCoverageEnabled( coverageManager ) )
    {
      return null;
    }
    Element rootElement = document.createElement( "Coverage" );
    Element statsElement = document.createElement( "CvgStats" );

    // Flush before reading type ids and metrics so that pending coverage data is counted.
    coverageManager.flush();

    List<String> cvgTypeIds;
    List<ICoverageMetricsProvider> metricsProviders;
    List<ICoverableStructureHandler> metricsHandlers;

    cvgTypeIds = new ArrayList<String>();
    metricsProviders = new ArrayList<ICoverageMetricsProvider>();
    metricsHandlers = new ArrayList<ICoverableStructureHandler>();
    for( String sCvgTypeId : coverageManager.getCoverageTypeIds() )
    {
      ICoverageMetricsProvider statsProvider;
      if( !coverageManager.containsCoverageInfo( sCvgTypeId ) ||
          coverageManager.getCoverageTypeDescription( sCvgTypeId ) == null )
      {
        continue;
      }
      // These three lists stay index-aligned: position i in every val/num/total string matches
      // type i in the Types element.
      cvgTypeIds.add( sCvgTypeId );
      statsProvider = coverageManager.getMetricsProvider( sCvgTypeId );
      metricsProviders.add( statsProvider );
      metricsHandlers.add( statsProvider.getCoverableStructureHandler() );
    }

    Element cvgTypesElement;
    // Types are emitted in the same filtered order as the metric providers, which keeps the
    // semicolon columns aligned.
    cvgTypesElement = createCvgTypes( coverageManager, cvgTypeIds, document );

    ICoverableStructureHandler structureHandler;
    structureHandler = new AggregateCoverableStructureHandler( metricsHandlers );

    Element totalInfoElement;
    // Null coverable means the whole-session total row; it becomes the root element of the
    // coverage tree.
    totalInfoElement = createCvgInfo( metricsProviders, structureHandler, null, null, document );
    statsElement.appendChild( totalInfoElement );

    CoverableNameSorter sorter; 
    sorter = new CoverableNameSorter();
    sorter.setSortingOrderAscending( true );

    List<ICoverable> rootCoverables;
    rootCoverables = structureHandler.getRootCoverables();
    buildCvgTreeChildren( metricsProviders, structureHandler, sorter, totalInfoElement, null, rootCoverables, document );

    rootElement.appendChild( cvgTypesElement );
    rootElement.appendChild( statsElement );

    // Empty placeholder with the same id that storeReportSettingsDependentData fills with history
    // later.
    Element historyMergePoint = document.createElement( "mergePnt" ); //$NON-NLS-1$
    historyMergePoint.setAttribute( "id", "historyCoverage" ); //$NON-NLS-1$ //$NON-NLS-2$
    rootElement.appendChild( historyMergePoint );

    return rootElement;
  }

  /**
   * Builds a child tree for each sibling element. Empty levels which have only one child
   * are skipped.
   * @param metricsProviders The metrics providers of all coverage types.
   * @param sorter Sorter used for sorting fileRoots.
   * @param parentElem The parent coverable file.
   * @param coverables The list of coverables.
   * @param document the DOM document.
   */
  private static void buildCvgTreeChildren( List<ICoverageMetricsProvider> metricsProviders,
                                            ICoverableStructureHandler structureHandler,
                                            Comparator<ICoverable> sorter,
                                            Element parentElem,
                                            ICoverable parentCoverable,
                                            List<ICoverable> coverables,
                                            Document document )
  {
    List<ICoverable> coverableChildren;

    // Sorts the caller's list in place, which is then mutated.
    Collections.sort( coverables, sorter );
    for( ICoverable coverable : coverables )
    {
      coverableChildren = structureHandler.getCoverableChildren( coverable );
      Element cvgInfo = null;
      // A skipped level leaves its children attached to the nearest shown ancestor element and
      // coverable, so labels are computed relative to that ancestor.
      if(shouldCreateCvgInfo(coverable, coverableChildren)) {
        cvgInfo = createCvgInfo( metricsProviders, structureHandler, parentCoverable, coverable, document );
      } 
      Element childrenParentElem = parentElem;
      ICoverable childrenParentCoverable = parentCoverable;
      if(cvgInfo != null) { 
        parentElem.appendChild( cvgInfo );
        childrenParentElem = cvgInfo;
        childrenParentCoverable = coverable;
      }
      if(coverableChildren != null && coverableChildren.size() > 0) {
        buildCvgTreeChildren( metricsProviders, structureHandler, sorter, childrenParentElem, childrenParentCoverable, coverableChildren, document );
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  /**
   * Returns true if the element of coverable corresponding to the specified record
   * should be presented in the report.
   * @param coverable element from storage record.
   * @param coverableChildren children of the aforementioned coverable.
   * @return true if element should be presented in the report, false otherwise.
   */
  private static boolean shouldCreateCvgInfo( ICoverable coverable, List<ICoverable> coverableChildren )
  {
    // Locations are always shown.
    if( coverable instanceof ILocationCoverable ) {
      return true;
    }
    
    // iff element corresponds to the project, and it doesn't correspond to the
    // folder, the cvg info should be created
    if( coverable instanceof IProjectMemberCoverable &&
        ((IProjectMemberCoverable)coverable).getProjectRelativePath() == null ) {
      return true;
    }

    // Else if one level, we only skip if the single child is a leaf, we don't
    // want to keep skipping levels trying to find a leaf
    int childrenSize = coverableChildren != null ? coverableChildren.size() : 0;
    // A non-project node with exactly one child is hidden only when that child is a location;
    // nodes with zero or several children are shown.
    if( (childrenSize != 0) && (childrenSize <= 1) )
    {
      return coverableChildren.get( 0 ) instanceof ILocationCoverable;
    }
    else
    {
      return true;
    }
  }

  private static Element createCvgTypes( ICoverageSessionManager coverageManager,
                                         List<String> cvgTypeIds,
                                         Document document )
  {
    Element typesElement;
    typesElement = document.createElement("Types");
    for( String sCvgTypeId : cvgTypeIds )
    {
      Element typeElement;
      ICoverageMarkersProvider markersProvider;
      ICoverageTypeDescription cvgDesc;
      String sCoveredMsg;

      cvgDesc = coverageManager.getCoverageTypeDescription( sCvgTypeId );
      // Types without a description get no CvgType entry; storeCoreSession also leaves their
      // metrics out of the value columns, so columns stay aligned with Types.
      if( cvgDesc == null )
      {
        continue;
      }
      
      typeElement = document.createElement("CvgType");
      typeElement.setAttribute( "id", sCvgTypeId );
      typeElement.setAttribute( "dispId", cvgDesc.getShortDisplayName() );
      typeElement.setAttribute( "dispName", cvgDesc.getDisplayName() ); 

      sCoveredMsg = cvgDesc.getCoverableElementsName();
      if( sCoveredMsg != null )
      {
        typeElement.setAttribute( "dispCvg", sCoveredMsg );
        typeElement.setAttribute( "dispNoCvg", NLS.bind( Messages.NO_COVERABLE_ELEMENTS_NAME_PREFIX,
                                                         sCoveredMsg ) );
      }
      
      markersProvider = coverageManager.getMarkersProvider( sCvgTypeId );
      // Assumes every listed type has a markers provider.
      typeElement.setAttribute( "cvgDecor", markersProvider.getCoverageDecorationType().toString() );
      
      typesElement.appendChild( typeElement );
    }
    return typesElement;
  }
  
  /**
   * Returns the coverage manager for the specified session, or the default one if the
   * session id is null.  If no coverage service is found, returns null.
   */
  private static ICoverageSessionManager getCoverageManager( IParasoftServiceContext context,
                                                             String sSessionId )
  {
    ICoverageService coverageService;
    coverageService = ServiceUtil.getService( ICoverageService.class, context );
    if( coverageService == null )
    {
      Logger.getLogger().warn( "Coverage service is not available." ); //$NON-NLS-1$
      return null;
    }
    if( sSessionId != null)
    {
      return coverageService.getSessionManager( sSessionId );
    } 
    else {
      return coverageService.getSessionManager();
    }
  }

  /**
   *  Creates the coverage info element holding the metrics and the label of the given coverable.
   */
  private static Element createCvgInfo( List<ICoverageMetricsProvider> metricsProviders,
                                        ICoverableStructureHandler structureHandler,
                                        ICoverable parentCoverable,
                                        ICoverable coverable,
                                        Document document )
  {
    final Element cvgElement;
    final String[] asValues;
    final String sName;

    cvgElement = document.createElement("CvgInfo");

    // values
    asValues = getValues( metricsProviders, coverable );
    cvgElement.setAttribute( "val", asValues[ 0 ] );
    cvgElement.setAttribute( "num", asValues[ 1 ] );
    cvgElement.setAttribute( "total", asValues[ 2 ] );

    // element name
    sName = getLabel( parentCoverable, coverable );
    cvgElement.setAttribute( "elem", sName );
    
    // The total row and project members are marked expandable with exp="1"; locations are not.
    if( isStructElement( coverable ) ) {
      cvgElement.setAttribute( "exp", "1" );
    }
    return cvgElement;
  }

  private static boolean isStructElement( ICoverable coverable )
  {
    if( coverable == null ) {
      return true; // total coverage info
    }
    return (coverable instanceof IProjectMemberCoverable);
  }

  private static String getLabel( ICoverable parentCoverable,
                                  ICoverable coverable )
  {
    String sName;
    if(coverable == null) { // total element
      return Messages.TOTAL_COVERAGE_LABEL;
    }
    if(coverable instanceof ILocationCoverable) 
    {
      ILocationCoverable locationCoverable;
      CoverableItem item;
      locationCoverable = (ILocationCoverable)coverable;
      item = locationCoverable.getItem();
      sName = item == null ? locationCoverable.getLocationName() : item.getName();
    } 
    else if( coverable instanceof IProjectMemberCoverable )
    {
      IProjectMemberCoverable projMemberCoverable;
      String sPath;
      projMemberCoverable = (IProjectMemberCoverable)coverable;
      sPath = projMemberCoverable.getProjectRelativePath(); 
      if( sPath != null ) 
      {
        if( parentCoverable instanceof IProjectMemberCoverable ) 
        {
          String sParentPath;
          sParentPath = ((IProjectMemberCoverable)parentCoverable).getProjectRelativePath();
          if( sParentPath != null )
          {
            // Strips the parent path and its separator: parent "src", child "src/a/B.java" gives
            // "a/B.java". Assumes the child path starts with the parent path plus one character.
            return sPath.substring( sParentPath.length()+1 );
          }
        }
        return sPath;
      }
      else
      {
        // A project member without a relative path is the project node itself and is labelled with
        // its project name.
        return projMemberCoverable.getProjectName();
      }
    } 
    else 
    {
      Logger.getLogger().error("Coverable of unrecognized type received."); //$NON-NLS-1$
      // Unknown coverable types give a null label, which is then set as the elem attribute.
      sName = null;
    }
    
    return sName;
  }
  
  /**
   * Returns the values of metrics for coverable elements - array consisting of 
   * percentages scores, actual values and total values
   * @param coverable an object for which one wants to get metrics -- can be null 
   * for displaying total coverage metrics
   * @return an array consisting of three elements: percentages scores, actual values
   *  and total values
   */
  public static String[] getValues( List<ICoverageMetricsProvider> metricsProviders, ICoverable coverable )
  {
    StringBuffer sbPercents;
    StringBuffer sbNumbers;
    StringBuffer sbTotals;
    boolean bNullCoverable;
    boolean bFirst;

    sbPercents = new StringBuffer();
    sbNumbers = new StringBuffer();
    sbTotals = new StringBuffer();
    bNullCoverable = (coverable == null);

    bFirst = true;
    // Builds one semicolon-separated entry per provider in list order. For two types with 3 of 4
    // and 0 of 0 covered, the result is val "75;N/A", num "3;0", total "4;0".
    for( ICoverageMetricsProvider metricsProvider : metricsProviders )
    {
      if( bFirst )
      {
        bFirst = false;
      } else {
        sbPercents.append( ";" );
        sbNumbers.append( ";" );
        sbTotals.append( ";" );
      }
      
      CoverageMetric metrics;
      if( bNullCoverable ) {
        metrics = metricsProvider.getTotalMetric();
      } else {
        metrics = metricsProvider.getMetric( coverable );
      }
      if( metrics == null )
      {
        sbPercents.append( CVG_NOT_AVAILABLE_LABEL );
        sbNumbers.append( CVG_NOT_AVAILABLE_LABEL );
        sbTotals.append( CVG_NOT_AVAILABLE_LABEL );        
      }
      else
      {
        int total;
        int percent;
        String sPercent;
        
        total = metrics.getTotal();
        // Computed even when total is zero; the result is then replaced by the not-available
        // label.
        percent = UMath.roundedPercent( metrics.getNum(), metrics.getTotal() );
        sPercent = total == 0 ?
                      CVG_NOT_AVAILABLE_LABEL :
                      Integer.toString( percent );
        sbPercents.append( sPercent );
        sbNumbers.append( metrics.getNum() );
        sbTotals.append( total ); 
      }
    }
    
    return new String[] { sbPercents.toString(), sbNumbers.toString(), sbTotals.toString() };
  }
}
