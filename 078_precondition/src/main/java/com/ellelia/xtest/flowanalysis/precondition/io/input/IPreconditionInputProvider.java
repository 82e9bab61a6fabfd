package com.ellelia.xtest.flowanalysis.precondition.io.input;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.precondition.io.PreconditionInput;

import java.util.Collections;
import java.util.List;

/**
 * Supplies the precondition inputs that apply to a given entry point method and file.
 */
public interface IPreconditionInputProvider {
  
  /**
   * The EMPTY provider returns an empty list here rather than null.
   */
  List<PreconditionInput> getPreconditionInputs(String sEntryPointMethod, String sEntryPointFile, IMethodCfg methodCfg);
  
  /**
   * Inputs that no entry point has matched so far.
   */
  List<PreconditionInput> getNotMatchedInputs();
  
  /**
   * EMPTY always reports true.
   */
  boolean isEmpty();
  
  /**
   * Shared provider that never matches anything, used when no input can be loaded.
   */
  public static final IPreconditionInputProvider EMPTY = new IPreconditionInputProvider() {

    @Override
    public List<PreconditionInput> getPreconditionInputs(String sEntryPointMethod, String sEntryPointFile, IMethodCfg methodCfg) {
      // Collections.emptyList is immutable, so callers cannot add inputs to this result.
      return Collections.emptyList();
    }

    @Override
    public List<PreconditionInput> getNotMatchedInputs() {
      return Collections.emptyList();
    }
    
    @Override
    public boolean isEmpty() {
      return true;
    }

  };

}
