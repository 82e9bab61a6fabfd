/*
 * Double-dispatch callbacks, one for each region kind: scalar, structure and array.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

public interface IRegionVisitor {

  void visitScalarRegion( ScalarRegion region );

  void visitStructureRegion( StructureRegion sr );

  void visitArrayRegion( ArrayRegion r );

}
