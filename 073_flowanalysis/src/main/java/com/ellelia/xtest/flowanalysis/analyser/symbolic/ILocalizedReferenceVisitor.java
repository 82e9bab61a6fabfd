package com.ellelia.xtest.flowanalysis.analyser.symbolic;

/**
 * Visitor for localized references.
 */
public interface ILocalizedReferenceVisitor {

  /**
   * Visits the given localized reference.
   */
  void visitLocalizedReference( LocalizedReference r );
}
