/*
 * Mutable telemetry event that is created with a name and then filled through the add methods; the
 * getters return the live backing maps, so changes made through them show in the event.
 */
package com.ellelia.xtest.common.api.telemetry;

import java.util.HashMap;
import java.util.Map;

public class TelemetryEvent implements ITelemetryEvent {

    private final String _name;
    /**
     * Keys are unique, so adding an existing key again replaces its earlier value.
     */
    private final Map<String, Object> _properties = new HashMap<>();
    private final Map<String, Double> _metrics = new HashMap<>();

    public TelemetryEvent(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public Map<String, Object> getProperties() {
        return _properties;
    }

    public Map<String, Double> getMetrics() {
        return _metrics;
    }

    public void addProperty(String key, Object value) {
        _properties.put(key, value);
    }

    public void addMetric(String key, Double value) {
        _metrics.put(key, value);
    }

    /**
     * Widens the integer so that every metric is a double, e.g. 3 is stored as 3.0.
     */
    public void addMetric(String key, int value) {
        _metrics.put(key, (double) value);
    }

    public void addMetric(String key, long value) {
        _metrics.put(key, (double) value);
    }
}
