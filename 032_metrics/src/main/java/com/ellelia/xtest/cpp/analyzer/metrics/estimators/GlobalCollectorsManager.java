/*
 * Hands out one shared instance per collector class, creating it on first request and keeping it
 * in a static map keyed by the class name. Each getter follows the same check, create and return
 * steps, so all callers in a run share the data one collector gathers. cleanup ends a run: it lets
 * every collector release its data and empties the map, after which the getters build fresh, empty
 * collectors.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import java.util.HashMap;
import java.util.Map;

/**
 * A manager for data collectors ensuring that a single data collector instance is created for each type of collector.
 */
public class GlobalCollectorsManager {
    private static GlobalCollectorsManager _INSTANCE = null;
    /**
     * Static, so it is shared through the singleton. Each getter's cast holds because each key is
     * only ever stored with an instance of the class it names.
     */
    private static final Map<String, IDataCollector> _COLLECTORS = new HashMap<String, IDataCollector>();

    private GlobalCollectorsManager() {}

    public static GlobalCollectorsManager getInstance() {
        if (_INSTANCE == null) {
            _INSTANCE = new GlobalCollectorsManager();
        }

        return _INSTANCE;
    }

    public LinesTypesDataCollector getLinesTypesDataCollector() {
        if (!_COLLECTORS.containsKey(LinesTypesDataCollector.class.getName())) {
            _COLLECTORS.put(LinesTypesDataCollector.class.getName(), new LinesTypesDataCollector());
        }

        return (LinesTypesDataCollector) _COLLECTORS.get(LinesTypesDataCollector.class.getName());
    }

    public FunctionAndMethodsDataCollector getFunctionAndMethodsDataCollector() {
        if (!_COLLECTORS.containsKey(FunctionAndMethodsDataCollector.class.getName())) {
            _COLLECTORS.put(FunctionAndMethodsDataCollector.class.getName(), new FunctionAndMethodsDataCollector());
        }

        return (FunctionAndMethodsDataCollector) _COLLECTORS.get(FunctionAndMethodsDataCollector.class.getName());
    }

    public NOLIFRuleDataCollector getNOLIFRuleDataCollector() {
        if (!_COLLECTORS.containsKey(NOLIFRuleDataCollector.class.getName())) {
            _COLLECTORS.put(NOLIFRuleDataCollector.class.getName(), new NOLIFRuleDataCollector());
        }

        return (NOLIFRuleDataCollector) _COLLECTORS.get(NOLIFRuleDataCollector.class.getName());
    }

    public NOLIMRuleDataCollector getNOLIMRuleDataCollector() {
        if (!_COLLECTORS.containsKey(NOLIMRuleDataCollector.class.getName())) {
            _COLLECTORS.put(NOLIMRuleDataCollector.class.getName(), new NOLIMRuleDataCollector());
        }

        return (NOLIMRuleDataCollector) _COLLECTORS.get(NOLIMRuleDataCollector.class.getName());
    }

    public NOLITRuleDataCollector getNOLITRuleDataCollector() {
        if (!_COLLECTORS.containsKey(NOLITRuleDataCollector.class.getName())) {
            _COLLECTORS.put(NOLITRuleDataCollector.class.getName(), new NOLITRuleDataCollector());
        }

        return (NOLITRuleDataCollector) _COLLECTORS.get(NOLITRuleDataCollector.class.getName());
    }

    public TypeDataCollector getTypeDataCollector() {
        if (!_COLLECTORS.containsKey(TypeDataCollector.class.getName())) {
            _COLLECTORS.put(TypeDataCollector.class.getName(), new TypeDataCollector());
        }

        return (TypeDataCollector) _COLLECTORS.get(TypeDataCollector.class.getName());
    }

    /**
     * Callers that kept a reference, such as a field holding a collector, still hold the
     * cleaned-up instance rather than the new one a getter would return.
     */
    public void cleanup() {
        for (IDataCollector dataCollector : _COLLECTORS.values()) {
            dataCollector.cleanup();
        }

        _COLLECTORS.clear();
    }

    /**
     * Releasing its data on cleanup is the only contract a collector must meet to be stored here.
     */
    public interface IDataCollector {
        void cleanup();
    }
}
