package com.ellelia.xtest.flowanalysis.precondition.io.input;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.precondition.io.PreconditionInput;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds all loaded inputs and records which of them have never matched an entry point.
 */
public class PreconditionInputProvider implements IPreconditionInputProvider {
  
  /**
   * The not-matched list starts as a copy of all inputs and only shrinks as entry points match.
   */
  public PreconditionInputProvider(List<PreconditionInput> inputs) {
    _inputs = inputs;
    _notMatchedInputs = new ArrayList<>(inputs);
  }

  /**
   * Returns every input whose entry point method and file both match, or an empty list when none
   * do. It is synchronized because matching also shrinks the shared not-matched list.
   */
  @Override
  public synchronized List<PreconditionInput> getPreconditionInputs(String sEntryPointMethod, String sEntryPointFile, IMethodCfg methodCfg) {
    List<PreconditionInput> results = new ArrayList<>();
    for (PreconditionInput input : _inputs) {
      if (input.matchEntryPoint(sEntryPointMethod) && input.matchEntryFile(sEntryPointFile)) {
        // Removing an input that already matched before is a no-op, so repeated matches are
        // harmless.
        _notMatchedInputs.remove(input);
        results.add(input);
      }
    }
    return results;
  }

  @Override
  public List<PreconditionInput> getNotMatchedInputs() {
    // Returns the live list, not a snapshot, so later matches change what the caller sees.
    return _notMatchedInputs;
  }
  
  @Override
  public boolean isEmpty() {
    // Counts all inputs, matched or not, so this stays false after every input has matched.
    return _inputs.size() == 0;
  }

  private final List<PreconditionInput> _inputs;
  private List<PreconditionInput> _notMatchedInputs;
  
}
