/*
 * Builds one line-based precondition input for an entry method from its control-flow graph.
 * getLines walks every element of the method CFG and keeps the start line of each conditional
 * element and of each element reached directly from a conditional. The resulting line set is
 * recorded in the diagnostic singleton and wrapped in a single BranchingPointInput. The provider
 * never reports unmatched inputs and always reports itself as non-empty.
 */
package com.ellelia.xtest.flowanalysis.precondition.input;

import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.precondition.json.BranchingPointInput;
import com.ellelia.xtest.flowanalysis.precondition.json.PreconditionDiagnostic;
import com.ellelia.xtest.flowanalysis.precondition.json.PreconditionInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TestInputProvider implements IPreconditionInputProvider{

  
  @Override
  public synchronized List<PreconditionInput> getPreconditionInputs(String sEntryPointMethod, String sEntryPointFile,
      IMethodCfg methodCfg){
    Set<Integer> lines = getLines(methodCfg);
    PreconditionDiagnostic.INSTANCE.saveInput(sEntryPointFile, sEntryPointMethod, lines);
    List<PreconditionInput> results = new ArrayList<PreconditionInput>();
    results.add(new BranchingPointInput(lines));
    return results;
  }
  
  private Set<Integer> getLines(IMethodCfg methodCfg){
    // A set, so several elements starting on the same line add that line once.
    Set<Integer> result = new HashSet<Integer>();
    
    Iterator<IControlFlowElement> it = methodCfg.iterator();
    while(it.hasNext()){
      IControlFlowElement element = it.next();
      int line = getLine(element);
      // Elements without a source location give -1 and are skipped, so they can never add a line.
      if (line == -1){
        continue;
      }
      
      if (shouldAddLine(element)){
        result.add(line);
      }
    }
    return result;
  }

  private int getLine(IControlFlowElement element){
    SourceLocation sourceLocation = element.getSourceLocation();
    if (sourceLocation == null){
      return -1;
    }
    return sourceLocation.getStartLine();
  }
  
  /**
   * True for a conditional itself and for any element whose direct predecessors include a
   * conditional, so both the branching line and the first line of each outgoing branch are kept.
   */
  private boolean shouldAddLine(IControlFlowElement element){
    if (element instanceof IConditional){
      return true;
    }

    for(IControlFlowElement previousElement : element.getPreviousFlowElements()){
      if (previousElement instanceof IConditional){
        return true;
      }
    }
    return false;
  }
  
  @Override
  public List<PreconditionInput> getNotMatchedInputs(){
    return Collections.emptyList();
  }
  
  @Override
  public boolean isEmpty(){
    return false;
  }
}
