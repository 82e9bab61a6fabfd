package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.dumping.USimulationStateDumping;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ReferenceDumper;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.References;

import java.util.Collection;

/**
 * Dumps the references of the important values of a path element, as shown in the tracked
 * variables of the element.
 */
public class ImportantValuesDumper {

  /**
   * Dumps the references; an empty or null result means nothing is shown.
   */
  public String dump( ReferenceDumper dumper, Collection<References.Reference> references ) {
    // Null rather than an empty dump, so callers need not format an empty collection.
    if( references == null || references.isEmpty() ) {
      return null;
    }
    // The subclass decides through filterArithmetics whether references reached through arithmetic
    // operations are left out.
    return USimulationStateDumping.getReferencesCollectionDump( dumper, references, filterArithmetics() );
  }

  /**
   * Hook for subclasses; the base dumper shows every reference.
   */
  protected boolean filterArithmetics() {
    return false;
  }

  /**
   * Leaves out references reached through arithmetic operations when others exist.
   */
  public static class FilterArithmeticValuesDumper extends ImportantValuesDumper {
    @Override
    protected boolean filterArithmetics() {
      return true;
    }
  }
}
