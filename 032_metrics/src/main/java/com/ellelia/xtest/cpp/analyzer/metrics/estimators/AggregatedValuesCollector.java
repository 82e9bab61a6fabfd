/*
 * Accumulates doubles per key. It creates an EstimatorsUtil.MetricValue the first time a key is
 * used and adds every later value for that key to it.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AggregatedValuesCollector<T> {

	final private Map<T, EstimatorsUtil.MetricValue> _map;

	public AggregatedValuesCollector() {
		_map = new HashMap<T, EstimatorsUtil.MetricValue>();
	}

	public void addValue(final T key, final double value) {
		EstimatorsUtil.MetricValue mv = _map.get(key);
		if (mv == null) {
			mv = new EstimatorsUtil.MetricValue();
			_map.put(key, mv);
		}
		mv.add(value);
	}

	public Set<Map.Entry<T, EstimatorsUtil.MetricValue>> entrySet() {
		return _map.entrySet();
	}

	/**
	 * Returns null for a key that never received a value.
	 */
	public EstimatorsUtil.MetricValue getValue(final T key) {
		return _map.get(key);
	}

	public void clear() {
		_map.clear();
	}

}
