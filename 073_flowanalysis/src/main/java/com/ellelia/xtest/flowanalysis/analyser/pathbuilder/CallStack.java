/*
 * A stack of method call path elements whose top is the last list index, with a dumper-based text
 * form.
 */
package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.flowanalysis.cfg.dumper.CfeDumper;
import com.ellelia.xtest.flowanalysis.cfg.dumper.LocalizedTmpVarDumper;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public final class CallStack extends ArrayList<MethodCallPathElement> {

  private static final long serialVersionUID = -1153488597756555921L;

  /**
   * Does nothing on an empty stack.
   */
  public void popElement() {
    if( !isEmpty() ) {
      remove( size() - 1 );
    }
  }

  /**
   * Reads the top without removing it; the stack must not be empty.
   */
  public MethodCallPathElement peekElement() throws NoSuchElementException {
    return get( size() - 1 );
  }

  @Override
  public String toString() {
    return new CfeDumper(new LocalizedTmpVarDumper()).dumpCollection(this);
  }
}
