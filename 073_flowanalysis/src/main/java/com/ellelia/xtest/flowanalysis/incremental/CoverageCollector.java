/*
 * Gathers coverage facts while a method is analysed and decides whether a stored result is still
 * valid. Path growth is recorded by the CoveredMethodsTracker. Call, handler and terminator data
 * come from trackers injected through the setters, which getCoverageInformation, checkChanged,
 * reset and merge use without null checks, so the setters must run first. getCoverageInformation
 * builds a CoverageInformation snapshot, optionally merged with an earlier one. checkChanged
 * compares an earlier snapshot with the current method info.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.AbstractSimulationListener;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.language.api.IModelMethod;

import java.lang.reflect.Array;
import java.util.LinkedHashSet;
import java.util.Set;

final class CoverageCollector {

  private final CoveredMethodsTracker _coveredMethodsTracker = new CoveredMethodsTracker();
  /**
   * Stays null until setMethodCallsTracker is called. The same object also serves as the method
   * call graph.
   */
  private MethodCallsTracker _methodCallsTracker = null;
  private HandlersMapTracker _handlersMapTracker = null;
  private TerminatorsMapTracker _terminatorsMapTracker = null;

  void setMethodCallsTracker(MethodCallsTracker methodCallsTracker) {
    this._methodCallsTracker = methodCallsTracker;
  }

  void setHandlersMapTracker(HandlersMapTracker handlersMapTracker) {
    this._handlersMapTracker = handlersMapTracker;
  }

  void setTerminatorsMapTracker(TerminatorsMapTracker terminatorsMapTracker) {
    this._terminatorsMapTracker = terminatorsMapTracker;
  }

  IMethodCallGraph getMethodCallGraph() {
    return _methodCallsTracker;
  }

  CoveredMethodsTracker getCoveredMethodsTracker() {
    return _coveredMethodsTracker;
  }

  /**
   * Each call returns a new listener that overrides nothing from AbstractSimulationListener.
   */
  ISimulationListener getSimulationListener() {
    return new AbstractSimulationListener() {
    };
  }

  /**
   * Builds a snapshot from this collector alone. Versions are computed for exactly the body
   * methods passed in, so the two arrays line up by index.
   */
  private CoverageInformation getCoverageInformation(IMethodCfg graph,
                                                     IMethodInfoProvider methodInfoProvider,
                                                     PathElementsSerializer pathElementsSerializer) {
    IModelMethod[] bodyMethods = _coveredMethodsTracker.getBodyMethods(methodInfoProvider);
    return new CoverageInformation(graph.getLanguage(),
                                   graph.getLanguageVersion(),
                                   bodyMethods,
                                   getMethodsVersions(bodyMethods, methodInfoProvider),
                                   _coveredMethodsTracker.getBodilessMethods(methodInfoProvider),
                                   _methodCallsTracker.getCollectedData());
  }

  /**
   * Joins two arrays in order, dropping duplicates by equals, and the result takes array1's
   * component type. Example: [a, b] and [b, c] give [a, b, c].
   */
  private static <T> T[] concatenate(T[] array1, T[] array2) {
    Class<?> type1 = array1.getClass().getComponentType();
    Set<T> set = new LinkedHashSet<>();
    for (T obj : array1) {
      set.add(obj);
    }
    for (T obj : array2) {
      set.add(obj);
    }
    T[] joinedArray = set.toArray((T[]) Array.newInstance(type1, set.size()));
    return joinedArray;
  }

  public CoverageInformation getCoverageInformation(IMethodCfg graph,
                                                    IMethodInfoProvider methodInfoProvider,
                                                    PathElementsSerializer pathElementsSerializer,
                                                    CoverageInformation other,
                                                    IModelMethod method) {
    // Handler and terminator data for the method are stored before the branch, so both the fresh
    // path and the merged path record them.
    this._handlersMapTracker.store(method);
    this._terminatorsMapTracker.store(method);
    if (other == null) {
      return getCoverageInformation(graph, methodInfoProvider, pathElementsSerializer);
    }
    IModelMethod[] actualBodyMethods = _coveredMethodsTracker.getBodyMethods(methodInfoProvider);
    // Current body methods come first, then earlier ones not already present. Versions are
    // recomputed from the current provider for the whole merged list rather than taken from other.
    IModelMethod[] bodyMethods = concatenate(actualBodyMethods, other.getBodyMethods());
    byte[][] bodyMethodsVersions = getMethodsVersions(bodyMethods, methodInfoProvider);
    IModelMethod[] bodilessMethods = concatenate(_coveredMethodsTracker.getBodilessMethods(methodInfoProvider),
                                                 other.getBodilessMethods());
    // The merge changes this collector's tracker in place, so the earlier call data stays in it
    // after this method returns.
    _methodCallsTracker.merge(other.getMethodCallsData());
    return new CoverageInformation(graph.getLanguage(),
                                   graph.getLanguageVersion(),
                                   bodyMethods,
                                   bodyMethodsVersions,
                                   bodilessMethods,
                                   _methodCallsTracker.getCollectedData());
  }

  /**
   * Returns true at the first difference it finds and skips the later checks. The checks run in
   * this order: language, language version, body methods, bodiless methods, virtual method calls,
   * handlers map, terminators map.
   */
  public boolean checkChanged(IMethodCfg graph,
                              CoverageInformation previousCoverage,
                              IMethodInfoProvider methodInfoProvider,
                              PathElementsSerializer pathElementsSerializer,
                              IModelMethod method) {

    _CHECK_CHANGED_METER.start();

    try {
      if (!UObject.equals(graph.getLanguage(), previousCoverage.getCfgLanguage())) {
        // Language changed
        Logger.INSTANCE.debug("Language changed");
        return true;
      }

      if (graph.getLanguageVersion() != previousCoverage.getCfgLanguageVersion()) {
        // Language version changed
        Logger.INSTANCE.debug("Language version changed");
        return true;
      }

      IModelMethod[] bodyMethods = previousCoverage.getBodyMethods();
      // A failed existence check counts as changed. So does any body method whose CFG version
      // differs from the version stored at the same index.
      if (!UModifiedMethods.exist(bodyMethods) ||
          UModifiedMethods.areModified(methodInfoProvider, bodyMethods, previousCoverage.getBodyMethodsVersions())) {
        // Body methods changed
        Logger.INSTANCE.debug("Body methods changed");
        return true;
      }

      IModelMethod[] bodilessMethods = previousCoverage.getBodilessMethods();
      // A method that was bodiless before but now has a single CFG also counts as changed.
      if (!UModifiedMethods.exist(bodilessMethods) || cfgFound(bodilessMethods, methodInfoProvider)) {
        // Bodiless methods changed
        Logger.INSTANCE.debug("Bodiless methods changed");
        return true;
      }

      if (_methodCallsTracker.shouldRerunAnalysis(previousCoverage.getMethodCallsData())) {
        Logger.INSTANCE.debug("Virtual methods changed");
        return true;
      }

      if (_handlersMapTracker.shouldRerunAnalysis(method)) {
        Logger.INSTANCE.debug("Handlers map changed");
        return true;
      }

      if (_terminatorsMapTracker.shouldRerunAnalysis(method)) {
        Logger.INSTANCE.debug("Terminators map changed");
        return true;
      }

      return false;
    } finally {
      // Runs on every return path, including exceptions, so the meter started above is always
      // stopped.
      _CHECK_CHANGED_METER.stop();
    }
  }

  /**
   * Clears only covered methods and method calls; the handlers and terminators trackers keep their
   * state.
   */
  public void reset() {
    _coveredMethodsTracker.clear();
    _methodCallsTracker.clear();
  }

  /**
   * Each tracker is closed only if it was set, so close works even before any setter has run.
   */
  public void close() {
    if (_methodCallsTracker != null) {
        _methodCallsTracker.close();
    }
    if (_handlersMapTracker != null) {
        _handlersMapTracker.close();
    }
    if (_terminatorsMapTracker != null) {
        _terminatorsMapTracker.close();
    }
  }

  /**
   * Returns one version per method in the same order. An empty array gives an empty result.
   */
  private static byte[][] getMethodsVersions(IModelMethod[] methods, IMethodInfoProvider methodInfoProvider) {
    byte[][] result = new byte[methods.length][];
    for (int i = 0; i < methods.length; i++) {
      result[i] = UModifiedMethods.getCfgVersion(methodInfoProvider, methods[i]);
    }
    return result;
  }

  /**
   * Stops at the first method that now has a single CFG and logs it.
   */
  private static boolean cfgFound(IModelMethod[] methods, IMethodInfoProvider methodInfoProvider) {
    for (int i = 0; i < methods.length; i++) {
      IModelMethod method = methods[i];
      if (UModifiedMethods.hasSingleCfg(method, methodInfoProvider)) {
        Logger.INSTANCE.debug(UFormat.format("CFG found for earlier bodiless method: {0}", new Object[]{method}));
        return true;
      }
    }
    return false;
  }

  /**
   * Merges covered methods and call data from another collector. The handlers and terminators
   * trackers are not merged.
   */
  public void merge(CoverageCollector other) {
    _coveredMethodsTracker.merge(other._coveredMethodsTracker);
    _methodCallsTracker.merge(other._methodCallsTracker);
  }

  /**
   * Static, so timings from every collector add up under one meter name.
   */
  private static final PerformanceMeter _CHECK_CHANGED_METER = UProfiler.getMeter("CoverageCollector.checkChanged");

}
