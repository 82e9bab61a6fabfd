/*
 * Holds one session's coverage metrics, keyed by coverage type id in insertion order. store and
 * read round-trip them through one HistoryData element, whose "ids", "nums" and "tots" attributes
 * are parallel ';'-separated lists, plus "startTime". fill pushes each type's total, covered count
 * and percentage into a history manager under the "tot_", "num_" and "val_" category prefixes,
 * which CoverageReportsHistoryManager uses for its graph.
 */
package com.ellelia.xtest.reports.internal.history;

import com.ellelia.xtest.common.math.UMath;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.coverage.api.CoverageMetric;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CoverageHistoryData {
  
  private final long _sessionStartTime;
  
  /**
   * Insertion order keeps the three stored lists aligned and sets the order in which fill adds
   * categories. Values may be null.
   */
  private final Map<String, CoverageMetric> _cvgData;
  
  public CoverageHistoryData(long sessionStartTime) {
    _sessionStartTime = sessionStartTime;
    _cvgData = new LinkedHashMap<String, CoverageMetric>();
  }
  
  public long getSessionStartTime() {
    return _sessionStartTime;
  }
  
  public String[] getCvgTypeIds() {
    Set<String> cvgTypes = _cvgData.keySet();
    return cvgTypes.toArray(new String[cvgTypes.size()]); 
  }
  public CoverageMetric getCvg(String sCvgId) {
    return _cvgData.get(sCvgId);
  }
  
  /**
   * Re-adding an id replaces its metric but keeps its original position in the order.
   */
  public void addCvg(String sCvgId, CoverageMetric cvg) {
    _cvgData.put(sCvgId, cvg);
  }
  
  /**
   * Example: line mapped to 3 of 4 and branch mapped to null gives ids "line;branch", nums
   * "3;null" and tots "4;null".
   */
  public Element store(Document document) {
    StringBuffer sbIds = new StringBuffer();
    StringBuffer sbNums = new StringBuffer();
    StringBuffer sbTotals = new StringBuffer();
    
    for (Iterator<Map.Entry<String, CoverageMetric>> dataIter = _cvgData.entrySet().iterator(); dataIter.hasNext();) {
      
      Map.Entry<String, CoverageMetric> entry = dataIter.next();
      
      String sId = entry.getKey();
      CoverageMetric cvgInfo = entry.getValue();
      
      sbIds.append(sId);
      // A null metric is written as the text "null" in both lists, so that read can restore it.
      if (cvgInfo == null) {
        sbNums.append("null"); //$NON-NLS-1$
        sbTotals.append("null"); //$NON-NLS-1$
      } else {
        sbNums.append(cvgInfo.getNum());
        sbTotals.append(cvgInfo.getTotal());
      }
      
      // The separator goes only between entries, never after the last one.
      if (dataIter.hasNext()) {
        sbIds.append(";"); //$NON-NLS-1$
        sbNums.append(";"); //$NON-NLS-1$
        sbTotals.append(";"); //$NON-NLS-1$
      }
    }
    
    Map<String, String> attrMap = new HashMap<String, String>();
    attrMap.put("ids", sbIds.toString());  //$NON-NLS-1$
    attrMap.put("nums", sbNums.toString());  //$NON-NLS-1$
    attrMap.put("tots", sbTotals.toString());  //$NON-NLS-1$
    attrMap.put("startTime", Long.toString(_sessionStartTime)); //$NON-NLS-1$
    
    return XMLUtil.createElement(document, "HistoryData", attrMap); //$NON-NLS-1$
  }
  
  /**
   * Reads the HistoryData child of the given element. Ids must not contain ';', since each list is
   * split on it.
   */
  public static CoverageHistoryData read (Element cvgElement) throws XMLException{
     
    Element histDataElement = XMLUtil.findNodeByName(cvgElement, "HistoryData"); //$NON-NLS-1$
    final long sessionStartTime = XMLUtil.getLongAttribute(histDataElement, "startTime"); //$NON-NLS-1$
    CoverageHistoryData data = new CoverageHistoryData(sessionStartTime);
    
    String sIds = XMLUtil.getAttribute(histDataElement, "ids");  //$NON-NLS-1$
    String sNums = XMLUtil.getAttribute(histDataElement, "nums");  //$NON-NLS-1$
    String sTotals = XMLUtil.getAttribute(histDataElement, "tots");  //$NON-NLS-1$
    
    
    StringTokenizer idsTokenizer = new StringTokenizer(sIds, ";"); //$NON-NLS-1$
    StringTokenizer numsTokenizer = new StringTokenizer(sNums, ";"); //$NON-NLS-1$
    StringTokenizer totalsTokenizer = new StringTokenizer(sTotals, ";"); //$NON-NLS-1$

    // Stops at the shortest of the three lists, so any extra tokens in a longer list are dropped.
    while (idsTokenizer.hasMoreTokens() && numsTokenizer.hasMoreTokens() && totalsTokenizer.hasMoreTokens()) {
      String sCvgId = idsTokenizer.nextToken();
      String sNum = numsTokenizer.nextToken();
      String sTotal = totalsTokenizer.nextToken();

      CoverageMetric cvgStats = null;
      // "null" in either list restores a null metric. A non-numeric count throws XMLException with
      // the parse error as its cause.
      if (!"null".equals(sNum) && !"null".equals(sTotal)) { //$NON-NLS-1$ //$NON-NLS-2$
        int num = 0;
        int total = 0;
        try {
          num = Integer.parseInt(sNum);
          total = Integer.parseInt(sTotal);
        } catch (NumberFormatException nfe) {
          throw new XMLException("Integer expected.", nfe); //$NON-NLS-1$
        }

        cvgStats = new CoverageMetric(num, total);
      }
      
      data.addCvg(sCvgId, cvgStats);
    }
    
    return data;
  }
  
  /**
   * A null metric puts "0" into all three categories. Otherwise, for example, 3 covered of 4 adds
   * tot_ "4" and num_ "3" for that type.
   */
  public void fill (IReportsHistoryManager historyManager) {
    String[] asCvgTypeIds = getCvgTypeIds();
    for (String sCvgTypeId : asCvgTypeIds) {
      CoverageMetric cvgStats = getCvg(sCvgTypeId);
      
      final String sTotal = (cvgStats == null)? String.valueOf(0) : String.valueOf(cvgStats.getTotal());
      final String sCovered = (cvgStats == null)? String.valueOf(0) :  String.valueOf(cvgStats.getNum());
      final String sPercentage = (cvgStats == null)? String.valueOf(0) :  
                                                     String.valueOf(percentage(cvgStats));
 
      historyManager.addInfo("tot_" + sCvgTypeId, sTotal);  //$NON-NLS-1$
      historyManager.addInfo("num_" + sCvgTypeId, sCovered);  //$NON-NLS-1$
      historyManager.addInfo("val_" + sCvgTypeId, sPercentage);  //$NON-NLS-1$
    }
  }

  
  //////////////////// Utility methods //////////
  private static int percentage (CoverageMetric cvgStats){
    // Rounding is left to UMath.roundedPercent on the covered and total counts.
    return UMath.roundedPercent(cvgStats.getNum(), cvgStats.getTotal());
  }

}
