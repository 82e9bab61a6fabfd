/*
 * Turns per-function metric values into per-type values, and provides a small sum-and-count holder
 * for metric values. Each function signature is looked up in the shared function and method
 * collector, and its value is added under the returned type in an aggregated collector.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import java.util.Iterator;
import java.util.Map;

public class EstimatorsUtil {
    private EstimatorsUtil() {}

    /**
     * Aggregates data collected using {@link FunctionAndMethodsDataCollector} in a single value for each type.
     * @param functionValues metric values for function signatures
     * @param funcAndMethodsDataCollector collector of type data
     * @return metric values for types
     */
    public static AggregatedValuesCollector<String> aggregateFunctionValuesByType(Map<String, Double> functionValues,
                                                                                  FunctionAndMethodsDataCollector funcAndMethodsDataCollector) {
        AggregatedValuesCollector<String> typeValues = new AggregatedValuesCollector<String>();

        for (Iterator<Map.Entry<String, Double>> entriesIterator = functionValues.entrySet().iterator(); entriesIterator.hasNext();) {
            Map.Entry<String, Double> funcValueEntry = entriesIterator.next();
            Double funcValue = funcValueEntry.getValue();
            String sFuncName = funcValueEntry.getKey();

            // Signatures the collector has no type for are dropped rather than grouped under a
            // null key; signatures recorded only as free functions are never given a type there.
            String sType = funcAndMethodsDataCollector.getType(sFuncName);
            if (sType == null) {
                continue;
            }

            typeValues.addValue(sType, funcValue);
        }

        return typeValues;
    }

    /**
     * Running total with a count of added values: after add(2) and add(4), getValue gives 6 and
     * getAverage gives 3. With nothing added, the average is 0 rather than a division by zero.
     */
    public static class MetricValue {
        private double _value = 0;
        private int _cnt = 0;

        public void add(double value) {
            _cnt++;
            _value += value;
        }

        public double getValue() {
            return _value;
        }

        public double getAverage() {
            return _cnt > 0 ? _value / _cnt : 0;
        }
    }
}
