package com.ellelia.xtest.reports.internal.history;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * One history graph with two views: a summary view and an optional per-author view. Each view
 * keeps two containers: the new data of this run and the combined history, and new data is always
 * written to both.
 */
public class ReportsHistoryGraph {
         
  private String _sGraphId;   
  private IReportsHistoryInfo _currentHistory;
  private IReportsHistoryInfo _history;
  private IAuthorsReportsHistoryInfo _authorsCurrentHistory;
  private IAuthorsReportsHistoryInfo _authorsHistory;
  
  private HistoryCategoryData[] _aAllCategories;
  private HistoryCategoryData[] _aSummaryCategories;
  private HistoryCategoryData[] _aAuthorsCategories;
  
  private final Set<String> _supportedSummaryCategories = new HashSet<>();
  private final Set<String> _supportedAuthorsCategories = new HashSet<>();
  /**
   * Stays null until setOldAuthorsSupportedCategories is called.
   */
  private String[] _asOldAuthorsSupportedHistoryCategories = null;
  private boolean _bEnabledAuthorsGraphs = false;
  
  private String _sTitle;
  private String _sXTitle;
  private String _sYTitle;
  private String _sYTitle2 = null;
  private int _secondAxisSeriesAmount = 0;
  
  private String _sAuthorsTitle;
  private String _sAuthorsXTitle;
  private String _sAuthorsYTitle;
  private String _sAuthorsYTitle2 = null;
  private int _auhtorsSecondAxisSeriesAmount = 0;
  
  //-- No second axis series
  public final static int NO_SECOND_AXIS_SERIES = 0;

  /**
   * Builds a graph with no second Y axis; the authors view reuses the summary titles.
   */
  public ReportsHistoryGraph( String sGraphId, String sXTitle, String sYTitle,
                              HistoryCategoryData[] aCategories, IReportsHistoryDataComputer dataComputer ) {
    this( sGraphId, sXTitle, sYTitle, null, NO_SECOND_AXIS_SERIES, aCategories, dataComputer );
  }
  
  /**
   * Builds a graph whose authors view uses the same titles and second-axis setting as the summary
   * view.
   */
  public ReportsHistoryGraph( String sGraphId, String sXTitle, String sYTitle, String sYTitle2,
                              int secondAxisSeriesAmount, HistoryCategoryData[] aCategories,
                              IReportsHistoryDataComputer dataComputer ) {    
    this( sGraphId, aCategories, dataComputer, sXTitle, sYTitle, sYTitle2, secondAxisSeriesAmount, 
          sXTitle, sYTitle, sYTitle2, secondAxisSeriesAmount);
  }
  
  public ReportsHistoryGraph( String sGraphId, HistoryCategoryData[] aCategories,
                              IReportsHistoryDataComputer dataComputer,
                              String sXTitle, String sYTitle, String sYTitle2, int secondAxisSeriesAmount, 
                              String sAuthorsXTitle, String sAuthorsYTitle, String sAuthorsYTitle2,
                              int authorsSecondAxisSeriesAmount ) {
    _sGraphId =  sGraphId;
    
    _aAllCategories = aCategories;
    List<HistoryCategoryData> summaryCategories = new ArrayList<>();
    List<HistoryCategoryData> authorsCategories = new ArrayList<>();
    
    // A category may be both a summary and an author category, so both checks run independently.
    for (HistoryCategoryData aCategorie : aCategories) {
      if (aCategorie.isSummaryCategory()) {
        summaryCategories.add( aCategorie ); 
      }
      if (aCategorie.isAuthorCategory()){
        authorsCategories.add( aCategorie );
      }
    }
    
    // Stays null when no category is a summary category; getHistoryCategoryIds then returns null
    // and storeHistory writes no data.
    _aSummaryCategories =  null;    
    if (!summaryCategories.isEmpty()){
      _aSummaryCategories = new HistoryCategoryData[ summaryCategories.size() ];
      _aSummaryCategories = summaryCategories.toArray( _aSummaryCategories );
      // Sorted by summary position so the stored Y values come out in a fixed category order.
      Arrays.sort(_aSummaryCategories, HistoryCategoryData.CAT_POS_COMPARATOR);
      for (HistoryCategoryData _aSummaryCategorie : _aSummaryCategories) {
        _supportedSummaryCategories.add( _aSummaryCategorie.getHistoryCategoryId() );  
      }  
    }

    _aAuthorsCategories = null;  
    // The authors view is enabled only when at least one author category exists; otherwise every
    // author update is ignored.
    _bEnabledAuthorsGraphs = (authorsCategories.size() > 0);  
    if (_bEnabledAuthorsGraphs){
      _aAuthorsCategories = new HistoryCategoryData[ authorsCategories.size() ];
      _aAuthorsCategories = authorsCategories.toArray( _aAuthorsCategories );
      // Sorted by author position, which can differ from the summary order.
      Arrays.sort(_aAuthorsCategories, HistoryCategoryData.AUTH_CAT_POS_COMPARATPOR);
      for (HistoryCategoryData _aAuthorsCategorie : _aAuthorsCategories) {
        _supportedAuthorsCategories.add( _aAuthorsCategorie.getHistoryCategoryId() );  
      }  
    }
     
    _sTitle = "";
    _sXTitle = sXTitle;
    _sYTitle = sYTitle;
    _sYTitle2 = sYTitle2;
    _secondAxisSeriesAmount = secondAxisSeriesAmount;
    
    _sAuthorsTitle = "";
    _sAuthorsXTitle = sAuthorsXTitle;
    _sAuthorsYTitle = sAuthorsYTitle;  
    _sAuthorsYTitle2 = sAuthorsYTitle2;
    _auhtorsSecondAxisSeriesAmount = authorsSecondAxisSeriesAmount;
    
    // Four separate containers sharing one data computer, so merging, defaults and deltas work the
    // same way in every container.
    _currentHistory = new ReportsHistoryInfo( dataComputer );
    _history = new ReportsHistoryInfo( dataComputer );
    
    _authorsCurrentHistory = new AuthorsReportsHistoryInfo( dataComputer );
    _authorsHistory = new AuthorsReportsHistoryInfo( dataComputer );
    
  }
  
  public String getGraphId(){
    return _sGraphId;
  }
  
  public String getTitle(){
    return _sTitle;
  }  
  
  public String getXTitle(){
    return _sXTitle;
  }
  
  public String getYTitle(){
    return _sYTitle;
  }
  
  public String getYTitle2() {
    return _sYTitle2;
  }

  public int getSecondAxisSeriesAmount() {
    return _secondAxisSeriesAmount;
  }
  
  public String getAuthorsTitle(){
    return _sAuthorsTitle;
  }  
  public String getAuthorsXTitle(){
    return _sAuthorsXTitle;
  }
  
  public String getAuthorsYTitle(){
    return _sAuthorsYTitle;
  }
  
  public String getAuthorsYTitle2() {
    return _sAuthorsYTitle2;
  }

  public int getAuthorsSecondAxisSeriesAmount() {
    return _auhtorsSecondAxisSeriesAmount;
  }
  
  /**
   * Returns the container for new summary, user collected info.
   * @return      user info container
   */  
  public IReportsHistoryInfo getNewSummaryInfo(){
    return _currentHistory;
  }
        
  public IAuthorsReportsHistoryInfo getNewAuthorsInfo(){
    return _authorsCurrentHistory;
  }  

  /**
   * Returns true if the input category id declared for summary history.
   */
  public boolean isCategorySupported( String sCategory ){
    return _supportedSummaryCategories.contains( sCategory );
  }
  
  public boolean isAuthorsCategorySupported( String sCategory ){
    return _supportedAuthorsCategories.contains( sCategory );
  }
  
  public boolean isAuthorsGraphEnabled(){
    return _bEnabledAuthorsGraphs;  
  }  
  
  /**
   * Set the summary categories ids that should be considered as authors categories ids.
   * This is for backward compatibility. The original specification considered the summary 
   * categories and the authors categories mutually exclusive, hence the same category id was both a 
   * summary id and an authors id at the matching categories.
   */
  public void setOldAuthorsSupportedCategories( String[] asCategories ){
    _asOldAuthorsSupportedHistoryCategories = asCategories;
  }
  
  /**
   * Return the summary categories ids that should be considered as authors categories ids.
   * This is for backward compatibility. The original specification considered the summary 
   * categories and the authors categories mutually exclusive, hence the same category id was both a 
   * summary id and an authors id at the matching categories.
   */
  public String[] getOldAuthorsSupportedCategories(){
    return _asOldAuthorsSupportedHistoryCategories;
  }
  
  /**
   * Return all summary categories of this graph
   * @return    -- all summary categories
   */
  public HistoryCategoryData[] getHistoryCategories(){
    return _aSummaryCategories;
  }
  
  /**
   * Return list of all summary category ids of this graph
   * @return    -- all summary category ids
   */
  public String[] getHistoryCategoryIds(){
    return getHistoryCategoryIds( _aSummaryCategories );      
  }  
    
  /**
   * Return list of all authors category ids of this graph
   * @return    -- all authors category ids
   */
  public String[] getAuthorsHistoryCategoryIds(){
    return getHistoryCategoryIds( _aAuthorsCategories );      
  } 
  
  /**
   * Returns null, not an empty array, for a null input; callers check for both.
   */
  private static String[] getHistoryCategoryIds( HistoryCategoryData[] aCategories ){
    if ( aCategories == null ){
      return null;
    }
    List<String> categoriesIds = new ArrayList<>();
    for (HistoryCategoryData aCategorie : aCategories) {
      categoriesIds.add( aCategorie.getHistoryCategoryId() );
    }
    return categoriesIds.toArray( new String[ categoriesIds.size() ] );     
  }  

  /**
   * Add data info to current container
   * @param sCategory   category to which add data
   * @param sXValue     x value of data to add
   * @param sYValue     y value of data to add
   */  
  public void addNewSummaryInfo( String sCategory, String sXValue, String sYValue ){
    // Writes to the new-data container and to the history, so the history also holds this run's
    // values.
    _currentHistory.addInfo( sCategory, sXValue, sYValue );
    this.addExisitingSummaryInfo( sCategory, sXValue, sYValue );
  }
  
  /**
   * Replace existing data info to current container
   * to which to replace info
   * @param sCategory  category
   * @param sXValue    x value of data to replace  
   * @param sYValue    y value of data to add
   */  
  public void replaceNewSummaryInfo( String sCategory, String sXValue, String sYValue ){
    // Replaces in both containers; the history keeps no earlier value for this category and x
    // value.
    _currentHistory.replaceInfo( sCategory, sXValue, sYValue );
    this.replaceExisitingSummaryInfo( sCategory, sXValue, sYValue );
  }
  
  public void addNewAuthorsInfo( String sAuthor, String sCategory, String sXValue, String sYValue ) {
    // Does nothing when no author categories exist, so callers need no check of their own.
    if (!isAuthorsGraphEnabled()) {
      return;
    }
    _authorsCurrentHistory.getReportsHistoryInfo( sAuthor ).
        addInfo( sCategory, sXValue, sYValue);
    this.addExistingAuthorsInfo( sAuthor, sCategory, sXValue, sYValue ); 
  }
  
  public void replaceNewAuthorsInfo( String sAuthor, String sCategory, String sXValue, String sYValue ){
    if (!isAuthorsGraphEnabled()) {
      return;
    }
    _authorsCurrentHistory.getReportsHistoryInfo( sAuthor ).
        replaceInfo( sCategory, sXValue, sYValue);
    this.replaceExistingAuthorsInfo( sAuthor, sCategory, sXValue, sYValue ); 
  }
  
  /**
   * Add data info to history container
   * @param sCategory    category
   * @param sXValue      x value of data to add
   * @param sYValue      y value of data to add
   */    
  public void addExisitingSummaryInfo( String sCategory, String sXValue, String sYValue ){
    // Writes to the history only; use this when loading earlier data so it is not counted as new.
    _history.addInfo( sCategory, sXValue, sYValue );
  }
  
  /**
   * Replace existing data info to history container
   * @param sCategory        category
   * @param sXValue          x value of data to replace
   * @param sYValue          y value of data to add
   */  
  public void replaceExisitingSummaryInfo( String sCategory, String sXValue, String sYValue ){
    _history.replaceInfo( sCategory, sXValue, sYValue );
  }
  
  /**
   * Add data info to history container
   * @param sCategory category 
   * @param sXValue   x value of data to add
   * @param sYValue   y value of data to add
   */    
  public void addExistingAuthorsInfo(  String sAuthor, String sCategory,
                                       String sXValue, String sYValue ) {
    if (!isAuthorsGraphEnabled()) {
      return;
    }
    _authorsHistory.getReportsHistoryInfo( sAuthor).addInfo( sCategory, sXValue, sYValue);
  }
  
  /**
   * Replace existing data info to history container
   * @param sCategory        category ids to replace
   * @param sXValue          x value of data to replace 
   * @param sYValue          y value of data to add
   */      
  public void replaceExistingAuthorsInfo( String sAuthor, String sCategory, 
                                          String sXValue, String sYValue ) {
    if (!isAuthorsGraphEnabled()) {
      return;
    }
    _authorsHistory.getReportsHistoryInfo( sAuthor).replaceInfo( sCategory, sXValue, sYValue );
  }  
  
  /**
   * Store current history data into element
   * @param document  document in whitch create new history element
   * @return history element
   */
  public Element storeHistory( Document document ){
                     
    //-- get current summary historyInof
    IReportsHistoryInfo summaryInfo = _history;
    IAuthorsReportsHistoryInfo authorsSummaryInfo = _authorsHistory;
        
    Map<String, String> attrMap = new HashMap<>();
    attrMap.put( "id", this.getGraphId() );
    Element historyElement = com.ellelia.xtest.common.xml.XMLUtil.createElement( document, 
                                                                        "Graph", attrMap  );
    
    //-- dump categories element
    dumpCategoriesElement( historyElement, document );
    
    String[] asXValues = summaryInfo.getXValues();    
    String[] asCategories = this.getHistoryCategoryIds();
    
    //-- don't want to store nothing
    if ( asXValues == null || asXValues.length <= 0 || 
        asCategories == null || asCategories.length <= 0){
      Logger.getLogger().warn( "No history data to store for graph: " + this.getGraphId() );
      return null;
    }
    String sXValues =  ReportsHistoryUtil.toStringList( asXValues );
    String sYValues =  ReportsHistoryUtil.getYValues( asCategories, asXValues, summaryInfo );           

    if ( sXValues.length() <= 0 || sYValues.length() <= 0){
      return null;
    }      
    
    //-- create the Total summary record
    Map<String, String> totalAttrMap = new HashMap<>();
    totalAttrMap.put( "xTitle" ,_sXTitle );
    totalAttrMap.put( "yTitle" ,_sYTitle );
    totalAttrMap.put( "title" ,_sTitle );
    // The second-axis attributes are written only for a nonzero series count.
    if ( _secondAxisSeriesAmount != 0 )
    {
      totalAttrMap.put( "yTitle2" ,_sYTitle2 );
      totalAttrMap.put( "secSer" , String.valueOf( _secondAxisSeriesAmount) );
    }
    Element totalElement = com.ellelia.xtest.common.xml.XMLUtil.createElement( document,
                                                                      "Total", totalAttrMap); 
    // Deltas compare the last two x values. With x values A, B and C, sXValue1 is B and sXValue2
    // is C. With a single x value, sXValue1 stays null and getYValue gives the default value for
    // that side.
    int lastIdx = asXValues.length - 1;    
    String sXValue2 = asXValues[ lastIdx];
    String sXValue1 = null;
    if ( lastIdx > 0 ){
      sXValue1 = asXValues[ lastIdx - 1 ];
    }  
    
    String sTotalDeltas = ReportsHistoryUtil.getDeltas(asCategories, sXValue1, sXValue2, summaryInfo);    

    //-- fill up the total element
    fillSummaryHistoryElement( totalElement, document, sXValues, sYValues, sTotalDeltas );
    
    //-- add total element to history element
    historyElement.appendChild( totalElement );

    //-- add authors history
    if ( !this.isAuthorsGraphEnabled() || authorsSummaryInfo == null) {
      return historyElement;
    }
    
    //-- get currentHistory authros Info for storing
    String[] asAuthors = authorsSummaryInfo.getAuthors();
    String[] asAuthorsCategories = this.getAuthorsHistoryCategoryIds();    
    
    //-- if no authors to store
    if (asAuthors.length <= 0 || asAuthorsCategories == null || asAuthorsCategories.length <= 0){
      return historyElement;
    }
    //-- create authors destination element
    Map<String, String> authorsAttrMap = new HashMap<>();
    authorsAttrMap.put( "title", _sAuthorsTitle );
    authorsAttrMap.put( "xTitle", _sAuthorsXTitle );
    authorsAttrMap.put( "yTitle" ,_sAuthorsYTitle );
    // Here only a positive count writes the second-axis attributes, unlike the summary check
    // above, which accepts any nonzero count.
    if ( _auhtorsSecondAxisSeriesAmount > 0 ){
      authorsAttrMap.put( "yTitle2" ,_sAuthorsYTitle2 );
      authorsAttrMap.put( "secSer" , String.valueOf( _auhtorsSecondAxisSeriesAmount) );
    }
    Element authorsElement = com.ellelia.xtest.common.xml.XMLUtil.createElement( document, 
                                                                            "Authors", authorsAttrMap );
    
    //-- for each author create data and store       
    for (String sAuthor : asAuthors) {      
      // Empty author names are skipped, since they cannot give a useful name attribute.
      if ( sAuthor.length() <= 0 ){
        continue;
      }
      IReportsHistoryInfo authorData = authorsSummaryInfo.getReportsHistoryInfo( sAuthor );      
      if (authorData == null){
        continue;
      }
      
      //-- get dates and build x values
      String[] asAuthorXValues = authorData.getXValues();
      if ( asAuthorXValues.length <= 0 ){
        continue;    
      }
      //-- get and build authors history data (we know that summaty info is filled out)
      String sSummaryAuthorData           = ReportsHistoryUtil.getYValues( asAuthorsCategories, asXValues, authorData );
      String sDeltas                      = ReportsHistoryUtil.getDeltas( asAuthorsCategories, sXValue1, sXValue2, authorData );
      
      //-- fill up the authors element with entire author data      
      fillAuthorsHistoryElement( authorsElement, document, sAuthor, sXValues, sSummaryAuthorData, sDeltas );
    }
    
    //-- append to the historyElement the authors data
    historyElement.appendChild( authorsElement );    
    
    return historyElement;
  }  
  
  /**
   * Writes every declared category, both summary and author, with its label and color. The pos and
   * authPos attributes are left out when the position is -1.
   */
  private void dumpCategoriesElement( Element historyElement, Document document ){
    Element categoriesElement = document.createElement( "Categories" );      
    for ( HistoryCategoryData data : _aAllCategories) {
      Map<String, String> categoryAttrMap = new HashMap<>();
      categoryAttrMap.put( "name", data.getLabel() );
      int dataPosition = data.getDataPosition();
      if ( dataPosition != -1 ){
        categoryAttrMap.put( "pos", String.valueOf( dataPosition ) );
      }
      int authDataPosition = data.getAuthorsDataPosition();
      if ( authDataPosition != -1 ){
        categoryAttrMap.put( "authPos", String.valueOf( authDataPosition ) );
      }      
      categoryAttrMap.put( "color", String.valueOf( data.getColor() ) );
      Element categoryElement = com.ellelia.xtest.common.xml.XMLUtil.createElement( document, "Category", categoryAttrMap  );
      categoriesElement.appendChild( categoryElement );
    }
    historyElement.appendChild( categoriesElement );    
  }
  
  /**
   * Writes the X, Y and Delta children in a fixed order.
   */
  private static void fillSummaryHistoryElement( Element totalElement, Document document, 
          String sXValues, String sYValues, String sDeltas ){
    Element xDataElement = document.createElement( "X" );
    Text xDataValue = document.createTextNode( sXValues );
    xDataElement.appendChild( xDataValue );
    totalElement.appendChild( xDataElement );
    
    Element yDataElement = document.createElement( "Y" );
    Text yDataValue = document.createTextNode( sYValues );
    yDataElement.appendChild( yDataValue );
    totalElement.appendChild( yDataElement );   
    
    //-- create delta element
    Element deltaDataElement = document.createElement( "Delta" );
    Text deltaDataValue = document.createTextNode( sDeltas );
    deltaDataElement.appendChild( deltaDataValue );
    totalElement.appendChild( deltaDataElement );          
  }
  
  /**
   * Appends one Author element with the same X, Y and Delta layout as the summary.
   */
  private static void fillAuthorsHistoryElement( Element authorsElement, Document document, 
          String sAuthor, String sAuthorXValues, String sAuthorYValues, String sDeltas ){
    Element authorElement = document.createElement("Author");      
    authorElement.setAttribute( "name", sAuthor );

    Element xAuthorDataElement = document.createElement( "X" );
    Text xAuthorDataValue = document.createTextNode( sAuthorXValues );
    xAuthorDataElement.appendChild( xAuthorDataValue );
    authorElement.appendChild( xAuthorDataElement );

    Element yAuthorDataElement = document.createElement( "Y" );
    Text yAuthorDataValue = document.createTextNode( sAuthorYValues );
    yAuthorDataElement.appendChild( yAuthorDataValue );
    authorElement.appendChild( yAuthorDataElement );

    //-- create delta element
    Element deltaAuthorDataElement = document.createElement( "Delta" );
    Text deltaAuthorDataValue = document.createTextNode( sDeltas );
    deltaAuthorDataElement.appendChild( deltaAuthorDataValue );
    authorElement.appendChild( deltaAuthorDataElement );

    authorsElement.appendChild( authorElement );    
  }  
  
}
