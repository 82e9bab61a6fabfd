/*
 * Makes the flat table of simple lvalues and their regions writable by changing the inherited
 * _simpleLValueRegionMap directly: setRegion puts an entry and removeVariable takes one out.
 * deepClone gives the copy its own map, filled with cloned entries.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.common.collections.BidirectionalMapN1;
import com.ellelia.xtest.common.collections.IBidirectionalMapN1;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;

import java.util.IdentityHashMap;

public class ModifiableFlatSimpleLValueTable 
  extends FlatSimpleLValueTable implements IModifiableSimpleLValueTable 
{
  public ModifiableFlatSimpleLValueTable() {
    super();
  }
  
  public ModifiableFlatSimpleLValueTable( int iInitialSize ) {
    super(iInitialSize);
  }
  
  /**
   * Always returns true, whatever the map held before for this lvalue.
   */
  public final boolean setRegion( ISimpleLValue simpleLValue, Region region ) {
    _simpleLValueRegionMap.put( simpleLValue, region );
    
    return true;
  }
  
  public final Region removeVariable( ISimpleLValue simpleLValue ) {
    return _simpleLValueRegionMap.remove( simpleLValue );
  }
  
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    ModifiableFlatSimpleLValueTable clone = (ModifiableFlatSimpleLValueTable)super.clone();
    // The clone is registered before the entries are cloned, so any entry that refers back to this
    // table resolves to the clone.
    clones.put( this, clone );
    
    // A new linked map, sized for the current entry count, stops the clone and the original from
    // sharing one map.
    clone._simpleLValueRegionMap = 
      (IBidirectionalMapN1)BidirectionalMapN1.createLinkedMapForHostingNElements( _simpleLValueRegionMap.size() );
    
    // Keys go through the general element cloner and region values through Region.CLONER.
    UDeepCloning.cloneEntries( 
      clones, _simpleLValueRegionMap, clone._simpleLValueRegionMap,
      new UDeepCloning.ElementCloner(), Region.CLONER );
    
    return clone;
  }
  
  public String toString() {
    return _simpleLValueRegionMap.toString();
  }
}
