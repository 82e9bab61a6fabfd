package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.internal.history.IReportsHistoryManager;
import com.ellelia.xtest.results.api.IExecutionCategory;
import com.ellelia.xtest.results.api.IExecutionCategoryGroup;
import com.ellelia.xtest.results.violations.ExecutionCategoriesUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class provides methods for creating execution history data in the XML report and for reading such data from
 * existing XML reports. One object of this class corresponds to one XML element "HistoryData" in the XML report.
 * 
 */

public final class ExecutionHistoryData{

  /**
   * Start time of the session.
   */
  private final long _sessionStartTime;

  private int _passedCount = 0; // number of passed results
  private int _failedCount = 0; // number of failed results
  private int _errorCount = 0; // number of test cases ended with an error
  private boolean _bErrorTypeEnabled = false; // is error type enable

  /**
   * Tasks count for each leaf category.
   */
  private Map<String,Integer> _totalValues = null;

  /**
   * List of all sub categories.
   */
  private List<IExecutionCategory> _categories = null;

  /**
   * Map of the form: author name [--> [category id [--> task count ]]]
   */
  private Map<String,Map<String,Integer>> _authorsValues = null;

  /**
   * Creates an object for storing history data.
   * 
   * @param sessionStartTime
   *          Start time of the session.
   * @param categories
   *          Sublist of available categories to be stored.
   * @param totalValues
   *          Task count for each leaf category. Keys are leaf category ids and values are tasks count .
   * @param passedTestCases
   *          Number of passed test cases.
   * @param failedTestCases
   *          Number of failed test cases.
   * @param errorTestCases
   *          Number of test cases ended with an error without building verdict (passed/failed).
   * @param bErrorTypeEnabled
   *          Is error type enable during report generation.
   */
  private ExecutionHistoryData( final long sessionStartTime, final List<IExecutionCategory> categories,
    final Map<String,Integer> totalValues, final int passedTestCases, final int failedTestCases,
    final int errorTestCases, final boolean bErrorTypeEnabled ) {
    _sessionStartTime = sessionStartTime;
    _categories = categories;
    _passedCount = passedTestCases;
    _failedCount = failedTestCases;
    _errorCount = errorTestCases;
    _bErrorTypeEnabled = bErrorTypeEnabled;

    _totalValues = totalValues;
    // Per-author counts start empty and are only filled through addAuthorInfo.
    _authorsValues = new HashMap<String,Map<String,Integer>>();
  }

  public long getSessionStartTime() {
    return _sessionStartTime;
  }

  /**
   * Returns count of tasks for selected category and selected author.
   * 
   * @param sLeafCategoryId
   *          Leaf category id.
   * @param sAuthor
   *          Author name.
   * @return count of tasks for selected category and selected author.
   */
  public int getTasksCount( final String sLeafCategoryId, final String sAuthor ) {
    // An unknown author or category yields 0 rather than null.
    Map<String,Integer> authorData;
    authorData = _authorsValues.get( sAuthor );
    if( authorData == null ) {
      return 0;
    }
    final Integer count = authorData.get( sLeafCategoryId );
    return (count == null ? 0 : count);
  }

  public int getTasksCount( final String sLeafCategoryId ) {
    // Categories missing from the totals count as 0. For example, a category listed in _categories
    // but absent from the stored "tsks" string reads as 0.
    final Integer count = _totalValues.get( sLeafCategoryId );
    return (count == null ? 0 : count);
  }

  public int getPassedTestCasesCount() {
    return _passedCount;
  }

  public int getFailedTestCasesCount() {
    return _failedCount;
  }

  public int getErrorTestCasesCount() {
    return _errorCount;
  }

  public boolean isErrorTypeEnabled() {
    return _bErrorTypeEnabled;
  }

  public String[] getAuthors() {
    // Author order follows the HashMap and is unspecified.
    final Set<String> authors = _authorsValues.keySet();
    return authors.toArray( new String[authors.size()] );
  }

  public List<IExecutionCategory> getCategories() {
    return _categories;
  }

  /**
   * Adds tasks count for the given author.
   * 
   * @param sAuthor
   *          Name of the author.
   * @param authValues
   *          Map of Integer objects representing tasks count for each (leaf) category. Keys are leaf category ids and
   *          values are Integer objects representing task count.
   */
  private void addAuthorInfo( final String sAuthor, final Map<String,Integer> authValues ) {
    // A second call for the same author replaces the earlier map.
    _authorsValues.put( sAuthor, authValues );
  }

  /**
   * Creates and returns XML element corresponding to this object.
   * 
   * @param document
   *          The XML report document.
   * @return XML element corresponding to this object.
   */
  private Element store( final Document document ) {
    // prepare values for creation the element
    final StringBuffer sbTasks = new StringBuffer();
    // "subCtgrs" and "tsks" are built in the same _categories order and are matched by position
    // when read. Categories A and B with totals 3 and 0 give "A;B" and "3;0". Every category needs
    // an entry in _totalValues, otherwise the text "null" is written and read() rejects it.
    // createHistoryData fills an entry for every category.
    final StringBuffer sbCategories = new StringBuffer();

    // tasks count for all authors - so we have one "row" of tasks in XML; we also create the list
    // of leaf categories
    Iterator<IExecutionCategory> categoriesIter;
    categoriesIter = _categories.iterator();
    while( categoriesIter.hasNext() ) {
      final IExecutionCategory execCategory = categoriesIter.next();
      final String sCategoryId = execCategory.getCategoryId();
      sbCategories.append( sCategoryId );
      sbTasks.append( _totalValues.get( sCategoryId ) );
      if( categoriesIter.hasNext() ) {
        sbCategories.append( ";" );
        sbTasks.append( ";" );
      }
    }

    Map<String,Object> attrMap;
    attrMap = new HashMap<String,Object>();
    attrMap.put( "pass", UInteger.get(_passedCount) );
    attrMap.put( "fail", UInteger.get(_failedCount) );
    attrMap.put( "err", UInteger.get( _errorCount ) );

    // Stored as "true" or "false".
    attrMap.put( "isErrType", String.valueOf( _bErrorTypeEnabled ) );

    attrMap.put( "tsks", sbTasks.toString() );
    attrMap.put( "subCtgrs", sbCategories.toString() );
    attrMap.put( "startTime", Long.toString( _sessionStartTime ) );

    final Element historyDataElem = XMLUtil.createElement( document, "HistoryData", attrMap );

    // prepare the elements 'Author' and append them to "HistoryData"
    final Iterator<Map.Entry<String,Map<String,Integer>>> authorsIter;
    authorsIter = _authorsValues.entrySet().iterator();
    while( authorsIter.hasNext() ) {
      // Author "tsks" carries no category list of its own; its positions line up with this
      // element's "subCtgrs".
      final StringBuffer sbAuthorTasks = new StringBuffer();
      final Map.Entry<String,Map<String,Integer>> entry = authorsIter.next();
      final String sAuthor = entry.getKey();
      final Map<String,Integer> values = entry.getValue();
      categoriesIter = _categories.iterator();
      while( categoriesIter.hasNext() ) {
        final IExecutionCategory execCategory = categoriesIter.next();
        final String sCategoryId = execCategory.getCategoryId();
        // As with the totals, every category needs an entry in the author's map, or "null" is
        // written.
        sbAuthorTasks.append( values.get( sCategoryId ) );
        if( categoriesIter.hasNext() ) {
          sbAuthorTasks.append( ";" );
        }
      }

      attrMap = new HashMap<String,Object>();
      attrMap.put( "name", sAuthor );
      attrMap.put( "tsks", sbAuthorTasks.toString() );
      final Element authorElem = XMLUtil.createElement( document, "Author", attrMap );
      historyDataElem.appendChild( authorElem );
    }

    return historyDataElem;
  }

  /**
   * Creates an <code>HistoryData</code> object from an XML element in the XML report.
   * 
   * @param execElement
   *          XML element representing data about test and/or analysis execution.
   * @param leafCategories
   *          List of all the leaf categories; these categories may be used to get category names.
   * @return <code>HistoryData</code> object what is created from the XML element.
   * @throws XMLException
   */
  public static ExecutionHistoryData read( final Element execElement, final List<IExecutionCategory> leafCategories )
    throws XMLException {
    final Element histDataElement;
    histDataElement = XMLUtil.findNodeByName( execElement, "HistoryData" );

    final long sessionStartTime = XMLUtil.getLongAttribute( histDataElement, "startTime" );

    final int passedCount = XMLUtil.getIntAttribute( histDataElement, "pass" );
    final int failedCount = XMLUtil.getIntAttribute( histDataElement, "fail" );
    // "err" and "isErrType" may be absent, and then 0 and false are used.
    int errorCount = 0;
    if( XMLUtil.hasAttribute( histDataElement, "err" ) ) {
      errorCount = XMLUtil.getIntAttribute( histDataElement, "err" );
    }

    boolean bErrorTypeEnabled = false; // false when the attribute is missing
    if( XMLUtil.hasAttribute( histDataElement, "isErrType" ) ) {
      bErrorTypeEnabled = XMLUtil.getBoolAttribute( histDataElement, "isErrType" );
    }

    final String sTasks = XMLUtil.getAttribute( histDataElement, "tsks" );
    final String sLeafCategories = XMLUtil.getAttribute( histDataElement, "subCtgrs" );
    // StringTokenizer drops empty tokens, so "A;;B" yields two categories, and an empty attribute
    // yields none.
    final StringTokenizer leafCategoriesTokenizer = new StringTokenizer( sLeafCategories, ";" );
    final StringTokenizer tasksTokenizer = new StringTokenizer( sTasks, ";" );
    final List<String> readLeafCategories = new ArrayList<String>();
    final Map<String,Integer> totalValues = new HashMap<String,Integer>();
    String sLeafCategoryId = null;
    int tasksCount = 0;
    // Categories and counts are paired by position, and pairing stops at the shorter list. "A;B;C"
    // with "3;1" records A=3 and B=1; C is not stored and later reads as 0.
    while( leafCategoriesTokenizer.hasMoreTokens() && tasksTokenizer.hasMoreTokens() ) {
      sLeafCategoryId = leafCategoriesTokenizer.nextToken();
      readLeafCategories.add( sLeafCategoryId );
      try {
        tasksCount = Integer.parseInt( tasksTokenizer.nextToken() );
      }
      catch( final NumberFormatException nfe ) {
        // A single non-integer count aborts the whole read.
        throw new XMLException( "Tasks number expected.", nfe );
      }
      totalValues.put( sLeafCategoryId, tasksCount );
    }

    // The caller's leafCategories, not the ids read from "subCtgrs", become _categories, so
    // store() and fill() iterate the caller's list. Ids read from the file only key the counts.
    final ExecutionHistoryData data = new ExecutionHistoryData( sessionStartTime,
                                                                leafCategories,
                                                                totalValues,
                                                                passedCount,
                                                                failedCount,
                                                                errorCount,
                                                                bErrorTypeEnabled );

    // now process the "Authors" elements
    final NodeList authorElems = histDataElement.getElementsByTagName( "Author" );
    final int authorsLength = authorElems.getLength();
    for( int j = 0; j < authorsLength; ++j ) {
      final Element authorElement = (Element)authorElems.item( j );
      final String sAuthor = XMLUtil.getAttribute( authorElement, "name" );
      final String sAuthorTasks = XMLUtil.getAttribute( authorElement, "tsks" );
      final StringTokenizer authorTasksTokenizer = new StringTokenizer( sAuthorTasks, ";" );

      final Map<String,Integer> authorValues = new HashMap<String,Integer>();
      // Author counts are keyed by the category order read from this file's "subCtgrs", not by the
      // order of leafCategories.
      final Iterator<String> readLeafCategoriesIter = readLeafCategories.iterator();
      while( readLeafCategoriesIter.hasNext() && authorTasksTokenizer.hasMoreTokens() ) {
        sLeafCategoryId = readLeafCategoriesIter.next();
        try {
          tasksCount = Integer.parseInt( authorTasksTokenizer.nextToken() );
        }
        catch( final NumberFormatException nfe ) {
          throw new XMLException( "Tasks number expected.", nfe );
        }
        authorValues.put( sLeafCategoryId, tasksCount );
      }
      // If two "Author" elements share a name, the later one wins.
      data.addAuthorInfo( sAuthor, authorValues );
    }

    return data;
  }

  /**
   * Fills the report generation history manager.
   * 
   * @param manager
   *          The report generation history manager.
   */
  public void fill( final IReportsHistoryManager manager ) {
    final Map<IExecutionCategoryGroup,List<IExecutionCategory>> categoriesMap;
    // Leaf categories are grouped under their root group, and each group's count is the sum over
    // its leaves.
    categoriesMap = ExecutionCategoriesUtil.buildCategoriesTree( _categories );
    Iterator<IExecutionCategory> iter2;
    List<IExecutionCategory> categories;

    // fill the infos about tasks count
    final Set<Map.Entry<IExecutionCategoryGroup,List<IExecutionCategory>>> entries = categoriesMap.entrySet();
    Map.Entry<IExecutionCategoryGroup,List<IExecutionCategory>> entry;
    for( final Iterator<Map.Entry<IExecutionCategoryGroup,List<IExecutionCategory>>> entriesIter = entries.iterator(); entriesIter.hasNext(); ) {
      entry = entriesIter.next();
      final IExecutionCategoryGroup rootCategory = entry.getKey();
      final String sRootCategoryId = rootCategory.getCategoryGroupId();
      categories = entry.getValue();
      // accumulate tasks numbers
      int sum = 0;
      for( final Iterator<IExecutionCategory> catIter = categories.iterator(); catIter.hasNext(); ) {
        final IExecutionCategory leafCategory = catIter.next();
        sum += getTasksCount( leafCategory.getCategoryId() );
      }
      // Leaves without a stored count add 0. A group whose leaves have counts 2 and 3 is reported
      // as "5".
      manager.addInfo( sRootCategoryId, String.valueOf( sum ) );
    }

    // fill the infos about tasks count for authors
    String sAuthor;
    final String[] asAuthors = getAuthors();
    // Per-author sums use the same grouping and are reported for every author in every group,
    // including sums of 0.
    for( final Iterator<Map.Entry<IExecutionCategoryGroup,List<IExecutionCategory>>> entriesIter = entries.iterator(); entriesIter.hasNext(); ) {
      entry = entriesIter.next();
      final IExecutionCategoryGroup rootCategory = entry.getKey();
      final String sRootCategoryId = rootCategory.getCategoryGroupId();
      categories = entry.getValue();
      for( int i = 0; i < asAuthors.length; i++ ) {
        sAuthor = asAuthors[i];
        int sum = 0;
        for( iter2 = categories.iterator(); iter2.hasNext(); ) {
          final IExecutionCategory leafCategory = iter2.next();
          sum += getTasksCount( leafCategory.getCategoryId(), sAuthor );
        }
        manager.addAuthorInfo( sAuthor, sRootCategoryId, String.valueOf( sum ) );
      }
    }

    final int passed = getPassedTestCasesCount();
    final int failed = getFailedTestCasesCount();
    final int error = getErrorTestCasesCount();

    // The total is the sum of the three counters. For example, 5 passed, 2 failed and 1 error give
    // "8".
    manager.addInfo( "total_testcases", String.valueOf( passed + failed + error ) );
    manager.addInfo( "passed_testcases", String.valueOf( passed ) );
    manager.addInfo( "failed_testcases", String.valueOf( failed ) );
    manager.addInfo( "error_testcases", String.valueOf( error ) );
  }

  /**
   * Creates and returns a <code>HistoryData</code> XML element from all the given data.
   * 
   * @param document
   *          The XML report document.
   * @param context
   * @param sessionStartTime
   * @param asAuthors
   * @param execStats
   * @return the created <code>HistoryData</code> element.
   */
  public static Element createHistoryData( final Document document, final IParasoftServiceContext context, final long sessionStartTime, final String[] asAuthors,
    final ExecutionStatistics execStats
   ) {
    // Every category from the context gets a count here, which meets store()'s need for a value
    // per category.
    final ExecutionStatistics.ExecutionTasksDistribution tasksStat = execStats.getDistributionStatistics();
    final List<IExecutionCategory> categories = ExecutionCategoriesUtil.getCategories( context );
    final Map<String,Integer> totalCounts = new HashMap<String,Integer>();
    for( final IExecutionCategory category : categories ) {
      final String sCategoryId = category.getCategoryId();
      final int count = tasksStat.getViolationsCount( sCategoryId );
      totalCounts.put( sCategoryId, count );
    }

    final ExecutionHistoryData historyData = new ExecutionHistoryData( sessionStartTime,
                                                                       categories,
                                                                       totalCounts,
                                                                       execStats.getPassedTestCasesCount(),
                                                                       execStats.getFailedTestCasesCount(),
                                                                       execStats.getErrorTestCasesCount(),
                                                                       true );

    Map<String,Integer> authorInfo;
    for( final String sAuthor : asAuthors ) {
      authorInfo = new HashMap<String,Integer>();
      for( final IExecutionCategory category : categories ) {
        final String sCategoryId = category.getCategoryId();
        final int count = tasksStat.getViolationsCount( sAuthor, sCategoryId, false );
        authorInfo.put( sCategoryId, count );
      }
      // Each author gets a count for every category, so store() never writes "null" for an author.
      historyData.addAuthorInfo( sAuthor, authorInfo );
    }

    return historyData.store( document );
  }

}
