/*
 * Memoizes service lookups per context: getService returns the cached instance or asks ServiceUtil
 * and stores only non-null results, so failed lookups are retried each call. Contexts are weak
 * keys, so entries drop once a context becomes unreachable.
 */
package com.ellelia.xtest.common.services;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Caches the first instance of each IParasoftService customization.
 */
public class ParasoftServiceCache<T extends IParasoftService> {
	private final Map<IParasoftServiceContext,T> _cache;
	private final Class<T> _clazz;
	private final boolean _bLimitedCapacity;
	private final int _capacity;

	public ParasoftServiceCache( Class<T> clazz ) {
		_cache = new WeakHashMap<IParasoftServiceContext,T>();
		_clazz = clazz;
		_bLimitedCapacity = false;
		// Never read, since _bLimitedCapacity is false.
		_capacity = -1;
	}

	public ParasoftServiceCache( Class<T> clazz, int capacity) {
		// Capacity only sizes the map here; getService enforces the limit.
		_cache = new WeakHashMap<IParasoftServiceContext,T>(capacity);
		_clazz = clazz;
		_bLimitedCapacity = true;
		_capacity = capacity;
	}
	
	public T getService( IParasoftServiceContext ctx ) {
		T obj = _cache.get(ctx);
		if ( obj != null ) {
			return obj;
		}
		obj = ServiceUtil.getService(_clazz,ctx);
		if ( obj != null ) {  // non null indicates success, cache it
			// a full limited cache is emptied before adding the new entry
			if (_bLimitedCapacity && _cache.size() >= _capacity) {
				_cache.clear();
			}
			_cache.put(ctx,obj);
		}
		return obj;
	}

	/**
	 * Counts entries whose contexts have not yet been collected.
	 */
	public int size() {
		return _cache.size();
	}
}
