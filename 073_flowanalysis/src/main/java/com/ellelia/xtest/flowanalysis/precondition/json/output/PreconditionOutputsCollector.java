/*
 * Gathers precondition outputs and groups them by the testable input they belong to, using a
 * mapping from identifiers to inputs registered beforehand. addCfgInfo has to run before add for
 * an identifier, otherwise that output is filed under a null key. Outputs are taken out with the
 * getAndClear methods; one shared INSTANCE is used and every public method synchronizes on it.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.output;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PreconditionOutputsCollector {
  private final Map<ITestableInput, List<PreconditionOutput>> _results =
    new HashMap<ITestableInput, List<PreconditionOutput>>();
  private final Map<ICfgIdentifier, ITestableInput> _cfgIdentifierToInputMap =
    new HashMap<ICfgIdentifier, ITestableInput>();

  private PreconditionOutputsCollector() {
  }

  public synchronized void add(ICfgIdentifier identifier,
    PreconditionOutput preconditionOutput) {
    try {
      // Time spent in add is measured by a shared meter, stopped in finally even if adding throws.
      _PATH_ADDER.start();

      // The mapping is kept, so every output for an identifier reaches its input; unknown
      // identifiers are filed under a null key.
      ITestableInput input = _cfgIdentifierToInputMap.get(identifier);

      // Lists are created on first use per input; the linked list keeps outputs in arrival order.
      List<PreconditionOutput> result = _results.get(input);
      if (result == null) {
        result = new LinkedList<PreconditionOutput>();
        _results.put(input, result);
      }
      result.add(preconditionOutput);

    } finally {
      _PATH_ADDER.stop();
    }
  }

  public synchronized void addCfgInfo(ICfgIdentifier[] aIdentifiers,
    ITestableInput input) {
    for (ICfgIdentifier identifier : aIdentifiers) {
      // Registering the same identifier again replaces its input.
      _cfgIdentifierToInputMap.put(identifier, input);
    }
  }

  public synchronized List<PreconditionOutput> getAndClearPreconditionOutputs() {
    List<PreconditionOutput> result = new ArrayList<PreconditionOutput>();
    // Outputs of all inputs are merged; the order between inputs follows HashMap iteration and is
    // not fixed.
    for (List<PreconditionOutput> outputs : _results.values()) {
      result.addAll(outputs);
    }
    _results.clear();
    return result;
  }

  public synchronized List<PreconditionOutput> getAndClearPreconditionOutputs(ITestableInput input) {
    List<PreconditionOutput> result = _results.remove(input);
    if (result == null) {
      // An input with no outputs yields an immutable empty list rather than null.
      result = Collections.emptyList();
    }
    return result;
  }

  public synchronized void clearAllData() {
    // Only the collected outputs are dropped; the identifier-to-input mapping stays.
    _results.clear();
  }

  public static final PreconditionOutputsCollector INSTANCE = new PreconditionOutputsCollector();

  private static final PerformanceMeter _PATH_ADDER =
    UProfiler.getImportantMeter("PreconditionOutputsCollector2.add");

}
