/*
 * Indexes static and dynamic coverage infos so callers can walk the coverable item tree and
 * compute per-item metrics. The constructor climbs from each static info's item through its
 * parents, recording child sets and the topmost items as roots. It keys static infos by item and
 * dynamic infos by item id. calculatePartialCoverage joins the two through item.getId() and hands
 * the pair to the calculator.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.coverage.api.CoverageMetric;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IItemDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.calculators.ICoverageCalculator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extracts coverable items tree structure from a list of static and dynamic coverage info.
 */
public class CoverableItemsStructureProvider {

   final ICoverageCalculator _calculator;

   final Set<CoverableItem> _rootItems = new HashSet<CoverableItem>();
   /**
    * Maps each parent to its direct children, including ancestors that have no static info of
    * their own.
    */
   final Map<CoverableItem,Set<CoverableItem>> _itemChildren = new HashMap<CoverableItem,Set<CoverableItem>>();

   final Map<CoverableItem,IStaticCoverageInfo> _staticInfos = new HashMap<CoverableItem,IStaticCoverageInfo>();
   /**
    * Keyed by item id string; a later info with the same id replaces an earlier one.
    */
   final Map<String,IDynamicCoverageInfo> _dynamicInfos = new HashMap<String,IDynamicCoverageInfo>();

   CoverableItemsStructureProvider( ICoverageCalculator calculator, List<IDynamicCoverageInfo> dynamicInfos, List<IStaticCoverageInfo> staticInfos ) {
      _calculator = calculator;
      for( IStaticCoverageInfo staticInfo : staticInfos ) {
         CoverableItem coverableItem = staticInfo.getCoverableItem();
         _staticInfos.put( coverableItem, staticInfo );
         // For item C with parent B and grandparent A this adds C to B's children and B to A's
         // children, and marks A as a root. Walks that share ancestors repeat these adds, which
         // the sets absorb.
         while( coverableItem != null ) {
            CoverableItem parentItem = coverableItem.getParent();
            if( parentItem != null ) {
               Set<CoverableItem> children = _itemChildren.get( parentItem );
               if( children == null ) {
                  children = new HashSet<CoverableItem>();
                  _itemChildren.put( parentItem, children );
               }
               children.add( coverableItem );
            } else {
               _rootItems.add( coverableItem );
            }
            coverableItem = parentItem;
         }
      }
      for( IDynamicCoverageInfo dynamicInfo : dynamicInfos ) {
         // Dynamic infos of other types are skipped with a warning and never take part in the
         // calculation.
         if(!(dynamicInfo instanceof IItemDynamicCoverageInfo ) ) { 
            Logger.getLogger().warn("Unexpected type of dynamic info");
            continue;
         }
         String sItemId = ((IItemDynamicCoverageInfo)dynamicInfo).getCoverableItemId();
         _dynamicInfos.put( sItemId, dynamicInfo );
      }
   }

   Set<CoverableItem> getRootItems(){
      return _rootItems;
   }

   /**
    * Return set of children of an item
    */
   Set<CoverableItem> getChildern( CoverableItem item ) {
      // Returns null for an item with no recorded children.
      return _itemChildren.get( item );
   }

   /**
    * Calculate coverage metric for item.
    */
   CoverageMetric calculatePartialCoverage( CoverableItem item ) {
      IStaticCoverageInfo staticInfo = _staticInfos.get( item );
      // Returns null for an item without static info or one whose info does not affect metrics. A
      // missing dynamic info is passed to the calculator as null.
      if( staticInfo == null ) {
         return null;
      }
      if( ! staticInfo.affectsMetrics() ) {
         return null;
      }
      IDynamicCoverageInfo dynamicInfo = _dynamicInfos.get( item.getId() );
      return _calculator.calculateCoverage( staticInfo, dynamicInfo );
   }

   IStaticCoverageInfo getCvgInfoWithItemData( CoverableItem item ) {
      return _staticInfos.get( item );
   }
}
