/*
 * Links an element region to the array region that contains it, keyed by the element's index
 * value. Deep cloning carries the index along with the regions, and toString renders the binding
 * as array{index=element}.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.util.IdentityHashMap;

/**
 * Array cell region. Binds an element region to its containing array region at an index.
 */
public final class ArrayElementBinding extends SubRegionBinding {

	private Value _index = null;

	public ArrayElementBinding(Value index, ArrayRegion arrayRegion, Region elementRegion) {
	  super(elementRegion, arrayRegion);
      // The null check runs only after the superclass constructor has already received the element
      // region.
      if (elementRegion == null) {
      	throw new IllegalStateException("contract violation: elementRegion is null");
      }
		_index = index;
	}

	public ArrayRegion getContainingArrayRegion() {
	  return (ArrayRegion) getContainingRegion();
	}

	public Value getIndex() {
		return _index;
	}

	/**
	 * The index value itself serves as the sub-region key, so two cells are the same key exactly
	 * when their index values are equal.
	 */
	@Override
	public Object getSubRegionKey() {
		return getIndex();
	}

	@Override
	public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
		ArrayElementBinding clone = (ArrayElementBinding) super.deepClone(clones);
		
		// Only a deep-cloneable index is cloned through the shared clones map, so a value reached
		// twice maps to one clone. Any other index object is shared between the original and the
		// clone.
		if (_index instanceof IDeepCloneable) {
			clone._index = (Value) UDeepCloning.getClone(clones, (IDeepCloneable) _index);
		}
		
		return clone;
	}
	
	@Override
	public String toString() {
	  return getContainingRegion().toString() + '{' + _index + '=' + getRegion() + '}';
	}
}
