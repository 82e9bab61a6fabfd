package com.ellelia.xtest.flowanalysis.analyser.symbolic;

/**
 * {@link IRegionVisitor} with empty methods; subclasses override the kinds they handle.
 */
public abstract class RegionVisitorAdapter implements IRegionVisitor {

  /**
   * Every visit method does nothing, so a subclass that handles only some region kinds silently
   * ignores the rest.
   */
  @Override
  public void visitScalarRegion( ScalarRegion region ) {
    // nothing by default
  }

  @Override
  public void visitStructureRegion( StructureRegion region ) {
    // nothing by default
  }

  @Override
  public void visitArrayRegion( ArrayRegion region ) {
    // nothing by default
  }
}
