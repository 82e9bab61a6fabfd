/*
 * Computes covered-versus-coverable counts for one coverage type from the static and dynamic info
 * the manager holds for each coverable, and merges dynamic coverage infos. getStatistics walks the
 * manager's structure handler recursively, adding each child's metric to the node's own counts,
 * while getPartialStatistics and calculateCoverage use only the single info pair they are given.
 * Covered counts come from getCoveredElements, which maps each covered dynamic record to static
 * elements through its element id and collects them in a set. merge groups old and new dynamic
 * infos by the coverable they resolve to and combines their per-test results through
 * CoverageDynamicDataCache. The two protected counting methods are the hooks a subclass can
 * override to change every metric.
 */
package com.ellelia.xtest.coverage.internal.calculators;

import com.ellelia.xtest.common.api.IRuntimeBinaryTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.CoverageDynamicDataCache;
import com.ellelia.xtest.coverage.CoverageUtil;
import com.ellelia.xtest.coverage.ICoverageManager;
import com.ellelia.xtest.coverage.api.CoverageMetric;
import com.ellelia.xtest.coverage.api.ICoverable;
import com.ellelia.xtest.coverage.api.ICoverableStructureHandler;
import com.ellelia.xtest.coverage.api.ILocationCoverable;
import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.calculators.ICoverageCalculator;
import com.ellelia.xtest.coverage.infos.DynamicCoverageInfo;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of a coverage statistics calculator.
 * 
 * @see ICoverageManager
 */
public class DefaultCoverageCalculator implements ICoverageCalculator
{

   //////////////////////////////////////////////////////////////////////////////
   // Private properties
   //////////////////////////////////////////////////////////////////////////////

   /** The coverage manager to which this calculator returns statistics. */
   private ICoverageManager _manager = null;
   
   /** The coverage type for this calculator. */
   protected String _sCoverageType = null;
  
   
   //////////////////////////////////////////////////////////////////////////////
   // Constructor
   //////////////////////////////////////////////////////////////////////////////
   
   /**
    * Default constructor.
    * @param manager coverage manager inquiring for statistics
    * @param sCoverageType the coverage type for this calculator
    */
   public DefaultCoverageCalculator(ICoverageManager manager, String sCoverageType){
    // Neither argument is checked; getStatistics, getPartialStatistics and merge dereference the
    // manager directly, so it must be non-null for them.
    _manager = manager;
    _sCoverageType = sCoverageType;
   }
   
   
   //////////////////////////////////////////////////////////////////////////////
   // Public methods
   //////////////////////////////////////////////////////////////////////////////
   
	public boolean isVisible(ICoverable coverable) {
        // Runs the full unfiltered recursive statistics, so it costs as much as getStatistics. The
        // result is true when the coverable has static info that affects metrics, or when it lacks
        // static info but some descendant yields a metric.
        if(getStatistics(coverable) != null) {
            return true;
        }
        return false;
    }

   public CoverageMetric calculateCoverage(IStaticCoverageInfo staticData,
                                           IDynamicCoverageInfo dynamicData)
   {
      // static info that does not affect metrics gives no statistics
      if( !staticData.affectsMetrics() ){
         return null;
      }

      ITestableInput testableInput = staticData.getInput();
      // Here the runtime flag comes from the type of the testable input, whereas the getters below
      // ask CoverageUtil.isRuntime about the coverable.
      boolean runtime = (testableInput instanceof IRuntimeBinaryTestableInput);
      CoverageMetric metric = null;
      if( dynamicData != null ){
         int iNum = getCoveredElementsNo(staticData, dynamicData, null);
         metric = new CoverageMetric(iNum, getCoverableElementsNo(staticData), runtime);
      }else{
         // Missing dynamic data still yields a metric, 0 of N, so static-only elements stay
         // counted in totals.
         metric = new CoverageMetric(0, getCoverableElementsNo(staticData), runtime);
      }
      return metric;
   }

   /**
    * Unlike getStatistics, children are ignored: only this coverable's own static and dynamic info
    * are counted, with no test filter.
    */
   public CoverageMetric getPartialStatistics(ICoverable coverable)
   {
      // get data
      IStaticCoverageInfo staticData = _manager.getStaticInfo(_sCoverageType, coverable);
      if( staticData == null ){
         return null;
      }
      // A null check comes first here because skipComputeStatistics treats null as "do not skip".
      if( skipComputeStatistics(staticData) ){
          return null;
      }
      IDynamicCoverageInfo dynamicData = _manager.getDynamicInfo(_sCoverageType, coverable);

      boolean runtime = CoverageUtil.isRuntime(coverable);
      CoverageMetric metric = null;
      if( dynamicData != null ){
         int iNum = getCoveredElementsNo(staticData, dynamicData, null);
         metric = new CoverageMetric(iNum, getCoverableElementsNo(staticData), runtime);
      }else{
         metric = new CoverageMetric(0, getCoverableElementsNo(staticData), runtime);
      }
      return metric;
   }

   public CoverageMetric getStatistics(ICoverable coverable)
   {
      return getStatistics(coverable, null);
   }
   
   public CoverageMetric getStatistics(ICoverable coverable, List<TestCaseIdentifier> testCaseIds)
   {
	  // get data
      IStaticCoverageInfo staticData = _manager.getStaticInfo(_sCoverageType, coverable);
      // A null static info passes this check so the node can still be built from its children, but
      // static info that does not affect metrics returns null for the whole subtree, children
      // included.
      if( skipComputeStatistics(staticData) ){
          return null;
      }
      // The handler is not null-checked here, unlike in merge.
      ICoverableStructureHandler structureHandler = _manager.getStructureHandler(_sCoverageType);
      List<ICoverable> aCoverablesChildren = structureHandler.getCoverableChildren(coverable);
      boolean runtime = CoverageUtil.isRuntime(coverable);
      // Aggregating branch: the node's own counts, if it has static info, seed the totals and each
      // child's metric is added on top.
      if(aCoverablesChildren != null && aCoverablesChildren.size() > 0) {
      	  int iNum = 0;
  		  int iTotal = 0;
  		  boolean bAnyChildInfo = false;
  		  if( staticData != null ){
  			  iTotal = getCoverableElementsNo(staticData);
  	          IDynamicCoverageInfo dynamicData = _manager.getDynamicInfo(_sCoverageType, coverable);
  	          if(dynamicData != null){
  	              iNum = getCoveredElementsNo(staticData, dynamicData, testCaseIds);
  	          }
  		  }
    	  for (ICoverable coverableChild : aCoverablesChildren) {
			// Children are computed with the same test filter; a child that yields null adds
			// nothing.
			CoverageMetric metric = getStatistics(coverableChild, testCaseIds);
    		if(metric != null) {
				bAnyChildInfo = true;
	      		iNum += metric.getNum();
	      		iTotal += metric.getTotal();
	      		// One runtime child is enough to mark the parent's metric as runtime.
	      		runtime |= CoverageUtil.isRuntime(coverableChild);
    		}
		}
    	  // Null is returned only when there is neither own static info nor any child metric.
    	  // Example: own static info with 4 elements, 1 covered, and children giving 2/5 and null,
    	  // results in 3/9.
    	  if (!bAnyChildInfo) {
              if( staticData == null ){
                  return null;
              }
    	  }
    	  CoverageMetric metric = new CoverageMetric(iNum, iTotal, runtime);
          return metric;
      } else {
          // Leaf branch: without static info there is nothing to count.
          if( staticData == null ){
              return null;
          }
          CoverageMetric metric = null;

          IDynamicCoverageInfo dynamicData = _manager.getDynamicInfo(_sCoverageType, coverable);
          if(dynamicData != null){
              int iNum = getCoveredElementsNo(staticData, dynamicData, testCaseIds);
              metric = new CoverageMetric(iNum, getCoverableElementsNo(staticData), runtime);
          }else{
              metric = new CoverageMetric(0, getCoverableElementsNo(staticData), runtime);
          }
          return metric;
      }
   }
   
   /**
    * Null static info is reported as "not skipped" so callers decide for themselves what null
    * means.
    */
   private static boolean skipComputeStatistics(IStaticCoverageInfo staticData ){
       if( staticData != null ){
           return !staticData.affectsMetrics();
       }else{
           return false;
       }
   }

   public IDynamicCoverageInfo[] merge( IDynamicCoverageInfo[] aOldInfos, IDynamicCoverageInfo[] aNewInfos )
   {
      // prepare temporary map coverable to coverage infos
      ICoverableStructureHandler structureHandler = _manager.getStructureHandler(_sCoverageType);
      // Without the handler no info can be resolved to a coverable, so merging fails immediately.
      if( structureHandler == null ){
         throw new IllegalStateException("Coverable structure handler not available");
      }
      Map<ILocationCoverable,List<IDynamicCoverageInfo>> allInfosMap = new HashMap<ILocationCoverable,List<IDynamicCoverageInfo>>();
      // Old infos are added before new ones, so each coverable's list keeps old-then-new order and
      // the last entry is the newest.
      mapCoverablesToDynamicInfo(structureHandler, aOldInfos, allInfosMap);
      mapCoverablesToDynamicInfo(structureHandler, aNewInfos, allInfosMap);

      // process map with merging results
      Set<ILocationCoverable> coverableSet = new HashSet<ILocationCoverable>(allInfosMap.keySet());
      Iterator<ILocationCoverable> coverableIter = coverableSet.iterator();
      // The array is sized by distinct resolved coverables; infos whose coverable cannot be found
      // are only logged, so the result can be shorter than the combined inputs.
      final IDynamicCoverageInfo[] aResults = new IDynamicCoverageInfo[coverableSet.size()];
      int iResult = 0;
      while(coverableIter.hasNext()) {
         final ILocationCoverable coverable = coverableIter.next();
		 final List<IDynamicCoverageInfo> allInfos = allInfosMap.get(coverable);
		 final int size = allInfos.size();
		 IDynamicCoverageInfo dynInfo = allInfos.get(0);
		 // A coverable with a single info gets that same object back unchanged.
		 if(size != 1) {
	         // merge results for all tests
	         Map<TestCaseIdentifier, Collection<CoverageDynamicData>> mergedResultsMap =
	               new HashMap<TestCaseIdentifier, Collection<CoverageDynamicData>>(dynInfo.getResultsMap());
		     for (int i = 1; i < size; i++) {
		    	 dynInfo = allInfos.get(i);
		         Map<TestCaseIdentifier, Collection<CoverageDynamicData>> resMap = dynInfo.getResultsMap();
		         for (Map.Entry<TestCaseIdentifier, Collection<CoverageDynamicData>> resMapEntry : resMap.entrySet()) {
		            TestCaseIdentifier tcId = resMapEntry.getKey();
		            Collection<CoverageDynamicData> origResults = mergedResultsMap.get(tcId);
		            if(origResults == null) {
		               // A test id not yet present takes the incoming collection as is; a repeated
		               // id has both collections combined via mergeDynamicData.
		               mergedResultsMap.put(tcId, resMapEntry.getValue());
		            }else {
		               Collection<CoverageDynamicData> mergedResults =
		                     CoverageDynamicDataCache.mergeDynamicData(origResults, resMapEntry.getValue(), _sCoverageType);
		               mergedResultsMap.put(tcId, mergedResults);
		            }
		         }
		     }
	         // After the loop dynInfo is the last info in the list, so the input and attributes
	         // come from the newest info only. Example: old A with t1 and new B with t1, t2 merge
	         // to t1 = merge(A.t1, B.t1), t2 = B.t2, carrying B's input and attributes.
	         DynamicCoverageInfo mergedInfo = new DynamicCoverageInfo(_sCoverageType, dynInfo.getInput(),
	               coverable.getItem().getId(), mergedResultsMap);
	         Set<String> attrNames = dynInfo.getAttributeNames();
	         for( String sAttrName : attrNames ){
	            mergedInfo.addAttribute(sAttrName, dynInfo.getAttribute(sAttrName));
	         }
	         aResults[iResult] = mergedInfo;
		 } else {
             aResults[iResult] = dynInfo;
		 }
         iResult++;
      }
      return aResults;
   }

   public Collection<ElementCoverageProduct> getCoveredElements(IStaticCoverageInfo staticData,
                                                             IDynamicCoverageInfo dynamicData,
                                                             List<TestCaseIdentifier> testCaseIds)
   {
      Collection<ElementCoverageProduct> result = new HashSet<ElementCoverageProduct>();
      // If either info is null the set stays empty, so the covered count is 0.
      if( staticData != null && dynamicData != null ){
          Set<CoverageDynamicData> coveredElements = CoverageUtil.getCoveredElementsData(dynamicData, testCaseIds);
          for( final Iterator<CoverageDynamicData> it = coveredElements.iterator(); it.hasNext(); ){
             String complexElementId = it.next().getCoverableElementId();
             // One dynamic element id can map to several static elements, and each of them is
             // added; ids with no static elements give null and are skipped.
             List<ICoverableElement> elements = staticData.getCoverableElements(complexElementId);
             if( elements != null ){
                for( final ICoverableElement element : elements ){
                   ElementCoverageProduct elementProd = new ElementCoverageProduct(element);
                   result.add(elementProd);
                }
             }
          }
      }
      return result;
   }

   
   //////////////////////////////////////////////////////////////////////////////
   // Protected methods
   //////////////////////////////////////////////////////////////////////////////
   
   /**
    * Default method used to compute the number of coverable elements in
    * the specified static coverage information.
    * This method can be overridden if needed.
    * @param staticData a <code>IStaticCoverageInfo</code> object
    * @return the number of coverable elements
    */
   protected int getCoverableElementsNo(IStaticCoverageInfo staticData){
      return staticData.getElementCount();
   }
   
   /**
    * Default method used to compute the number of covered elements in
    * the specified static and dynamic coverage information.
    * This method can be overridden if needed.
    * @param staticData a <code>IStaticCoverageInfo</code> object
    * @param dynamicData a <code>IDynamicCoverageInfo</code> object
    * @param testCaseIds a filtering list of test identifiers
    * @return the number of covered elements 
    */
   protected int getCoveredElementsNo(IStaticCoverageInfo staticData,
                                      IDynamicCoverageInfo dynamicData,
                                      List<TestCaseIdentifier> testCaseIds){
      // The whole element set is built just to take its size, so the count includes every static
      // element reached through a covered id.
      return getCoveredElements(staticData, dynamicData, testCaseIds).size();
   }

   /*
    * Responsible for mapping coverage informations to coverables.
    */
   private static void mapCoverablesToDynamicInfo( ICoverableStructureHandler structureHandler,
                                                   IDynamicCoverageInfo[] aInfos,
                                                   Map<ILocationCoverable,List<IDynamicCoverageInfo>> map )
   {
      // The array must be non-null; a null here throws.
      for (final IDynamicCoverageInfo info : aInfos) {
         final ILocationCoverable coverable = CoverageUtil.findCoverable(structureHandler, info);
         // An unresolved info is logged with its input name and reported test ids and then dropped
         // rather than thrown.
         if( coverable == null ){
            StringBuilder sbMessage = new StringBuilder("Coverable not found:");
            ITestableInput testableInput = info.getInput();
            Iterator<TestCaseIdentifier> tcIds = info.getResultsMap().keySet().iterator();
            sbMessage.append("\n  - testable input name : " + testableInput.getName());
            sbMessage.append("\n  - reported test ids : ");
            while(tcIds.hasNext()){
               sbMessage.append("\n        " + tcIds.next());
            }
            Logger.getLogger().error(sbMessage.toString() + "\n");
         }else{
            // Grouping relies on ILocationCoverable equality, so old and new infos resolving to
            // equal coverables share one list.
            List<IDynamicCoverageInfo> dynamicInfos = map.get(coverable);
            if( dynamicInfos == null ){
               dynamicInfos = new ArrayList<IDynamicCoverageInfo>();
               map.put(coverable, dynamicInfos);
            }
            dynamicInfos.add(info);
         }
      }
   }
}
